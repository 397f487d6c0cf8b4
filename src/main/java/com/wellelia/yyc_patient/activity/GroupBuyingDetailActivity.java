/*
 * Shows the detail page of one group-buying service, loaded by the service id passed in the
 * launching intent. Network replies arrive through onSuccess or onFailed, are parsed in parseData
 * into fields and model lists, and reach the UI only as messages to the main-thread handler. The
 * handler swaps a loading view, a failure view or the filled content layout into one container. It
 * also drives a one-second countdown over three parallel lists of remaining times, time labels and
 * join buttons. From the page the user can buy alone, open a group (login, order request, then
 * payment), open existing groups, browse comments and images, or share to WeChat.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IShareWay;
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.ChildCommentModel;
import com.wellelia.yyc_patient.model.CommentModel;
import com.wellelia.yyc_patient.model.GroupBuyingModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.adBar.AdBarController;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own network callback (IRequestRespond), share-dialog callback (IShareWay), ad-bar
 * click callback and button click listener, so every response and click is routed back into this
 * one activity.
 */
public class GroupBuyingDetailActivity extends BaseActivity implements IRequestRespond, IShareWay, IViewPagerClickListener, View.OnClickListener{

    //分享到微信好友
    public static final int SHARE2FRIEND = 0;
    //分享到微信朋友圈
    public static final int SHARE2CIRCLE = 1;

    /**
     * WeChat API handle created in initShareSdk during onCreate; share2friends, share2circle and
     * shareInfo all dereference it, so sharing relies on onCreate having run first.
     */
    private IWXAPI api;
    
    //查询拼团详情成功
    private final int QUERY_GROUP_BUYING_SUCCESS = 0;
    //查询拼团详情失败
    private final int QUERY_GROUPON_BUYING_FAILED = 1;
    //倒计时
    private final int COUNT_DOWN = 2;
    //下单成功
    private final int SUBMIT_ORDER_SUCCESS = 3;
    //下单失败
    private final int SUBMIT_ORDER_FAILED = 4;
    //完善数据
    private final int PERFECT_DATA = 5;

    //拼团文本
    private TextView tvGrouponName = null;
    //当前价格
    private TextView tvNowPrice = null;
    //原始价格
    private TextView tvOrgPrice = null;
    //拼团文本
    private TextView tvGrouponNameSp = null;
    //当前价格
    private TextView tvNowPriceSp = null;
    //原始价格
    private TextView tvOrgPriceSp = null;
    //邀请好友数量
    private TextView tvInviteCount = null;
    //医院名称
    private TextView tvHosName = null;
    //营业时间
    private TextView tvWorkTime = null;
    //医院地址
    private TextView tvAddress = null;
    //服务热线
    private TextView tvPhoneNumber = null;
    //服务内容
    private TextView tvServiceContent = null;
    //预约规则
    private TextView tvRules = null;
    //有效时间
    private TextView tvValidTime = null;
    //医生名字
    private TextView tvDocName = null;
    //医生描述
    private TextView tvDocDes = null;
    //评论数量
    private TextView tvCommentCount = null;
    //没有评论
    private TextView tvCommentNull = null;
    //拼团介绍
    private TextView tvGroupIntroduce = null;
    //医生图片
    private ImageView ivDocImage = null;
    //服务条目容器
    private RelativeLayout rlServiceContainer = null;
    //详情布局
    private RelativeLayout rlContent = null;
    //服务信息
    private LinearLayout llServiceInfo = null;
    //悬浮服务信息
    private LinearLayout llServiceInfoSp = null;
    //布局填充器
    private LayoutInflater mLayoutInflater = null;
    //网络连接失败布局
    private LinearLayout llFailedLayout = null;
    //网络请求
    private RequestService mRequestService = RequestService.getInstance();
    //滚动图
    private AdBarController mAdBarController = null;
    //滚动窗口
    private ScrollView svScrollView = null;
    //上一次的滚动位置
    private int intLastY = 0;
    //评论
    private LinearLayout llCommentLayout = null;
    //拼团
    private LinearLayout llGroupsLayout = null;
    //父级评论
    private ArrayList<CommentModel> listParentComment = new ArrayList<CommentModel>();
    //子评论
    private ArrayList<ChildCommentModel> listChildComment = new ArrayList<ChildCommentModel>();
    //广告图
    private ArrayList<String> listAdPic = new ArrayList<String>();
    //拼团列表
    private ArrayList<GroupBuyingModel> listGroups = new ArrayList<GroupBuyingModel>();
    //拼团倒计时
    private ArrayList<Long> listCountDown = new ArrayList<Long>();
    //拼团倒计时区域
    private ArrayList<TextView> listCountDownView = new ArrayList<TextView>();
    //拼团按钮区域
    private ArrayList<TextView> listJoinView = new ArrayList<TextView>();
    //评论数
    private int intCommentNum = 0;
    //医院id
    private int intHospitalId = 0;
    //服务id
    private int intServiceId = 0;
    //拼团人数
    private int intMaxNumber = 0;
    //成团人数补偿数量
    private int intCompleteOffsetNum = 0;
    //成团人数
    private int intCompleteNumber = 0;
    //原始价格
    private int intOrgPrice = 0;
    //拼团价格
    private int intNowPrice = 0;
    //预付款
    private int intPrePayment = 0;
    //是否可使用优惠券
    private int intCanUseCoupon = 0;
    //评分
    private int intScore = 0;
    //预约数
    private int intOrderNum = 0;
    //医生id
    private int intDoctorId = 0;
    //开团分类id
    private int intCategory = 0;
    //服务是否是拼团服务
    private int intGrouponFlag = 0;
    //开团用户的订单ID
    private int intGroupMemberOrderId = 0;
    //团ID
    private int intGroupId = 0;
    //开始时间
    private String strStartTime = "";
    //结束时间
    private String strEndTime = "";
    //就诊开始午休时间
    private String strStartRestTime = "";
    //就诊结束午休时间
    private String strEndRestTime = "";
    //拼团名称
    private String strGrouponName = "";
    //医院名称
    private String strHospitalName = "";
    //服务时间
    private String strWorkTime = "";
    //地址
    private String strAddress = "";
    //电话号码
    private String strPhoneNumber = "";
    //详情
    private String strDescription = "";
    //预约平台须知
    private String strBookingTips = "";
    //加载对话框
    private Dialog dlgLoadingDialog = null;
    //按钮
    private Button btnSingleBuying = null, btnGroupBuying = null;
    //计时器
    private Timer timerCountDown = null;
    //计时任务
    private TimerTask timerTaskCountDown = null;
    //医院经纬度
    private double dblLongitude = 0, dblLatitude = 0;
    //页面是否已销毁
    private boolean booIsDestroyed = false;

    //标题
    @Override
    public void setTitleView(){
        // Sets the fixed page title and turns the title bar's right-hand image into a share button
        // that opens the share dialog built in initdlgShare.
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText("拼团详情");
        ImageView ivShare = (ImageView)findViewById(R.id.iv_title_right);
        ivShare.setVisibility(View.VISIBLE);
        ivShare.setImageResource(R.drawable.share);
        //分享
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showdlgShare();
            }
        });
    }

    //分享对话框
    private Dialog dlgShare = null;

    //初始化微信分享SDK
    private void initShareSdk(){
        //分享SDK
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        // The same app id given to createWXAPI is registered here; the later isWXAppInstalled and
        // sendReq calls go through this registered handle.
        api.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    //初始化对话框
    private void initdlgShare(){
        // The dialog receives this activity as its IShareWay callback, so its two choices end up
        // in share2friends or share2circle below.
        dlgShare = new ShareDialog(this, this);
        Window dialogWindow = dlgShare.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Stretches the dialog window to the full screen width while keeping the height fitted to
        // its content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    //处理消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every network outcome and every timer tick is turned into one of these message
            // codes, so all view changes happen here on the main thread.
            switch (msg.what) {
                case QUERY_GROUP_BUYING_SUCCESS:
                    // A detail reply can arrive after onDestroy has set this flag; the content is
                    // then not rebuilt and no new countdown timer is started.
                    if (booIsDestroyed) {
                        break;
                    }
                    //移除掉计时任务
                    stopCountDown();
                    // stopCountDown must run first: showContent ends in addGroups, which schedules
                    // the countdown again, and a java.util.Timer or TimerTask that was already
                    // scheduled or cancelled cannot be scheduled a second time.
                    showContent();
                    break;
                case QUERY_GROUPON_BUYING_FAILED:
                    // Replaces whatever the container shows with the failure layout.
                    loadFailed();
                    break;
                case COUNT_DOWN:
                    //按1000为周期进行调整
                    for (int i = 0; i < listCountDown.size(); i++) {
                        // Index i of listCountDown, listCountDownView and listJoinView refer to
                        // the same group, because addGroups fills all three in the same loop.
                        long time = listCountDown.get(i);
                        if (time > 0) {
                            // The label shows the current value before 1000 ms is subtracted. A
                            // group with 2500 ms left shows 2 seconds, then 1 second, and on the
                            // third tick its value is -500, so it switches to the ended state.
                            listCountDownView.get(i).setText(getCountDownTime(time));
                            time -= 1000;
                            listCountDown.set(i, time);
                        } else {
                            // Once a value is zero or below it is no longer decremented, so every
                            // later tick just repeats the ended text and the disabled button
                            // background.
                            listCountDownView.get(i).setText("已结束");
                            listJoinView.get(i).setBackgroundResource(R.drawable.groups_layout_button_bg_disable);
                            listJoinView.get(i).setText("已结束");
                        }
                    }
                    break;
                case SUBMIT_ORDER_SUCCESS:
                    // Each of the three order outcomes dismisses the loading dialog that onClick
                    // showed before submitGroupOrder.
                    dismissLoadingDialog();
                    Intent intent = new Intent();
                    // The member order id from the order reply is sent under both intOrderId and
                    // intGroupMemberOrderId, together with the group id, size, group price and
                    // service name.
                    intent.putExtra("intOrderId", intGroupMemberOrderId);
                    intent.putExtra("intGroupId", intGroupId);
                    intent.putExtra("intGroupMemberOrderId", intGroupMemberOrderId);
                    intent.putExtra("intMemberCount", intMaxNumber);
                    intent.putExtra("intPrice", intNowPrice);
                    intent.putExtra("strServiceName", strGrouponName);
                    // listAdPic holds at least one entry once a detail reply has been parsed,
                    // because String.split returns at least one element, even for an empty string.
                    intent.putExtra("strServiceImage", listAdPic.get(0));
                    intent.putExtra("intFlag", 0);
                    // Opened for a result with request code 0.
                    PageJumpingManager.jumpAnyWayForResult(GroupBuyingDetailActivity.this, PayGroupActivity.class, intent, 0);
                    break;
                case SUBMIT_ORDER_FAILED:
                    dismissLoadingDialog();
                    // Shown for any status other than 1 or 1004, for a JSON parse error and for a
                    // failed request.
                    toastInfo("开团失败");
                    break;
                case PERFECT_DATA:
                    dismissLoadingDialog();
                    toastInfo("请先完善个人信息");
                    // Status 1004 from the order request leads here: the user is told to complete
                    // their profile and is sent to the profile page through the login-aware jump.
                    PageJumpingManager.jumpByJudgeLoginState(GroupBuyingDetailActivity.this, PerfectedInfoActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //填充布局
        setContentView(R.layout.group_buying_detail);
        // The layout is set before setTitleView and initLayout, since both look up views in it;
        // the data request itself is started later, in onResume.
        setTitleView();
        //获取服务ID
        getServiceID();
        //创建加载对话框
        initLoadingDialog();
        //初始化布局
        initLayout();
        // Builds the share dialog and the WeChat handle once per activity instance; the title-bar
        // share button only works after these have run.
        initdlgShare();
        initShareSdk();
    }

    /**
     * Reads the "sid" extra; when it is missing the id stays 0 and that 0 is sent as the sid of
     * both requests.
     */
    private void getServiceID(){
        //获取传递的服务ID
        intServiceId = getIntent().getIntExtra("sid", 0);
    }

    //初始化计时器
    private void initCountDownTimer() {
        // Each object is created only when null, so after stopCountDown has nulled both, the next
        // startCountDown gets a fresh Timer and a fresh TimerTask.
        if (timerCountDown == null) {
            timerCountDown = new Timer();
        }
        if (timerTaskCountDown == null) {
            timerTaskCountDown = new TimerTask() {
                @Override
                public void run() {
                    // run executes on the Timer's background thread, so it only posts COUNT_DOWN
                    // and leaves the list and view updates to the handler on the main thread.
                    handler.sendEmptyMessage(COUNT_DOWN);
                }
            };
        }
    }

    //初始化加载对话框
    private void initLoadingDialog() {
        // Created once and reused; showLoadingDialog and dismissLoadingDialog only toggle its
        // visibility.
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    //初始化布局
    public void initLayout(){
        // The content and failure layouts are inflated once, without a parent, and reused: each
        // state change removes all children of the container and adds one of them back with
        // full-size layout params.
        mLayoutInflater = LayoutInflater.from(this);
        //服务条目容器
        rlServiceContainer = (RelativeLayout)findViewById(R.id.ll_content_layout);
        //详情布局
        rlContent = (RelativeLayout)mLayoutInflater.inflate(R.layout.group_buying_detail_content, null);
        //网络连接失败布局
        llFailedLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.load_failed, null);
    }

    //开始加载
    private void startLoading(){
        // Shows a fresh loading view from ViewLoader while a detail request is in flight.
        rlServiceContainer.removeAllViews();
        rlServiceContainer.addView(ViewLoader.getLoadingView(this), RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    //展开服务内容
    private void showContent(){
        // The content layout is attached before loadDetail because several lookups in loadDetail
        // go through the activity's findViewById, which only finds views that are already
        // attached. fillData, addComment and addGroups then need the views loadDetail resolved.
        rlServiceContainer.removeAllViews();
        rlServiceContainer.addView(rlContent, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        loadDetail();
        fillData();
        addComment();
        addGroups();
    }

    //加载详情控件
    private void loadDetail(){
        //拼团名称
        LinearLayout llInfoLayout = (LinearLayout)rlContent.findViewById(R.id.ll_service_info);
        // The normal info bar and the floating one reuse the same child ids, so each lookup is
        // scoped to its own LinearLayout to get the right TextView.
        tvGrouponName = (TextView)llInfoLayout.findViewById(R.id.tv_service_name);
        tvNowPrice = (TextView)llInfoLayout.findViewById(R.id.tv_now_price);
        tvOrgPrice = (TextView)llInfoLayout.findViewById(R.id.tv_org_price);
        // Adds the strike-through flag to the existing paint flags for the original price; OR-ing
        // the flag again on each reload leaves it unchanged.
        tvOrgPrice.getPaint().setFlags(tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        LinearLayout llInfoLayoutSp = (LinearLayout)rlContent.findViewById(R.id.ll_service_suspend);
        tvGrouponNameSp = (TextView)llInfoLayoutSp.findViewById(R.id.tv_service_name);
        tvNowPriceSp = (TextView)llInfoLayoutSp.findViewById(R.id.tv_now_price);
        tvOrgPriceSp = (TextView)llInfoLayoutSp.findViewById(R.id.tv_org_price);
        tvOrgPriceSp.getPaint().setFlags(tvOrgPriceSp.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // This and the following rlContent lookups are repeated on every successful load; because
        // the same inflated layout is reused, they resolve to the same views each time.
        tvHosName = (TextView)rlContent.findViewById(R.id.tv_hos_name);
        //营业时间
        tvWorkTime = (TextView)rlContent.findViewById(R.id.tv_work_time);
        //地址
        tvAddress = (TextView)rlContent.findViewById(R.id.tv_address);
        //电话号码
        tvPhoneNumber = (TextView)rlContent.findViewById(R.id.tv_phone_number);
        //服务内容
        tvServiceContent = (TextView)rlContent.findViewById(R.id.tv_service_content);
        //预约规则
        tvRules = (TextView)rlContent.findViewById(R.id.tv_rules);
        //有效时间
        tvValidTime = (TextView)rlContent.findViewById(R.id.tv_valid_time);
        //医生名字
        tvDocName = (TextView)rlContent.findViewById(R.id.tv_doctor_name);
        //医生描述
        tvDocDes = (TextView)rlContent.findViewById(R.id.tv_doctor_description);
        //医生图像
        ivDocImage = (ImageView)rlContent.findViewById(R.id.iv_doc_photo);
        //服务信息
        llServiceInfo = (LinearLayout)rlContent.findViewById(R.id.ll_service_info);
        llServiceInfoSp = (LinearLayout)rlContent.findViewById(R.id.ll_service_suspend);
        // The floating copy of the info bar starts hidden; scrollCheckRunnable shows it once the
        // page has scrolled past the normal bar.
        llServiceInfoSp.setVisibility(View.GONE);
        //服务滚动区
        svScrollView = (ScrollView)findViewById(R.id.sv_content_layout);
        // A touch listener is used instead of a scroll callback; each move event starts the
        // polling in scrollCheckRunnable.
        svScrollView.setOnTouchListener(touchListener);
        //评论布局
        llCommentLayout = (LinearLayout)rlContent.findViewById(R.id.ll_comment_layout);
        //没有评论
        tvCommentNull = (TextView)findViewById(R.id.tv_comment_null);
        //查看全部评论
        tvCommentCount = (TextView)findViewById(R.id.tv_comment_count);
        //拼团区域
        llGroupsLayout = (LinearLayout)rlContent.findViewById(R.id.ll_groups_layout);
        //按钮
        btnSingleBuying = (Button)rlContent.findViewById(R.id.btn_single_buying);
        btnGroupBuying = (Button)rlContent.findViewById(R.id.btn_group_buying);
        // Both purchase buttons go to onClick(View), which switches on the view id.
        btnSingleBuying.setOnClickListener(this);
        btnGroupBuying.setOnClickListener(this);
        //参团说明
        tvGroupIntroduce = (TextView)findViewById(R.id.tv_group_introduce);
        tvInviteCount = (TextView)findViewById(R.id.tv_invite_count);
        // Sets the paint flags to underline only, replacing any flags the TextView had before,
        // unlike the OR-ed strike-through flags above.
        tvGroupIntroduce.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvGroupIntroduce.setOnClickListener(this);
    }

    //滚动监听
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            //开始滚动
            if (event.getAction() == MotionEvent.ACTION_MOVE){
                // Each move event posts the check again, so several checks can be queued while a
                // finger moves; each one just updates the visibility and compares positions.
                handler.post(scrollCheckRunnable);
            }
            // Returning false leaves the event unconsumed, so the ScrollView still scrolls
            // normally.
            return false;
        }
    };

    //查看滚动窗口的最Y值
    Runnable scrollCheckRunnable = new Runnable() {
        @Override
        public void run() {
            //判断是否滚过服务信息栏
            if (svScrollView.getScrollY() > llServiceInfo.getY()){
                // The floating bar is shown once the scroll offset passes the top of the normal
                // info bar. With the bar at y = 600, an offset of 601 shows it and 600 hides it.
                llServiceInfoSp.setVisibility(View.VISIBLE);
            }
            else{
                llServiceInfoSp.setVisibility(View.GONE);
            }

            //检查上一次的位置跟现在的位置是否一致
            if (svScrollView.getScrollY() != intLastY){
                // While the position is still changing, for example during a fling after the
                // finger lifts, the check runs again every 20 ms and stops once two checks see the
                // same offset.
                handler.postDelayed(scrollCheckRunnable, 20);
            }
            // Stored after the comparison, so the next run compares against this run's offset.
            intLastY = svScrollView.getScrollY();
        }
    };


    //加载失败
    private void loadFailed(){
        // The failure layout is inflated once in initLayout and only swapped in here.
        rlServiceContainer.removeAllViews();
        rlServiceContainer.addView(llFailedLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    //重新加载
    public void loadingAgain(View view){
        // Public with a single View parameter, the signature Android uses for click handlers named
        // in a layout. It repeats the onResume loading sequence.
        startLoading();
        queryGroupBuyingDetail();
    }

    //初始化广告牌
    private void initAdBar(ArrayList<String> listAdPic){
        // The controller is built only on the first call; on later reloads the existing one is
        // kept, so only the first list passed in reaches it.
        if (mAdBarController == null) {
            mAdBarController = new AdBarController(this, (LinearLayout) findViewById(R.id.ll_groupon_detail_ad_bar), listAdPic, R.drawable.loading_banner_hospital);
            mAdBarController.setViewPagerClickListener(this);
            mAdBarController.startScroll();
        }
    }

    //填充数据
    private void fillData(){
        // Converts each ad picture name into a crop URL sized to the full screen width and 200 dp
        // high; listAdPic itself keeps the plain names that the ad-bar click handler sends to the
        // image viewer.
        ArrayList<String> listAd = new ArrayList<String>();
        for (String filename : listAdPic){
            listAd.add(ImageOperator.getRectCropImageUrl(filename, ScreenManager.getScreenWidth(), ScreenManager.dp2Px(200)));
        }

        //初始化广告图片
        initAdBar(listAd);
        //拼团名称
        tvGrouponName.setText(strGrouponName);
        //当前价格
        tvNowPrice.setText("" + intNowPrice);
        //原始价格
        tvOrgPrice.setText("" + intOrgPrice);
        //拼团名称
        tvGrouponNameSp.setText(strGrouponName);
        //当前价格
        tvNowPriceSp.setText("" + intNowPrice);
        //原始价格
        tvOrgPriceSp.setText("" + intOrgPrice);

        //邀请好友数量
        tvInviteCount.setText(""+(intMaxNumber - 1));
        //医院名称
        tvHosName.setText(strHospitalName);
        //地址
        tvAddress.setText(strAddress.replace("#", ""));
        //电话号码
        tvPhoneNumber.setText(strPhoneNumber);
        //营业时间
        tvWorkTime.setText(strWorkTime);
        //服务内容
        tvServiceContent.setText(strDescription);
        //有效时间
        tvValidTime.setText(strStartTime.substring(0, 10) + "至" + strEndTime.substring(0, 10));
        //预约规则
        tvRules.setText(strBookingTips);
        //单人购买
        btnSingleBuying.setText("单独购买 ￥" + intOrgPrice);
        // The single-buy button shows the original price and the group button the group size and
        // group price, for example "3人团 ￥99". The invite count set above is the group size minus
        // the user, so 2 for a group of 3.
        btnGroupBuying.setText(intMaxNumber + "人团 " + "￥" + intNowPrice);

        btnSingleBuying.setOnClickListener(this);
    }

    //加载评论
    private void addComment(){
        // Old comment rows are removed first so that a reload does not stack a second copy of
        // every comment.
        llCommentLayout.removeAllViews();
        tvCommentCount.setText("评价(" + intCommentNum + ")");
        // The comment header opens the full comment list for this service id, with flag 0.
        rlContent.findViewById(R.id.rl_comment_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("intId", intServiceId);
                intent.putExtra("flag", 0);
                PageJumpingManager.jumpAnyWay(GroupBuyingDetailActivity.this, CommentListActivity.class, intent);
            }
        });
        //如果没有评论
        if (listParentComment.size() == 0){
            // With no parent comments only the empty-state text is shown; any child comments are
            // ignored, since they are only drawn beneath a parent.
            tvCommentNull.setVisibility(View.VISIBLE);
        }
        //如果有评论
        else{
            tvCommentNull.setVisibility(View.GONE);
            for (final CommentModel comment : listParentComment) {
                // One comment_item_layout is inflated per parent comment and filled from that
                // CommentModel; the row is added to llCommentLayout only at the end of the loop
                // body.
                RelativeLayout rlCommentItem = (RelativeLayout) mLayoutInflater.inflate(R.layout.comment_item_layout, null);
                //用户图片
                final ImageView ivUserImage = (ImageView) rlCommentItem.findViewById(R.id.iv_user_image);
                //用户名称
                final TextView tvUserName = (TextView) rlCommentItem.findViewById(R.id.tv_username);
                //评论时间
                final TextView tvCommentDate = (TextView) rlCommentItem.findViewById(R.id.tv_comment_date);
                //整个评论区块
                LinearLayout llCommentButton = (LinearLayout) rlCommentItem.findViewById(R.id.ll_comment);
                // Both the inner comment block and the whole row open the same comment detail page
                // for this comment's id.
                llCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //实例化评论详情页面
                        Intent intent = new Intent();
                        intent.putExtra("cid", comment.getIntCommentId());
                        PageJumpingManager.jumpAnyWay(GroupBuyingDetailActivity.this, CommentDetailActivity.class, intent);
                    }
                });
                //回复布局
                final LinearLayout llChildComment = (LinearLayout) rlCommentItem.findViewById(R.id.ll_child_comment_layout);
                //评论内容
                final TextView tvCommentContent = (TextView) rlCommentItem.findViewById(R.id.tv_comment_content);
                //分配评论文件
                final GridLayout glImageLayout = (GridLayout) rlCommentItem.findViewById(R.id.gl_image_layout);
                // Five star views, filled red or gray by the score loop below.
                final ImageView ivImageArray[] = {(ImageView) rlCommentItem.findViewById(R.id.iv_star1), (ImageView) rlCommentItem.findViewById(R.id.iv_star2)
                        , (ImageView) rlCommentItem.findViewById(R.id.iv_star3), (ImageView) rlCommentItem.findViewById(R.id.iv_star4)
                        , (ImageView) rlCommentItem.findViewById(R.id.iv_star5)};

                //用户图片
                String strUserImageUrl = comment.getStrHeadImgUrl();

                // An empty head-image URL shows the default picture; otherwise a 50 dp
                // circle-cropped version is loaded with a circular placeholder.
                if (strUserImageUrl.equals("")) {
                    ivUserImage.setImageResource(R.drawable.mine_pic_default);
                } else {
                    ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(strUserImageUrl, ScreenManager.dp2Px(50)), ivUserImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                }

                String strName = comment.getStrCommentPeople();
                String strResult = "";

                // Masks the display name by length. "王五" becomes "王*"; "欧阳修" becomes "欧*修" (first
                // char, one star per middle char, last char); a name of one character or fewer is
                // shown as it is.
                if (strName.length() == 2) {
                    strResult = strName.substring(0, 1) + "*";
                } else if (strName.length() > 2) {
                    strResult = strName.substring(0, 1);
                    int i = 0;
                    for (i = 0; i < strName.length() - 2; i++) {
                        strResult += "*";
                    }
                    strResult += strName.substring(strName.length() - 1, strName.length());
                } else {
                    strResult = strName;
                }
                //用户名称
                tvUserName.setText(strResult);
                //评论时间
                tvCommentDate.setText(comment.getStrCommentDate());
                //碎碎念
                tvCommentContent.setText(comment.getStrCommentContent());
                //清除之前的形象
                glImageLayout.removeAllViews();

                //设置格子宽度
                if (comment.getListFilenames().size() == 4) {
                    // Exactly four images are laid out in two columns (a 2×2 grid); any other
                    // count uses three columns.
                    glImageLayout.setColumnCount(2);
                } else {
                    glImageLayout.setColumnCount(3);
                }
                //添加形象
                addImageIntoContainer(comment.getListFilenames(), glImageLayout);
                //评论的分数
                int intScore = comment.getIntScore();
                // Scores fill stars from the left: a score of 3 gives three red and two gray
                // stars. Scores of 0 or below give five gray stars, and scores above 5 give five
                // red ones.
                for (int i = 0; i < 5; i++) {
                    //如果分数
                    if (i < intScore) {
                        ivImageArray[i].setImageResource(R.drawable.redstart);
                    }
                    //否则
                    else {
                        ivImageArray[i].setImageResource(R.drawable.graystar);
                    }
                }

                //添加评论
                for (ChildCommentModel childComment : listChildComment) {
                    //如果回复评论跟父级评论ID相等
                    if (childComment.getIntParentCid() == comment.getIntCommentId()) {
                        // Child comments are matched to their parent by comparing parentCid with
                        // the parent's comment id, so every parent scans the whole child list;
                        // each match adds one reply line.
                        RelativeLayout childLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.comment_child_item_layout, null);
                        TextView textView = (TextView) childLayout.findViewById(R.id.tv_content);
                        String commentPeople = childComment.getStrCommentPeople();
                        String replyPeople = childComment.getStrReplyPeopleName();
                        String content = childComment.getStrCommentContent();
                        //添加内容
                        textView.setText(getHtmlText(commentPeople, replyPeople, content, childComment.getIntReplyUid()));
                        //设置间距
                        textView.setPadding(0, ScreenManager.dp2Px(4), 0, ScreenManager.dp2Px(4));
                        //添加进容器
                        llChildComment.addView(childLayout);
                    }
                }

                // Same action as the inner comment block: opens this comment's detail page by id.
                rlCommentItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //实例化评论详情页面
                        Intent intent = new Intent();
                        intent.putExtra("cid", comment.getIntCommentId());
                        PageJumpingManager.jumpAnyWay(GroupBuyingDetailActivity.this, CommentDetailActivity.class, intent);
                    }
                });

                //添加评论
                llCommentLayout.addView(rlCommentItem);
                //添加分割线
                addDividerLine(llCommentLayout);
            }
            //刷新下
            llCommentLayout.invalidate();
        }
    }

    //加载拼团
    private void addGroups(){
        // The three parallel countdown lists are cleared together, so their indices line up again
        // with the group rows built below.
        listCountDownView.clear();
        listCountDown.clear();
        listJoinView.clear();
        //如果没有拼团
        if (listGroups.size() == 0){
            // With no groups the whole section is hidden and no countdown is started.
            llGroupsLayout.setVisibility(View.GONE);
        }
        //如果有拼团
        else{
            llGroupsLayout.setVisibility(View.VISIBLE);
            // Old group rows are removed before rebuilding, so a reload replaces the rows instead
            // of adding to them.
            llGroupsLayout.removeAllViews();
            // Each group adds one entry to each parallel list. Its remaining time is
            // DateHandler.timeBetween of the server's current time and the end time, which the
            // countdown treats as milliseconds.
            for (int i=0; i<listGroups.size(); i++){
                final GroupBuyingModel groupBuyingModel = listGroups.get(i);
                RelativeLayout rlGroupsLayout = (RelativeLayout)mLayoutInflater.inflate(R.layout.group_buying_detail_groups_layout, null);
                //团长头像
                ImageView ivSponsor = (ImageView)rlGroupsLayout.findViewById(R.id.iv_sponsor);
                ivSponsor.setScaleType(ImageView.ScaleType.FIT_CENTER);
                //团长昵称
                TextView tvSponsor = (TextView)rlGroupsLayout.findViewById(R.id.tv_sponsor);
                //拼团剩余时间
                TextView tvRemainTime = (TextView)rlGroupsLayout.findViewById(R.id.tv_remain_time);
                //还差几人成团
                TextView tvRemainJoinCount = (TextView)rlGroupsLayout.findViewById(R.id.tv_remain_join_count);
                //加入拼团
                TextView tvJoin = (TextView)rlGroupsLayout.findViewById(R.id.tv_join_group);
                //团长头像
                String strFilename = groupBuyingModel.getStrSponsorHeadImageUrl();
                // Unlike the comment head image, this one also checks for null before falling back
                // to the default picture.
                if (strFilename == null || strFilename.equals("")) {
                    ivSponsor.setImageResource(R.drawable.mine_pic_default);
                } else {
                    ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(strFilename, ScreenManager.dp2Px(50)), ivSponsor, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                }
                //团长昵称
                tvSponsor.setText(StringHandler.hidePhoneNumber(groupBuyingModel.getStrPhoneNumber()));
                //还差几人成团
                tvRemainJoinCount.setText("差" + groupBuyingModel.getIntRemainCount() + "人成团");
                //添加显示数据
                listCountDownView.add(tvRemainTime);
                //添加时间
                listCountDown.add(DateHandler.timeBetween(groupBuyingModel.getStrServiceTime(), groupBuyingModel.getStrEndTime()));
                //加入拼团按钮
                listJoinView.add(tvJoin);
                //整个区域
                rlGroupsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the join page for this group's id through the login-aware jump.
                        Intent intent = new Intent();
                        intent.putExtra("gid", groupBuyingModel.getIntGroupId());
                        PageJumpingManager.jumpByJudgeLoginState(GroupBuyingDetailActivity.this, GroupBuyingJoinActivity.class, intent);
                    }
                });
                //添加进容器
                llGroupsLayout.addView(rlGroupsLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                //添加空白行
                addPadding(llGroupsLayout);
            }
            //启动倒计时
            startCountDown();
        }
    }

    //开始计时
    private void startCountDown(){
        //初始化计时器
        initCountDownTimer();
        //计时不为空
        if (timerCountDown != null && timerTaskCountDown != null) {
            // Runs the task at once and then every 1000 ms. This is the only place the countdown
            // is scheduled, and handleMessage stops any previous timer before addGroups reaches
            // it.
            timerCountDown.schedule(timerTaskCountDown, 0, 1000);
        }
    }

    //移除计时任务
    private void stopCountDown(){
        //移除任务
        if (timerCountDown != null) {
            //取消全部任务
            timerCountDown.cancel();
            // Nulled after cancelling because a cancelled Timer cannot schedule again;
            // initCountDownTimer then creates a new one.
            timerCountDown = null;
        }

        if (timerTaskCountDown != null) {
            //取消所选任务
            timerTaskCountDown.cancel();
            // The task is also nulled, since a TimerTask that was scheduled once cannot be
            // scheduled a second time.
            timerTaskCountDown = null;
        }
    }

    //获取时间
    private String getCountDownTime(long time) {
        //剩余时间
        time = (int) (time / 1000);
        //剩余分钟
        int minute = (int) (time / 60);
        //剩余秒数
        int second = (int) (time % 60);
        //剩余小时
        int hour = minute / 60;
        //剩余分钟
        int minutes = minute % 60;
        //剩余天数
        int day = hour / 24;
        //剩余小时
        int hours = hour % 24;
        //显示日期
        return "剩余 " + DateHandler.addZero("" + day) + "天 " + DateHandler.addZero("" + hours) + ":"
                + DateHandler.addZero("" + minutes) + ":" + DateHandler.addZero("" + second) + " 结束";
    }

    /**
     * Adds a 1-pixel gray line, 5 dp above and below, between comment rows.
     */
    private void addDividerLine(LinearLayout llParent){
        View view = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(0, ScreenManager.dp2Px(5), 0, ScreenManager.dp2Px(5));
        view.setBackgroundColor(getResources().getColor(R.color.gray_line));
        llParent.addView(view, params);
    }

    /**
     * Adds a 10 dp white spacer after each group row.
     */
    private void addPadding(LinearLayout llParent){
        View view = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenManager.dp2Px(10));
        view.setBackgroundColor(getResources().getColor(R.color.white));
        llParent.addView(view, params);
    }

    //改变字符串颜色
    private String changeStringColor(String dest) {
        // Wraps the text in a bold font tag with a fixed green color for Html.fromHtml; the caller
        // escapes the text before passing it in.
        return "<font color=#009d91><b>" + dest + "</b></font>";
    }

    //插入html文本
    private Spanned getHtmlText(String commentPeople, String replyName, String commentContent, int intReplyUid) {
        String left = "回复";
        Spanned text = null;
        // A reply uid of 0 gives "name：content"; any other value gives "name回复replyName：content".
        // Names and content are HTML-escaped first, so markup inside them shows as literal text.
        if (intReplyUid == 0) {
            text = Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + "：" + TextUtils.htmlEncode(commentContent));
        } else {
            text = Html.fromHtml(changeStringColor(TextUtils.htmlEncode(commentPeople)) + left + changeStringColor(TextUtils.htmlEncode(replyName)) + "：" + TextUtils.htmlEncode(commentContent));
        }

        return text;
    }

    //添加照片进容器
    public void addImageIntoContainer(final ArrayList<String> imageArray, GridLayout glImageLayout) {
        //如果照片数组不为0
        if (imageArray.size() != 0) {
            // The list must be non-null; an empty list adds nothing.
            for (int i = 0; i < imageArray.size(); i++) {
                // A final copy of the loop index so each click handler opens the viewer at its own
                // picture.
                final int count = i;
                //边框长度
                final int padding = 2;
                final int margin = 15;
                //实例化图片容器
                final ImageView ivImage = new ImageView(getApplicationContext());
                //前
                ivImage.setPadding(padding, padding, padding, padding);
                //设置边框
                ivImage.setBackgroundResource(R.drawable.pic_bg);

                // Three square cells share the screen width minus 95 dp and three 15 px margins.
                // On a 1080 px screen where dp2Px(95) returns 285, this is (1080 − (285 + 45)) / 3
                // = 250 px.
                final int intImageWidth = (ScreenManager.getScreenWidth() - (ScreenManager.dp2Px(95) + margin * 3)) / 3;

                //加载图片
                ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(imageArray.get(i), intImageWidth, intImageWidth), ivImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        //参数
                        intent.putExtra("picArray", imageArray);
                        //第几张
                        intent.putExtra("current", count);
                        //跳转到大图浏览
                        PageJumpingManager.jumpAnyWay(GroupBuyingDetailActivity.this, ImageSwitcherActivity.class, intent);
                    }
                });
                ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The view is added before its layout params are read, since the GridLayout
                // supplies a GridLayout.LayoutParams only when the view is added.
                glImageLayout.addView(ivImage);
                //参数
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) ivImage.getLayoutParams();
                //宽
                params.width = intImageWidth;
                //高
                params.height = intImageWidth;
                //间距
                params.setMargins(0, margin, margin, 0);
                //设置参数
                ivImage.setLayoutParams(params);
                //刷新
                glImageLayout.invalidate();
            }
        }
    }

    //停止广告牌的自动播放
    @Override
    public void onPause() {
        // Stops the ad bar's automatic scrolling while the page is not in front; onResume starts
        // it again.
        super.onPause();
        if (mAdBarController != null) {
            mAdBarController.stopScroll();
        }
    }

    @Override
    public void onResume() {
        // Each time the page comes to the front the ad bar restarts, the loading view replaces the
        // content and the detail is requested again, so returning from another page shows fresh
        // data.
        super.onResume();
        if (mAdBarController != null){
            mAdBarController.startScroll();
        }
        //拼团列表数据
        startLoading();
        queryGroupBuyingDetail();
    }

    public void dialing(View view){
        // Dials whatever text the phone field currently shows, which is the "tel" value once the
        // detail has loaded.
        PageJumpingManager.jumpToDialing(this, tvPhoneNumber.getText().toString());
    }

    public void locationHos(View view){
        // Does nothing while the address is still empty, for example before the first successful
        // load.
        if (!strAddress.equals("")){
            Intent intent = new Intent();
            // The first three characters of the address are passed as the city and the rest as the
            // street address; a shorter address is passed as the city alone.
            int intCityEnd = Math.min(3, strAddress.length());
            intent.putExtra("city", strAddress.subSequence(0, intCityEnd));
            intent.putExtra("address", strAddress.subSequence(intCityEnd, strAddress.length()));
            intent.putExtra("strHospitalName", strHospitalName);
            intent.putExtra("dblLongitude", dblLongitude);
            intent.putExtra("dblLatitude", dblLatitude);
            // Coordinates come from optDouble, which gives NaN when the reply has no such field.
            PageJumpingManager.jumpAnyWay(this, MapActivity.class, intent);
        }
    }

    //跳转到下单页面
    private void grouponOrder(){
        //实例化页面
        Intent intent = new Intent();
        //原价
        intent.putExtra("price", intOrgPrice);
        //服务名称
        intent.putExtra("name", strGrouponName);
        //医院ID
        intent.putExtra("hid", intHospitalId);
        //医院名称
        intent.putExtra("hName", strHospitalName);
        //服务ID
        intent.putExtra("sid", intServiceId);
        //是否能用优惠券
        intent.putExtra("canUseCoupon", intCanUseCoupon == ServiceModel.CAN_USE_COUPON);
        //预付款
        intent.putExtra("prepayment", intPrePayment);
        //开始时间
        intent.putExtra("startTime", strStartTime);
        //开始午休时间
        intent.putExtra("startRestTime", strStartRestTime);
        //结束午休时间
        intent.putExtra("endRestTime", strEndRestTime);
        //结束时间
        intent.putExtra("endTime", strEndTime);
        //分类
        intent.putExtra("category", intCategory);
        //拼团类型
        intent.putExtra("type", 1);
        //跳转到提交订单页面
        PageJumpingManager.jumpByJudgeLoginState(this, SubmitOrderActivity.class, intent);
    }

    /**
     * Sends the logged-in user's id and this service id to open a new group; the reply comes back
     * through onSuccess and parseData.
     */
    private void submitGroupOrder(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", ""+ PersonalModel.getInstance().getIntUserId());
        map.put("sid", ""+intServiceId);
        RequestService.getInstance().request(map, "/user/addUserGroupInfo", this);
    }

    /**
     * The only detail request; it is sent from onResume, from loadingAgain and on a group-status
     * event.
     */
    private void queryGroupBuyingDetail(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sid", ""+ intServiceId);
        mRequestService.request(map, "/user/showGroupInfo", this);
    }

    //解析数据
    private void parseData(JSONObject jsonObject, String libUrl) {
        // Dispatches on the request path given back by the callback; an unknown path is treated as
        // a failed detail query.
        if (libUrl.equals("/user/showGroupInfo")){
            int intState = 0;
            try {
                // Status is read as a string and parsed as an int; only 1 counts as success, and
                // every other value sends the failure message.
                intState = Integer.parseInt(jsonObject.getString("status"));
                switch (intState){
                    //请求成功
                    case 1:
                        // Missing numeric fields become 0 through optInt and missing text becomes
                        // an empty string through optString, so the page can still be drawn with
                        // partial data.
                        JSONObject jobData = jsonObject.optJSONObject("data");
                        //医院ID
                        intHospitalId = jobData.optInt("hid");
                        //拼团后的价格
                        intNowPrice = jobData.optInt("price");
                        //拼团前的价格
                        intOrgPrice = jobData.optInt("originalPrice");
                        //预付款
                        intPrePayment = jobData.optInt("prepayment");
                        //是否可用优惠券
                        intCanUseCoupon = jobData.optInt("isCoupon");
                        //分类
                        intCategory = jobData.optInt("category");
                        //评分
                        intScore = jobData.optInt("star");
                        //成团人数
                        intMaxNumber = jobData.optInt("maxNum");
                        //成团人数补偿
                        intCompleteOffsetNum = jobData.optInt("appointNum");
                        //成团完成数
                        intCompleteNumber = jobData.optInt("completedNum");
                        //预约数
                        intOrderNum = jobData.optInt("orderNum");
                        //评论数
                        intCommentNum = jobData.optInt("commentNum");
                        //医生ID
                        intDoctorId = jobData.optInt("mdid");
                        //纬度
                        dblLatitude = jobData.optDouble("latitude");
                        //经度
                        dblLongitude = jobData.optDouble("longitude");
                        //拼团名称
                        strGrouponName = jobData.optString("title");
                        //开始时间
                        strStartTime = DateHandler.UTC2Local(jobData.optString("beginTime"), false);
                        //结束时间
                        strEndTime = DateHandler.UTC2Local(jobData.optString("endTime"), false);
                        //午休开始时间
                        strStartRestTime = DateHandler.UTC2Local(jobData.optString("beginclosed_time"), false);
                        //午休结束时间
                        strEndRestTime = DateHandler.UTC2Local(jobData.optString("endclosed_time"), false);
                        //医院名称
                        strHospitalName = jobData.optString("name");
                        //服务时间
                        strWorkTime = jobData.optString("worktime");
                        //地址
                        strAddress = jobData.optString("address");
                        //电话号码
                        strPhoneNumber = jobData.optString("tel");
                        //描述
                        strDescription = jobData.optString("description");
                        //预约平台须知
                        strBookingTips = jobData.optString("bookingTips");
                        //服务广告图片
                        listAdPic.clear();
                        // The ad pictures arrive as one comma-separated string; an empty value
                        // still gives one empty entry.
                        String strAdPic = jobData.optString("filenames");
                        for (String strFilename : strAdPic.split(",")){
                            listAdPic.add(strFilename);
                        }
                        //父评论
                        listParentComment.clear();
                        //添加父级评论
                        JSONArray jayParentComment = jobData.optJSONArray("commentList");
                        // The null check sits in the loop condition, so a missing comment array
                        // leaves the list empty instead of throwing.
                        for (int i = 0; jayParentComment != null && i < jayParentComment.length(); i++){
                            CommentModel comment = new CommentModel();
                            //评论内容
                            comment.setStrCommentContent(jayParentComment.getJSONObject(i).optString("content"));
                            //用户姓名
                            String userName = StringHandler.getHideName(jayParentComment.getJSONObject(i).optString("name"));
                            comment.setStrCommentPeople(userName);
                            //评分
                            comment.setIntScore(jayParentComment.getJSONObject(i).optInt("star"));
                            //是否展开，默认为否
                            comment.setBooIsExpand(false);
                            //评论ID
                            comment.setIntCommentId(jayParentComment.getJSONObject(i).optInt("cid"));
                            //评论时间
                            comment.setStrCommentDate(DateHandler.UTC2Local(jayParentComment.getJSONObject(i).optString("createTime"), false));
                            //头像
                            String userImage = jayParentComment.getJSONObject(i).optString("headImg");
                            // An empty head image is not copied into the model, which keeps the
                            // model's own default value.
                            if (userImage != null && !userImage.equals("")){
                                comment.setStrHeadImgUrl(userImage);
                            }
                            //添加图片
                            String filenames = jayParentComment.getJSONObject(i).optString("filenames");
                            // Comment pictures are skipped when the field is empty or holds the
                            // text "null"; otherwise each comma-separated name becomes one entry.
                            if (filenames != null && !filenames.equals("") && !filenames.equals("null")) {
                                for (String fileName : filenames.split(",")) {
                                    comment.getListFilenames().add(fileName);
                                }
                            }
                            //添加评论
                            listParentComment.add(comment);
                        }

                        //子评论
                        listChildComment.clear();
                        //添加子级评论
                        JSONArray jayChildComment = jobData.optJSONArray("commentChildList");
                        // Child comments are stored flat here; addComment attaches each to its
                        // parent by parentCid.
                        for (int i = 0; jayChildComment != null && i < jayChildComment.length(); i++) {
                            ChildCommentModel childComment = new ChildCommentModel();
                            //评论内容
                            childComment.setStrCommentContent(jayChildComment.getJSONObject(i).optString("content"));
                            //被回复的用户姓名
                            String replyName = StringHandler.getHideName(jayChildComment.getJSONObject(i).optString("replyName"));
                            //用户姓名
                            String commentPeople = StringHandler.getHideName(jayChildComment.getJSONObject(i).optString("name"));
                            childComment.setStrReplyPeopleName(replyName);
                            childComment.setStrCommentPeople(commentPeople);
                            //被回复的用户ID
                            childComment.setIntReplyUid(jayChildComment.getJSONObject(i).optInt("replyUid"));
                            //父级评论ID
                            childComment.setIntParentCid(jayChildComment.getJSONObject(i).optInt("parentCid"));
                            //评论用户ID
                            childComment.setIntCommentUid(jayChildComment.getJSONObject(i).optInt("uid"));
                            // The reply uid stored here decides in getHtmlText whether the "回复"
                            // form is used.
                            listChildComment.add(childComment);
                        }

                        //拼团数据
                        listGroups.clear();
                        // Unlike the comment arrays, this loop has no null check for the group
                        // array.
                        JSONArray jayGroups = jobData.optJSONArray("groupList");
                        for (int i=0; i<jayGroups.length(); i++){
                            GroupBuyingModel groupBuyingModel = new GroupBuyingModel();
                            JSONObject jobGroups = jayGroups.optJSONObject(i);
                            //团长头像
                            groupBuyingModel.setStrSponsorHeadImageUrl(jobGroups.optString("filename"));
                            //团长昵称
                            groupBuyingModel.setStrSponsor(jobGroups.optString("name"));
                            //拼团服务端当前时间
                            groupBuyingModel.setStrServiceTime(DateHandler.UTC2Local(jobGroups.optString("now_time"), false));
                            //拼团开始时间
                            groupBuyingModel.setStrBeginTime(DateHandler.UTC2Local(jobGroups.optString("add_time"), false));
                            //拼团结束时间
                            groupBuyingModel.setStrEndTime(DateHandler.UTC2Local(jobGroups.optString("end_time"), false));
                            //拼团剩余成团人数
                            groupBuyingModel.setIntRemainCount(jobGroups.optInt("surplusNum"));
                            //团长电话号码
                            groupBuyingModel.setStrPhoneNumber(jobGroups.optString("tel"));
                            //团ID
                            groupBuyingModel.setIntGroupId(jobGroups.optInt("gid"));
                            // Times are converted with DateHandler.UTC2Local; the server's own
                            // "now_time" is used as the countdown start, so the remaining time
                            // does not depend on the device clock.
                            listGroups.add(groupBuyingModel);
                        }

                        //加载成功
                        handler.sendEmptyMessage(QUERY_GROUP_BUYING_SUCCESS);
                        break;
                    default:
                        // Any status other than 1 shows the failure layout.
                        handler.sendEmptyMessage(QUERY_GROUPON_BUYING_FAILED);
                        break;
                }
            }
            //转换异常
            catch (JSONException e) {
                // A malformed reply is logged and shown as a failed load.
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_GROUPON_BUYING_FAILED);
            }
        }
        else if (libUrl.equals("/user/addUserGroupInfo")) {
            int intState = 0;
            try {
                // Status 1 stores the new order and group ids, status 1004 asks for profile data,
                // and anything else is an order failure.
                intState = Integer.parseInt(jsonObject.getString("status"));
                switch (intState) {
                    //请求成功
                    case 1:
                        //订单ID
                        intGroupMemberOrderId = jsonObject.optInt("groupinfo_id");
                        // Both ids are read from the top level of the reply, not from a data
                        // object, and are sent to the payment page by the success message.
                        intGroupId = jsonObject.optInt("gid");
                        handler.sendEmptyMessage(SUBMIT_ORDER_SUCCESS);
                        break;
                    //个人信息未完善
                    case 1004:
                        // Sends PERFECT_DATA, which tells the user to complete their profile and
                        // opens that page.
                        handler.sendEmptyMessage(PERFECT_DATA);
                        break;
                    default:
                        handler.sendEmptyMessage(SUBMIT_ORDER_FAILED);
                        break;
                }
            }
            //转换异常
            catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(SUBMIT_ORDER_FAILED);
            }
        }
        else{
            // A reply for any other path shows the detail failure layout.
            handler.sendEmptyMessage(QUERY_GROUPON_BUYING_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject jsonObject, String url) {
        // Every successful response, whatever its path, goes through parseData.
        parseData(jsonObject, url);
    }

    @Override
    public void onFailed(String url) {
        // Failures are mapped to the matching message by request path; other paths are ignored.
        if (url.equals("/user/showGroupInfo")) {
            handler.sendEmptyMessage(QUERY_GROUPON_BUYING_FAILED);
        } else if (url.equals("/user/addUserGroupInfo")) {
            handler.sendEmptyMessage(SUBMIT_ORDER_FAILED);
        }
    }

    //点击广告牌
    @Override
    public void onClick(int position){
        // Opens the full-size viewer with the plain picture names and the tapped position.
        Intent intent = new Intent();
        intent.putExtra("picArray", listAdPic);
        intent.putExtra("current", position);
        PageJumpingManager.jumpAnyWay(GroupBuyingDetailActivity.this, ImageSwitcherActivity.class, intent);
    }

    //医院详情
    public void hosDetailInfo(View view){
        // A hospital id of 0 means no detail has been parsed yet or the reply had no "hid" field.
        if (intHospitalId != 0){
            Intent intent = new Intent();
            intent.putExtra("intHid", intHospitalId);
            PageJumpingManager.jumpAnyWay(this, HospitalDetailActivity.class, intent);
        }
        else{
            toastInfo("未获取到医院详情信息");
        }
    }

    @Override
    public void onClick(View v){
        // The two purchase buttons and the introduction link all share this listener.
        switch (v.getId()){
            //单独购买
            case R.id.btn_single_buying:
                grouponOrder();
                break;
            //开团
            case R.id.btn_group_buying:
                //如果已登录
                if (PersonalModel.isUserLogin()){
                    // Login is checked here directly; the dialog stays up until one of the order
                    // outcome messages dismisses it.
                    showLoadingDialog();
                    submitGroupOrder();
                }
                //如果未登录
                else{
                    // Without a login the user is sent to the login page and no request is made.
                    PageJumpingManager.jumpAnyWay(this, LoginActivity.class);
                    toastInfo("您还没有登录");
                }
                break;
            case R.id.tv_group_introduce:
                //实例化页面
                Intent intent = new Intent();
                // Opens the group-buying introduction web page, passing the same address as the
                // page to load and the link to share, plus a share title, picture and description.
                intent.putExtra("strWebUrl", Url.getBaseUrl() + "/wx/spellGroupIntroduced");
                intent.putExtra("strShareTitle", "康乐拼团流程");
                intent.putExtra("strSharePicUrl", "http://assets.app.example/favicon.png");
                intent.putExtra("strShareDes", "邀请好友拼团，享受口腔服务超低价");
                intent.putExtra("strShareUrl", Url.getBaseUrl() + "/wx/spellGroupIntroduced");

                PageJumpingManager.jumpAnyWay(this, AdDetailActivity.class, intent);
                break;
        }
    }

    //显示加载对话框
    private void showLoadingDialog() {
        // Checking isShowing keeps repeated taps from showing the dialog twice.
        if (!dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.show();
        }
    }

    //隐藏加载对话框
    private void dismissLoadingDialog() {
        // Only dismisses when showing, so any of the outcome messages can call it.
        if (dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.dismiss();
        }
    }

    @Override
    public void share2friends() {
        // Shares only when the WeChat app is installed; the dialog is closed either way.
        if (api.isWXAppInstalled()) {
            shareInfo(SHARE2FRIEND);
            PersonalModel.getInstance().setIntShareGetScore(0);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    @Override
    public void share2circle() {
        // Same check as share2friends, but the timeline scene is chosen in shareInfo.
        if (api.isWXAppInstalled()) {
            PersonalModel.getInstance().setIntShareGetScore(0);
            shareInfo(SHARE2CIRCLE);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    /**
     * Builds a WeChat web-page message whose link is an OAuth authorize URL that redirects to the
     * group-detail page for this service id, then sends it through the registered API handle.
     */
    public void shareInfo(int flag){
        //初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();

        StringBuilder strShareUrl = new StringBuilder();
        strShareUrl.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=");
        // The app id, and the redirect host below, use the test values whenever the base URL
        // contains "test", and the production values otherwise.
        if (Url.getBaseUrl().contains("test")) {
            strShareUrl.append("WX_OAUTH_APP_ID_TEST_PLACEHOLDER");
        } else {
            strShareUrl.append("WX_OAUTH_APP_ID_PLACEHOLDER");
        }
        strShareUrl.append("&redirect_uri=http%3a%2f%2f");
        if (Url.getBaseUrl().contains("test")) {
            strShareUrl.append("test.app.example");
        } else {
            strShareUrl.append("www.app.example");
        }
        // The state parameter carries "sid-" followed by this service id, so the redirect target
        // can tell which service was shared; for example, service 42 gives "sid-42".
        strShareUrl.append("%2fwx%2fspellGroupDetails&response_type=code&scope=snsapi_base&state=123+sid-"+intServiceId+"#wechat_redirect");

        // The finished URL becomes the shared page link; the title is the group name and the
        // description is fixed text.
        webpage.webpageUrl = strShareUrl.toString();

        webpage.extInfo = "分享拼团测试";
        //初始化一个WXMediaMessage对象，填写标题、描述
        WXMediaMessage msg = new WXMediaMessage(webpage);
        //直接调用加载进来的图片
        if (!listAdPic.isEmpty()) {
            // The first ad picture is loaded synchronously as a 100 dp crop to serve as the
            // thumbnail; with no pictures the message has none.
            final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(ImageOperator.getRectCropImageUrl(listAdPic.get(0), ScreenManager.dp2Px(100)));
            msg.setThumbImage(bitmap);
        }
        msg.description = "和好友一起拼团，看牙也有折扣啦。快来康乐享受折扣吧";
        msg.title = strGrouponName;
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); //transaction字段用于唯一标识一个请求
        // SHARE2FRIEND goes to a chat session; any other flag goes to the timeline.
        req.scene = flag == SHARE2FRIEND ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        req.message = msg;
        //调用api接口，发送数据到微信
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Gives each request a transaction string made of the type and the current time in
        // milliseconds, such as "webpage" followed by the millis value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //显示分享对话框
    private void showdlgShare(){
        // Guarded so a missing dialog or a second tap does nothing.
        if (dlgShare != null && !dlgShare.isShowing()){
            dlgShare.show();
        }
    }

    //退出分享对话框
    private void dismissdlgShare(){
        // Safe to call from both share paths, because it checks that the dialog exists and is
        // showing.
        if (dlgShare != null && dlgShare.isShowing()){
            dlgShare.dismiss();
        }
    }

    /**
     * 事件监听器
     */
    @Override
    public void onEventMainThread(NotifyEvent event) {
        // Expects the event payload to be an Integer event code; only GROUP_STATUS_CHANGED is
        // handled.
        int intType = (Integer) event.getMsg();
        switch (intType){
            //刷新拼团详情
            case EventList.GROUP_STATUS_CHANGED:
                // Refetches the detail without showing the loading view, so the current content
                // stays visible until the reply replaces it.
                queryGroupBuyingDetail();
                break;
        }
    }

    @Override
    protected void onStart() {
        // Sets a shared flag in TaskManager while this page is started; onDestroy clears it.
        super.onStart();
        //处于拼团详情页面
        TaskManager.getInstance().setGroupBuyingDetailActivityRunning(true);
    }

    @Override
    public void onDestroy() {
        // Clears the TaskManager flag, marks the page destroyed for late network replies, stops
        // the ad bar, unregisters from the event bus and cancels the countdown.
        super.onDestroy();
        //离开拼团详情页面
        TaskManager.getInstance().setGroupBuyingDetailActivityRunning(false);
        // Checked by the handler so a detail reply that arrives after this point rebuilds nothing
        // and starts no new timer.
        booIsDestroyed = true;
        //如果广告牌对象不为空
        if (mAdBarController != null) {
            //停止滚动
            mAdBarController.stopScroll();
            // Stops the scrolling and then has the ad bar release its bitmaps once the page is
            // gone.
            mAdBarController.destoryBitmaps();
        }
        //取消事件订阅
        EventBus.getDefault().unregister(this);

        // Cancels the Timer so it stops posting COUNT_DOWN messages after the page is gone.
        stopCountDown();
    }
}
