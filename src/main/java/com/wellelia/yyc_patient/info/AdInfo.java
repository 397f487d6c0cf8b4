/*
 * Mutable holder for one advertisement's image URL and hosId; unset fields read as an empty string
 * and 0 rather than null.
 */
package com.wellelia.yyc_patient.info;

/**
 * the advertising info
 */
public class AdInfo {

    private String adImageUrl = "";
    private int hosId = 0;


    public String getAdImageUrl() {
        return adImageUrl;
    }

    public void setAdImageUrl(String adImageUrl) {
        this.adImageUrl = adImageUrl;
    }

    public int getHosId() {
        return hosId;
    }

    public void setHosId(int hosId) {
        this.hosId = hosId;
    }
}
