/*
 * Carries one related article for an article detail page: its id, title, content and short
 * description, each defaulting to empty or zero until set.
 */
package com.wellelia.yyc_patient.model;

/**
 * Des: 文章详情页的相关文章
 * Fun: getters and setters
 */
public class RelevantArticleModel {

    private String strArticleTitle = "";
    private String strArticleContent = "";
    private String strArticleDes = "";
    /**
     * Stays 0 until setIntArticleId is called, so a 0 id is indistinguishable from one that was
     * never filled in.
     */
    private int intArticleId = 0;

    public String getStrArticleTitle() {
        return strArticleTitle;
    }

    public void setStrArticleTitle(String strArticleTitle) {
        this.strArticleTitle = strArticleTitle;
    }

    public String getStrArticleContent() {
        return strArticleContent;
    }

    public void setStrArticleContent(String strArticleContent) {
        this.strArticleContent = strArticleContent;
    }

    public int getIntArticleId() {
        return intArticleId;
    }

    public void setIntArticleId(int intArticleId) {
        this.intArticleId = intArticleId;
    }

    public String getStrArticleDes() {
        return strArticleDes;
    }

    public void setStrArticleDes(String strArticleDes) {
        this.strArticleDes = strArticleDes;
    }
}
