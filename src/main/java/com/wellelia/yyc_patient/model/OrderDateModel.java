/*
 * Holds one selectable appointment date: the date text, its weekday text and whether it can be
 * booked. booCanOrder starts true, so a new entry counts as bookable until it is set to false.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:选择预约日期-Model
 */

public class OrderDateModel {
    private String strDate = "";
    private boolean booCanOrder = true;
    private String strWeekDay = "";

    public String getStrDate() {
        return strDate;
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    public boolean isBooCanOrder() {
        return booCanOrder;
    }

    public void setBooCanOrder(boolean booCanOrder) {
        this.booCanOrder = booCanOrder;
    }

    public String getStrWeekDay() {
        return strWeekDay;
    }

    public void setStrWeekDay(String strWeekDay) {
        this.strWeekDay = strWeekDay;
    }
}
