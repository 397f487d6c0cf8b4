/*
 * Runs a login screen with two modes, a phone-plus-SMS-code login and a phone-plus-password login,
 * swapped inside one container. A tap checks the input, shows the loading dialog and sends a
 * request through RequestService with this activity as the callback. onSuccess and onFailed route
 * each reply by its request path into parseData, which fills the fields and posts a message code
 * to handler, where all UI work happens on the main thread. A successful sign-in triggers a chat
 * token request; only when that token arrives does the screen save the profile, report the push
 * id, connect the chat client, broadcast the login event and finish. The code request also starts
 * a one-second timer that counts the code button down.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DataEncrypt;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,IRequestRespond {

    /**
     * These two values are sent as the "way" field of the sign-in request, so they must keep the
     * numbers the server expects for each mode.
     */
    private final int LOGIN_FAST = 1;// 快速登录
    private final int LOGIN_NORMAL = 0;// 普通登录
    /**
     * Tick trace: the first tick shows 60, and each later tick shows one less; on the 61st tick,
     * about 60 s after the first, the value 0 sends it into the reset branch, which restores the
     * button text straight away.
     */
    private final int COUNT_DOWN = 60;// 倒计时
    private final int START_COUNT_DOWN = 10;// 针对倒计时的消息
    /**
     * Every code from START_COUNT_DOWN to IDENTITY_CODE_ERROR is a msg.what value for the single
     * handler switch, so all of them must stay distinct.
     */
    private final int REQUEST_SUCCESS = 2;// 请求成功的消息
    private final int GET_TOKEN_SUCCESS = 3;// 融云token获取成功的消息
    private final int GET_TOKEN_FAILED = 4;// 融云token获取失败的消息
    private final int USER_NOT_EXSIT = 5;// 用户不存在的消息
    private final int PASSWORD_ERROR = 6;// 密码错误的消息，或用户名和密码错误的消息
    private final int REQUEST_FAILED = 7;// 请求失败的消息
    private final int GET_CODE_SUCCESS = 8;// 获取验证码成功的消息
    private final int GET_CODE_FAILED = 9;// 获取验证码失败的消息
    private final int IDENTITY_CODE_ERROR = 11;//验证码错误

    private LinearLayout llLoginFastLayout;// 快速登录的界面
    private LinearLayout llLoginNormalLayout;// 普通登录的界面
    private LinearLayout llContentLayout;// 界面切换的容器
    private Button btnLoginFast, btnLoginNormal;
    private View vLine1, vLine2;// 底部横线
    private EditText etPhoneNumber, etPasswordText, etIdentifyCode;// 电话号，密码，验证码
    private Button btnLoginButton, btnGetIdentifyCode;// 登录按钮，获取验证码按钮
    private TextView tvForgetPassword;// 忘记密码
    private LayoutInflater mLayoutInflater;// 布局加载器
    private Timer timerCountDown;// 倒计时定时器
    private TimerTask timerTaskCountDown;// 倒计时任务
    /**
     * These values are parsed from the sign-in reply by parseData and copied into PersonalModel by
     * savePersonalInfo; they start empty, so connectToRong skips connecting until a token has been
     * stored.
     */
    private String strPhoneNumber = "", strPassword = "", strName = "", strBirthday = "", strUserToken = "",
            strPhotoUrl = "", strRongToken = "", strLastSignDate = "", strNewMessageDate = "";
    private int intSex = 0, intLevel = 0, intIntegral = 0, intSignDays = 0, intUid = 0, intParentUid = 0;
    private RequestService mRequestService = RequestService.getInstance();// 请求的工具类
    /**
     * Decides which validation login() runs and whether loginInService sends a password or a code;
     * only changeView assigns it.
     */
    private int intLoginWay = LOGIN_FAST;// 默认是快速登录
    private OpeDbMethods mDbMethods;
    /**
     * The handler decreases this on each tick and stopCountDown puts it back to COUNT_DOWN.
     */
    private int intCountDown = COUNT_DOWN;// 倒计时的数字
    private LoadingDialog mLoadingDialog;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_COUNT_DOWN:// 针对倒计时的消息
                    // The number is shown before it is decreased, so the label reads the value at
                    // the time of the tick, 60 down to 1.
                    btnGetIdentifyCode.setText(intCountDown + "后重新获取");
                    if (intCountDown > 0) {
                        intCountDown--;
                    } else {
                        // Cancels and drops the timer so the next GET_CODE_SUCCESS builds a new
                        // one, then makes the button clickable again with its normal style.
                        stopCountDown();
                        btnGetIdentifyCode.setBackgroundResource(R.drawable.rounded);
                        btnGetIdentifyCode.setClickable(true);
                        btnGetIdentifyCode.setText("获取验证码");
                        btnGetIdentifyCode.setTextColor(getResources().getColor(R.color.black_level2));
                    }
                    break;
                case REQUEST_SUCCESS:// 请求成功的消息
                    // Saves the sign-in data without a chat token first, then asks for the token;
                    // the token URL uses the strName that parseData just set.
                    savePersonalInfo();
                    getRongToken();
                    break;
                case GET_TOKEN_SUCCESS:// 获取融云token成功
                    // Saved a second time so the strRongToken from the token reply also reaches
                    // PersonalModel and the cache.
                    savePersonalInfo();
                    sendJPushId();
                    connectToRong();
                    toastInfo("登录成功");
                    // The login event is posted before finish() so screens that listen can refresh
                    // their login state.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.LOGIN_STATUS_CHANGED));
                    dismissLoadingDialog();
                    // setResult must come before finish() so the caller that started this screen
                    // for a result gets RESULT_OK.
                    setResult(RESULT_OK);
                    // A destination stored in TaskManager is opened with this activity's intent
                    // passed along; it is then cleared so a later login does not jump there again.
                    if (TaskManager.getCtxNext() != null) {
                        PageJumpingManager.jumpAnyWay(LoginActivity.this,
                                TaskManager.getCtxNext(),getIntent());
                    }
                    TaskManager.setCtxNext(null);
                    finish();
                    break;
                case USER_NOT_EXSIT:// 用户名不存在
                    dismissLoadingDialog();
                    toastInfo("用户名不存在");
                    break;
                case PASSWORD_ERROR:// 用户名或密码错误
                    dismissLoadingDialog();
                    toastInfo("用户名或密码错误");
                    break;
                case REQUEST_FAILED:// 请求失败的消息
                    dismissLoadingDialog();
                    toastInfo("请求错误");
                    break;
                case GET_CODE_SUCCESS:// 获取验证码成功
                    dismissLoadingDialog();
                    toastInfo("验证码发送成功");
                    // While the countdown runs, the button shows the pressed style and cannot be
                    // clicked, so startCountDown is not entered a second time.
                    btnGetIdentifyCode.setBackgroundResource(R.drawable.rounded_click);
                    btnGetIdentifyCode.setTextColor(getResources().getColor(R.color.white));
                    btnGetIdentifyCode.setClickable(false);
                    startCountDown();
                    break;
                case GET_CODE_FAILED:// 获取验证码失败
                    dismissLoadingDialog();
                    toastInfo("获取验证码错误，请重新获取");
                    break;
                // The sign-in data were already saved under REQUEST_SUCCESS, but the screen stays
                // open and no login event is posted.
                case GET_TOKEN_FAILED:// 获取融云token失败
                    dismissLoadingDialog();
                    toastInfo("请求错误");
                    break;
                case IDENTITY_CODE_ERROR:// 验证码不正确
                    dismissLoadingDialog();
                    toastInfo("验证码错误");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must be set before views are looked up, and initView must
        // run before changeView, which uses the tab buttons, lines and inflated sub-layouts.
        setContentView(R.layout.login);
        setTitleView();
        initDBHelper();
        initView();
        initLoadingDialog();
        changeView(LOGIN_FAST);
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("登录");
        Button btnRegister = (Button) findViewById(R.id.btn_title_right);
        btnRegister.setVisibility(View.VISIBLE);
        btnRegister.setText("注册");
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0; onActivityResult does not check the request code, only RESULT_OK
                // and the extras it carries.
                PageJumpingManager.jumpAnyWayForResult(LoginActivity.this,
                        RegisterActivity.class, 0);
            }
        });
    }

    /**
     * 初始化加载动画
     */
    private void initLoadingDialog() {
        mLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    private void initDBHelper() {
        mDbMethods = new OpeDbMethods(this);
    }

    /**
     * 初始化组件
     */
    public void initView() {

        mLayoutInflater = LayoutInflater.from(this);
        // Both sub-layouts are inflated once with no parent and kept in fields, so switching tabs
        // reattaches the same views and keeps typed text; because there is no parent, addView
        // supplies the MATCH_PARENT sizes.
        llLoginFastLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.login_fast, null);
        llLoginNormalLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.login_normal, null);

        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        btnLoginFast = (Button) findViewById(R.id.btn_login_fast);
        btnLoginNormal = (Button) findViewById(R.id.btn_login_normal);
        vLine1 = findViewById(R.id.v_line1);
        vLine2 = findViewById(R.id.v_line2);

        btnLoginFast.setOnClickListener(this);
        btnLoginNormal.setOnClickListener(this);
    }

    /**
     * 快速登录页面
     */
    private void fastLogin() {
        // Detaching the current child first is needed because a view that still has a parent
        // cannot be added again; this also makes tapping the already chosen tab harmless.
        llContentLayout.removeAllViews();
        llContentLayout.addView(llLoginFastLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The shared field now points at this layout's own phone box, so a number typed in one tab
        // does not appear in the other.
        etPhoneNumber = (EditText) llLoginFastLayout.findViewById(R.id.et_phone_number);
        etIdentifyCode = (EditText) llLoginFastLayout.findViewById(R.id.et_identification_number);
        btnLoginButton = (Button) llLoginFastLayout.findViewById(R.id.btn_login);
        btnGetIdentifyCode = (Button) llLoginFastLayout.findViewById(R.id.btn_get_identification_number);
        tvForgetPassword = (TextView) llLoginFastLayout.findViewById(R.id.tv_forget_password);
        btnGetIdentifyCode.setOnClickListener(this);
        btnLoginButton.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);
    }

    /**
     * 普通登录页面
     */
    private void normalLogin() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llLoginNormalLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // etIdentifyCode and btnGetIdentifyCode are not reassigned here and keep pointing at the
        // fast layout's views.
        etPhoneNumber = (EditText) llLoginNormalLayout.findViewById(R.id.et_phone_number);
        etPasswordText = (EditText) llLoginNormalLayout.findViewById(R.id.et_password);
        btnLoginButton = (Button) llLoginNormalLayout.findViewById(R.id.btn_login);
        tvForgetPassword = (TextView) llLoginNormalLayout.findViewById(R.id.tv_forget_password);
        btnLoginButton.setOnClickListener(this);
        tvForgetPassword.setOnClickListener(this);
    }

    /**
     * 改变标签，并删除所有子页面
     */
    private void changeView(int intLoginWay) {
        // The mode is stored before the layout swap so a following login() uses the matching
        // checks and request fields.
        this.intLoginWay = intLoginWay;
        if (intLoginWay == LOGIN_FAST) {
            btnLoginFast.setTextColor(getResources().getColor(R.color.green));
            btnLoginNormal.setTextColor(getResources().getColor(R.color.black_level2));
            vLine1.setBackgroundColor(getResources().getColor(R.color.green));
            vLine2.setBackgroundColor(getResources().getColor(R.color.gray_line));
            fastLogin();
        } else {
            btnLoginFast.setTextColor(getResources().getColor(R.color.black_level2));
            btnLoginNormal.setTextColor(getResources().getColor(R.color.green));
            vLine2.setBackgroundColor(getResources().getColor(R.color.green));
            vLine1.setBackgroundColor(getResources().getColor(R.color.gray_line));
            normalLogin();
        }
    }

    /**
     * 开始获取验证码的倒计时
     */
    private void startCountDown() {
        // An existing task or timer is reused; a TimerTask can be scheduled only once, so this
        // must not run while a countdown is active, which the disabled button ensures.
        if (null == timerTaskCountDown) {
            timerTaskCountDown = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(START_COUNT_DOWN);
                }
            };
        }
        if (null == timerCountDown) {
            timerCountDown = new Timer();
        }
        if (null != timerCountDown && null != timerTaskCountDown) {
            // Delay 0 and period 1000 ms give a first tick at once and then one per second,
            // running on the Timer's own thread, which is why run() only posts a message.
            timerCountDown.schedule(timerTaskCountDown, 0, 1000);
        }
    }

    /**
     * 停止获取验证码的倒计时
     */
    private void stopCountDown() {
        if (null != timerCountDown) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are set to null
            // for startCountDown to create new ones.
            timerCountDown.cancel();
            timerCountDown = null;
        }
        if (null != timerTaskCountDown) {
            timerTaskCountDown.cancel();
            timerTaskCountDown = null;
        }
        intCountDown = COUNT_DOWN;
    }

    /**
     * 验证是否输入了验证码
     *
     * @return 是否输入了验证码
     */
    private boolean checkIdentificationCode() {
        boolean bln;
        // Only an empty field is rejected; any other text, spaces included, counts as entered.
        String strIdentificationCode = etIdentifyCode.getText().toString();
        if(!strIdentificationCode.equals("")){
            bln = true;
        }else{
            toastInfo("请您输入验证码");
            bln = false;
        }
        return bln;
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_identification_number:// 获取验证码
                // The phone number is checked before the code request; the dialog is closed later
                // by GET_CODE_SUCCESS, GET_CODE_FAILED or REQUEST_FAILED.
                if(checkPhoneNumber()){
                    showLoadingDialog();
                    getIdentificationNumber();
                }
                break;
            case R.id.btn_login_fast:// 快速登录
                changeView(LOGIN_FAST);
                break;
            case R.id.btn_login_normal:// 普通登录
                changeView(LOGIN_NORMAL);
                break;
            case R.id.btn_login:// 登录按钮
                login();
                break;
            case R.id.tv_forget_password:// 忘记密码
                PageJumpingManager.jumpAnyWay(LoginActivity.this, ForgetPasswordActivity.class);
                break;
            default:
                break;
        }
    }

    private void connectToRong() {
        // With no token stored, no connection is attempted; the callbacks below do nothing, so the
        // user is not told whether the chat connection worked.
        if (!strRongToken.equals("")) {
            RongIM.connect(strRongToken, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                }

                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                }
            });
        }
    }

    /**
     * Copies the activity fields into the PersonalModel singleton and then writes them to the
     * cache; it runs once after sign-in and again after the chat token arrives.
     */
    private void savePersonalInfo() {
        // 设置手机电话号码
        PersonalModel.getInstance().setStrPhoneNumber(strPhoneNumber);
        // 设置用户密码
        PersonalModel.getInstance().setStrPassword(strPassword);
        // 设置用户名
        PersonalModel.getInstance().setStrUsername(strName);
        // 设置用户Token
        PersonalModel.getInstance().setStrToken(strUserToken);
        // 设置生日
        PersonalModel.getInstance().setStrBirthday(strBirthday);
        // 设置性别
        PersonalModel.getInstance().setIntSex(intSex);
        // 设置积分
        PersonalModel.getInstance().setIntScore(intIntegral);
        // 设置签到天数
        PersonalModel.getInstance().setIntSignDay(intSignDays);
        // 设置最后签到日期
        PersonalModel.getInstance().setStrLastSignDate(strLastSignDate);
        // 设置融云Token
        PersonalModel.getInstance().setStrRongToken(strRongToken);
        // 设置头像
        PersonalModel.getInstance().setStrHeadImgUrl(strPhotoUrl);
        // 设置用户id
        PersonalModel.getInstance().setIntUserId(intUid);
        // The cache write comes after every setter so the cached copy holds all the values set
        // above.
        PersonalInfoHandler.savePersonalInfoInCache(LoginActivity.this);
    }

    /**
     * 登录
     */
    private void login() {
        switch (intLoginWay) {
            case LOGIN_FAST:// 快速登录
                // && stops at the first failed check, so only one toast appears: with an empty
                // code the phone number is not checked yet; in password mode checkInputFull runs
                // first.
                if (checkIdentificationCode() && checkPhoneNumber()) {
                    showLoadingDialog();
                    loginInService();
                }
                break;
            case LOGIN_NORMAL:// 普通登录
                if (checkInputFull() && checkPhoneNumber()) {
                    showLoadingDialog();
                    loginInService();
                }
                break;
            default:
                break;
        }
    }

    private void loginInService() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tel", etPhoneNumber.getText().toString());
        // Becomes "1" in fast mode and "0" in password mode.
        map.put("way", intLoginWay + "");
        map.put("platformType", "1");
        // The push registration id goes with the sign-in, and sendJPushId sends it again once the
        // chat token has arrived.
        map.put("jpushId", JPushInterface.getRegistrationID(getApplicationContext()));
        if (intLoginWay == LOGIN_NORMAL) {
            // 加密密码
            map.put("password", encryptData(etPasswordText.getText().toString()));
        } else if (intLoginWay == LOGIN_FAST) {
            map.put("code", etIdentifyCode.getText().toString());
        }
        // The path string is also the key that onSuccess and onFailed compare against, so both
        // must spell it the same way.
        mRequestService.request(map, "/user/signIn", this);
    }

    private void sendJPushId() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("platformType", "1");
        map.put("jpushId", JPushInterface.getRegistrationID(getApplicationContext()));
        // parseData has no branch for this path, so its reply is ignored, and onFailed ignores its
        // failure as well.
        mRequestService.request(map, "/user/setJpushid", this);
    }

    /**
     * 获取融云Token
     */
    private void getRongToken() {
        // The user name goes into the path as it is; the reply is matched on this exact string, so
        // strName must not change between this request and its reply.
        mRequestService.request(null,
                "/rongcloudToken?userName=" + strName, this);
    }

    /**
     * 获取验证码
     */
    private void getIdentificationNumber() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tel", etPhoneNumber.getText().toString());
        mRequestService.request(map, "/user/getCode", this);
    }

    /**
     * 解析数据
     *
     * @param jsonObject 解析的数据
     * @param strUrl     请求地址
     */
    private void parseData(JSONObject jsonObject, String strUrl) {
        // Replies are told apart only by the request path given back by RequestService.
        if (strUrl.equals("/user/signIn")) {
            try {
                int intResult = Integer.parseInt(jsonObject.optString("status"));
                switch (intResult) {
                    case 1:// 成功
                        // getJSONObject throws when "data" is missing, which leads to the catch
                        // below and REQUEST_FAILED.
                        JSONObject mJsonObject = jsonObject.getJSONObject("data");
                        strPhoneNumber = mJsonObject.optString("tel");
                        strPassword = mJsonObject.optString("password");
                        intSex = mJsonObject.optInt("sex");
                        strBirthday = DateHandler.UTC2Local(mJsonObject.optString("birthday"), true);
                        strName = mJsonObject.optString("name");
                        // A JSON null comes back from optString as the text "null", which is
                        // turned into an empty name so it is neither stored nor put into the token
                        // URL.
                        if (strName.equals("null")) {
                            strName = "";
                        }
                        intLevel = mJsonObject.optInt("level");
                        strPhotoUrl = mJsonObject.optString("filename");
                        intIntegral = mJsonObject.optInt("integral");
                        strUserToken = mJsonObject.optString("tokenId");
                        strNewMessageDate = DateHandler.UTC2Local(mJsonObject.optString("messageData"), false);
                        intSignDays = mJsonObject.optInt("alldays");
                        intUid = mJsonObject.optInt("uid");
                        intParentUid = mJsonObject.optInt("parent_uid");
                        strLastSignDate = DateHandler.UTC2Local(mJsonObject.optString("lastCheckinTime"), true);
                        // A missing couponData array throws here and fails the whole sign-in
                        // through the catch, although the profile fields above are already
                        // assigned.
                        JSONArray couponArray = mJsonObject.getJSONArray("couponData");
                        int couponNumber = couponArray.length();
                        // The local coupon table is emptied before the loop, so afterwards it
                        // holds only this reply's coupons, or just those inserted before a parse
                        // error.
                        mDbMethods.delete_Y_Coupon();
                        for (int i = 0; i < couponNumber; i++) {
                            CouponModel couponModel = new CouponModel();
                            couponModel.setIntCouponId(couponArray.getJSONObject(i).optInt("coupon_code_id"));
                            couponModel.setIntEnoughMoney(couponArray.getJSONObject(i).optInt("enough_money"));
                            couponModel.setIntReduceMoney(couponArray.getJSONObject(i).optInt("face_value"));
                            couponModel.setIntCouponCategory(couponArray.getJSONObject(i).optInt("coupon_category"));
                            couponModel.setIntHospitalId(couponArray.getJSONObject(i).optInt("corres_clinic"));
                            couponModel.setIntValidDays(couponArray.getJSONObject(i).optInt("valid_days"));
                            couponModel.setIntUsedFlag(couponArray.getJSONObject(i).optInt("is_used"));
                            couponModel.setIntCheckedStatus(couponArray.getJSONObject(i).optInt("is_know"));
                            couponModel.setIntServiceCategory(couponArray.getJSONObject(i).optInt("service_category"));
                            couponModel.setIntCouponType(couponArray.getJSONObject(i).optInt("coupon_type"));
                            couponModel.setStrCouponName(couponArray.getJSONObject(i).optString("name"));
                            couponModel.setStrHospitalName(couponArray.getJSONObject(i).optString("hosName"));
                            couponModel.setStrBeginTime(couponArray.getJSONObject(i).optString("add_time"));

                            // 生成结束时间
                            String strBeginTime = couponModel.getStrBeginTime();
                            int intDays = couponModel.getIntValidDays();
                            // End date is the begin day plus valid_days; for example, with
                            // valid_days 7 it is the date seven days after add_time.
                            String strEndTime = DateHandler.addCalendarDay(strBeginTime, intDays);
                            couponModel.setStrEndTime(strEndTime);

                            // 更新usedFlag
                            if (DateHandler.isTimePast(strEndTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss")) {
                                // Flag 2 replaces the server's is_used value for coupons found
                                // expired here.
                                couponModel.setIntUsedFlag(2);
                            }

                            mDbMethods.insert_Y_Coupon(couponModel);
                        }
                        // Sent only after all coupons are written, so the handler's save and token
                        // request run on complete data.
                        handler.sendEmptyMessage(REQUEST_SUCCESS);
                        break;
                    // Server status codes: 1 is success, 1004 wrong name or password, 3003 unknown
                    // user, 3004 wrong code; anything else counts as a general failure.
                    case 1004:// 用户名或密码错误
                        handler.sendEmptyMessage(PASSWORD_ERROR);
                        break;
                    case 3003:// 用户不存在
                        handler.sendEmptyMessage(USER_NOT_EXSIT);
                        break;
                    case 3004:// 验证码错误
                        handler.sendEmptyMessage(IDENTITY_CODE_ERROR);
                        break;
                    default:
                        handler.sendEmptyMessage(REQUEST_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(REQUEST_FAILED);
            }
        } else if (strUrl.equals("/rongcloudToken?userName=" + strName)) {// 获取融云Token
            // The token reply reports success with "code" equal to 200, not with the "status"
            // field that the other replies use.
            if (jsonObject.optInt("code") != 200) {
                handler.sendEmptyMessage(GET_TOKEN_FAILED);
            } else {
                strRongToken = jsonObject.optString("token");
                handler.sendEmptyMessage(GET_TOKEN_SUCCESS);
            }
        } else if (strUrl.equals("/user/getCode")) {// 获取验证码
            // Any status other than 1 is treated as a failed code request.
            int intResult = Integer.parseInt(jsonObject.optString("status"));
            switch (intResult) {
                case 1:
                    handler.sendEmptyMessage(GET_CODE_SUCCESS);
                    break;
                default:
                    handler.sendEmptyMessage(GET_CODE_FAILED);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on, and the phoneNumber and password extras are read from the
        // returned intent.
        if (resultCode == RESULT_OK) {
            String name = data.getStringExtra("phoneNumber");
            String password = data.getStringExtra("password");
            // The password tab must be shown first because etPasswordText is assigned only in
            // normalLogin; before that it is still null.
            changeView(LOGIN_NORMAL);
            if (!name.equals("") && !password.equals("")) {
                etPhoneNumber.setText(name);
                etPasswordText.setText(password);
            }
        }
    }

    /**
     * 验证输入框是否为空
     *
     * @return 必填项是否输入完整
     */
    private boolean checkInputFull() {
        boolean bln = true;
        // These locals hide the fields with the same names, so the check leaves the values parsed
        // from the server untouched.
        String strPhoneNumber = etPhoneNumber.getText().toString();
        String strPassword = etPasswordText.getText().toString();
        if (strPhoneNumber.equals("") || strPassword.equals("")) {
            toastInfo("您输入的信息不完整");
            bln = false;
        }
        return bln;
    }

    /**
     * 验证电话号码是否正确
     *
     * @return 电话号码是否符合规范
     */
    private boolean checkPhoneNumber() {
        boolean bln;
        String strPhoneNumber = etPhoneNumber.getText().toString();
        // The number must pass MyApplication.isNumeric1 and be exactly 11 characters; ten digits,
        // for example, fail with the toast.
        if (!(MyApplication.isNumeric1(strPhoneNumber) && strPhoneNumber.length() == 11)) {
            bln = false;
            toastInfo("您输入的电话号码有误哦");
        } else {
            bln = true;
        }
        return bln;
    }

    /**
     * 加密数据
     *
     * @param str 加密前的数据
     * @return 返回加密后的数据
     */
    private String encryptData(String str) {
        String strEncryption = DataEncrypt.encrypt(str);
        return strEncryption;
    }

    private void dismissLoadingDialog() {
        // The null and isShowing checks make repeated dismiss or show calls from several message
        // paths harmless.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    @Override
    public void onSuccess(JSONObject jsonObject, String url) {
        // parseData only sets fields and posts handler messages, so no view is touched from this
        // callback directly.
        parseData(jsonObject,url);
    }

    @Override
    public void onFailed(String url) {
        // A failed code request gets the same REQUEST_FAILED message as a failed sign-in, so it
        // shows "请求错误" rather than the GET_CODE_FAILED text.
        if (url.equals("/user/signIn")){
            handler.sendEmptyMessage(REQUEST_FAILED);
        }else if(url.equals("/user/getCode")){
            handler.sendEmptyMessage(REQUEST_FAILED);
        } else if(url.equals("/rongcloudToken?userName=" + strName)){
            handler.sendEmptyMessage(GET_TOKEN_FAILED);
        } else if(url.equals("/user/setJpushid")){
            // 推送id上报失败不影响已完成的登录
        } else {
            // Any other path falls back to the general failure message, which also closes the
            // loading dialog.
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer keeps it from posting ticks after the screen is gone; clearing the
        // stored destination stops an abandoned login from leaving a pending jump.
        stopCountDown();
        TaskManager.setCtxNext(null);
    }
}
