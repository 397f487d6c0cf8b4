/*
 * Holds one reply-level comment: who wrote it, its text, three int ids (for the writer, the parent
 * and the user replied to) and that user's name. All values are stored exactly as set with no
 * checks, so the caller must keep the ids and names consistent.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：二级评论model
 */
public class ChildCommentModel {
    private String strCommentPeople = "";
    private String strCommentContent = "";
    private int intCommentUid = 0;
    /**
     * Defaults to 0, while CommentModel.intCommentId defaults to -1, so an unset child and an
     * unset parent never carry the same id.
     */
    private int intParentCid = 0;
    private int intReplyUid = 0;
    private String strReplyPeopleName = "";

    public String getStrCommentPeople() {
        return strCommentPeople;
    }

    public void setStrCommentPeople(String strCommentPeople) {
        this.strCommentPeople = strCommentPeople;
    }

    public String getStrCommentContent() {
        return strCommentContent;
    }

    public void setStrCommentContent(String strCommentContent) {
        this.strCommentContent = strCommentContent;
    }

    public int getIntCommentUid() {
        return intCommentUid;
    }

    public void setIntCommentUid(int intCommentUid) {
        this.intCommentUid = intCommentUid;
    }

    public int getIntParentCid() {
        return intParentCid;
    }

    public void setIntParentCid(int intParentCid) {
        this.intParentCid = intParentCid;
    }

    public int getIntReplyUid() {
        return intReplyUid;
    }

    public void setIntReplyUid(int intReplyUid) {
        this.intReplyUid = intReplyUid;
    }

    public String getStrReplyPeopleName() {
        return strReplyPeopleName;
    }

    public void setStrReplyPeopleName(String strReplyPeopleName) {
        this.strReplyPeopleName = strReplyPeopleName;
    }


}
