/*
 * Holds one past case record as plain fields with getters and setters. With no declared
 * constructor, a new instance starts with id 0, empty strings and the new flag true, and nothing
 * checks or links the values.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：历史病例信息model
 */
public class CaseModel {
    private int intCaseId = 0;
    private String strCaseName = "";
    /**
     * Kept as text exactly as set; nothing here parses or checks its format.
     */
    private String strCreateTime = "";
    private String strDoctorName = "";
    private String strHospitalName = "";
    private String strPatientName = "";
    /**
     * Starts true, so the flag stays set until setBooIsNew(false) is called.
     */
    private boolean booIsNew = true;

    public int getIntCaseId() {
        return intCaseId;
    }

    public void setIntCaseId(int intCaseId) {
        this.intCaseId = intCaseId;
    }

    public String getStrCaseName() {
        return strCaseName;
    }

    public void setStrCaseName(String strCaseName) {
        this.strCaseName = strCaseName;
    }

    public String getStrCreateTime() {
        return strCreateTime;
    }

    public void setStrCreateTime(String strCreateTime) {
        this.strCreateTime = strCreateTime;
    }

    public String getStrDoctorName() {
        return strDoctorName;
    }

    public void setStrDoctorName(String strDoctorName) {
        this.strDoctorName = strDoctorName;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public boolean isBooIsNew() {
        return booIsNew;
    }

    public void setBooIsNew(boolean booIsNew) {
        this.booIsNew = booIsNew;
    }

    public String getStrPatientName() {
        return strPatientName;
    }

    public void setStrPatientName(String strPatientName) {
        this.strPatientName = strPatientName;
    }
}
