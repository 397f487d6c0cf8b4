/*
 * Drives the payment of one order through the Ping++ SDK, from picking a pay channel to reporting
 * the paid order back to the server. Pressing pay first fetches the order status via
 * /user/showOrderInfo and then, if the order is still payable, requests a charge from /charge,
 * which goes to Pingpp.createPayment. A "success" result in onActivityResult triggers /verify, and
 * a verified charge is reported to /hospital/reservation/getPay before moving to a success page.
 * All server responses arrive through onSuccess/onFailed and are turned into Handler messages, so
 * the steps run in strict order, sharing the charge id, selected channel and fetched order status
 * through fields.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.api.OnEffectiveClickListener;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.pingplusplus.android.Pingpp;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付
 */
public class PayOrderActivity extends BaseActivity implements IRequestRespond,View.OnClickListener,ISimpleDialogCallBack{
    private ImageView ivSelectorAli,ivSelectorCmb,ivSelectorWx;
    private RelativeLayout rlPayByAli,rlPayByCmb,rlPayByWx;
    private TextView tvOrderName,tvPayMoney;
    /**
     * The default channel "wx" pairs with status code 2, matching the wx case in the row click
     * listener, so both fields agree before any row is tapped.
     */
    private String strPayWay="wx";
    private int intPayWayStatus=2;
    /**
     * Filled from Intent extras by getBundle; any missing extra stays 0.
     */
    private int intOrderId,intPayMoney,intPayTurn,intHospitalId,intRevisitId;
    private int intCouponId;
    private String strServiceName;
    /**
     * Set from the "id" of a successful /charge response and reused for /verify and as
     * payExtraInfo in the final report.
     */
    private String strChargeId="";
    private Dialog dlgLoadingDialog,dlgAlert;
    /**
     * -1 means the order status has not been fetched yet; 1 is treated as unpaid, and any other
     * fetched value as already paid.
     */
    private int intOrderStatus=-1;
    /**
     * Once true, pay and back presses reuse intOrderStatus without another query; onResume clears
     * it.
     */
    private boolean booGetOrderStatusSuccess=false;
    /**
     * Holds the last requested action (OPERATE_RETURN or OPERATE_PAY) so it can be sent as a
     * Handler message once the order status arrives; the initial 0 matches no handler case.
     */
    private int intOperateWay=0;
    /**
     * These two values are sent as Handler message codes, so they must stay distinct from the
     * result codes below.
     */
    private static final int OPERATE_RETURN=10;
    private static final int OPERATE_PAY=11;
    private static final int PAY_SUCCESS=2;
    private static final int PAY_FAILED=3;
    private static final int GET_CHARGE_SUCCESS=4;
    private static final int GET_CHARGE_FAILED=5;
    private static final int VERIFY_SUCCESS=6;
    private static final int VERIFY_FAILED=7;
    private static final int QUERY_ORDER_FAILED=8;
    private static final int QUERY_ORDER_SUCCESS=9;
    /**
     * Values of the "intTurn" extra that pick the page shown after a successful payment.
     */
    public static final int PAY_ORDER_PREPAYMENT=0;
    public static final int PAY_ORDER_FIRSTVISTT=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_order);
        setTitleView();
        // Must run before initView, which writes strServiceName and intPayMoney into the text
        // views.
        getBundle();
        initView();
        initLoadingDialog();
    }
    @Override
    public void setTitleView(){
        ((TextView) findViewById(R.id.tv_title)).setText("支付订单");
        findView(R.id.iv_title_left).setOnClickListener(this);
    }
    private void initView(){
        rlPayByAli=findView(R.id.rl_pay_ali);
        rlPayByCmb=findView(R.id.rl_pay_cmb);
        rlPayByWx=findView(R.id.rl_pay_wx);
        ivSelectorAli=findView(R.id.iv_ali_choose);
        ivSelectorCmb=findView(R.id.iv_cmb_choose);
        ivSelectorWx=findView(R.id.iv_wx_choose);
        tvOrderName=findView(R.id.tv_order_name);
        tvPayMoney=findView(R.id.tv_pay_money);
        tvOrderName.setText(strServiceName);
        tvPayMoney.setText(intPayMoney+"");
        findView(R.id.btn_pay_now).setOnClickListener(this);
        // Each row tap updates the three check icons and sets strPayWay and intPayWayStatus
        // together, so the channel sent to /charge and the code sent to getPay always describe the
        // same choice.
        OnEffectiveClickListener onEffectiveClickListener=new OnEffectiveClickListener() {
            @Override
            protected void onEffectiveClick(View v) {
                switch (v.getId()){
                    case R.id.rl_pay_cmb:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_enabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_disabled);
                        intPayWayStatus=4;
                        strPayWay="cmb_wallet";
                        break;
                    case R.id.rl_pay_wx:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_enabled);
                        intPayWayStatus=2;
                        strPayWay="wx";
                        break;
                    case R.id.rl_pay_ali:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_enabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_disabled);
                        intPayWayStatus=3;
                        strPayWay="alipay";
                        break;
                }
            }
        };
        rlPayByCmb.setOnClickListener(onEffectiveClickListener);
        rlPayByWx.setOnClickListener(onEffectiveClickListener);
        rlPayByAli.setOnClickListener(onEffectiveClickListener);
    }
    /**
     * An absent "intTurn" reads as 0, i.e. PAY_ORDER_PREPAYMENT, so callers that omit it land on
     * OrderSuccessActivity after paying.
     */
    private void getBundle(){
        Intent intent=getIntent();
        strServiceName=intent.getStringExtra("strServiceName");
        intOrderId=intent.getIntExtra("intOrderId",0);
        intPayMoney=intent.getIntExtra("intPayMoney",0);
        intCouponId=intent.getIntExtra("intCouponId",0);
        intPayTurn=intent.getIntExtra("intTurn",0);
        intHospitalId=intent.getIntExtra("intHospitalId",0);
        intRevisitId=intent.getIntExtra("intRevisitId",0);
    }
    /**
     * Requests a Ping++ charge for the current order and channel; the response is handled in
     * parseData under "/charge".
     */
    public void getCharge(){
        HashMap<String,String> map=new HashMap<>();
        map.put("channel",strPayWay);
        map.put("orderNo",intOrderId+"");
        map.put("amount",intPayMoney+"");
        map.put("subject",strServiceName);
        map.put("type","1");
        map.put("paybody","支付预付款");
        map.put("tel",PersonalModel.getInstance().getStrPhoneNumber()+"");
        // A couponId of 0 means no coupon, so the key is left out of the request entirely.
        if(intCouponId!=0) map.put("couponId",intCouponId+"");
        RequestService.getInstance().request(map,"/charge",this);
    }
    /**
     * Final step after /verify succeeds: tells the server which order was paid, how much, by which
     * channel code (2, 3 or 4) and with which charge id.
     */
    private void sendPayResult(){
        HashMap<String,String> map=new HashMap<>();
        map.put("orderId",intOrderId+"");
        map.put("payMoney",intPayMoney+"");
        map.put("payMethod",intPayWayStatus+"");
        map.put("payExtraInfo",strChargeId);
        RequestService.getInstance().request(map,"/hospital/reservation/getPay",this);
    }
    /**
     * Runs only after the Ping++ screen reports "success"; the server checks strChargeId before
     * the payment is recorded.
     */
    private void verifyOrder(){
        HashMap<String,String> map=new HashMap<>();
        map.put("chargeId",strChargeId);
        RequestService.getInstance().request(map,"/verify",this);
    }
    public void pay(JSONObject charge) {
        // Launches the Ping++ payment screen with the charge JSON; its outcome comes back in
        // onActivityResult.
        Pingpp.createPayment(this,String.valueOf(charge));
    }
    private void queryOrderDetail(){
        HashMap<String,String> map=new HashMap<>();
        map.put("orderId",intOrderId+"");
        RequestService.getInstance().request(map,"/user/showOrderInfo",this);
    }
    /**
     * Maps each response, keyed by request path, to a Handler message; a status of 1 means
     * success, any other status or a JSON parse error becomes the matching failure message.
     */
    private void parseData(JSONObject response,String requestUrl){
        if(requestUrl.equals("/charge")){
            try {
                int intStatus=Integer.parseInt(response.getString("status"));
                switch (intStatus){
                    case 1:
                        JSONObject data=response.getJSONObject("data");
                        // The charge id must be stored before pay() so the later /verify and
                        // getPay requests can send it.
                        strChargeId=data.optString("id","");
                        pay(data);
                        handler.sendEmptyMessage(GET_CHARGE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(GET_CHARGE_FAILED);
                }
            }catch (JSONException e){
                e.printStackTrace();
                handler.sendEmptyMessage(GET_CHARGE_FAILED);
            }
        }else if(requestUrl.equals("/verify")){
            try {
                int intStatus=Integer.parseInt(response.getString("status"));
                switch (intStatus){
                    case 1:
                        handler.sendEmptyMessage(VERIFY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(VERIFY_FAILED);
                }
            }catch (JSONException e){
                e.printStackTrace();
                handler.sendEmptyMessage(VERIFY_FAILED);
            }
        }else if(requestUrl.equals("/hospital/reservation/getPay")){
            try {
                int intStatus=Integer.parseInt(response.getString("status"));
                switch (intStatus){
                    case 1:
                        handler.sendEmptyMessage(PAY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(PAY_FAILED);
                }
            }catch (JSONException e){
                e.printStackTrace();
                handler.sendEmptyMessage(PAY_FAILED);
            }
        }else if(requestUrl.equals("/user/showOrderInfo")){
            // The order query closes the loading dialog right away, because the queued action may
            // open the alert or a new loading dialog next.
            dismissLoadingDialog();
            try {
                int intStatus=Integer.parseInt(response.getString("status"));
                switch (intStatus){
                    case 1:
                        JSONObject data=response.getJSONObject("data");
                        // If the response data has no "status", optInt gives 0, which the checks
                        // below treat as already paid.
                        intOrderStatus=data.optInt("status");
                        booGetOrderStatusSuccess=true;
                        // Replays the pending action now that the status is known; it is queued
                        // before QUERY_ORDER_SUCCESS, so it is handled first.
                        handler.sendEmptyMessage(intOperateWay);
                        handler.sendEmptyMessage(QUERY_ORDER_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_ORDER_FAILED);
                }
            }catch (JSONException e){
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_ORDER_FAILED);
            }
        }else {
            // Unknown paths only close the loading dialog.
            dismissLoadingDialog();
        }
    }
    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response,requestUrl);
    }
    @Override
    public void onFailed(String requestUrl) {
        // Each request path gets its own toast; the loading dialog is always closed afterwards.
        if(requestUrl.equals("/charge")) toastInfo("支付失败，请重试");
        else if(requestUrl.equals("/verify"))toastInfo("订单异常,请重试");
        else if(requestUrl.equals("/hospital/reservation/getPay"))toastInfo("验证失败,请重试");
        else if(requestUrl.equals("/user/showOrderInfo")){
            toastInfo("网络异常,请重试");
            // A failed status query during a back press still closes the screen, so the user is
            // never stuck on it while offline.
            if(intOperateWay==OPERATE_RETURN) finish();
        }
        dismissLoadingDialog();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a Ping++ result of OK carrying "success" moves on to verification; cancel, failure
        // or any other result leaves the screen as is, so the user can pay again.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                if(result.equals("success")){
                    verifyOrder();
                    showLoadingDialog();
                }
            }
        }
    }
    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, so every
     * step below runs there one message at a time.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            Intent intent;
            switch (msg.what){
                case GET_CHARGE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("获取凭证失败");
                    break;
                case GET_CHARGE_SUCCESS:
                    dismissLoadingDialog();
                    break;
                case PAY_SUCCESS:
                    dismissLoadingDialog();
                    intent=new Intent();
                    intent.putExtra("intOrderId",intOrderId);
                    intent.putExtra("intConsumePrice",intPayMoney);
                    // An intPayTurn other than 0 or 1 opens no next page, but the events are still
                    // posted and the screen still closes.
                    switch (intPayTurn){
                        case PAY_ORDER_PREPAYMENT:
                            PageJumpingManager.jumpByJudgeLoginState(PayOrderActivity.this,OrderSuccessActivity.class,intent);
                            break;
                        case PAY_ORDER_FIRSTVISTT:
                            PageJumpingManager.jumpByJudgeLoginState(PayOrderActivity.this,PaySuccessActivity.class,intent);
                            break;
                    }
                    // Both events let other screens refresh their order data after the payment is
                    // recorded.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_CONTENT_CHANGED));
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_STATUS_CHANGED));
                    PayOrderActivity.this.finish();
                    break;
                case PAY_FAILED:
                    dismissLoadingDialog();
                    break;
                case VERIFY_SUCCESS:
                    dismissLoadingDialog();
                    // Verification success chains straight into reporting the payment.
                    sendPayResult();
                    break;
                case VERIFY_FAILED:
                    dismissLoadingDialog();
                    toastInfo("验证失败");
                    break;
                case QUERY_ORDER_FAILED:
                    toastInfo("网络异常,请重试");
                    // Mirrors onFailed: a back press must still close the screen when the query
                    // response carries a failure status.
                    if(intOperateWay==OPERATE_RETURN){
                        PayOrderActivity.this.finish();
                    }
                    break;
                case QUERY_ORDER_SUCCESS:
                    // Tells other screens to refresh when the fetched order turns out to be
                    // already paid.
                    if(intOrderStatus!=-1&&intOrderStatus!=1){
                        EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_CONTENT_CHANGED));
                    }
                    break;
                case OPERATE_RETURN:
                    // The alert is rebuilt each time so its text matches the current
                    // intOrderStatus.
                    initSureDialog();
                    showAlertDialog();
                    break;
                case OPERATE_PAY:
                    // Example: a fetched status of 1 goes to getCharge; a status of 2 shows the
                    // "已支付" alert instead, so a paid order is not charged twice.
                    if(intOrderStatus!=-1&&intOrderStatus!=1){//订单已支付
                        initSureDialog();
                        showAlertDialog();
                    }else {
                        getCharge();
                        showLoadingDialog();
                    }
                    break;
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the Ping++ screen passes through onResume, so the next pay or back press
        // re-fetches the order status rather than trusting a value from before payment.
        booGetOrderStatusSuccess=false;
    }
    private void initLoadingDialog(){
        dlgLoadingDialog=LoadingDialog.createLoadingDialog(PayOrderActivity.this);
    }
    private void initSureDialog(){
        String title,message,positive,negative;
        // Chooses the alert text from the same paid/unpaid test used in the handler and in
        // onPositiveCallBack, so the button texts match what the callbacks do.
        if(intOrderStatus!=-1&&intOrderStatus!=1){
            title="提示信息";
            message="此订单已支付";
            positive="查看订单";
            negative="返回上一页";
        }else {
            title="提示信息";
            message="您的订单尚未支付完成，确定离开?";
            positive="继续支付";
            negative="确定离开";
        }
        dlgAlert=new ConfirmDialog(PayOrderActivity.this,PayOrderActivity.this, title, message, negative, positive);
        dlgAlert.setCanceledOnTouchOutside(false);
    }
    /**
     * The isShowing checks make repeated show and dismiss calls harmless, since several paths may
     * call them for the same dialog.
     */
    private void showLoadingDialog(){
        if(!dlgLoadingDialog.isShowing()) dlgLoadingDialog.show();
    }
    private void dismissLoadingDialog(){
        if(dlgLoadingDialog.isShowing()) dlgLoadingDialog.dismiss();
    }
    private void showAlertDialog(){
        if(!dlgAlert.isShowing()) dlgAlert.show();
    }
    private void dismissAlertDialog(){
        if(dlgAlert.isShowing()) dlgAlert.dismiss();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_left:
                intOperateWay=OPERATE_RETURN;
                if(booGetOrderStatusSuccess) handler.sendEmptyMessage(intOperateWay);
                else {
                    queryOrderDetail();
                    showLoadingDialog();
                }
                break;
            case R.id.btn_pay_now:
                intOperateWay=OPERATE_PAY;
                if(booGetOrderStatusSuccess){
                    handler.sendEmptyMessage(intOperateWay);
                }else {
                    queryOrderDetail();
                    showLoadingDialog();
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onPositiveCallBack() {
        if(intOrderStatus!=-1&&intOrderStatus!=1){
            PageJumpingManager.jumpAnyWay(PayOrderActivity.this,OrderListActivity.class);
            finish();
        }else {
            dismissAlertDialog();
        }
    }
    @Override
    public void onNegativeCallBack() {
        // Leaves the screen whether or not the order is paid.
        finish();
        dismissAlertDialog();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 handles a held back key only once; returning true keeps the default
        // back action from closing the screen before the status check and alert.
        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
            intOperateWay=OPERATE_RETURN;
            if(booGetOrderStatusSuccess){
                handler.sendEmptyMessage(intOperateWay);
            }else {
                queryOrderDetail();
                showLoadingDialog();
            }
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted on every destroy, so after a successful payment ORDER_STATUS_CHANGED is sent a
        // second time, after the one in PAY_SUCCESS.
        EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_STATUS_CHANGED));
    }
}
