/*
 * Sends app-wide broadcasts through the application context, and holds the action strings that
 * senders and receivers share.
 */
package com.wellelia.yyc_patient.util;

import android.content.Intent;

import com.wellelia.yyc_patient.activity.MyApplication;

/**
 * 发送全局广播.
 */

public final class BroadCastSender {
    /**
     * Private so the class is only used through its static members.
     */
    private BroadCastSender() {}
    /**
     * 以给定的action发送全局广播
     * @param actionName 广播的action
     */
    public static void sendCast(String actionName) {
        // The intent carries only the action, so receivers learn which event happened but get no
        // data with it.
        Intent intent = new Intent(actionName);
        //发送全局广播
        MyApplication.getContext().sendBroadcast(intent);
    }

    //登录状态变化
    public static final String LOGIN_STATUS_CHANGED = "loginStatusChanged";
    //积分变化
    public static final String INTEGRAL_CHANGED = "integralChanged";
    //首页刷新
    public static final String REFRESH_HOMEPAGE = "refreshHomepage";
    //被其他人踢下线
    public static final String KICKED_OFFLINE_BY_OTHERS = "kickedOfflineByOthers";
    //签到成功
    public static final String SIGN_SUCCESS = "signSuccess";
    //订单状态发生变化
    public static final String ORDER_STATUS_CHANGED = "orderStatusChanged";
    //切换到拼团列表
    public static final String SWITCH_TO_GROUPON_LIST = "switchToGrouponList";
    //名称发生变化
    public static final String NAME_CHANGED = "nameChanged";
    //新的问题收到
    public static final String NEW_QUESTION_RECEIVE = "newQuestonReceive";
    //新的问题回复
    public static final String NEW_QUESTION_ANSWER = "newQuestionAnswer";
    //优惠券数量发生变化
    public static final String COUPON_NUM_CHANGED = "couponNumChanged";
    //优惠券数量增加
    public static final String COUPON_NUM_ADD = "couponNumAdd";
}
