/*
 * Holds a hospital's map position with its name and id. Every field is given through the one
 * constructor and may be replaced later by its setter.
 */
package com.wellelia.yyc_patient.model;

/**
 * 推荐医院坐标信息实体类
 */
public class CoordinateModel{
    private double dbLatitude = 0.0;
    private double dbLongitude = 0.0;
    private String strHospitalName = "";
    private int intHospitalId = 0;

    /**
     * Latitude comes before longitude, and both are plain doubles with no range check. Passing
     * them in the wrong order compiles and silently swaps the position, and values beyond ±90 or
     * ±180 are kept as given.
     */
    public CoordinateModel(double dbLatitude, double dbLongitude, String strHospitalName, int intHospitalId) {
        this.dbLatitude = dbLatitude;
        this.dbLongitude = dbLongitude;
        this.strHospitalName = strHospitalName;
        this.intHospitalId = intHospitalId;
    }

    public double getDbLatitude() {
        return dbLatitude;
    }

    public void setDbLatitude(double dbLatitude) {
        this.dbLatitude = dbLatitude;
    }

    public double getDbLongitude() {
        return dbLongitude;
    }

    public void setDbLongitude(double dbLongitude) {
        this.dbLongitude = dbLongitude;
    }

    public String getStrHospitalName() {
        return strHospitalName;
    }

    public void setStrHospitalName(String strHospitalName) {
        this.strHospitalName = strHospitalName;
    }

    public int getIntHospitalId() {
        return intHospitalId;
    }

    public void setIntHospitalId(int intHospitalId) {
        this.intHospitalId = intHospitalId;
    }

}
