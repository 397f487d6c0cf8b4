/*
 * Holds the profile and session data of the current user in one shared instance, reached through
 * getInstance, so every screen reads and writes the same fields. Login state is not stored as a
 * flag: isUserLogin treats a non-empty token as logged in. clear puts the fields it touches back
 * to their empty or zero defaults, which also makes isUserLogin return false. The int constants
 * give the coded values kept in the sex and share fields.
 */
package com.wellelia.yyc_patient.model;

import java.util.Observable;

/**
 * StrToken is be used as login status sign
 */
public class PersonalModel extends Observable {

    /**
     * Codes stored in intSex and read by getSexName; SEX_NULL is the unset value, and clear
     * restores it.
     */
    public static final int SEX_NULL = 0;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    public static final int SHARE_DEFAULT = 0;
    public static final int SHARE_GET_SCORE = 1;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null; the private constructor keeps this the only instance.
     */
    private static final PersonalModel singlePerson = new PersonalModel();
    /**
     * Marks an unknown user id; clear writes the same value, -1, as a literal rather than through
     * this constant.
     */
    public static final int DEFALUT_UID = -1;
    private int intUserId = DEFALUT_UID;
    private int intSex = SEX_NULL;
    private int intScore = 0;
    private int intCouponCount = 0;
    private int intSignDay = 0;
    /**
     * Holds SHARE_DEFAULT or SHARE_GET_SCORE; clear does not touch it, so it keeps its value
     * across a clear.
     */
    private int intShareGetScore = SHARE_DEFAULT;
    private int intParentUid = 0;

    /**
     * Both start at 0.0 and clear sets them back to 0.0.
     */
    private double dblLatitude = 0.0;
    private double dblLongitude = 0.0;

    /**
     * The empty string is the logged-out state that isUserLogin tests for; any non-empty value
     * counts as a session.
     */
    private String strToken = "";
    private String strPhoneNumber = "";
    private String strPassword = "";
    private String strUsername = "";
    private String strBirthday = "";
    private String strHeadImgUrl = "";
    private String strLastSignDate = "";
    private String strRongToken = "";


    private PersonalModel() {
    }

    public static PersonalModel getInstance() {
        return singlePerson;
    }

    /**
     * Resets the shared instance field by field through its setters rather than replacing it, so
     * code already holding the object from getInstance sees the cleared values. Afterwards the
     * token is empty, so isUserLogin returns false, and the user id is back to -1.
     */
    public static void clear() {
        PersonalModel.getInstance().setDblLongitude(0.0);
        PersonalModel.getInstance().setDblLatitude(0.0);
        PersonalModel.getInstance().setStrPhoneNumber("");
        PersonalModel.getInstance().setStrPassword("");
        PersonalModel.getInstance().setIntScore(0);
        PersonalModel.getInstance().setStrBirthday("");
        PersonalModel.getInstance().setStrHeadImgUrl("");
        PersonalModel.getInstance().setStrToken("");
        PersonalModel.getInstance().setIntCouponCount(0);
        PersonalModel.getInstance().setStrUsername("");
        PersonalModel.getInstance().setIntSex(SEX_NULL);
        PersonalModel.getInstance().setIntUserId(-1);
        PersonalModel.getInstance().setIntSignDay(0);
        PersonalModel.getInstance().setStrLastSignDate("");
        PersonalModel.getInstance().setStrRongToken("");
        PersonalModel.getInstance().setIntParentUid(0);
    }

    public static boolean isUserLogin() {
        // Calls equals on the stored token, so setStrToken must only be given non-null values. A
        // token of "abc" gives true; after clear it gives false.
        return !PersonalModel.getInstance().getStrToken().equals("");
    }

    public int getIntUserId() {
        return intUserId;
    }

    public void setIntUserId(int intUserId) {
        this.intUserId = intUserId;
    }

    public int getIntSex() {
        return intSex;
    }

    public void setIntSex(int intSex) {
        this.intSex = intSex;
    }

    public int getIntScore() {
        return intScore;
    }

    public void setIntScore(int intScore) {
        this.intScore = intScore;
    }

    public int getIntCouponCount() {
        return intCouponCount;
    }

    public void setIntCouponCount(int intCouponCount) {
        this.intCouponCount = intCouponCount;
    }

    public int getIntSignDay() {
        return intSignDay;
    }

    public void setIntSignDay(int intSignDay) {
        this.intSignDay = intSignDay;
    }

    public double getDblLatitude() {
        return dblLatitude;
    }

    public void setDblLatitude(double dblLatitude) {
        this.dblLatitude = dblLatitude;
    }

    public double getDblLongitude() {
        return dblLongitude;
    }

    public void setDblLongitude(double dblLongitude) {
        this.dblLongitude = dblLongitude;
    }

    public String getStrToken() {
        return strToken;
    }

    public void setStrToken(String strToken) {
        this.strToken = strToken;
    }

    public String getStrPhoneNumber() {
        return strPhoneNumber;
    }

    public void setStrPhoneNumber(String strPhoneNumber) {
        this.strPhoneNumber = strPhoneNumber;
    }

    public String getStrPassword() {
        return strPassword;
    }

    public void setStrPassword(String strPassword) {
        this.strPassword = strPassword;
    }

    public String getStrUsername() {
        return strUsername;
    }

    public void setStrUsername(String strUsername) {
        this.strUsername = strUsername;
    }

    public String getStrBirthday() {
        return strBirthday;
    }

    public void setStrBirthday(String strBirthday) {
        this.strBirthday = strBirthday;
    }

    public String getStrHeadImgUrl() {
        return strHeadImgUrl;
    }

    public void setStrHeadImgUrl(String strHeadImgUrl) {
        this.strHeadImgUrl = strHeadImgUrl;
    }

    public String getStrLastSignDate() {
        return strLastSignDate;
    }

    public void setStrLastSignDate(String strLastSignDate) {
        this.strLastSignDate = strLastSignDate;
    }

    public String getStrRongToken() {
        return strRongToken;
    }

    public void setStrRongToken(String strRongToken) {
        this.strRongToken = strRongToken;
    }

    /**
     * Maps the code passed in, not this instance's intSex, to a label: SEX_MALE (1) gives the
     * Chinese character for male, SEX_FEMALE (2) the one for female, and any other value, SEX_NULL
     * included, gives an empty string.
     */
    public String getSexName(int intSex) {
        String strSex = "";
        switch (intSex) {
            case SEX_MALE:
                strSex = "男";
                break;
            case SEX_FEMALE:
                strSex = "女";
                break;
            default:
                break;
        }
        return strSex;
    }

    public int getIntShareGetScore() {
        return intShareGetScore;
    }

    public void setIntShareGetScore(int intShareGetScore) {
        this.intShareGetScore = intShareGetScore;
    }

    public int getIntParentUid() {
        return intParentUid;
    }

    public void setIntParentUid(int intParentUid) {
        this.intParentUid = intParentUid;
    }
}
