/*
 * Holds one expert listing: id, avatar address, name, title and hospital name, each defaulting to
 * 0 or an empty string and stored as given by its setter. Nothing ties the id to the other fields,
 * so a caller replacing one expert's data must update every field.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：专家号信息model
 */
public class ExpertModel {
    /**
     * Stays 0 until set; no check rejects 0 or negative values.
     */
    private int intExpertId = 0;
    private String strHeadImgUrl = "";
    private String strExpertName = "";
    private String strExpertTitle = "";
    private String strHospitalName = "";

    public int getIntExpertId() {
        return intExpertId;
    }

    public void setIntExpertId(int intExpertId) {
        this.intExpertId = intExpertId;
    }

    public String getStrHeadImgUrl() {
        return strHeadImgUrl;
    }

    public void setStrHeadImgUrl(String strHeadImgUrl) {
        this.strHeadImgUrl = strHeadImgUrl;
    }

    public String getStrExpertName() {
        return strExpertName;
    }

    public void setStrExpertName(String strExpertName) {
        this.strExpertName = strExpertName;
    }

    public String getStrExpertTitle() {
        return strExpertTitle;
    }

    public void setStrExpertTitle(String strExpertTitle) {
        this.strExpertTitle = strExpertTitle;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }


}
