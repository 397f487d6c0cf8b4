/*
 * Holds one anecdote item with its id, category, title, image URL, content, description and
 * creation time, filled in through its setters.
 */
package com.wellelia.yyc_patient.model;

/**
 * Fun: 奇闻轶事
 */
public class SenseModel {

    /**
     * Both ints start at 0 until their setters run.
     */
    private int intSenseId = 0;
    /**
     * Category is a plain int; this class defines no codes for it.
     */
    private int intSenseCategory = 0;
    private String strTitle = "";
    private String strImageUrl = "";
    /**
     * Content and description are stored separately; nothing here derives one from the other.
     */
    private String strContent = "";
    private String strDescription = "";
    /**
     * Unlike the other strings, this one has no default, so getStrCreateTime returns null until
     * setStrCreateTime is called, and callers formatting it should check for null.
     */
    private String strCreateTime;

    public int getIntSenseId() {
        return intSenseId;
    }

    public void setIntSenseId(int intSenseId) {
        this.intSenseId = intSenseId;
    }

    public int getIntSenseCategory() {
        return intSenseCategory;
    }

    public void setIntSenseCategory(int intSenseCategory) {
        this.intSenseCategory = intSenseCategory;
    }

    public String getStrTitle() {
        return strTitle;
    }

    public void setStrTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public String getStrImageUrl() {
        return strImageUrl;
    }

    public void setStrImageUrl(String strImageUrl) {
        this.strImageUrl = strImageUrl;
    }

    public String getStrContent() {
        return strContent;
    }

    public void setStrContent(String strContent) {
        this.strContent = strContent;
    }

    public String getStrDescription() {
        return strDescription;
    }

    public void setStrDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    public String getStrCreateTime() {
        return strCreateTime;
    }

    public void setStrCreateTime(String strCreateTime) {
        this.strCreateTime = strCreateTime;
    }
}
