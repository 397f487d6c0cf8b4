/*
 * Holds one doctor entry: id, name, phone, title, hospital, a sort letter, avatar address and a
 * patient name. Every string starts empty, so the getters return "" rather than null unless a
 * setter is given null, and no value is checked or derived from another.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：医生信息model
 */
public class DoctorModel {
    private int intDoctorId = 0;
    private String strDoctorName = "";
    /**
     * Kept as free text; no format or length check is applied.
     */
    private String strPhoneNumber = "";
    private String strDoctorTitle = "";
    private String strHospitalName = "";
    /**
     * Stored as given; nothing here derives it from strDoctorName. A caller that changes the name
     * must also set this field if the two are meant to agree.
     */
    private String strSortLetter = "";
    private String strHeadImgUrl = "";
    private String strPatientName = "";

    public int getIntDoctorId() {
        return intDoctorId;
    }

    public void setIntDoctorId(int intDoctorId) {
        this.intDoctorId = intDoctorId;
    }

    public String getStrDoctorName() {
        return strDoctorName;
    }

    public void setStrDoctorName(String strDoctorName) {
        this.strDoctorName = strDoctorName;
    }

    public String getStrPhoneNumber() {
        return strPhoneNumber;
    }

    public void setStrPhoneNumber(String strPhoneNumber) {
        this.strPhoneNumber = strPhoneNumber;
    }

    public String getStrDoctorTitle() {
        return strDoctorTitle;
    }

    public void setStrDoctorTitle(String strDoctorTitle) {
        this.strDoctorTitle = strDoctorTitle;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public String getStrSortLetter() {
        return strSortLetter;
    }

    public void setStrSortLetter(String strSortLetter) {
        this.strSortLetter = strSortLetter;
    }

    public String getStrHeadImgUrl() {
        return strHeadImgUrl;
    }

    public void setStrHeadImgUrl(String strHeadImgUrl) {
        this.strHeadImgUrl = strHeadImgUrl;
    }

    public String getStrPatientName() {
        return strPatientName;
    }

    public void setStrPatientName(String strPatientName) {
        this.strPatientName = strPatientName;
    }
}
