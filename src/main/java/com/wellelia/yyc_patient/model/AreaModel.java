/*
 * Holds one area record: a number, a name and the number of a parent area. All three are set
 * together through the single constructor and can be changed later by the setters.
 */
package com.wellelia.yyc_patient.model;

/**
 * 说明：地域信息model
 */
public class AreaModel {
    private int intAreaNum = 0;
    private int intParentAreaNum = 0;
    private String strAreaName = "";

    /**
     * Argument order is number, name, parent number, which differs from the field order, so
     * passing the two ints in the wrong places still compiles.
     */
    public AreaModel(int intAreaNum, String strAreaName, int intParentAreaNum) {
        this.intAreaNum = intAreaNum;
        this.strAreaName = strAreaName;
        this.intParentAreaNum = intParentAreaNum;
    }

    public int getIntAreaNum() {
        return intAreaNum;
    }

    public void setIntAreaNum(int intAreaNum) {
        this.intAreaNum = intAreaNum;
    }

    public int getIntParentAreaNum() {
        return intParentAreaNum;
    }

    public void setIntParentAreaNum(int intParentAreaNum) {
        this.intParentAreaNum = intParentAreaNum;
    }

    public String getStrAreaName() {
        return strAreaName;
    }

    public void setStrAreaName(String strAreaName) {
        this.strAreaName = strAreaName;
    }


}
