/*
 * Assigns each app event kind its own int code, numbered 1 through 19 with no gaps or repeats; the
 * class holds nothing but these compile-time constants.
 */
package com.wellelia.yyc_patient.event;

public final class EventList {
    /**
     * These are static final ints, so their values are inlined wherever they are read, and
     * renumbering one means rebuilding every class that uses it. A new code should take 20 so it
     * clashes with none.
     */
    public static final int LOGIN_STATUS_CHANGED = 1;// 登录信息改变
    public static final int KICKED_OFFLINE_BY_OTHERS = 2;// 在其它地点登录被迫下线
    public static final int COUPON_NUM_CHANGED = 3;// 优惠券数量改变
    public static final int COUPON_NUM_ADD = 4;// 优惠券数量增加
    public static final int SIGN_SUCCESS = 5;// 签到成功
    public static final int INTEGRAL_CHANGED = 6;// 积分改变
    public static final int NAME_CHANGED = 7;// 姓名改变
    public static final int REFRESH_HOMEPAGE = 8;// 刷新主页
    public static final int NEW_QUESTION_ANSWER = 9;
    public static final int NEW_QUESTION_RECEIVE = 10;// 收到新问题
    public static final int SWITCH_TO_GROUPON_LIST = 11;// 切换到团购券列表
    public static final int ORDER_STATUS_CHANGED = 12;// 订单状态变化
    public static final int ORDER_CONTENT_CHANGED = 13;
    public static final int GROUP_STATUS_CHANGED = 14;
    public static final int ORDER_COUNT_CHANGE = 15;// 订单数量变化
    public static final int RECEIVE_NEW_MESSAGE = 16;// 收到新消息
    public static final int CHECK_MESSAGE = 17;// 收到查看最新的未读消息请求
    public static final int PATIENT_LIST_CHANGE = 18;// 患者列表相关的操作
    public static final int SHOW_NEW_COUPON_DIALOG = 19;// 收到新优惠券
}
