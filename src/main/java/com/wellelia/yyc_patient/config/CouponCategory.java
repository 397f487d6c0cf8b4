/*
 * Coupon category codes 1 and 2, each paired with its display label.
 */
package com.wellelia.yyc_patient.config;

public class CouponCategory {
    public final static int DEDUCTION = 1;
    public final static int DISCOUNT = 2;

    public final static String DEDUCTION_TEXT = "抵扣券";
    public final static String DISCOUNT_TEXT = "折扣券";
}
