/*
 * Base class holding an int type tag, SERVICE_INFO by default, which subclasses such as
 * HospitalModel overwrite with HOSPITAL_INFO.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:通过Type区分服务和医院
 */

public class Model {
    public static final int SERVICE_INFO = 0;
    public static final int HOSPITAL_INFO = 1;
    private int intType = SERVICE_INFO;


    public int getIntType() {
        return intType;
    }

    public void setIntType(int intType) {
        this.intType = intType;
    }
}
