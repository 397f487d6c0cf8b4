/*
 * Describes one service offered by a hospital, for listing and ordering. It records prices,
 * points, counts, ids, the hospital's name, address and image, a distance, and coupon and
 * first-item flags. It builds on Model, and its constructor passes 0 to the inherited setIntType
 * before any setter runs. The static int groups give codes for service kind (group-buy or normal),
 * treatment category and coupon use; no field in this class stores those codes.
 */
package com.wellelia.yyc_patient.model;

/**
 * @comment 个人服务对象
 */
public class ServiceModel extends Model {

    public static final int TYPE_GROUPON = 1;
    public static final int TYPE_NORMAL = 2;

    /**
     * Category codes run from 0 through 9 without gaps.
     */
    public static final int ALL = 0;
    public static final int WASH = 1;
    public static final int PLANT = 2;
    public static final int CORRECT = 3;
    public static final int PERIODONTOSIS = 4;
    public static final int OPSIGENES = 5;
    public static final int REPAIR = 6;
    public static final int WHITENING = 7;
    public static final int FILL = 8;
    public static final int OTHERS = 9;

    /**
     * Unlike the other constants these are plain static ints; the class itself records coupon use
     * in the boolean booCanUseCoupon, not in these codes.
     */
    public static int CAN_USE_COUPON = 0;
    public static int CANNOT_USE_COUPON = 1;

    /**
     * Prices, points and prepayment are ints with no unit or scale fixed in this class; all start
     * at 0.
     */
    private int intCurrentPrice = 0;
    private int intOrgPrice = 0;
    private int intScore = 0;
    private int intOrderedCount = 0;
    private int intCommentCount = 0;
    private int intServiceId = 0;
    private int intHospitalId = 0;
    private int intPrepayment = 0;

    private String strServiceName = "";
    private String strHospitalName = "";
    private String strAddress = "";
    private String strHospitalImage = "";

    /**
     * Starts at 0.0 until set; no unit is fixed here.
     */
    private double dblDistance = 0.0;

    /**
     * Defaults to true, so a service allows coupons unless a caller clears the flag.
     */
    private boolean booCanUseCoupon = true;
    /**
     * Defaults to false, and nothing in this class sets it, so callers decide which item is marked
     * first.
     */
    private boolean booIsFirstOne = false;

    /**
     * This call runs after Model's constructor has finished, so whatever setIntType does with 0
     * applies on top of Model's own defaults.
     */
    public ServiceModel() {
        setIntType(0);
    }

    public String getStrServiceName() {
        return strServiceName;
    }

    public void setStrServiceName(String name) {
        strServiceName = name;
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

    public String getStrHospitalImage() {
        return strHospitalImage;
    }

    public void setStrHospitalImage(String strHospitalImage) {
        this.strHospitalImage = strHospitalImage;
    }

    public int getIntCurrentPrice() {
        return intCurrentPrice;
    }

    public void setIntCurrentPrice(int intCurrentPrice) {
        this.intCurrentPrice = intCurrentPrice;
    }

    public int getIntOrgPrice() {
        return intOrgPrice;
    }

    public void setIntOrgPrice(int intOrgPrice) {
        this.intOrgPrice = intOrgPrice;
    }

    public int getIntScore() {
        return intScore;
    }

    public void setIntScore(int intScore) {
        this.intScore = intScore;
    }

    public int getIntOrderedCount() {
        return intOrderedCount;
    }

    public void setIntOrderedCount(int intOrderedCount) {
        this.intOrderedCount = intOrderedCount;
    }

    public int getIntCommentCount() {
        return intCommentCount;
    }

    public void setIntCommentCount(int intCommentCount) {
        this.intCommentCount = intCommentCount;
    }

    public int getIntHospitalId() {
        return intHospitalId;
    }

    public void setIntHospitalId(int intHospitalId) {
        this.intHospitalId = intHospitalId;
    }

    public int getIntPrepayment() {
        return intPrepayment;
    }

    public void setIntPrepayment(int intPrepayment) {
        this.intPrepayment = intPrepayment;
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

    public boolean isBooIsFirstOne() {
        return booIsFirstOne;
    }

    public void setBooIsFirstOne(boolean booIsFirstOne) {
        this.booIsFirstOne = booIsFirstOne;
    }

    public int getIntServiceId() {
        return intServiceId;
    }

    public void setIntServiceId(int intServiceId) {
        this.intServiceId = intServiceId;
    }
}
