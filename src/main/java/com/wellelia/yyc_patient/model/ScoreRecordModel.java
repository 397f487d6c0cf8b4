/*
 * Holds one entry of a points history: the amount, the reason and the time, kept as a string.
 */
package com.wellelia.yyc_patient.model;

/**
 * Des:积分记录
 */
public class ScoreRecordModel {

    /**
     * Filter codes for all, earned or spent records; no field here stores them, so a record's kind
     * is not kept in this object.
     */
    public static final int ALL_SCORE = 0;
    public static final int GET_SCORE = 1;
    public static final int CONSUME_SCORE = 2;

    private int intScore = 0;

    private String strReason = "";
    private String strTime = "";

    public int getIntScore() {
        return intScore;
    }

    public void setIntScore(int intScore) {
        this.intScore = intScore;
    }

    public String getStrReason() {
        return strReason;
    }

    public void setStrReason(String strReason) {
        this.strReason = strReason;
    }

    public String getStrTime() {
        return strTime;
    }

    public void setStrTime(String strTime) {
        this.strTime = strTime;
    }
}
