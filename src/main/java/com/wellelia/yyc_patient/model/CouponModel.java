/*
 * Describes one coupon and its state in a selection list: used flag, type, category, amounts,
 * hospital, validity dates, and whether it can be used or has been chosen. The int fields are
 * meant to hold the values of the constant groups declared at the top, but the setters accept any
 * int. Serializable works here because every field is a primitive or a String.
 */
package com.wellelia.yyc_patient.model;

import java.io.Serializable;

/**
 * 说明：优惠券实体类
 */
public class CouponModel implements Serializable{
    /**
     * Label strings for the two coupon types. COUPON_RED pairs with COUPON_RED_FLAG (1) and
     * COUPON_EXP with COUPON_EXP_FLAG (2), matching the comment on intCouponType.
     */
    public static final String COUPON_RED = "代金券";
    public static final String COUPON_EXP = "体验券";
    //邮诊券使用标志
    public static final int FLAG_UN_USED = 0;
    public static final int FLAG_HAD_USED = 1;
    public static final int FLAG_TIME_PAST = 2;
    //邮诊券类别
    public static final int COUPON_RED_FLAG = 1;
    public static final int COUPON_EXP_FLAG = 2;
    public static final int COUPON_DEFAULT_FLAG = 0;
    //判断是否已被选择
    public static final int IS_CHECKED = 1;
    public static final int UN_CHECKED = 0;

    //券种类类别
    public static final int CATEGORY_ALL = 0;
    public static final int CATEGORY_GROUPON = 1;
    public static final int CATEGORY_NORMAL = 2;

    /**
     * Takes the FLAG_ values; its default 0 equals FLAG_UN_USED.
     */
    private int intUsedFlag = 0;
    private int intCouponId = 0;
    /**
     * A plain count stored as given; nothing here compares it with strBeginTime or strEndTime.
     */
    private int intValidDays = 0;

    /**
     * Takes the type _FLAG values. It defaults to 1, which is COUPON_RED_FLAG, not
     * COUPON_DEFAULT_FLAG (0).
     */
    private int intCouponType = 1; //1代金券 2体验券
    /**
     * Takes the CATEGORY_ values; the default 0 is CATEGORY_ALL. The constant groups reuse numbers
     * (0 is FLAG_UN_USED, UN_CHECKED and CATEGORY_ALL), so a constant from the wrong group
     * compiles and compares equal.
     */
    private int intCouponCategory = 0; //0全部 1团购券 2普通邮诊券
    /**
     * Both amounts are whole ints with no check relating one to the other, so any pair can be
     * stored, including negatives.
     */
    private int intEnoughMoney = 0;
    private int intReduceMoney = 0;
    private int intServiceCategory = 0;
    private int intHospitalId = 0;
    /**
     * Takes IS_CHECKED or UN_CHECKED and defaults to UN_CHECKED. It is kept apart from
     * booBeenChoose, and neither setter updates the other.
     */
    private int intCheckedStatus = 0;

    private String strCouponName = "";
    private String strHospitalName = "";
    private String strBeginTime = "";
    private String strEndTime = "";
    private String strCannotUseReason = "";

    private boolean booBeenChoose = false;
    /**
     * Starts true while strCannotUseReason starts empty. Setting it to false does not fill in the
     * reason, so the two must be set together.
     */
    private boolean booIsCanBeUse = true;

    public int getIntUsedFlag() {
        return intUsedFlag;
    }

    public void setIntUsedFlag(int intUsedFlag) {
        this.intUsedFlag = intUsedFlag;
    }

    public int getIntCouponId() {
        return intCouponId;
    }

    public void setIntCouponId(int intCouponId) {
        this.intCouponId = intCouponId;
    }

    public int getIntValidDays() {
        return intValidDays;
    }

    public void setIntValidDays(int intValidDays) {
        this.intValidDays = intValidDays;
    }

    public int getIntCouponType() {
        return intCouponType;
    }

    public void setIntCouponType(int intCouponType) {
        this.intCouponType = intCouponType;
    }

    public int getIntCouponCategory() {
        return intCouponCategory;
    }

    public void setIntCouponCategory(int intCouponCategory) {
        this.intCouponCategory = intCouponCategory;
    }

    public int getIntEnoughMoney() {
        return intEnoughMoney;
    }

    public void setIntEnoughMoney(int intEnoughMoney) {
        this.intEnoughMoney = intEnoughMoney;
    }

    public int getIntReduceMoney() {
        return intReduceMoney;
    }

    public void setIntReduceMoney(int intReduceMoney) {
        this.intReduceMoney = intReduceMoney;
    }

    public int getIntServiceCategory() {
        return intServiceCategory;
    }

    public void setIntServiceCategory(int intServiceCategory) {
        this.intServiceCategory = intServiceCategory;
    }

    public int getIntHospitalId() {
        return intHospitalId;
    }

    public void setIntHospitalId(int intHospitalId) {
        this.intHospitalId = intHospitalId;
    }

    public String getStrCouponName() {
        return strCouponName;
    }

    public void setStrCouponName(String strCouponName) {
        this.strCouponName = strCouponName;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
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

    public String getStrCannotUseReason() {
        return strCannotUseReason;
    }

    public void setStrCannotUseReason(String strCannotUseReason) {
        this.strCannotUseReason = strCannotUseReason;
    }

    public boolean isBooBeenChoose() {
        return booBeenChoose;
    }

    public void setBooBeenChoose(boolean booBeenChoose) {
        this.booBeenChoose = booBeenChoose;
    }

    public boolean isBooIsCanBeUse() {
        return booIsCanBeUse;
    }

    public void setBooIsCanBeUse(boolean booIsCanBeUse) {
        this.booIsCanBeUse = booIsCanBeUse;
    }

    public int getIntCheckedStatus() {
        return intCheckedStatus;
    }

    public void setIntCheckedStatus(int intCheckedStatus) {
        this.intCheckedStatus = intCheckedStatus;
    }
}
