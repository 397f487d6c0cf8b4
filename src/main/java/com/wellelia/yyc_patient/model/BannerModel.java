/*
 * Holds one home-page banner: its type, image address and link, plus the title, description,
 * picture and URL used when it is shared. All text fields start as "", so the share getters return
 * "" until set. The type, image and link can only be set here, not read back.
 */
package com.wellelia.yyc_patient.model;

/**
 * Des: 首页轮播图，及点击后分享所用的信息
 */
public class BannerModel {

    private int intType = 0;

    private String strPicUrl = "";
    private String strHref = "";
    private String strShareTitle = "";
    private String strShareDes = "";
    private String strSharePicUrl = "";
    private String strShareUrl = "";

    public void setType(int intType) {
        this.intType = intType;
    }

    public void setPicUrl(String strPicUrl) {
        this.strPicUrl = strPicUrl;
    }

    public void setHref(String strHref) {
        this.strHref = strHref;
    }

    public String getShareTitle() {
        return strShareTitle;
    }

    public void setShareTitle(String strShareTitle) {
        this.strShareTitle = strShareTitle;
    }

    public String getShareDes() {
        return strShareDes;
    }

    public void setShareDes(String strShareDes) {
        this.strShareDes = strShareDes;
    }

    public String getSharePicUrl() {
        return strSharePicUrl;
    }

    public void setSharePicUrl(String strSharePicUrl) {
        this.strSharePicUrl = strSharePicUrl;
    }

    public String getShareUrl() {
        return strShareUrl;
    }

    public void setShareUrl(String strShareUrl) {
        this.strShareUrl = strShareUrl;
    }
}
