/*
 * Holds one points exchange record: goods image, name, status, price, exchange id, and whether the
 * goods are physical or virtual. The fields are plain values set through setters with no checks.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：积分兑换信息model
 */
public class ExchangeModel {
    /**
     * Values for intGoodStatus, whose default 0 is EXCHANGE_STATUS_SUCCESS.
     */
    public static final int EXCHANGE_STATUS_SUCCESS = 0;//兑换成功
    public static final int EXCHANGE_STATUS_DELIVERY = 1;//已邮寄

    private String strGoodImg = "";
    private String strGoodName = "";
    private int intGoodStatus = 0;
    private int intGoodPrice = 0;
    private int intExchangeId = 0;
    /**
     * Defaults to 1. It uses the same coding as GoodModel.GOODS_TYPE_ACTUAL (1) and
     * GOODS_TYPE_VIRTUAL (0), but this class declares no constants for it.
     */
    private int intGoodType = 1;//1:实物兑换 0:虚拟兑换

    public String getStrGoodImg() {
        return strGoodImg;
    }

    public void setStrGoodImg(String strGoodImg) {
        this.strGoodImg = strGoodImg;
    }

    public String getStrGoodName() {
        return strGoodName;
    }

    public void setStrGoodName(String strGoodName) {
        this.strGoodName = strGoodName;
    }

    public int getIntGoodStatus() {
        return intGoodStatus;
    }

    public void setIntGoodStatus(int intGoodStatus) {
        this.intGoodStatus = intGoodStatus;
    }

    public int getIntGoodPrice() {
        return intGoodPrice;
    }

    public void setIntGoodPrice(int intGoodPrice) {
        this.intGoodPrice = intGoodPrice;
    }

    public int getIntExchangeId() {
        return intExchangeId;
    }

    public void setIntExchangeId(int intExchangeId) {
        this.intExchangeId = intExchangeId;
    }

    public int getIntGoodType() {
        return intGoodType;
    }

    public void setIntGoodType(int intGoodType) {
        this.intGoodType = intGoodType;
    }
}
