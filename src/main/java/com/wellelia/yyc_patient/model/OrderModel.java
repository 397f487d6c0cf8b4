/*
 * Holds one order for listing: order, service and hospital ids, a status code, an image URL, and
 * hospital, service and patient names. Status, revisit and refund codes are defined as int
 * constants, but the status field is a plain int with a getter and setter, so nothing limits it to
 * those codes.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:订单model
 */

public class OrderModel {
    /**
     * Status codes are not contiguous (-1, 0 to 3, 5, 7, 9, 15, 16), so a range check such as
     * status >= 0 && status <= 9 also admits 4, 6 and 8, which name no status.
     */
    public static final int DEFAULT = -100;
    public static final int NEED_PAY_ADVANCE = -1;            //待支付预约金
    public static final int WAITING_DISTRIBUTE = 0;           //待分配医生
    public static final int WAITING_VIS = 1;                  //待就诊
    public static final int ALREADY_CONSUME = 2;              //已就诊
    public static final int CLINIC_CONFIRM_CONSUME = 3;       //诊所确认就诊
    public static final int COMPLETE = 9;                     //已完成
    public static final int ALREADY_UPLOAD = 5;               //已上传报告
    public static final int WAITING_REVIS = 7;                //待复诊
    /**
     * REVISIT_NEEDPAY and REVISIT_ALREADYPAY reuse 0 and 1, the values of WAITING_DISTRIBUTE and
     * WAITING_VIS, so they only make sense when read against the revisit mark they describe.
     */
    public static final int REVISIT_NEEDPAY = 0;              //预约复诊标识-待支付
    public static final int REVISIT_ALREADYPAY = 1;           //预约复诊标识-已支付
    public static final int CANCEL_ORDER = 15;                //客服取消订单
    public static final int BUSINESS_REFUND = 16;             //客服退款订单

    /**
     * REFUNDED and REFUNDING equal ALREADY_CONSUME and CLINIC_CONFIRM_CONSUME, so a single switch
     * cannot list both pairs as cases, because duplicate case labels do not compile.
     */
    public static final int REFUNDED = 2;                           //已退款
    public static final int REFUNDING = 3;                          //审核中

    private int intOrderId = 0;
    /**
     * A new order starts as NEED_PAY_ADVANCE (-1), not DEFAULT, and keeps whatever value is later
     * passed to setIntOrderStatus.
     */
    private int intOrderStatus = NEED_PAY_ADVANCE;
    private int intServiceId = 0;
    private int intHospitalId = 0;
    private String strImageUrl = "";
    private String strHospitalName = "";
    private String strServiceName = "";
    private String strPatientName = "";

    public int getIntOrderId() {
        return intOrderId;
    }

    public void setIntOrderId(int intOrderId) {
        this.intOrderId = intOrderId;
    }

    public int getIntOrderStatus() {
        return intOrderStatus;
    }

    public void setIntOrderStatus(int intOrderStatus) {
        this.intOrderStatus = intOrderStatus;
    }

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

    public String getStrImageUrl() {
        return strImageUrl;
    }

    public void setStrImageUrl(String strImageUrl) {
        this.strImageUrl = strImageUrl;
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

    public String getStrPatientName() {
        return strPatientName;
    }

    public void setStrPatientName(String strPatientName) {
        this.strPatientName = strPatientName;
    }


}
