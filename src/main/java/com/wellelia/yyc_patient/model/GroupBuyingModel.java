/*
 * Holds the state of one group-buying offer for the guide page: group, member-order and service
 * ids, head counts, group and single prices, hospital and service text, time strings, sponsor
 * details and a phone number. Two sets of int constants sit beside the fields, one for the page
 * state (create or join) and one for the group status kept in intStatus. Every field is set and
 * read through a plain getter and setter pair with no checks and no link between fields, so
 * callers must fill in the values they need before reading them.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:参团引导页面-model
 */

public class GroupBuyingModel {
    /**
     * CREATE_GROUP and JOIN_GROUP reuse 0 and 1, the same numbers as STATUS_GROUPING and
     * STATUS_GROUP_SUCCESS, so a bare int of 0 or 1 does not say which set it belongs to; keep
     * page state and group status apart.
     */
    public static final int CREATE_GROUP = 0;//页面状态为发起拼团
    public static final int JOIN_GROUP = 1;  //页面状态为参与拼团
    public static final int STATUS_GROUPING = 0;  //拼团状态-拼团中
    public static final int STATUS_GROUP_SUCCESS = 1;//拼团状态-拼团成功
    public static final int STATUS_GROUP_FAILED = 2;//拼团状态-拼团失败
    public static final int STATUS_GROUP_ORDER_SUCCESS = 3;//拼团状态-预约成功

    /**
     * A new model starts as STATUS_GROUPING; setIntStatus stores any int, so values outside 0 to 3
     * pass through unchecked.
     */
    private int intStatus = STATUS_GROUPING;
    private int intGroupId = 0;
    private int intGroupMemberOrderId = 0;
    private int intServiceId = 0;
    private int intMaxCount = 0;
    private int intJoinedCount = 0;
    /**
     * Stored on its own rather than computed: after setting max to 5 and joined to 3, this field
     * still holds whatever was last set (0 for a new model), not 2.
     */
    private int intRemainCount = 0;
    private int intGroupPrice = 0;
    private int intSinglePrice = 0;
    /**
     * Text fields start as empty strings, so getters return "" rather than null on a fresh model;
     * a setter given null will store null.
     */
    private String strHospitalImage = "";
    private String strHospitalName = "";
    private String strServiceName = "";
    /**
     * Begin, end and service times are kept as the strings given, with no parsing and no check on
     * their order.
     */
    private String strBeginTime = "";
    private String strEndTime = "";
    private String strServiceTime = "";
    private String strSponsor = "";
    private String strSponsorHeadImageUrl = "";
    private String strPhoneNumber = "";

    public int getIntServiceId() {
        return intServiceId;
    }

    public void setIntServiceId(int intServiceId) {
        this.intServiceId = intServiceId;
    }

    public int getIntMaxCount() {
        return intMaxCount;
    }

    public void setIntMaxCount(int intMaxCount) {
        this.intMaxCount = intMaxCount;
    }

    public int getIntJoinedCount() {
        return intJoinedCount;
    }

    public void setIntJoinedCount(int intJoinedCount) {
        this.intJoinedCount = intJoinedCount;
    }

    public int getIntGroupPrice() {
        return intGroupPrice;
    }

    public void setIntGroupPrice(int intGroupPrice) {
        this.intGroupPrice = intGroupPrice;
    }

    public int getIntSinglePrice() {
        return intSinglePrice;
    }

    public void setIntSinglePrice(int intSinglePrice) {
        this.intSinglePrice = intSinglePrice;
    }

    public String getStrBeginTime() {
        return strBeginTime;
    }

    public void setStrBeginTime(String strBeginTime) {
        this.strBeginTime = strBeginTime;
    }

    public String getStrEndTime() {
        return strEndTime;
    }

    public void setStrEndTime(String strEndTime) {
        this.strEndTime = strEndTime;
    }

    public String getStrSponsor() {
        return strSponsor;
    }

    public void setStrSponsor(String strSponsor) {
        this.strSponsor = strSponsor;
    }

    public String getStrSponsorHeadImageUrl() {
        return strSponsorHeadImageUrl;
    }

    public void setStrSponsorHeadImageUrl(String strSponsorHeadImageUrl) {
        this.strSponsorHeadImageUrl = strSponsorHeadImageUrl;
    }

    public String getStrHospitalImage() {
        return strHospitalImage;
    }

    public void setStrHospitalImage(String strHospitalImage) {
        this.strHospitalImage = strHospitalImage;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public String getStrServiceName() {
        return strServiceName;
    }

    public void setStrServiceName(String strServiceName) {
        this.strServiceName = strServiceName;
    }

    public int getIntStatus() {
        return intStatus;
    }

    public void setIntStatus(int intStatus) {
        this.intStatus = intStatus;
    }


    public void setIntGroupId(int intGroupId) {
        this.intGroupId = intGroupId;

    }

    public int getIntGroupId() {
        return intGroupId;
    }

    public int getIntGroupMemberOrderId() {
        return intGroupMemberOrderId;
    }

    public void setIntGroupMemberOrderId(int intGroupMemberOrderId) {
        this.intGroupMemberOrderId = intGroupMemberOrderId;
    }

    public int getIntRemainCount() {
        return intRemainCount;
    }

    public void setIntRemainCount(int intRemainCount) {
        this.intRemainCount = intRemainCount;
    }

    public String getStrServiceTime() {
        return strServiceTime;
    }

    public void setStrServiceTime(String strServiceTime) {
        this.strServiceTime = strServiceTime;
    }

    public String getStrPhoneNumber() {
        return strPhoneNumber;
    }

    public void setStrPhoneNumber(String strPhoneNumber) {
        this.strPhoneNumber = strPhoneNumber;
    }
}
