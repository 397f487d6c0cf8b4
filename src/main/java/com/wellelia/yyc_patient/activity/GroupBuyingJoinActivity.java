/*
 * Shows one group-buy (a service sold at a group price once enough members join) and lets the user
 * join it, open a new one, book a visit after it succeeds, or share it to WeChat. Each onResume
 * shows a loading view and requests the group info. parseData copies the JSON reply into the
 * activity's fields and posts a code to handler. On that message, showContent attaches the content
 * view and changeViewByStatus picks the labels and panels from intGroupStatus and membership. The
 * right bottom button acts on the same state: it submits a group order and goes to payment,
 * submits a reservation and goes to the success page, opens the order, or opens the share dialog;
 * a countdown Runnable on the same handler ticks while the group is still gathering.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IShareWay;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.OrderDateDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own callback for four sources: network replies (onSuccess/onFailed), clicks on the
 * bottom buttons and choice rows, the share dialog's two choices, and the visit-time dialog's
 * confirm.
 */
public class GroupBuyingJoinActivity extends BaseActivity implements IRequestRespond, View.OnClickListener,
        IShareWay, IWheelViewConfirmListener {
    /**
     * Message codes that parseData and onFailed post to handler, so that every view change after a
     * request runs inside handleMessage.
     */
    private final int QUERY_GROUP_SUCCESS = 0;
    private final int QUERY_GROUP_FAILED = 1;
    private final int SUBMIT_GROUP_ORDER_SUCCESS = 2;
    private final int SUBMIT_GROUP_ORDER_FAILED = 3;
    private final int RESERVATION_SUCCESS = 4;
    private final int RESERVATION_FAILED = 5;
    private final int PERFECT_DATA = 6;
    private final int REQUEST_PAY = 100;
    /**
     * Request code for the patient picker; onActivityResult matches it to read back the chosen
     * patient.
     */
    public static final int  REQUEST_PATIENT=0; //选病人

    private LayoutInflater mLayoutInflater;

    /**
     * Local date converted from the reply's "endTime"; ifHaveOrderTime joins it with the closing
     * hour of strWorkTime to get the booking deadline.
     */
    private String strServiceEndTime = "";
    /**
     * Hospital "worktime" string; ifHaveOrderTime takes the part after the '-' as the closing
     * time, and the date dialog also receives it.
     */
    private String strWorkTime;
    /**
     * Group deadline and server "now" from the reply; their difference seeds the countdown, so the
     * device clock does not set its start.
     */
    private String strGroupEndTime = "";
    private String strServiceTime = "";
    /**
     * Group state from the reply: 0 gathering, 1 succeeded, 2 failed, 3 order succeeded. The
     * countdown can also set it to 2 locally.
     */
    private int intGroupStatus = 0;
    /**
     * Chooses whether submitGroupOrder sends a gid and which group id the payment page receives;
     * onClick sets it just before each submit.
     */
    private int intGroupFlag = 1;   //0是开团，1是参团

    /**
     * Both start from the intent extras "gid" and "gmid". parseData overwrites the group id, and
     * it replaces the member order id when the current user is found in the member list.
     */
    private int intGroupId = 0;
    private int intGroupMemberOrderId = 0; //团队员订单id
    /**
     * Number of members the group needs ("maxNum"); it sizes the avatar grid and the info line.
     */
    private int intMaxCount;

    //Layout组件
    private LinearLayout llContentLayout;
    /**
     * Inflated once in initLayout and swapped in and out of llContentLayout, so its child views
     * keep their state across reloads.
     */
    private RelativeLayout rlContent;
    private LinearLayout llFailedLayout;

    private ImageView ivServiceImage;
    private ImageView ivGroupStatusImage;
    private TextView tvServiceName;
    private TextView tvGroupInfo;
    private RelativeLayout rlRemainTime;
    private TextView tvSeconds, tvMinutes, tvDays, tvHours;
    private TextView tvGroupDescription;
    private GridLayout glGroup;
    private Button btnBottomLeft;
    private Button btnBottomRight;

    private RelativeLayout rlOutOfDate; //超出预约时间

    private LinearLayout llChooseLayout;
    private RelativeLayout rlChoosePatient;
    private TextView tvPatient;
    private RelativeLayout rlChooseVisitTime;
    private TextView tvVisitTime;

    //Dialog
    private Dialog dlgLoadingDialog;
    /**
     * Built only in showGroupSuccessViewWithMeNotOrder. The visit-time row that opens it is
     * visible only in that view.
     */
    private OrderDateDialog dlgOrderTime;
    private Dialog dlgShare; //分享

    private IWXAPI api;
    private int intPrice;   //每团价格

    private int intServiceId;   //服务Id
    private String strServiceImage; //服务图片
    private String strServiceName;  //服务名字
    /**
     * Members still missing ("surplusNum"), shown in the button and description texts.
     */
    private int intRemainCount; //剩余拼团人数
    /**
     * Ids returned by addUserGroupInfo and passed on to the payment page.
     */
    private int intCreateOrderId;
    private int intCreateGroupId;
    /**
     * Set in parseData when the member list contains the gmid from the intent or the current
     * user's uid; it selects between the join and share actions and among the success views.
     */
    private boolean booIsMemberOfGroup = false;

    /**
     * Nonzero means this member has already booked; ifOrdered reads only this field.
     */
    private int intTreatmentId = 0;
    /**
     * Chosen patient from the picker; 0 means none, and checkInput rejects a reservation in that
     * case.
     */
    private int intPatientId = 0;
    /**
     * Empty until a bookable value is confirmed in the date dialog; checkInput rejects an empty
     * value.
     */
    private String strChooseDate="";

    public static final int SHARE2FRIEND = 0;
    public static final int SHARE2CIRCLE = 1;

    /**
     * Hospital "flow" value, passed to the date dialog with the rest and booked-time lists.
     */
    private int intMaxOrderCount;
    /**
     * Each entry is "begin/end" built from one "timeData" item.
     */
    private ArrayList<String> listRestTime = new ArrayList<String>();  //休息时间集合
    /**
     * Booked times cut to the hour: the first 13 characters of "reservationTime" followed by
     * ":00:00".
     */
    private ArrayList<String> listAlreadyOrderTime = new ArrayList<String>();  //已预约时间集合
    private int intOrderId = 0;

    /**
     * One avatar slot's data, filled from a "userList" entry; only the member id and file name are
     * set in parseData.
     */
    class JoinedPerson {
        private int intMemberId = 0;
        private String strFilename = "";
        private int uid = 0;

        public int getIntMemberId() {
            return intMemberId;
        }

        public void setIntMemberId(int intMemberId) {
            this.intMemberId = intMemberId;
        }

        public String getStrFilename() {
            return strFilename;
        }

        public void setStrFilename(String strFilename) {
            this.strFilename = strFilename;
        }

        public int getUid() {
            return uid;
        }

        public void setUid(int uid) {
            this.uid = uid;
        }
    }

    /**
     * Rebuilt on every successful query; its size, compared with intMaxCount, decides how many
     * slots the grid shows.
     */
    private ArrayList<JoinedPerson> listJoinedPerson = new ArrayList<JoinedPerson>();

    /**
     * Only sets up views, dialogs and the WeChat API here; the data request runs in onResume, so
     * it also repeats whenever the page comes back into view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_buying_join);
        getBundle();
        initLoadingDialog();
        initLayout();
        initShareSdk();
        initDlgShare();
        setTitleView();
    }

    /**
     * Title bar: sets the title text and turns the right icon into a share button that opens
     * dlgShare.
     */
    @Override
    void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("拼团详情");
        ImageView ivShare = (ImageView) findViewById(R.id.iv_title_right);
        ivShare.setVisibility(View.VISIBLE);
        ivShare.setImageResource(R.drawable.share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showdlgShare();
            }
        });
    }

    /**
     * Missing extras default to 0. A gmid of 0 means queryGroupInfo sends no groupinfo_id.
     */
    private void getBundle() {
        Intent intent = getIntent();
        intGroupId = intent.getIntExtra("gid", 0);
        intGroupMemberOrderId = intent.getIntExtra("gmid", 0);
    }

    private void initLoadingDialog() {
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * Builds the visit-time dialog from the current work time, end date, rest and booked lists and
     * the flow count, docked at the bottom with the dialog animation. Each success-not-booked
     * render replaces it.
     */
    private void initTimeChooseDialog() {
        dlgOrderTime = new OrderDateDialog(this, strWorkTime, strServiceEndTime, listAlreadyOrderTime, listRestTime, intMaxOrderCount);
        dlgOrderTime.setConfirmListener(this);
        Window window = dlgOrderTime.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle); // 添加动画
        dlgOrderTime.setCancelable(true);
    }

    /**
     * 关于分享相关方法
     */
    private void initDlgShare() {
        dlgShare = new ShareDialog(this, this);
        Window dialogWindow = dlgShare.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
    }

    /**
     * Creates the WeChat API handle and registers the app id; shareInfo and the install checks
     * rely on this.
     */
    private void initShareSdk() {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * 加载布局
     */
    private void initLayout() {
        // Both layouts are inflated without a parent so they can be added to llContentLayout later
        // with explicit match-parent sizes.
        mLayoutInflater = LayoutInflater.from(this);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        rlContent = (RelativeLayout) mLayoutInflater.inflate(R.layout.group_buying_join_content, null);
        llContentLayout = (LinearLayout) findView(R.id.ll_content_layout);
    }

    /**
     * Replaces whatever the container shows with the shared loading view.
     */
    private void startLoading() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Attaches the content, then looks up and fills its views. changeViewByStatus must run last
     * because it uses rlRemainTime, llChooseLayout, the buttons and tvGroupDescription found by
     * the earlier calls.
     */
    private void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(rlContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        initGroupServiceView();
        initGroupMember();
        initRemainTimeView();
        initButtonView();
        changeViewByStatus();
    }

    /**
     * Fills the top card: service image, status badge, name, size and price line, and the booking
     * rows.
     */
    private void initGroupServiceView() {
        ivServiceImage = (ImageView) rlContent.findViewById(R.id.iv_service_image);
        ivGroupStatusImage = (ImageView) rlContent.findViewById(R.id.iv_group_status);
        tvServiceName = (TextView) rlContent.findViewById(R.id.tv_service_name);
        tvGroupInfo = (TextView) rlContent.findViewById(R.id.tv_group_info);

        //设置内容
        //1.图片--拼团状态
        ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strServiceImage, ScreenManager.dp2Px(70)),
                ivServiceImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
        //设置团队状态
        switch (intGroupStatus) {
            // Statuses 1 and 3 show the success badge, 2 the failed badge, and any other value
            // hides it.
            case 1:
                ivGroupStatusImage.setVisibility(View.VISIBLE);
                ivGroupStatusImage.setBackgroundResource(R.drawable.group_success);
                break;
            case 2:
                ivGroupStatusImage.setVisibility(View.VISIBLE);
                ivGroupStatusImage.setBackgroundResource(R.drawable.group_failed);
                break;
            case 3:
                ivGroupStatusImage.setVisibility(View.VISIBLE);
                ivGroupStatusImage.setBackgroundResource(R.drawable.group_success);
                break;
            default:
                ivGroupStatusImage.setVisibility(View.GONE);
                break;
        }
        //2.标题
        tvServiceName.setText(strServiceName);
        //3.提示信息
        String strGroupInfo = intMaxCount + "人团 : ￥" + intPrice;
        tvGroupInfo.setText(strGroupInfo);
        //4.显示信息
        llChooseLayout = (LinearLayout) rlContent.findViewById(R.id.ll_choose_layout);
        rlOutOfDate = (RelativeLayout) rlContent.findViewById(R.id.rl_out_of_date);
        rlChoosePatient = (RelativeLayout) rlContent.findViewById(R.id.rl_choose_patient);
        rlChooseVisitTime = (RelativeLayout) rlContent.findViewById(R.id.rl_choose_visit_time);
        rlChoosePatient.setOnClickListener(this);
        rlChooseVisitTime.setOnClickListener(this);
        tvPatient = (TextView) rlContent.findViewById(R.id.tv_patient);
        tvVisitTime = (TextView) rlContent.findViewById(R.id.tv_visit_time);
        // The patient and visit-time rows show only before the booking deadline; otherwise the
        // out-of-date notice replaces them.
        if (ifHaveOrderTime()) {
            rlChoosePatient.setVisibility(View.VISIBLE);
            rlChooseVisitTime.setVisibility(View.VISIBLE);
            rlOutOfDate.setVisibility(View.GONE);
        } else {
            rlChoosePatient.setVisibility(View.GONE);
            rlChooseVisitTime.setVisibility(View.GONE);
            rlOutOfDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refills the member grid from scratch so that a reload does not append to the old avatars.
     */
    private void initGroupMember() {
        glGroup = (GridLayout) rlContent.findViewById(R.id.gl_group_member);
        glGroup.removeAllViews();
        tvGroupDescription = (TextView) rlContent.findViewById(R.id.tv_group_description);
        //生成图片占位
        int intPicPositionCount;
        // Uses the larger of the group size and the joined count. For example, size 3 with 2
        // joined gives 3 slots, the last one a default image; 4 joined with size 3 gives 4 slots.
        if (intMaxCount > listJoinedPerson.size()) {
            intPicPositionCount = intMaxCount;
        } else {
            intPicPositionCount = listJoinedPerson.size();
        }
        for (int i = 0; i < intPicPositionCount; i++) {
            RelativeLayout rlMember = (RelativeLayout) mLayoutInflater.inflate(R.layout.group_buying_join_member_layout, null);
            ImageView ivHeadImage = (ImageView) rlMember.findViewById(R.id.iv_head_image);
            TextView tvIcon = (TextView) rlMember.findViewById(R.id.tv_icon);
            if (i < listJoinedPerson.size()) {
                String strFilename = listJoinedPerson.get(i).getStrFilename();
                // An empty file name gets a local placeholder instead of a remote circle-cropped
                // image.
                if (strFilename.equals("")) {   //头像不存在
                    ivHeadImage.setImageResource(R.drawable.grouping);
                } else {
                    ImageLoader.getInstance().displayImage(ImageOperator.getCircleCropImageUrl(strFilename, ScreenManager.dp2Px(60)),
                            ivHeadImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_circle));
                }
                // The small icon marks filled slots only.
                tvIcon.setVisibility(View.VISIBLE);
            } else {
                ivHeadImage.setImageResource(R.drawable.default_group_member);
                tvIcon.setVisibility(View.GONE);
            }
            // Every slot is 60dp square, matching the 60px-per-dp crop size requested above.
            glGroup.addView(rlMember, ScreenManager.dp2Px(60), ScreenManager.dp2Px(60));
        }
    }

    /**
     * The buttons come from the activity layout, not from rlContent, hence findViewById on the
     * activity.
     */
    private void initButtonView() {
        btnBottomLeft = (Button) findViewById(R.id.btn_left);
        btnBottomRight = (Button) findViewById(R.id.btn_right);
        btnBottomLeft.setOnClickListener(this);
        btnBottomRight.setOnClickListener(this);
    }

    private void initRemainTimeView() {
        rlRemainTime = (RelativeLayout) rlContent.findViewById(R.id.rl_remain_time);
        tvDays = (TextView) rlContent.findViewById(R.id.tv_days);
        tvHours = (TextView) rlContent.findViewById(R.id.tv_hours);
        tvMinutes = (TextView) rlContent.findViewById(R.id.tv_minutes);
        tvSeconds = (TextView) rlContent.findViewById(R.id.tv_seconds);
    }

    /**
     * Shows the load-failed layout in place of the content.
     */
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Shows the loading view again and repeats the group query.
     */
    public void loadingAgain(View view) {
        startLoading();
        queryGroupInfo();
    }

    /**
     * 网络相关
     */
    //提交订单
    private void submitGroupOrder() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (intGroupFlag == 1) {//参团
            map.put("gid", "" + intGroupId);
        }
        map.put("uid", "" + PersonalModel.getInstance().getIntUserId());
        map.put("sid", "" + intServiceId);
        RequestService.getInstance().request(map, "/user/addUserGroupInfo", this);
    }

    //预约
    private void reservationGroupTime() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("groupinfo_id", "" + intGroupMemberOrderId);
        map.put("reservationTime", "" + strChooseDate);
        map.put("treatment_id", "" + intPatientId);
        RequestService.getInstance().request(map, "/user/updReservationTime", this);
    }

    /**
     * Asks for one group by gid, adding the member order id when one is known.
     */
    private void queryGroupInfo() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("gid", "" + intGroupId);
        if (intGroupMemberOrderId != 0) {
            map.put("groupinfo_id", "" + intGroupMemberOrderId);
        }
        RequestService.getInstance().request(map, "/user/showUserGroupInfo", this);
    }

    /**
     * Routes each reply by request path. A status of 1 fills fields and posts the success code;
     * any other status or a JSONException posts that request's failure code.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/showUserGroupInfo")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        // Clears the lists before refilling, because this runs on every onResume
                        // and would otherwise duplicate entries.
                        listJoinedPerson.clear();
                        listRestTime.clear();
                        listAlreadyOrderTime.clear();
                        JSONObject jobData = response.optJSONObject("data");
                        intMaxOrderCount = jobData.optJSONObject("hospitalData").optInt("flow");
                        strWorkTime = jobData.optJSONObject("hospitalData").optString("worktime");
                        strServiceEndTime = DateHandler.UTC2Local(jobData.optString("endTime"), true);
                        JSONArray jayMember = jobData.optJSONArray("userList");
                        for (int i = 0; i < jayMember.length(); i++) {
                            JSONObject jobMember = jayMember.optJSONObject(i);
                            JoinedPerson joinedPerson = new JoinedPerson();
                            // Membership is found in two ways: the member order id from the
                            // intent, or the current user's uid. A uid match also adopts that
                            // member's order id, so a later reservation uses the right one.
                            if (intGroupMemberOrderId == jobMember.optInt("groupinfo_id")) {
                                booIsMemberOfGroup = true;
                            }
                            if(PersonalModel.getInstance().getIntUserId()==jobMember.optInt("uid")){
                                booIsMemberOfGroup = true;
                                intGroupMemberOrderId = jobMember.optInt("groupinfo_id");
                            }
                            joinedPerson.setIntMemberId(jobMember.optInt("groupinfo_id"));
                            joinedPerson.setStrFilename(jobMember.optString("filename"));
                            listJoinedPerson.add(joinedPerson);
                        }
                        // Top-level group fields; intGroupStatus and intTreatmentId decide which
                        // view changeViewByStatus picks.
                        intRemainCount = jobData.optInt("surplusNum");
                        intGroupStatus = jobData.optInt("status");
                        strServiceName = jobData.optString("title");
                        intPrice = jobData.optInt("price");
                        intGroupId = jobData.optInt("gid");
                        intTreatmentId = jobData.optInt("treatment_id");
                        intOrderId = jobData.optInt("oid");
                        intServiceId = jobData.optInt("sid");
                        strServiceImage = jobData.optString("filename");
                        strGroupEndTime = DateHandler.UTC2Local(jobData.optString("end_time"),false);
                        strServiceTime = DateHandler.UTC2Local(jobData.optString("now_time"),false);
                        intMaxCount = jobData.optInt("maxNum");
                        //休息时间集合
                        JSONArray jayRestTime = jobData.optJSONArray("timeData");
                        for (int i = 0; i < jayRestTime.length(); i++) {
                            JSONObject jobRestTime = jayRestTime.optJSONObject(i);
                            listRestTime.add(jobRestTime.optString("beginclosed_time") + "/" + jobRestTime.optString("endclosed_time"));
                        }
                        //已预约时间集合
                        JSONArray jayAlreadyOrderTime = jobData.optJSONArray("orderData");
                        for (int i = 0; i < jayAlreadyOrderTime.length(); i++) {
                            JSONObject jobAlreadyOrderTime = jayAlreadyOrderTime.optJSONObject(i);
                            // For example, a value whose first 13 characters hold the date and
                            // hour, such as "D HH", becomes "D HH:00:00"; minutes and seconds are
                            // dropped.
                            listAlreadyOrderTime.add(jobAlreadyOrderTime.optString("reservationTime").substring(0, 13) + ":00:00");
                        }
                        handler.sendEmptyMessage(QUERY_GROUP_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_GROUP_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_GROUP_FAILED);
            }
        } else if (requestUrl.equals("/user/addUserGroupInfo")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        // These ids are read from the top level of the reply, not from a "data"
                        // object.
                        intCreateOrderId = response.optInt("groupinfo_id");
                        intCreateGroupId = response.optInt("gid");
                        handler.sendEmptyMessage(SUBMIT_GROUP_ORDER_SUCCESS);
                        break;
                    // Status 1004 asks the user to complete their profile before ordering.
                    case 1004:
                        handler.sendEmptyMessage(PERFECT_DATA);
                        break;
                    default:
                        handler.sendEmptyMessage(SUBMIT_GROUP_ORDER_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(SUBMIT_GROUP_ORDER_FAILED);
            }
        } else if (requestUrl.equals("/user/updReservationTime")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        // The reservation returns the order id that the success page receives.
                        intOrderId = response.optInt("orderId");
                        handler.sendEmptyMessage(RESERVATION_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(RESERVATION_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(RESERVATION_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    /**
     * Maps a transport failure to the same failure code that a bad status would post for that
     * path.
     */
    @Override
    public void onFailed(String requestUrl) {
        if (requestUrl.equals("/user/showUserGroupInfo")) {
            handler.sendEmptyMessage(QUERY_GROUP_FAILED);
        } else if (requestUrl.equals("/user/addUserGroupInfo")) {
            handler.sendEmptyMessage(SUBMIT_GROUP_ORDER_FAILED);
        } else if (requestUrl.equals("/user/updReservationTime")) {
            handler.sendEmptyMessage(RESERVATION_FAILED);
        }
    }

    /**
     * Runs queued messages on the looper of the thread that built the activity. It also carries
     * the countdown Runnable.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_GROUP_SUCCESS:
                    showContent();
                    break;
                case QUERY_GROUP_FAILED:
                    loadFailed();
                    break;
                // Opens payment with the new member order id, group size, flag, price, name and
                // image.
                case SUBMIT_GROUP_ORDER_SUCCESS:
                    dismissLoadingDialog();
                    //提交成功-》去支付
                    Intent intent = new Intent();
                    intent.putExtra("intGroupMemberOrderId", intCreateOrderId);
                    intent.putExtra("intMemberCount", intMaxCount);
                    intent.putExtra("intFlag", intGroupFlag);
                    intent.putExtra("intPrice", intPrice);
                    intent.putExtra("strServiceName", strServiceName);
                    intent.putExtra("strServiceImage", strServiceImage);
                    // Opening a group pays against the gid returned by the submit; joining pays
                    // against the gid of the group shown.
                    switch (intGroupFlag){
                        case 0:
                            intent.putExtra("intGroupId", intCreateGroupId);
                            break;
                        case 1:
                            intent.putExtra("intGroupId", intGroupId);
                            break;
                    }
                    PageJumpingManager.jumpByJudgeLoginState(GroupBuyingJoinActivity.this, PayGroupActivity.class, intent);
                    break;
                case SUBMIT_GROUP_ORDER_FAILED:
                    dismissLoadingDialog();
                    toastInfo("提交订单失败");
                    break;
                case RESERVATION_SUCCESS:
                    dismissLoadingDialog();
                    //要更新订单列表
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.ORDER_STATUS_CHANGED));
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.GROUP_STATUS_CHANGED));
                    //完成就诊人、就诊时间的填写
                    Intent intent3 = new Intent();
                    intent3.putExtra("intOrderId", intOrderId);
                    PageJumpingManager.jumpAnyWay(GroupBuyingJoinActivity.this, PayGroupSuccessActivity.class, intent3);
                    // Closes this page after the jump, so going back does not return to a group
                    // that is already booked.
                    finish();
                    break;
                // A failed reservation only closes the loading dialog; no message is shown.
                case RESERVATION_FAILED:
                    dismissLoadingDialog();
                    break;
                case PERFECT_DATA:
                    dismissLoadingDialog();
                    toastInfo("请先完善个人信息");
                    PageJumpingManager.jumpByJudgeLoginState(GroupBuyingJoinActivity.this, PerfectedInfoActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends to a WeChat chat only when the client is installed, and shows a notice otherwise. The
     * share dialog closes in both cases.
     */
    @Override
    public void share2friends() {
        if (api.isWXAppInstalled()) {
            shareInfo(SHARE2FRIEND);
            PersonalModel.getInstance().setIntShareGetScore(SHARE2FRIEND);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    @Override
    public void share2circle() {
        if (api.isWXAppInstalled()) {
            shareInfo(SHARE2CIRCLE);
            PersonalModel.getInstance().setIntShareGetScore(SHARE2FRIEND);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    /**
     * Builds a WeChat OAuth authorize link whose app id and redirect host depend on whether the
     * base URL contains "test". The redirect state carries the gid so the shared page opens this
     * group. A currentUid of 0 targets a chat session; any other value targets Moments.
     */
    public void shareInfo(int currentUid) {
        //初始化一个WXWebpageObject对象
        WXWebpageObject webpageObject = new WXWebpageObject();
        //填写网页的url
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=");
        if (Url.getBaseUrl().contains("test")) {
            stringBuilder.append("YOUR_WX_APP_ID_TEST");
        } else {
            stringBuilder.append("YOUR_WX_APP_ID_FORMAL");
        }
        stringBuilder.append("&redirect_uri=http%3a%2f%2f");
        if (Url.getBaseUrl().contains("test")) {
            stringBuilder.append("test.dental.example");
        } else {
            stringBuilder.append("www.dental.example");
        }
        stringBuilder.append("%2fwx%2fspellExcursions&response_type=code&scope=snsapi_base&state=123+gid-"+intGroupId+"#wechat_redirect");
        webpageObject.webpageUrl = stringBuilder.toString();
        webpageObject.extInfo = "分享拼团测试";
        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_wx);
        msg.setThumbImage(bitmap);
        msg.description = "和好友一起拼团，看牙也有折扣啦。快来美牙坊享受折扣吧";
        msg.title = strServiceName;
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives each request a distinct id.
        req.transaction = buildTransaction("webpage"); //transaction字段用于唯一标识一个请求
        //发送到聊天界面 —— WXSceneSession, 发送到朋友圈 —— WXSceneTimeline
        req.scene = currentUid==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        req.message = msg;
        //调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * Prefixes the current time in milliseconds with the type. For example, "webpage" at 1000 ms
     * gives "webpage1000", and a null type gives just "1000".
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 日期选择相关
     */
    @Override
    public void confirm(String value) {
        if(value.contains("暂不可约")||value.contains("已约满")){
            toastInfo("请选择其他时间");
        }else{
            strChooseDate = value;
            tvVisitTime.setText(value);
            dismissTimeChooseDialog();
        }
    }

    //监督就诊者和预定时间的填写
    private boolean checkInput() {
        boolean booCorrect = false;
        if (intPatientId != 0) {
            if (!strChooseDate.equals("")) {
                booCorrect = true;
            } else {
                toastInfo("请选择就诊时间");
            }
        } else {
            toastInfo("请选择就诊人");
        }
        return booCorrect;
    }

    /**
     * 根据拼团状态更新界面
     */
    private void changeViewByStatus() {
        switch (intGroupStatus) {
            case 0: //拼团中
                showGroupingView();
                break;
            case 1: //拼团成功
                if (!booIsMemberOfGroup) {    //我不是团队成员
                    showGroupSuccessViewWithOutMe();
                } else {
                    if (ifOrdered()) {   //我已经预约
                        showGroupSuccessViewWithMeOrdered();
                    } else {    //我未预约
                        showGroupSuccessViewWithMeNotOrder();
                    }
                }
                break;
            case 2: //拼团失败
                showGroupFailedView();
                break;
            case 3: //订单成功
                showOrderSuccessView();
                break;
            default:
                break;
        }
    }

    /**
     * Remaining gathering time in milliseconds; countDown lowers it by 1000 per tick.
     */
    private long longCountDownTime = 0;

    // 拼团中
    private void showGroupingView() {
        rlRemainTime.setVisibility(View.VISIBLE);
        llChooseLayout.setVisibility(View.GONE);
        //倒计时
        longCountDownTime =  DateHandler.timeBetween(strServiceTime,strGroupEndTime);
        handler.removeCallbacks(countDown);
        handler.post(countDown);
        //分2种情况
        if (!booIsMemberOfGroup) {
            btnBottomLeft.setText("更多拼团");
            btnBottomRight.setText("我要参团");
        } else {
            btnBottomLeft.setText("更多拼团");
            btnBottomRight.setText("还差" + intRemainCount + "人拼团成功");
        }
        tvGroupDescription.setText("还差" + intRemainCount + "人,有所爱有所期待");
        ivGroupStatusImage.setVisibility(View.GONE);
    }

    // 拼团成功我没有预约
    private void showGroupSuccessViewWithMeNotOrder() {
        rlRemainTime.setVisibility(View.GONE);
        llChooseLayout.setVisibility(View.VISIBLE);
        btnBottomLeft.setText("更多拼团");
        btnBottomRight.setText("立即预约");
        // Shows the larger of the group size and the joined count, as the avatar grid does.
        tvGroupDescription.setText((intMaxCount > listJoinedPerson.size() ? intMaxCount : listJoinedPerson.size()) + "人参团");
        ivGroupStatusImage.setImageResource(R.drawable.group_success);
        ivGroupStatusImage.setVisibility(View.VISIBLE);
        // The visit-time dialog is created only here, where the booking rows are visible.
        initTimeChooseDialog();
    }

    // 拼团成功我已经预约
    private void showGroupSuccessViewWithMeOrdered() {
        rlRemainTime.setVisibility(View.GONE);
        llChooseLayout.setVisibility(View.GONE);
        btnBottomLeft.setText("更多拼团");
        btnBottomRight.setText("查看订单");
        tvGroupDescription.setText((intMaxCount > listJoinedPerson.size() ? intMaxCount : listJoinedPerson.size()) + "人参团");
        ivGroupStatusImage.setImageResource(R.drawable.group_success);
        ivGroupStatusImage.setVisibility(View.VISIBLE);
    }

    // 拼团成功我没有参团
    private void showGroupSuccessViewWithOutMe() {
        rlRemainTime.setVisibility(View.GONE);
        llChooseLayout.setVisibility(View.GONE);
        btnBottomLeft.setText("更多拼团");
        btnBottomRight.setText("我要开团");
        tvGroupDescription.setText((intMaxCount > listJoinedPerson.size() ? intMaxCount : listJoinedPerson.size()) + "人参团");
        ivGroupStatusImage.setImageResource(R.drawable.group_success);
        ivGroupStatusImage.setVisibility(View.VISIBLE);
    }

    //订单支付成功
    private void showOrderSuccessView() {
        ivGroupStatusImage.setVisibility(View.GONE);
    }

    // 拼团失败
    private void showGroupFailedView() {
        rlRemainTime.setVisibility(View.GONE);
        llChooseLayout.setVisibility(View.GONE);
        btnBottomLeft.setText("更多拼团");
        btnBottomRight.setText("我要开团");
        tvGroupDescription.setText("还差" + intRemainCount + "人拼团失败，您可以参加其他拼团内容");
        ivGroupStatusImage.setImageResource(R.drawable.group_failed);
        ivGroupStatusImage.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the current value, then subtracts one second. It reschedules while time is left, the
     * group is still gathering and the activity is not finishing. When time runs out during
     * gathering, it marks the group failed locally, posts the change event and re-renders.
     */
    Runnable countDown = new Runnable() {

        @Override
        public void run() {
            setCountDownView(longCountDownTime);
            longCountDownTime -= 1000;
            if (longCountDownTime > 0 && intGroupStatus == 0 && !isFinishing()) {
                handler.postDelayed(countDown, 1000);
            } else if (longCountDownTime <= 0 && intGroupStatus == 0) {
                intGroupStatus = 2;
                EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.GROUP_STATUS_CHANGED));
                changeViewByStatus();
            }
        }
    };

    /**
     * Splits milliseconds into days, hours, minutes and seconds. For example, 90061000 ms gives
     * 90061 s, then 1501 min and 1 s, then 25 h and 1 min, then 1 day and 1 h; each part passes
     * through DateHandler.addZero.
     */
    private void setCountDownView(long time) {
        long longSecond = (int) (time / 1000);
        long longMinute = longSecond / 60;
        // 显示"秒"
        longSecond = longSecond % 60;
        // 显示"小时"
        long longHour = longMinute / 60;
        // 显示"分"
        longMinute = longMinute % 60;
        // 显示"天"
        long longDay = longHour / 24;
        // 显示"时钟"
        longHour = longHour % 24;
        tvHours.setText(DateHandler.addZero("" + longHour));
        tvSeconds.setText(DateHandler.addZero("" + longSecond));
        tvDays.setText(DateHandler.addZero("" + longDay));
        tvMinutes.setText(DateHandler.addZero("" + longMinute));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left button opens the group list in every state.
            case R.id.btn_left: // 更多拼团:功能是点击跳到拼团列表界面
                PageJumpingManager.jumpByJudgeLoginState(this, GroupBuyingListActivity.class);
                break;
            case R.id.btn_right:
                // The right button's action follows the same status and membership split as
                // changeViewByStatus, so its label and action match.
                switch (intGroupStatus) {
                    case 0: // 拼团中,我要参团 或是 求好友推广
                        if (!booIsMemberOfGroup) {
                            intGroupFlag = 1;
                            showLoadingDialog();
                            submitGroupOrder();
                        } else {  //求好友推广
                            showdlgShare();
                        }
                        break;
                    case 1: //预约拼团，立即预约 or 查看订单
                        if (booIsMemberOfGroup) {  //我参团
                            if (!ifOrdered()) {  //立即预约
                                //还在预约时间内
                                if(ifHaveOrderTime()){
                                    if (checkInput()){//检查就诊者和预订时间的填写
                                        showLoadingDialog();
                                        reservationGroupTime();
                                    }
                                }else{
                                    toastInfo("该服务已经过最后预约时间，请您选择其他服务");
                                }
                            }else{  //查看订单
                                Intent intent = new Intent();
                                intent.putExtra("id", intOrderId);
                                PageJumpingManager.jumpByJudgeLoginState(GroupBuyingJoinActivity.this, OrderDetailActivity.class, intent);
                            }
                        } else {  //我要开团
                            intGroupFlag = 0;
                            showLoadingDialog();
                            submitGroupOrder();
                        }
                        break;
                    case 2: //拼团失败
                        intGroupFlag = 0;
                        showLoadingDialog();
                        submitGroupOrder();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.rl_choose_patient:
                // The result comes back through onActivityResult with REQUEST_PATIENT.
                PageJumpingManager.jumpForResultByLoginState(GroupBuyingJoinActivity.this,PatientListActivity.class,REQUEST_PATIENT);
                break;
            case R.id.rl_choose_visit_time:
                showTimeChooseDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The show and dismiss helpers below check isShowing first, so repeated clicks or calls do
     * nothing extra.
     */
    private void showTimeChooseDialog() {
        if (!dlgOrderTime.isShowing()) {
            dlgOrderTime.show();
        }
    }

    private void dismissTimeChooseDialog() {
        if (dlgOrderTime.isShowing()) {
            dlgOrderTime.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (!dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.dismiss();
        }
    }

    private void showdlgShare() {
        if (dlgShare != null && !dlgShare.isShowing()) {
            dlgShare.show();
        }
    }

    private void dismissdlgShare() {
        if (dlgShare != null && dlgShare.isShowing()) {
            dlgShare.dismiss();
        }
    }

    /**
     * 生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        startLoading();
        queryGroupInfo();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it does not run after the page is gone, and clears the running
        // flag that onStart sets.
        super.onDestroy();
        handler.removeCallbacks(countDown);
        TaskManager.getInstance().setGroupBuyingJoinActivityRunning(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setGroupBuyingJoinActivityRunning(true);
    }

    /**
     * Only a successful patient pick is handled. The name goes to the row and the id is kept for
     * checkInput and the reservation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case REQUEST_PATIENT:
                    String strPatientName = data.getStringExtra("patientName");
                    intPatientId = data.getIntExtra("patientId",0);
                    tvPatient.setText(strPatientName);
                    break;
            }
        }
    }


    /**
     * 是否在预约时间内
     */
    private boolean ifHaveOrderTime() {
        return !DateHandler.isTimePast(strServiceEndTime+" "+strWorkTime.split("-")[1]+":00","yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Any nonzero treatment id counts as booked.
     */
    private boolean ifOrdered() {
        if (intTreatmentId == 0) {
            return false;
        } else {
            return true;
        }
    }


}
