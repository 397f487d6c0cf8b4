/*
 * Mutable bean for one member of a user's family, held as ids, a relation type, sex, birthday,
 * name and a head image given by id and URL. The MEMBER_TYPE constants give the values intended
 * for the relation type. Setters store whatever they receive without checks.
 */
package com.wellelia.yyc_patient.model;

public class ChildUserModel {
    /**
     * Relation codes for intChildMemberType: 0 is the user, 1 a parent, 2 a child, 3 any other
     * related person.
     */
    public static final int MEMBER_TYPE_OWN = 0;//自己
    public static final int MEMBER_TYPE_PARENT = 1;//自己的家长
    public static final int MEMBER_TYPE_CHILD = 2;//自己的孩子
    public static final int MEMBER_TYPE_RELATIVE = 3;//和自己有关系的人

    /**
     * The member id starts at -1 while every other int starts at 0, so a fresh object can be told
     * apart from one whose id was set.
     */
    private int intChildUid = -1, intParentUid = 0, intChildMemberType = 0, intChildHeadImgId = 0, intChildSex = 0;
    /**
     * Strings start empty rather than null, but the setters accept null.
     */
    private String strChildBirthday = "", strChildName = "", strChildHeadImgUrl = "";

    public int getIntChildUid() {
        return intChildUid;
    }

    public void setIntChildUid(int intChildUid) {
        this.intChildUid = intChildUid;
    }

    public int getIntParentUid() {
        return intParentUid;
    }

    public void setIntParentUid(int intParentUid) {
        this.intParentUid = intParentUid;
    }

    public int getIntChildMemberType() {
        return intChildMemberType;
    }

    public void setIntChildMemberType(int intChildMemberType) {
        this.intChildMemberType = intChildMemberType;
    }

    public int getIntChildHeadImgId() {
        return intChildHeadImgId;
    }

    public void setIntChildHeadImgId(int intChildHeadImgId) {
        this.intChildHeadImgId = intChildHeadImgId;
    }

    public int getIntChildSex() {
        return intChildSex;
    }

    public void setIntChildSex(int intChildSex) {
        this.intChildSex = intChildSex;
    }

    public String getStrChildBirthday() {
        return strChildBirthday;
    }

    public void setStrChildBirthday(String strChildBirthday) {
        this.strChildBirthday = strChildBirthday;
    }

    public String getStrChildName() {
        return strChildName;
    }

    public void setStrChildName(String strChildName) {
        this.strChildName = strChildName;
    }

    public String getStrChildHeadImgUrl() {
        return strChildHeadImgUrl;
    }

    public void setStrChildHeadImgUrl(String strChildHeadImgUrl) {
        this.strChildHeadImgUrl = strChildHeadImgUrl;
    }
}
