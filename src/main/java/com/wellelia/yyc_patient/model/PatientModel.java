/*
 * Holds one patient entry: id, relationship type, avatar id and URL, sex, birthday and name, plus
 * a static lookup that turns a relationship type into its label. The type constants run from 0 to
 * 3, and getTypeName maps each one to its label.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:就诊人-model
 */

public class PatientModel {

    public static final int MEMBER_TYPE_OWN = 0;               //本人
    public static final int MEMBER_TYPE_PARENT = 1;            //父母
    public static final int MEMBER_TYPE_CHILD = 2;             //子女
    public static final int MEMBER_TYPE_RELATIVE = 3;          //亲属

    /**
     * Starts at -1 rather than the 0 used by the other int fields.
     */
    private int intPatientId = -1;
    /**
     * Defaults to 0, which is MEMBER_TYPE_OWN.
     */
    private int intType = 0;                       //就诊人类型
    private int intHeadImgId = 0;                  // 头像ID
    private int intPatientSex = 0;
    private String strPatientBirthday = "";
    private String strPatientName = "";
    private String strPatientHeadImgUrl = "";

    public int getIntPatientId() {
        return intPatientId;
    }

    public void setIntPatientId(int intPatientId) {
        this.intPatientId = intPatientId;
    }

    public int getIntType() {
        return intType;
    }

    public void setIntType(int intType) {
        this.intType = intType;
    }

    public int getIntHeadImgId() {
        return intHeadImgId;
    }

    public void setIntHeadImgId(int intHeadImgId) {
        this.intHeadImgId = intHeadImgId;
    }

    public int getIntPatientSex() {
        return intPatientSex;
    }

    public void setIntPatientSex(int intPatientSex) {
        this.intPatientSex = intPatientSex;
    }

    /**
     * Returns strPatientBirthday, the value stored by setStrPatientBirthday; there is no separate
     * child birthday field.
     */
    public String getStrChildBirthday() {
        return strPatientBirthday;
    }

    public void setStrPatientBirthday(String strPatientBirthday) {
        this.strPatientBirthday = strPatientBirthday;
    }

    public String getStrPatientName() {
        return strPatientName;
    }

    public void setStrPatientName(String strPatientName) {
        this.strPatientName = strPatientName;
    }

    public String getStrPatientHeadImgUrl() {
        return strPatientHeadImgUrl;
    }

    public void setStrPatientHeadImgUrl(String strPatientHeadImgUrl) {
        this.strPatientHeadImgUrl = strPatientHeadImgUrl;
    }

    /**
     * 根据传入的就诊人type，返回其name
     **/
    public static String getTypeName(int intType) {
        // Starts empty, so a type that matches no case, such as 4 or -1, returns "".
        String strType = "";
        // Each case sets its label and breaks; getTypeName(2), for example, matches
        // MEMBER_TYPE_CHILD and returns "子女". The method is static, so it needs no patient
        // instance.
        switch (intType) {
            case MEMBER_TYPE_OWN:
                strType = "本人";
                break;
            case MEMBER_TYPE_PARENT:
                strType = "父母";
                break;
            case MEMBER_TYPE_CHILD:
                strType = "子女";
                break;
            case MEMBER_TYPE_RELATIVE:
                strType = "亲属";
                break;
        }
        return strType;
    }
}
