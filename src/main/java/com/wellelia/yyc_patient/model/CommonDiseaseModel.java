/*
 * Pairs a disease id with its display name, which default to 0 and an empty string until set; the
 * setters store values without checks.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：常用病model
 */
public class CommonDiseaseModel {
    private int intDiseaseId = 0;
    private String strDiseaseName = "";

    public int getIntDiseaseId() {
        return intDiseaseId;
    }

    public void setIntDiseaseId(int intDiseaseId) {
        this.intDiseaseId = intDiseaseId;
    }

    public String getStrDiseaseName() {
        return strDiseaseName;
    }

    public void setStrDiseaseName(String strDiseaseName) {
        this.strDiseaseName = strDiseaseName;
    }


}
