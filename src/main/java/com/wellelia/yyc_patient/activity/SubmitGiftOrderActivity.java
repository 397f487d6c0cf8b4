/*
 * Runs checkout for a gift package: for physical gifts (type 1) it collects receiving info, then
 * submits an order, fetches a payment charge, and hands it to Pingpp. When Pingpp reports success,
 * it verifies the charge, reports the payment and opens a success page. Every network reply goes
 * through onSuccess and parseData, which turn each request path into a message code posted to
 * mHandler. The handler then starts the next request or UI step, so the requests run as a chain.
 * State is shared through fields. intOrderId is 0 until an order exists, intExchangeStatus holds
 * the last queried status, and intOperateWay picks the handler branch a status query ends in.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.pingplusplus.android.Pingpp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交一元礼包的订单
 */
public class SubmitGiftOrderActivity extends BaseActivity implements IRequestRespond, View.OnClickListener, ISimpleDialogCallBack {
    
    /**
     * Shown in the address field whenever any of the three receiving fields is null or empty.
     */
    private final String NO_ADDRESS = "您的收货信息不完整，立即前去填写" ;//没有收货信息
    
    /**
     * Request code for the address page; onActivityResult matches it to read the chosen receiving
     * info.
     */
    private final int REQUEST_ADDRESS = 1 ;//请求收货信息
    
    /**
     * Status value meaning the order still awaits payment; initAlertDialog, payNow, the
     * OPERATE_PAY branch and onPositiveCallBack all test against it.
     */
    private final int CAN_EXCHANGE = -1 ;//可以兑换的状态
    /**
     * Sentinel meaning the status has not been queried yet; payNow and both back paths query the
     * server first while it holds.
     */
    private final int DEFAULT_EXCHANGE_STATUS = -100 ;//兑换状态初始值
    
    /**
     * Message codes for mHandler. They must stay distinct from each other and from OPERATE_RETURN
     * and OPERATE_PAY, because a successful status query posts intOperateWay directly as the
     * message code.
     */
    private final int SUBMIT_ORDER_SUCCESS = 0 ;
    
    private final int SUBMIT_ORDER_FAILED = 1 ;
    
    private final int PAY_SUCCESS = 2 ;
    
    private final int PAY_FAILED = 3 ;
    
    private final int GET_CHARGE_SUCCESS = 4 ;
    
    private final int GET_CHARGE_FAILED = 5 ;
    
    private final int VERIFY_SUCCESS = 6 ;//验证订单成功
    
    private final int VERIFY_FAILED = 7 ;//验证订单失败
    
    private final int QUERY_ORDER_FAILED = 8 ;//查询订单状态失败
    
    private final int QUERY_ORDER_SUCCESS = 9 ;//查询订单状态成功
    
    /**
     * OPERATE_RETURN and OPERATE_PAY are both stored in intOperateWay and used as handler message
     * codes.
     */
    private final int OPERATE_RETURN = 10 ;//自动查询后执行返回操作
    
    private final int OPERATE_PAY = 11 ;//自动查询后执行继续支付操作
    
    private LinearLayout llAddressLayout ;
    
    private TextView tvReceiveAddress ;
    
    private TextView tvUserName ;
    
    private TextView tvPhoneNumber ;
    
    /**
     * Charge object from the /charge reply, passed unchanged to pay.
     */
    private JSONObject jobCharge ;
    
    private Dialog mdlgLoadingDialog ;
    
    private String strReceiveAddress = "" ;//收货地址
    
    private String strUserName ;//收货人姓名
    
    private String strPhoneNumber ;//收货人联系方式
    
    /**
     * Comes either from the "intExchangeId" extra, for an order resumed from elsewhere, or from
     * the submit reply. 0 means no order has been submitted, which routes payNow and back
     * handling.
     */
    private int intOrderId = 0 ;//订单ID
    
    private int intGiftId = 0 ;//礼包ID
    
    private String strGiftImageUrl ; //礼包图片
    
    private double dblGiftPrice = 0 ;//礼包价格
    
    private int intGiftType = 0 ;//礼包类型
    
    /**
     * Changed only by a successful /user/showExchangeInfo reply.
     */
    private int intExchangeStatus = DEFAULT_EXCHANGE_STATUS ;//订单状态
    
    private Dialog dlgAlert ;//弹出框
    
    /**
     * Sent as the "channel" of the charge request.
     */
    private String strPayWay = "cmb_wallet" ;//支付方式
    
    /**
     * Sent as "payMethod" when the payment result is reported.
     */
    private int intPayWayStatus = 4 ;//支付方式id
    
    /**
     * The "id" of the charge object; empty until /charge succeeds, then sent to /verify and to the
     * payment report.
     */
    private String strChargeId = "" ;//支付凭证
    
    private String strGiftName = "一元礼包" ;//礼包名称
    
    /**
     * Set to OPERATE_PAY or OPERATE_RETURN just before queryOrderStatus, so the query's reply
     * knows which step follows.
     */
    private int intOperateWay = 0 ;//查询订单状态以后的操作方式
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_gift_order);
        
        // Must run before initView, which reads intGiftType and the receiving fields taken from
        // the intent.
        getBundle() ;//获取传递过来的Bundle
        
        setTitleView();//设置titlte
        
        initView();//设置UI界面
        
        // Created last; show and dismiss dereference it, so no request may start before onCreate
        // completes.
        initLoadingDialog() ;//初始化进度条


    }

    /**
     * 获取传递过来的Bundle
     */
    private void getBundle() {
        // Missing string extras stay null; missing number extras become 0, so a fresh checkout
        // starts with intOrderId 0.
        Intent intent = getIntent() ;
        strReceiveAddress = intent.getStringExtra("strReceiveAddress") ;
        strUserName = intent.getStringExtra("strUserName") ;
        strPhoneNumber = intent.getStringExtra("strPhoneNumber") ;
        
        intGiftId = intent.getIntExtra("intGiftId",0) ;
        dblGiftPrice = intent.getDoubleExtra("dblGiftPrice",0) ;
        intGiftType = intent.getIntExtra("intGiftType",0) ;
        intOrderId = intent.getIntExtra("intExchangeId",0) ;
        strGiftImageUrl = intent.getStringExtra("strGiftImageUrl") ;
        

    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title) ;
        tvTitle.setText("支付") ;
        
        // 左上角返回按钮
        findView(R.id.iv_title_left).setOnClickListener(this);

    }
    
    private void initView() {
        // Only for type 1 are the address views looked up and shown; for other types tvUserName
        // and the other address text views stay null.
        llAddressLayout = (LinearLayout) findView(R.id.ll_address_layout) ;
        
        //判断礼包类型是否是实物
        if (intGiftType == 1) {
            llAddressLayout.setVisibility(View.VISIBLE); 
            
            tvPhoneNumber = (TextView) findView(R.id.tv_phone_number) ;
            tvUserName = (TextView) findView(R.id.tv_user_name) ;
            tvReceiveAddress = (TextView) findView(R.id.tv_receive_address) ;
            
            // Any of the three values null or empty counts as no address, so the placeholder is
            // shown and both name and phone are cleared.
            if (strReceiveAddress == null || strReceiveAddress.equals("") || strUserName == null || strUserName.equals("") || 
                    strPhoneNumber == null || strPhoneNumber.equals("")) {//没有收货地址
                tvReceiveAddress.setText(NO_ADDRESS);
                
                tvPhoneNumber.setText("");
                tvUserName.setText("");
                
            } else {//有收货地址
                // The raw value keeps "###" for requests and is only displayed with "-", e.g.
                // "X###Y" shows as "X-Y".
                tvReceiveAddress.setText(strReceiveAddress.replace("###","-"));
                
                tvUserName.setText(strUserName);
                
                tvPhoneNumber.setText(strPhoneNumber);
            }
            
            findView(R.id.rl_receive_info).setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent() ;
                    // The city is fixed and the current values go out under the same keys the
                    // result is read back from in onActivityResult.
                    intent.putExtra("strCity","北京市") ;
                    intent.putExtra("strAddress",strReceiveAddress) ;
                    intent.putExtra("strPhoneNumber",strPhoneNumber) ;
                    intent.putExtra("strReceivePeople",strUserName) ;
                    
                    // The result returns through onActivityResult with REQUEST_ADDRESS; the
                    // address views exist here because this listener is only set for type 1.
                    PageJumpingManager.jumpAnyWayForResult(SubmitGiftOrderActivity.this,ReceiveAddressActivity.class,intent,REQUEST_ADDRESS); 
                }
            });
            
            
        }
    }
    
    
    /**
     * 初始化进度条
     */
    private void initLoadingDialog() {
        mdlgLoadingDialog = LoadingDialog.createLoadingDialog(this) ;
    }
    
    /**
     * 初始化警告框
     */
    private void initAlertDialog() {
        String strTitle,strSuspend,strPositive,strNegative ;
        // Two variants: unpaid (CAN_EXCHANGE) offers to keep paying, any other status says the
        // order is paid. The button handlers re-check intExchangeStatus to act accordingly.
        if (intExchangeStatus == CAN_EXCHANGE) {
            strTitle = "提示信息" ;//标题
            strSuspend = "您的订单尚未支付完成，确定离开?" ;//悬浮框上的提示语
            strPositive = "继续支付" ;
            strNegative = "确定离开" ;
        } else {
            strTitle = "提示信息" ;//标题
            strSuspend = "此订单已支付" ;//悬浮框上的提示语
            strPositive = "查看订单" ;
            strNegative = "返回上一页" ;
            
        }
        // A new dialog replaces dlgAlert on each call; the negative label is passed before the
        // positive one. Touching outside cannot close it, so the user must pick a button.
        dlgAlert = new ConfirmDialog(SubmitGiftOrderActivity.this, this, strTitle,  strSuspend, strNegative, strPositive);
        dlgAlert.setCanceledOnTouchOutside(false);
    
    }
    
    /**
     * 网络请求----提交订单
     */
    private void submitGiftOrder() {
        // Numbers become strings by concatenation with "". On success parseData stores the
        // returned exchangeId as intOrderId and the handler fetches a charge.
        HashMap<String,String> map = new HashMap<>() ;
        map.put("shopId",""+intGiftId) ;
        map.put("uid",""+ PersonalModel.getInstance().getIntUserId()) ;
        map.put("name",strUserName) ;
        map.put("tel",strPhoneNumber) ;
        map.put("address",strReceiveAddress) ;
        RequestService.getInstance().request(map,"/shop/exchangeLimitCommodity",this);
    }

    /**
     * 网络请求----获取支付凭证
     */
    public void getCharge() {
        HashMap<String,String> map = new HashMap<>() ;
        map.put("channel",strPayWay) ;
        // The same order id is sent as both orderNo and exchangeId; amount is the double's text,
        // e.g. 1.0 gives "1.0".
        map.put("orderNo",""+intOrderId) ;
        map.put("exchangeId",""+intOrderId) ;
        map.put("amount",""+dblGiftPrice) ;
        map.put("type","2") ;
        map.put("subject",strGiftName) ;
        map.put("paybody","支付一元礼包") ;
        map.put("tel",""+PersonalModel.getInstance().getStrPhoneNumber());
        RequestService.getInstance().request(map,"/charge",this);
    }
    
    /**
     * 网络请求----发送支付结果
     */
    private void sendPayResult() {
        // Sent only after /verify succeeds; a status of 1 in the reply leads to PAY_SUCCESS and
        // the success page.
        HashMap<String,String> map = new HashMap<>() ;
        map.put("orderId",""+intOrderId) ;
        map.put("payMoney",""+dblGiftPrice) ;
        map.put("payMethod",""+intPayWayStatus) ;
        map.put("payExtraInfo",strChargeId) ;
        RequestService.getInstance().request(map,"/hospital/reservation/getPay",this);
    }
    
    /**
     * 网络请求----验证订单
     */
    private void verifyOrder() {
        HashMap<String,String> map = new HashMap<>() ;
        // strChargeId holds the charge id saved from the /charge reply.
        map.put("chargeId",strChargeId) ;
        
        RequestService.getInstance().request(map,"/verify",this);
    }
    
    /**
     * 网络请求----查询订单状态
     */
    private void queryOrderStatus() {
        HashMap<String,String> map = new HashMap<>() ;
        // On success the reply sets intExchangeStatus and posts intOperateWay, choosing between
        // the return and pay follow-ups.
        map.put("exchangeId",""+intOrderId) ;
        
        RequestService.getInstance().request(map,"/user/showExchangeInfo",this);
    }
    
    /**
     * 支付
     * @param charge ： 支付凭证
     */
    public void pay(JSONObject charge) {
        //调起支付
        Pingpp.createPayment(this,String.valueOf(charge));
    }

    /**
     * Each branch reads "status" as a string and parses it. 1 means success and any other value
     * failure. A JSONException posts the same failure message as a non-1 status.
     */
    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/shop/exchangeLimitCommodity")) {//提交订单
            try {
                int intReturnCode = Integer.parseInt(response.getString("status")) ;
                
                switch (intReturnCode) {
                    case 1 :
                        //订单ID
                        intOrderId = response.optInt("exchangeId") ;
                        
                        // optInt yields 0 when "exchangeId" is missing, which leaves intOrderId at
                        // 0, so a later payNow submits again.
                        mHandler.sendEmptyMessage(SUBMIT_ORDER_SUCCESS) ;
                        break ;
                    default :
                        mHandler.sendEmptyMessage(SUBMIT_ORDER_FAILED) ;
                        break ;
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                
                mHandler.sendEmptyMessage(SUBMIT_ORDER_FAILED) ;
            }
        } else if (requestUrl.equals("/charge")) {//获取支付凭证
            try {
                int intReturnCode = Integer.parseInt(response.getString("status")) ;
                switch (intReturnCode) {
                    case 1 :
                        // getJSONObject throws when "data" is missing, which lands in the failure
                        // branch; optString gives "" when the charge has no id.
                        jobCharge = response.getJSONObject("data");
                        strChargeId = jobCharge.optString("id", "");
                        
                        mHandler.sendEmptyMessage(GET_CHARGE_SUCCESS) ;
                        
                        break ;
                    default :
                        
                        mHandler.sendEmptyMessage(GET_CHARGE_FAILED) ;
                        
                        break ;
                }
                
                
            } catch (JSONException e) {
                e.printStackTrace();
                
                mHandler.sendEmptyMessage(GET_CHARGE_FAILED) ;
            }
        } else if (requestUrl.equals("/verify")) {//验证订单
            try {
                int intReturnCode = Integer.parseInt(response.getString("status")) ;
                switch (intReturnCode) {
                    case 1 :
                        mHandler.sendEmptyMessage(VERIFY_SUCCESS);
                        break ;
                    default :
                        mHandler.sendEmptyMessage(VERIFY_FAILED);
                        break ;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(VERIFY_FAILED);
            }
        } else if (requestUrl.equals("/hospital/reservation/getPay")) {//发送支付结果
            try {
                int intReturnCode = Integer.parseInt(response.getString("status")) ;
                
                switch (intReturnCode) {
                    case 1 :
                        
                        mHandler.sendEmptyMessage(PAY_SUCCESS);
                        break ;
                    default :
                        mHandler.sendEmptyMessage(PAY_FAILED);
                        break ;
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(PAY_FAILED);
            }
        } else if (requestUrl.equals("/user/showExchangeInfo")) {//查询订单状态
            try {
                int intReturnCode = Integer.parseInt(response.getString("status")) ;
                
                switch (intReturnCode) {
                    case 1 :
                        JSONObject jData = response.optJSONObject("data") ;
                        // optInt yields 0 when "exchange_status" is absent, and 0 is neither the
                        // sentinel nor CAN_EXCHANGE, so it is treated as paid.
                        intExchangeStatus = jData.optInt("exchange_status") ;
                        
                        // The message code is intOperateWay itself, routing to the OPERATE_RETURN
                        // or OPERATE_PAY branch.
                        mHandler.sendEmptyMessage(intOperateWay);
                        break ;
                    default :
                        mHandler.sendEmptyMessage(QUERY_ORDER_FAILED);
                        break ;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                
                mHandler.sendEmptyMessage(QUERY_ORDER_FAILED);
            }
        } else {//所有的操作都执行失败
            // Replies for any other path post SUBMIT_ORDER_FAILED, which only hides the loading
            // dialog.
            mHandler.sendEmptyMessage(SUBMIT_ORDER_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // Replies are parsed here; all follow-up UI work runs in mHandler, created with the main
        // thread's Looper because the field is initialized during activity construction.
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Failed requests only hide the loading dialog; no state changes, so the user can press
        // pay or back again.
        dismissLoadingDialog() ;
    }
    
    /**
     * 对话框消失
     */
    private void dismissLoadingDialog() {
        // The isShowing checks make show and dismiss safe to call repeatedly from any step of the
        // chain.
        if (mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.dismiss() ;
        }
    }
    
    /**
     * 对话框显示
     */
    private void showLoadingDialog() {
        if (!mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.show() ;
        }
    }

    /**
     * 消息传递类
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUBMIT_ORDER_SUCCESS://提交订单成功
                    // The loading dialog stays up from submit through the charge request; it is
                    // hidden when the charge reply arrives.
                    getCharge();//获取支付凭证
                    break ;
                case SUBMIT_ORDER_FAILED://提交订单失败
                    dismissLoadingDialog();
                    break ;
                case PAY_SUCCESS:
                    dismissLoadingDialog();
                    // Physical gifts pass order details to their success page; the price goes in
                    // as a double under "intGoodsPrice".
                    if (intGiftType == 1) {//跳转到实物礼包兑换成功的页面
                        Intent intent = new Intent() ;
                        intent.putExtra("intExchangeId",intOrderId) ;
                        intent.putExtra("intGoodsType",1) ;
                        intent.putExtra("intGoodsPrice",dblGiftPrice) ;
                        intent.putExtra("strGoodsName",strGiftName);
                        intent.putExtra("strGoodsImg",strGiftImageUrl);
                        
                        PageJumpingManager.jumpByJudgeLoginState(SubmitGiftOrderActivity.this,ExchangeGiftSuccessActivity.class, intent);
                    } else {//跳转到优惠券兑换成功的页面
                        PageJumpingManager.jumpByJudgeLoginState(SubmitGiftOrderActivity.this,ExchangeCouponSuccessActivity.class);
                    }
                    
                    // Finishing keeps back navigation from returning to an already paid checkout.
                    finish();
                    break ;
                case PAY_FAILED:
                    dismissLoadingDialog();
                    break; 
                case GET_CHARGE_SUCCESS:
                    // Hidden before Pingpp takes over; onActivityResult shows it again for
                    // verification.
                    dismissLoadingDialog();
                    
                    
                    pay(jobCharge) ;
                    break ;
                case GET_CHARGE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("获取凭证失败");
                    break;
                case VERIFY_SUCCESS:
                    sendPayResult();
                    break ;
                case VERIFY_FAILED:
                    dismissLoadingDialog();
                    toastInfo("验证失败");
                    break ;
                case QUERY_ORDER_FAILED:
                    dismissLoadingDialog();
                    toastInfo("网络异常,请重试");
                    // If the query was for leaving, the page closes despite the error; for paying,
                    // it stays open for a retry.
                    if (intOperateWay == OPERATE_RETURN) {//执行的是返回操作
                        finish(); 
                    } 
                    break ;
                case OPERATE_RETURN:
                    dismissLoadingDialog();
                    
                    // Rebuilt each time so its text matches the status just fetched.
                    initAlertDialog() ;
                    showAlertDialog() ;
                    break;
                case OPERATE_PAY:
                    dismissLoadingDialog();
                    
                    // Uses the freshly queried status: an unpaid order gets a new charge, any
                    // other status shows the paid alert.
                    switch (intExchangeStatus) {
                        case CAN_EXCHANGE :
                            showLoadingDialog();
                            
                            getCharge();//获取支付凭证
                            
                            break ;
    
                        default :
    
                            initAlertDialog() ;
                            showAlertDialog() ;
                            break ;
                    }
                    break ;
            }
        }
    };
    
    /**
     * 显示弹出框
     */
    private void showAlertDialog() {
        // dlgAlert is null until initAlertDialog runs; every caller of showAlertDialog calls
        // initAlertDialog first.
        if (!dlgAlert.isShowing()) {
            dlgAlert.show() ;
        }
    }

    /**
     * 消失弹出框
     */
    private void dismissAlertDialog() {
        // Only reached from the dialog's own buttons, so dlgAlert has been created.
        if (dlgAlert.isShowing()) {
            dlgAlert.dismiss();
        }
    }
    
    /**
     * 回调
     * @param requestCode  标志
     * @param resultCode    标志
     * @param data      返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, leaving all fields unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADDRESS) {//选择收货地址
                // These overwrite the values submitGiftOrder will send; the text views exist
                // because only the type 1 listener opens this page.
                strUserName = data.getStringExtra("strReceivePeople") ;
                strPhoneNumber = data.getStringExtra("strPhoneNumber") ;
                strReceiveAddress = data.getStringExtra("strAddress");
                
                tvUserName.setText(strUserName);
                tvPhoneNumber.setText(strPhoneNumber);
                tvReceiveAddress.setText(strReceiveAddress.replace("###","-"));
    
            } else if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {//调到Ping++ SDK支付
                // Only "success" continues to verification; any other result leaves the order
                // unpaid and the status unchanged.
                String result = data.getExtras().getString("pay_result");
                if (result.equals("success")) {//支付成功
                    showLoadingDialog() ;
                    
                    verifyOrder();//验证订单
                } 
            }
        }
    }

    /**
     * 立即支付
     * @param view
     */
    public void payNow(View view) {
        //如果是实物，必须有收货信息
        if (intGiftType == 1) {
            // The same completeness check as initView, blocking submission of a physical gift
            // without receiving info.
            if (strReceiveAddress == null || strReceiveAddress.equals("") ||
                    strPhoneNumber == null || strPhoneNumber.equals("") ||
                    strUserName == null || strUserName.equals("")) {
                toastInfo("您还未选择收获地址，请前去选择");
                return ;
            }
        }
        
        
        // Four cases: no order yet, submit it; status unknown, query with OPERATE_PAY; unpaid,
        // fetch a new charge; otherwise show the paid alert.
        if (intOrderId == 0) {//还未提交订单
            showLoadingDialog();
            
            submitGiftOrder();//提交订单
        } else {//已经提交订单
            switch (intExchangeStatus) {
                case DEFAULT_EXCHANGE_STATUS :
                    intOperateWay = OPERATE_PAY ;
                    showLoadingDialog();
                    queryOrderStatus() ;
                    break ;
                case CAN_EXCHANGE :
                    showLoadingDialog();
                    
                    getCharge();//获取支付凭证
                    break ;
                
                default :

                    initAlertDialog() ;
                    showAlertDialog() ;
                    break ;
            }
        }
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same decision logic as the hardware back key in onKeyDown.
            case R.id.iv_title_left://点击左上角的返回按钮
                //还未支付完成，提示是否前往支付
                if (intOrderId == 0) {//还未提交订单
                    finish();
                } else {//已经提交订单
                    switch (intExchangeStatus) {
                        // Status unknown: query first; the OPERATE_RETURN branch then shows the
                        // alert, or on failure closes the page.
                        case DEFAULT_EXCHANGE_STATUS :
                            intOperateWay = OPERATE_RETURN ;
                            showLoadingDialog();
                            queryOrderStatus() ;
                            break ;
                        default :
                            // Any known status, including unpaid, shows the alert, whose text
                            // depends on that status.
                            try {
                                initAlertDialog() ;
                                showAlertDialog() ;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break ;
                    }
                }
                break ;
        }
    }

    @Override
    public void onPositiveCallBack() {//继续支付（上次没有支付的） ；查看订单（上次已经支付的）
        // Unpaid: only close the dialog so the user stays and can press pay. Otherwise open the
        // order list and close this page.
        if (intExchangeStatus == CAN_EXCHANGE) {
            dismissAlertDialog();
        } else {
            //跳转到订单列表页面
            PageJumpingManager.jumpAnyWay(this,OrderListActivity.class) ;
            finish();
        }
        
    }

    @Override
    public void onNegativeCallBack() {//确定离开（上次没有支付的）； 返回上一页（上次已经支付的）
        // The negative button always leaves, whether or not the order was paid.
        dismissAlertDialog();
        finish();
    }

    /**
     * 点击物理返回键的处理
     * @param keyCode  点击的内容标志
     * @param event  事件
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here. Returning true consumes it, so the page
        // closes only through the explicit finish calls below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //还未支付完成，提示是否前往支付
            if (intOrderId == 0) {//还未提交订单
                finish();
            } else {//已经提交订单
                switch (intExchangeStatus) {
                    case DEFAULT_EXCHANGE_STATUS :
                        intOperateWay = OPERATE_RETURN ;
                        showLoadingDialog();
                        queryOrderStatus() ;
                        break ;
                    default :
                        try {
                            initAlertDialog() ;
                            showAlertDialog() ;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break ;
                }
            }
            return true ;
        }

        return super.onKeyDown(keyCode, event);
    }
}
