/*
 * Describes one group-buying service item: its service and hospital ids, capacity and ordered
 * counts, hospital score, group-buying and original prices, an order flag, hospital and service
 * text, an end time, a distance and whether a coupon may be used. Every field is read and written
 * only through a getter and setter pair with no validation, and the class derives nothing from its
 * own values.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:团购活动item-类
 */

public class GrouponModel {
    /**
     * CATEGORY values and FLAG values both start at 0, so CATEGORY_NORMAL equals FLAG_CAN_ORDER
     * and CATEGORY_HOT equals FLAG_PAST; a bare int only has meaning together with the set it came
     * from.
     */
    public static final int CATEGORY_NORMAL = 0;   //服务状态-未转热门
    public static final int CATEGORY_HOT = 1;      //服务状态-已转热门
    public static final int FLAG_CAN_ORDER = 0;    //服务状态-可预约
    public static final int FLAG_PAST = 1;         //服务状态-已过期
    public static final int FLAG_FULL = 2;         //服务状态-已满员

    private int intServiceId = 0;
    private int intHospitalId = 0;
    private int intMaxCount = 0;
    private int intOrderedCount = 0;
    /**
     * Kept apart from intOrderedCount; nothing in this class adds the two together or compares
     * either one with intMaxCount.
     */
    private int intOrderedOffsetCount = 0;
    private int intHospitalScore = 0;
    private int intGroupBuyingPrice = 0;
    private int intOrgPrice = 0;
    /**
     * Defaults to 0, which is FLAG_CAN_ORDER, and is not updated from the counts: with 10 ordered
     * out of a max of 10, it still reads FLAG_CAN_ORDER until setIntFlag(FLAG_FULL) is called.
     */
    private int intFlag = 0;
    /**
     * String fields start as "", so a fresh item returns empty text, not null.
     */
    private String strHospitalImageUrl = "";
    private String strServiceName = "";
    private String strHospitalName = "";
    private String strEndTime = "";
    /**
     * Stored as given with no unit conversion or rounding; 0 until set.
     */
    private double dblDistance = 0;
    /**
     * False by default, so coupon use must be switched on explicitly for each item.
     */
    private boolean booCanUseCoupon = false;

    public int getIntServiceId() {
        return intServiceId;
    }

    public void setIntServiceId(int intServiceId) {
        this.intServiceId = intServiceId;
    }

    public int getIntHospitalId() {
        return intHospitalId;
    }

    public void setIntHospitalId(int intHospitalId) {
        this.intHospitalId = intHospitalId;
    }

    public int getIntMaxCount() {
        return intMaxCount;
    }

    public void setIntMaxCount(int intMaxCount) {
        this.intMaxCount = intMaxCount;
    }

    public int getIntOrderedCount() {
        return intOrderedCount;
    }

    public void setIntOrderedCount(int intOrderedCount) {
        this.intOrderedCount = intOrderedCount;
    }

    public int getIntOrderedOffsetCount() {
        return intOrderedOffsetCount;
    }

    public void setIntOrderedOffsetCount(int intOrderedOffsetCount) {
        this.intOrderedOffsetCount = intOrderedOffsetCount;
    }

    public int getIntHospitalScore() {
        return intHospitalScore;
    }

    public void setIntHospitalScore(int intHospitalScore) {
        this.intHospitalScore = intHospitalScore;
    }

    public int getIntGroupBuyingPrice() {
        return intGroupBuyingPrice;
    }

    public void setIntGroupBuyingPrice(int intGroupBuyingPrice) {
        this.intGroupBuyingPrice = intGroupBuyingPrice;
    }

    public int getIntOrgPrice() {
        return intOrgPrice;
    }

    public void setIntOrgPrice(int intOrgPrice) {
        this.intOrgPrice = intOrgPrice;
    }

    public String getStrHospitalImageUrl() {
        return strHospitalImageUrl;
    }

    public void setStrHospitalImageUrl(String strHospitalImageUrl) {
        this.strHospitalImageUrl = strHospitalImageUrl;
    }

    public String getStrServiceName() {
        return strServiceName;
    }

    public void setStrServiceName(String strServiceName) {
        this.strServiceName = strServiceName;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public String getStrEndTime() {
        return strEndTime;
    }

    public void setStrEndTime(String strEndTime) {
        this.strEndTime = strEndTime;
    }

    public double getDblDistance() {
        return dblDistance;
    }

    public void setDblDistance(double dblDistance) {
        this.dblDistance = dblDistance;
    }

    public boolean isBooCanUseCoupon() {
        return booCanUseCoupon;
    }

    public void setBooCanUseCoupon(boolean booCanUseCoupon) {
        this.booCanUseCoupon = booCanUseCoupon;
    }

    public int getIntFlag() {
        return intFlag;
    }

    public void setIntFlag(int intFlag) {
        this.intFlag = intFlag;
    }


}
