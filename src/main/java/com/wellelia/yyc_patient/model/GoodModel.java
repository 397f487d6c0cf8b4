/*
 * Holds one goods item offered for exchange: price, id, type, image and name, all plain fields
 * whose setters store values unchecked.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：产品信息model
 */
public class GoodModel {
    /**
     * Values for intGoodType. The field defaults to 1, GOODS_TYPE_ACTUAL, and
     * ExchangeModel.intGoodType uses the same 0 and 1 coding.
     */
    public static final int GOODS_TYPE_VIRTUAL = 0;// 虚拟兑换
    public static final int GOODS_TYPE_ACTUAL = 1;// 实物兑换

    /**
     * A whole-number int, so fractional prices cannot be stored; it stays 0 until set.
     */
    private int intGoodPrice = 0;
    private int intGoodId = 0;
    private int intGoodType = 1;// 1:实物兑换 0:虚拟兑换
    private String strGoodImg = "";
    private String strGoodName = "";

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

    public int getIntGoodPrice() {
        return intGoodPrice;
    }

    public void setIntGoodPrice(int intGoodPrice) {
        this.intGoodPrice = intGoodPrice;
    }

    public int getIntGoodId() {
        return intGoodId;
    }

    public void setIntGoodId(int intGoodId) {
        this.intGoodId = intGoodId;
    }

    public int getIntGoodType() {
        return intGoodType;
    }

    public void setIntGoodType(int intGoodType) {
        this.intGoodType = intGoodType;
    }


}
