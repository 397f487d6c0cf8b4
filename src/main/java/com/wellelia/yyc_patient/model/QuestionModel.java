/*
 * Represents one question in a list, with its id, a role code, a solved status, a parent question
 * id, display text and two UI flags for selection and newness. Separately, a static list shared by
 * all instances records the ids of questions marked as new. addNewQuestionId,
 * getNewQuestionIdList, removeNewQuestionId and removeAllNewQuestionId manage that list without
 * needing an instance.
 */
package com.wellelia.yyc_patient.model;

import java.util.ArrayList;

public class QuestionModel {
    public final static int ROLE_ASKER = 0;
    public final static int ROLE_ANSWER = 1;

    public final static int STATUS_UNSOLVE = 0;
    public final static int STATUS_SOLVED = 1;

    /**
     * Static, so it lasts for the whole process and is shared by every caller. It is not
     * synchronized, so callers on different threads must coordinate. Ids are kept as strings here
     * even though intQuestionId is an int.
     */
    private static ArrayList<String> listNewQid = new ArrayList<>();

    private int intQuestionId = 0;
    private int intRole = ROLE_ASKER;
    private int intQuestionStatus = STATUS_UNSOLVE;
    private int intParentQid = 0;

    private String strQuestionContent = "";
    private String strAskerImageUrl = "";
    private String strAskTime = "";

    private boolean booIsSelect = false;
    /**
     * A per-instance flag; nothing here links it to the static new-id list, so callers must keep
     * the two in step.
     */
    private boolean booIsNew = false;

    public boolean isBooIsSelect() {
        return booIsSelect;
    }

    public void setBooIsSelect(boolean booIsSelect) {
        this.booIsSelect = booIsSelect;
    }

    public boolean isBooIsNew() {
        return booIsNew;
    }

    public void setBooIsNew(boolean booIsNew) {
        this.booIsNew = booIsNew;
    }

    /**
     * Skips ids already present, so each id appears at most once; adding "5" twice leaves one
     * entry.
     */
    public static void addNewQuestionId(String qid) {
        if (!listNewQid.contains(qid)) {
            listNewQid.add(qid);
        }
    }

    /**
     * Returns a fresh copy, so callers can iterate or change the result while the shared list
     * changes underneath.
     */
    public static ArrayList<String> getNewQuestionIdList() {
        ArrayList<String> listNew = new ArrayList<>();
        listNew.addAll(listNewQid);
        return listNew;
    }

    public static void removeNewQuestionId(String qid) {
        // ArrayList.remove(Object) drops only the first equal element; because addNewQuestionId
        // blocks duplicates, that is the only one.
        if (listNewQid.contains(qid)) {
            listNewQid.remove(qid);
        }
    }

    public static void removeAllNewQuestionId() {
        listNewQid.clear();
    }

    public int getIntQuestionId() {
        return intQuestionId;
    }

    public void setIntQuestionId(int intQuestionId) {
        this.intQuestionId = intQuestionId;
    }

    public int getIntRole() {
        return intRole;
    }

    public void setIntRole(int intRole) {
        this.intRole = intRole;
    }

    public int getIntQuestionStatus() {
        return intQuestionStatus;
    }

    public void setIntQuestionStatus(int intQuestionStatus) {
        this.intQuestionStatus = intQuestionStatus;
    }

    public int getIntParentQid() {
        return intParentQid;
    }

    public void setIntParentQid(int intParentQid) {
        this.intParentQid = intParentQid;
    }

    public String getStrQuestionContent() {
        return strQuestionContent;
    }

    public void setStrQuestionContent(String strQuestionContent) {
        this.strQuestionContent = strQuestionContent;
    }

    public String getStrAskerImageUrl() {
        return strAskerImageUrl;
    }

    public void setStrAskerImageUrl(String strAskerImageUrl) {
        this.strAskerImageUrl = strAskerImageUrl;
    }

    public String getStrAskTime() {
        return strAskTime;
    }

    public void setStrAskTime(String strAskTime) {
        this.strAskTime = strAskTime;
    }
}
