/*
 * Holds one top-level comment: score, id, author, date, text, avatar address, an expanded flag and
 * a list of file names. Every field starts with a non-null default, so a fresh instance returns
 * empty strings and an empty list.
 */
package com.wellelia.yyc_patient.model;

import java.util.ArrayList;

/**
 * 说明：一级评论model
 */
public class CommentModel {
    private int intScore = 0;
    /**
     * Starts at -1, unlike the 0 defaults elsewhere. A check against -1 therefore tells whether an
     * id was ever set, unless -1 itself was passed to the setter.
     */
    private int intCommentId = -1;
    private String strCommentPeople = "";
    private String strCommentDate = "";
    private String strCommentContent = "";
    private String strHeadImgUrl = "";
    private boolean booIsExpand = false;
    private ArrayList<String> listFilenames = new ArrayList<>();

    public int getIntScore() {
        return intScore;
    }

    public void setIntScore(int intScore) {
        this.intScore = intScore;
    }

    public int getIntCommentId() {
        return intCommentId;
    }

    public void setIntCommentId(int intCommentId) {
        this.intCommentId = intCommentId;
    }

    public String getStrCommentPeople() {
        return strCommentPeople;
    }

    public void setStrCommentPeople(String strCommentPeople) {
        this.strCommentPeople = strCommentPeople;
    }

    public String getStrCommentDate() {
        return strCommentDate;
    }

    public void setStrCommentDate(String strCommentDate) {
        this.strCommentDate = strCommentDate;
    }

    public String getStrCommentContent() {
        return strCommentContent;
    }

    public void setStrCommentContent(String strCommentContent) {
        this.strCommentContent = strCommentContent;
    }

    public String getStrHeadImgUrl() {
        return strHeadImgUrl;
    }

    public void setStrHeadImgUrl(String strHeadImgUrl) {
        this.strHeadImgUrl = strHeadImgUrl;
    }

    public boolean isBooIsExpand() {
        return booIsExpand;
    }

    public void setBooIsExpand(boolean booIsExpand) {
        this.booIsExpand = booIsExpand;
    }

    /**
     * Returns the stored list itself, so adding to it or clearing it changes this model.
     */
    public ArrayList<String> getListFilenames() {
        return listFilenames;
    }

    /**
     * Stores the given reference without copying it. Later changes made by the caller show up
     * here, and passing null makes getListFilenames return null.
     */
    public void setListFilenames(ArrayList<String> listFilenames) {
        this.listFilenames = listFilenames;
    }
}
