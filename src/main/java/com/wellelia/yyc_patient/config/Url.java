/*
 * Collects server constants: two absolute configuration addresses, a mutable base address, integer
 * status codes the server returns, relative request paths grouped by feature, image type codes and
 * payment channel identifiers. Every member is static and the private constructor blocks
 * instances. The base address starts empty and is replaced at runtime through setBaseUrl, while
 * the request paths are fixed relative parts that begin with a slash.
 */
package com.wellelia.yyc_patient.config;

/**
 * url常量池
 * <p>
 * 服务器返回的错误码
 */
public final class Url {

    /**
     * Private, so the class acts only as a holder of static members.
     */
    private Url() {

    }

    /**
     * A String, unlike the integer status codes further down, so it cannot be compared with those
     * codes as a number.
     */
    public static final String STATUS_CODE = "status";

    /**
     * 基础url
     */
    public static final String URL_CONFIG = "http://www.app.example/url/userConfig.json";
    /**
     * Absolute addresses, unlike the request paths below, which hold only the part after the host.
     */
    public static final String URL = "http://files.example/formalServer.txt";

    /**
     * Shared static state: the whole process sees one value, and each setBaseUrl call replaces it.
     */
    private static String baseUrl = "";

    /**
     * Returns whatever the latest setBaseUrl stored, or the initial empty value if setBaseUrl has
     * not been called.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Assigns through the class name because the parameter shadows the static field; a bare
     * baseUrl = baseUrl would leave the field unchanged.
     */
    public static void setBaseUrl(String baseUrl) {
        Url.baseUrl = baseUrl;
    }

    /**
     * 请求成功
     */
    public static final int STATUS_SUCCESS = 1;
    /**
     * Codes in the 1000s cover general request problems such as bad input, missing data, expiry
     * and delisting, while the 3000s below concern user accounts.
     */
    public static final int REPEAT_REQUEST = 1012;
    /**
     * 不能为空或者值非法
     */
    public static final int SEND_DATA_ERROR = 1003;
    /**
     * 未找到对应的数据
     */
    public static final int NOT_FIND_DATA = 1004;
    /**
     * 超出日期
     */
    public static final int OUT_OF_DATE = 1032;
    /**
     * 商品下架
     */
    public static final int GOODS_SOLD_OUT = 1022;

    //common
    /**
     * 下架
     */
    public static final int PULL_OFF_SHELVES = 1026;


    //---User---
    public static final int USER_NAME_EXIST = 3001;
    /**
     * 身份证输入错误
     */
    public static final int IDENTITY_CODE_ERROR = 3004;

    /**
     * 用户名不存在
     */
    public static final int USER_NAME_NOT_EXIST = 3003;

    /**
     * 请求url
     * 注：url常量只能以 "/" 开头!!!!!!!!!!!!!!!
     */
    public static final String GET_CODE = "/user/getCode";
    /**
     * Account paths: sign-up, sign-in, password reset, profile completion and the points record,
     * all under /user.
     */
    public static final String REGISTER = "/user/signUp";
    public static final String LOGIN_IN = "/user/signIn";
    public static final String FIND_PASSWORD = "/user/resetPassword";
    public static final String PERFECT_DATA = "/user/prefectData";
    public static final String SCORE_RECORD = "/user/showIntegralList";

    //查询
    public static final String SHOW_HOME_PAGE = "/user/showHomePage";
    /**
     * List queries, each paired with a detail path in the next group, for example showClinicList
     * with showClinicInfo.
     */
    public static final String HOSPITAL_LIST = "/user/showClinicList";
    public static final String SERVICE_LIST = "/user/showServiceList";
    public static final String GET_SENSE_LIST = "/user/showArticleList";
    public static final String GET_GROUP_LIST = "/user/showGroupList";
    public static final String DOCTOR = "/user/showDoctorList";

    //查询详情
    public static final String QUERY_HOSPITAL_DETAIL = "/user/showClinicInfo";
    public static final String QUERY_SERVICE_DETAIL = "/user/showServiceInfo";
    public static final String GET_SENSE_DETAIL = "/user/showArticleInfo";
    public static final String QUERY_GROUP_DETAIL = "/user/showGroupInfo";
    public static final String QUERY_EXPERT_DETAIL = "/user/showExpertInfo";

    //问答
    public static final String GET_QUESTION_LIST = "/user/showQuestionList";
    /**
     * The question flow is to list, add, view the chat, comment and delete, all under /user.
     */
    public static final String ASK_QUESTION = "/user/addQuestion";
    public static final String GET_QUESTION_DETAIL = "/user/showChatList";
    public static final String ADD_COMMENT = "/user/addComment";
    public static final String DELETE_QUESTION = "/user/delQuestion";

    //数据
    public static final String GET_NEW_MESSAGE = "/user/showNewMessage";
    public static final String GET_NEW_MESSAGE_LIST = "/user/showMessageList";
    public static final String DELETE_MESSAGE = "/user/delMessage";
    public static final String SAVE_JPUSH_ID = "/user/saveJpushid";
    public static final String SET_JPUSH_ID = "/user/setJpushid";
    public static final String SHOW_MSG_INFO = "/user/showMessageInfo";
    /**
     * Sits at the root with no /user prefix, unlike most paths in this class.
     */
    public static final String GET_RONG_TOKEN = "/rongcloudToken";//获取融云token



    //个人中心
    public static final String SET_PHOTO = "/user/addHeadImg";
    /**
     * Uses an /integral prefix instead of /user.
     */
    public static final String EXCHANGE_JBEAN = "/integral/urlEncrypt";//积分兑换易币
    public static final String SEARCH_INFO = "/user/userSearch";

    public static final String FEEDBACK = "/user/addFeedback";
    public static final String QUERY_PATIENT_LIST = "/user/showTreatmentList";
    public static final String ADD_PATIENT = "/user/addTreatment";
    public static final String MODIFY_PATIENT = "/user/updTreatment";
    public static final String DELETE_PATIENT = "/user/delTreatment";
    public static final String QUERY_MINE_GROUP_LIST = "/user/showUserGroupList";
    public static final String QUERY_GROUP_MEMBER = "/user/showUserGroupInfo";
    public static final String MODIFY_RECEIVE_ADDRESS = "/user/updReceiverInfo";
    public static final String SHOW_COUPON = "/user/showCouponList";

    // 设置分享后的积分
    public static final String SIGN = "/user/checkIn";
    /**
     * Check-in and first-time points both sit under /user, next to the sharing points they relate
     * to.
     */
    public static final String ADD_FIRST_INTEGRAL = "/user/addFirstIntegral";

    //请求图表
    public static final int CERTIFICATE = 3;//证书图
    /**
     * Image type codes do not follow declaration order: AD is 1, LICENSE 2, CERTIFICATE 3 and
     * VIDEO 9.
     */
    public static final int AD = 1;//广告图
    public static final int LICENSE = 2;//执照图
    public static final int VIDEO = 9;//视频图

    //填写服务预约
    public static final String RESERVATION = "/user/serviceReservation";//体验卡预约
    /**
     * Reservation writes: service and group-buy bookings, a change to the reservation time, goods
     * exchange and coupon binding.
     */
    public static final String GROUPON_RESERVATION = "/user/grouponReservation";//团购
    public static final String RESERVATION_GROUP = "/user/updReservationTime";//修改预约时间
    public static final String EXCHANGE_GOODS = "/user/exchangeCommodity";//优益币兑换商品
    public static final String BIND_COUPON = "/user/exchangeCoupon";//绑定优惠券

    /**
     * Uses a /shop prefix, while the other order paths in this group stay under /user.
     */
    public static final String SUBMIT_GIFT_ORDER = "/shop/exchangeLimitCommodity";//提交限量礼品订单
    public static final String SUBMIT_GROUP_ORDER = "/user/addUserGroupInfo";//提交拼团预约
    public static final String SHOW_ORDER_TIME = "/user/showReservationTime";//查看拼团预约时间
    public static final String QUERY_COMMENT = "/user/showCommentlist";//查看我的评价列表
    public static final String QUERY_COMMENT_PIC = "/user/showCommentPicList";//查看评价图片列表
    public static final String ORDER_REVISIT_STATUS = "/user/showReferralInfo";//查看复诊详情
    public static final String QUERY_COMMENT_DETAIL = "/user/showCommentInfo";//查看评价详情
    public static final String ORDER_DETAIL = "/user/showOrderInfo";//查看订单详情
    public static final String SHOW_ORDER = "/user/showOrderList";//显示订单列表
    /**
     * The only path with two segments, /hospital/reservation, before its final action name.
     */
    public static final String GET_PAY = "/hospital/reservation/getPay";//获取支付信息

    //积分
    public static final String QUERY_EXCHANGE_RECORD = "/user/showExchangeList";//优益币兑换记录
    public static final String QUERY_EXCHANGE_DETAIL = "/user/showExchangeInfo";//优益币兑换详情
    /**
     * /charge and /verify both sit at the root with no feature prefix, unlike VERIFY_PAY_RESULT,
     * which is under /user.
     */
    public static final String GET_PAY_CHARGE = "/charge";//获取ping++充值券信息
    public static final String VERIFY_PAY_CHARGE = "/verify";//验证ping++充币信息
    public static final String VERIFY_PAY_RESULT = "/user/verifyPay";//验证支付结果
    /**
     * Points lookup stays under /user, like the exchange record and exchange detail paths above.
     */
    public static final String QUERY_SCORE = "/user/inquireIntegral";//查询积分

    //相关推荐
    public static final String QUERY_RELEVANT_QUESTION_LIST = "/user/showDiseaseConsultingList";//查询强求百科-有疑问
    /**
     * Related-content paths come in list and detail pairs: showDiseaseArticleList goes with
     * showDiseaseArticleInfo.
     */
    public static final String QUERY_RELEVANT_ARTICLE_LIST = "/user/showDiseaseArticleList";//查询相关文章
    public static final String QUERY_DISEASE_ARTICLE_DETAIL = "/user/showEntryInfo";//查询疾病类别文章详情
    public static final String QUERY_RELEVANT_ARTICLE_DETAIL = "/user/showDiseaseArticleInfo";//查询强求百科相关知识详情
    public static final String QUERY_HOSPITAL_DISTRIBUTE = "/user/showClinicAdressList";//查询通用疾病详情-分布表
    //拼团相关
    public static final String QUERY_RECOMMEND_CLINIC = "/user/clinicRecommended";//查询推荐门诊
    /**
     * The group-buy queries share the /user prefix with the other lookup paths.
     */
    public static final String QUERY_GROUPON_PAGE = "/user/showTeethPage";//查询牙齿列表

    //优惠券
    public static final String QUERY_GROUPON_LIST = "/user/showGrouponList";//查询拼团列表
    /**
     * Group-buy list and detail paths are paired in the same way as the gift list and detail paths
     * that follow.
     */
    public static final String QUERY_GROUPON_DETAIL = "/user/showGrouponInfo";//查询拼团详情
    public static final String QUERY_GOOD_LIST = "/user/showShopList";//查询限量礼物列表
    public static final String QUERY_GOOD_DETAIL = "/user/showShopInfo";//查询限量礼物详情
    public static final String CANCEL_ORDER = "/user/cancelOrder";//取消订单
    public static final String SHOW_MEMBER_LIST = "/user/showMemberList ";
    /**
     * Free-check and dental record paths also come as list and detail pairs.
     */
    public static final String QUERY_FREE_DIAGNOSIS_LIST = "/user/showFreecheckList";//查询免费检查列表
    public static final String QUERY_FREE_DIAGNOSIS_DETAIL = "/user/showFreecheckInfo";//查询免费检查详情
    public static final String QUERY_CASE_LIST = "/user/showRecordList";//查询口腔病例单
    public static final String QUERY_CASE_DETAIL = "/user/showRecordInfo";//查询口腔病例详情

    /**
     * Both media prefixes end with a slash, so a bare file name can be appended with no separator.
     */
    public static final String IMAGE_CATEGORY = "http://images.example/";
    public static final String VIDEO_CATEGORY = "http://videos.example/";
    //充值券
    public static final String PAY_ALIPAY = "alipay";//支付宝支付
    /**
     * Channel names as text; the PAY_BY_* ints below match them: alipay is 3, wx is 2 and
     * cmb_wallet is 4.
     */
    public static final String PAY_WX = "wx";//微信支付
    public static final String PAY_CMBBC = "cmb_wallet";//招行一网通
    /**
     * IPayDialog.payBy takes an int, which is the form these codes have; no payment code here uses
     * 1.
     */
    public static final int PAY_BY_ALIPAY = 3;//支付宝支付
    public static final int PAY_BY_WX = 2;//微信支付
    public static final int PAY_BY_CMBC = 4;//招行一网通

}
