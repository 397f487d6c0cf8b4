/*
 * Holds one section of a treatment record: a type code, a title, four free-text slots and a
 * description. setIntType stores the code and, for the five known codes, also sets the title to
 * the matching Chinese heading. Because of that, callers normally set the type and leave the title
 * alone.
 */
package com.wellelia.yyc_patient.model;

public class ToothPresenterModel {

    /**
     * Codes step by 10, from 10 to 50; setIntType recognises exactly these five.
     */
    public static final int TYPE_TP_CHECK = 10;
    public static final int TYPE_TP_XCHECK = 20;
    public static final int TYPE_TP_DIAGNOSES = 30;
    public static final int TYPE_TP_TREAT_PLAN = 40;
    public static final int TYPE_TP_TREAT = 50;

    /**
     * None of these has a default, so each string getter returns null until its setter runs.
     */
    private String strTitle;
    private String strSpace1;
    private String strSpace2;
    private String strSpace3;
    private String strSpace4;
    private String strDescription;
    private int intType;

    public String getStrTitle() {
        return strTitle;
    }

    public void setStrTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public String getStrSpace1() {
        return strSpace1;
    }

    public void setStrSpace1(String strSpace1) {
        this.strSpace1 = strSpace1;
    }

    public String getStrSpace2() {
        return strSpace2;
    }

    public void setStrSpace2(String strSpace2) {
        this.strSpace2 = strSpace2;
    }

    public String getStrSpace3() {
        return strSpace3;
    }

    public void setStrSpace3(String strSpace3) {
        this.strSpace3 = strSpace3;
    }

    public String getStrSpace4() {
        return strSpace4;
    }

    public void setStrSpace4(String strSpace4) {
        this.strSpace4 = strSpace4;
    }

    public String getStrDescription() {
        return strDescription;
    }

    public void setStrDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    public int getIntType() {
        return intType;
    }

    public void setIntType(int intType) {
        this.intType = intType;
        // A known code overwrites any title set earlier; for example, 20 sets the heading for
        // X-ray check. An unknown code such as 0 or 15 leaves the current title unchanged, which
        // is null if it was never set. Calling setStrTitle after setIntType keeps a custom title.
        switch (intType) {
            case TYPE_TP_CHECK:
                setStrTitle("检查");
                break;
            case TYPE_TP_XCHECK:
                setStrTitle("X光检查");
                break;

            case TYPE_TP_DIAGNOSES:
                setStrTitle("诊断");
                break;

            case TYPE_TP_TREAT_PLAN:
                setStrTitle("治疗方案");
                break;

            case TYPE_TP_TREAT:
                setStrTitle("治疗");
                break;

            default:
                break;
        }
    }
}
