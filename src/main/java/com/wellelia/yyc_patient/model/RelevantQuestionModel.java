/*
 * Holds one question-and-answer pair for a common condition, plus whether its answer is currently
 * expanded. The question and answer start as "" and the flag starts false, so a new entry shows
 * collapsed.
 */
package com.wellelia.yyc_patient.model;

/**
 * Des: 常见疾病的相关问答，booIsSpread 记录答案是否展开
 */
public class RelevantQuestionModel {

    private int intQuestionId = 0;

    private String strQuestion = "";
    private String strAnswer = "";

    /**
     * View state kept on the model, so a list row recycled for this entry can restore its expanded
     * state.
     */
    private boolean booIsSpread = false;

    public void setIntQuestionId(int intQuestionId) {
        this.intQuestionId = intQuestionId;
    }

    public String getStrQuestion() {
        return strQuestion;
    }

    public void setStrQuestion(String strQuestion) {
        this.strQuestion = strQuestion;
    }

    public String getStrAnswer() {
        return strAnswer;
    }

    public void setStrAnswer(String strAnswer) {
        this.strAnswer = strAnswer;
    }

    public boolean isBooIsSpread() {
        return booIsSpread;
    }

    public void setBooIsSpread(boolean booIsSpread) {
        this.booIsSpread = booIsSpread;
    }
}
