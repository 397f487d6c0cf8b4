/*
 * Carries one hospital's details for display and for passing between components: id, score,
 * comment count, distance and coordinates, text fields, a video link, an array of picture URLs and
 * a first-in-list flag. It extends Model, and its constructor tags each new instance
 * HOSPITAL_INFO, so code holding a Model can tell a hospital from the SERVICE_INFO default through
 * getIntType. Implementing Serializable lets instances be written out; every field is a primitive,
 * a String or a String array. Apart from the constructor, all members are plain getter and setter
 * pairs with no checks.
 */
package com.wellelia.yyc_patient.model;

import java.io.Serializable;

/**
 * Description:医院model
 */

public class HospitalModel extends Model implements Serializable {
    /**
     * The id and score have no initializer and start at 0, the Java default for int.
     */
    private int intHospitalId;
    private int intHospitalScore;         //医院评分
    private int intCommentCount = 0;         //医院评论数
    private double dblDistance = 0;         //医院距离
    /**
     * Latitude and longitude start at 0 and are stored as given, without range checks.
     */
    private double dbLatitude = 0;   //纬度
    private double dbLongitude = 0;  //经度
    /**
     * These three strings start as "", while strHospitalName through strVideoUrl below have no
     * initializer and start as null, so the getters for those return null until they are set.
     */
    private String strImageUrl = "";
    private String strServiceName = "";
    private String strGoodAt = "";          //擅长项目
    private String strHospitalName;
    private String strAddress;
    private String strDescription;
    private String strBusinessTime;
    private String strPhoneNumber;
    private String strIntroduction;
    private String strVideoUrl;
    /**
     * Null until set; setArrPicUrlArray keeps the caller's array reference and getArrPicUrlArray
     * returns that same array, so a change to its elements through either side shows up in both.
     */
    private String[] arrPicUrlArray;
    /**
     * False by default; the model does not work out for itself which hospital is first, so a
     * caller must set this flag.
     */
    private boolean booIsFirstOne = false;                 //是否是第一家医院

    public HospitalModel() {
        this.setIntType(Model.HOSPITAL_INFO);
    }

    public int getIntHospitalId() {
        return intHospitalId;
    }

    public void setIntHospitalId(int intHospitalId) {
        this.intHospitalId = intHospitalId;
    }

    public int getIntHospitalScore() {
        return intHospitalScore;
    }

    public void setIntHospitalScore(int intHospitalScore) {
        this.intHospitalScore = intHospitalScore;
    }

    public int getIntCommentCount() {
        return intCommentCount;
    }

    public void setIntCommentCount(int intCommentCount) {
        this.intCommentCount = intCommentCount;
    }

    public double getDblDistance() {
        return dblDistance;
    }

    public void setDblDistance(double dblDistance) {
        this.dblDistance = dblDistance;
    }

    public String getStrImageUrl() {
        return strImageUrl;
    }

    public void setStrImageUrl(String strImageUrl) {
        this.strImageUrl = strImageUrl;
    }

    public String getStrServiceName() {
        return strServiceName;
    }

    public void setStrServiceName(String strServiceName) {
        this.strServiceName = strServiceName;
    }

    public String getStrGoodAt() {
        return strGoodAt;
    }

    public void setStrGoodAt(String strGoodAt) {
        this.strGoodAt = strGoodAt;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public String getStrAddress() {
        return strAddress;
    }

    public void setStrAddress(String strAddress) {
        this.strAddress = strAddress;
    }

    public String getStrDescription() {
        return strDescription;
    }

    public void setStrDescription(String strDescription) {
        this.strDescription = strDescription;
    }

    public String getStrBusinessTime() {
        return strBusinessTime;
    }

    public void setStrBusinessTime(String strBusinessTime) {
        this.strBusinessTime = strBusinessTime;
    }

    public String getStrPhoneNumber() {
        return strPhoneNumber;
    }

    public void setStrPhoneNumber(String strPhoneNumber) {
        this.strPhoneNumber = strPhoneNumber;
    }

    public String getStrIntroduction() {
        return strIntroduction;
    }

    public void setStrIntroduction(String strIntroduction) {
        this.strIntroduction = strIntroduction;
    }

    public String getStrVideoUrl() {
        return strVideoUrl;
    }

    public void setStrVideoUrl(String strVideoUrl) {
        this.strVideoUrl = strVideoUrl;
    }

    public String[] getArrPicUrlArray() {
        return arrPicUrlArray;
    }

    public void setArrPicUrlArray(String[] arrPicUrlArray) {
        this.arrPicUrlArray = arrPicUrlArray;
    }

    public boolean isBooIsFirstOne() {
        return booIsFirstOne;
    }

    public void setBooIsFirstOne(boolean booIsFirstOne) {
        this.booIsFirstOne = booIsFirstOne;
    }

    public double getDbLatitude() {
        return dbLatitude;
    }

    public void setDbLatitude(double dbLatitude) {
        this.dbLatitude = dbLatitude;
    }

    public double getDbLongitude() {
        return dbLongitude;
    }

    public void setDbLongitude(double dbLongitude) {
        this.dbLongitude = dbLongitude;
    }
}
