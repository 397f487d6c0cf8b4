/*
 * Plain holder for a single coupon's fields. Numbers default to 0 and strings to "", so getters
 * return "" rather than null until a setter stores something else.
 */
package com.wellelia.yyc_patient.info;

/**
 * 优惠券信息（旧版优惠券页面 CouponsActivity 使用）
 * category: 见 config/CouponCategory；status: 0未使用 1已使用 2已过期
 */
public class CouponInfo {

    private int category = 0;
    private int price = 0;
    private int status = 0;
    private int cid = 0;
    /**
     * Stored and returned unchanged; nothing in this class reads or checks it.
     */
    private String secret = "";
    private String expireTime = "";

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }
}
