/*
 * Holds the details of one free tooth diagnosis: its name, time, the patient's name, sex and age,
 * the detail text, a tooth image carried as a String, and an adult-or-child tooth type. All values
 * are stored as set, with no parsing or checks.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：免费牙齿诊断详情model
 */
public class FreeDiagnosisModel {
    /**
     * Values for intToothType; the field's default 0 is TOOTH_ADULT.
     */
    public static final int TOOTH_ADULT = 0;
    public static final int TOOTH_CHILD = 1;

    private String strDiagnosisName = "";
    private String strDiagnosisTime = "";
    private String strPatientName = "";
    private String strDiagnosisDetail = "";
    /**
     * A String, not an image object. Whatever text is set is returned unchanged, and nothing here
     * converts it.
     */
    private String strToothBitmap = "";
    /**
     * Defaults to 1; no constants for its values are declared in this class.
     */
    private int intPatientSex = 1;
    private int intToothType = 0; //0:成人 1:儿童
    /**
     * Held as a String, so the age is not computed here from any date.
     */
    private String strPatientAge = "";

    public String getStrDiagnosisName() {
        return strDiagnosisName;
    }

    public void setStrDiagnosisName(String strDiagnosisName) {
        this.strDiagnosisName = strDiagnosisName;
    }

    public String getStrDiagnosisTime() {
        return strDiagnosisTime;
    }

    public void setStrDiagnosisTime(String strDiagnosisTime) {
        this.strDiagnosisTime = strDiagnosisTime;
    }

    public String getStrPatientName() {
        return strPatientName;
    }

    public void setStrPatientName(String strPatientName) {
        this.strPatientName = strPatientName;
    }

    public int getIntPatientSex() {
        return intPatientSex;
    }

    public void setIntPatientSex(int intPatientSex) {
        this.intPatientSex = intPatientSex;
    }

    public String getStrDiagnosisDetail() {
        return strDiagnosisDetail;
    }

    public void setStrDiagnosisDetail(String strDiagnosisDetail) {
        this.strDiagnosisDetail = strDiagnosisDetail;
    }

    public String getStrToothBitmap() {
        return strToothBitmap;
    }

    public void setStrToothBitmap(String strToothBitmap) {
        this.strToothBitmap = strToothBitmap;
    }

    public int getIntToothType() {
        return intToothType;
    }

    public void setIntToothType(int intToothType) {
        this.intToothType = intToothType;
    }

    public String getStrPatientAge() {
        return strPatientAge;
    }

    public void setStrPatientAge(String strPatientAge) {
        this.strPatientAge = strPatientAge;
    }

}
