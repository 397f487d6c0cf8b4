/*
 * Represents one message-list item: its type, icon number, read flag, an extra id and a message
 * id, plus name, description, time, link, image and share URLs as strings. A new message starts as
 * an unread system notice with all text empty, and each value changes only through its setter,
 * which stores whatever it is given.
 */
package com.wellelia.yyc_patient.model;

/**
 * Description:消息item-类
 */

public class MessageModel {
    //已读状态
    public static final int UNREAD = 0;  //未读
    /**
     * Read flags are 0 and 1, and message types are 101 to 103, so the two sets never share a
     * value.
     */
    public static final int READED = 1;  //已读
    //消息类型
    public static final int TYPE_SYSTEM = 101;      //系统通知
    public static final int TYPE_ACTIVITY = 102;    //活动通知
    public static final int TYPE_RECOMMEND = 103;   //推荐信息

    /**
     * Defaults to TYPE_SYSTEM; setIntMessageType accepts any int, so codes other than 101, 102 or
     * 103 are kept as they are.
     */
    private int intMessageType = TYPE_SYSTEM;      //消息类型
    private int intMessageSymbol = 0;      //消息图标
    /**
     * Starts as UNREAD; the model has no method that flips it, so marking a message read requires
     * setIntReadFlag(READED).
     */
    private int intReadFlag = UNREAD;      //消息已读状态
    private int intExtraId = 0;            //额外的ID
    private int intMessageId = 0;         //消息ID

    /**
     * All text fields start as "" rather than null, so a partly filled message still returns empty
     * strings for the fields that were not set.
     */
    private String strMessageName = "";        //消息名称
    private String strMessageDescription = ""; //消息描述
    private String strMessageTime = "";        //消息日期
    private String strMessageLink = "";        //消息链接
    private String strMessageImage = "";       //消息图片链接url
    /**
     * The share image and share URL are kept separately from strMessageImage and strMessageLink
     * and are not filled in from them.
     */
    private String strMessageShareImageUrl = "";//消息分享图片链接url
    private String strMessageShareUrl = "";//消息分享链接url

    public int getIntMessageType() {
        return intMessageType;
    }

    public void setIntMessageType(int intMessageType) {
        this.intMessageType = intMessageType;
    }

    public String getStrMessageName() {
        return strMessageName;
    }

    public void setStrMessageName(String strMessageName) {
        this.strMessageName = strMessageName;
    }

    public String getStrMessageDescription() {
        return strMessageDescription;
    }

    public void setStrMessageDescription(String strMessageDescription) {
        this.strMessageDescription = strMessageDescription;
    }

    public String getStrMessageTime() {
        return strMessageTime;
    }

    public void setStrMessageTime(String strMessageTime) {
        this.strMessageTime = strMessageTime;
    }

    public int getIntReadFlag() {
        return intReadFlag;
    }

    public void setIntReadFlag(int intReadFlag) {
        this.intReadFlag = intReadFlag;
    }

    public String getStrMessageImage() {
        return strMessageImage;
    }

    public void setStrMessageImage(String strMessageImage) {
        this.strMessageImage = strMessageImage;
    }

    public int getIntMessageSymbol() {
        return intMessageSymbol;
    }

    public void setIntMessageSymbol(int intMessageSymbol) {
        this.intMessageSymbol = intMessageSymbol;
    }

    public int getIntExtraId() {
        return intExtraId;
    }

    public void setIntExtraId(int intExtraId) {
        this.intExtraId = intExtraId;
    }

    public String getStrMessageLink() {
        return strMessageLink;
    }

    public void setStrMessageLink(String strMessageLink) {
        this.strMessageLink = strMessageLink;
    }

    public int getIntMessageId() {
        return intMessageId;
    }

    public void setIntMessageId(int intMessageId) {
        this.intMessageId = intMessageId;
    }

    public String getStrMessageShareImageUrl() {
        return strMessageShareImageUrl;
    }

    public void setStrMessageShareImageUrl(String strMessageShareImageUrl) {
        this.strMessageShareImageUrl = strMessageShareImageUrl;
    }

    public String getStrMessageShareUrl() {
        return strMessageShareUrl;
    }

    public void setStrMessageShareUrl(String strMessageShareUrl) {
        this.strMessageShareUrl = strMessageShareUrl;
    }
}
