/*
 * Takes an order's name, amount and ids from the launching intent, lets the user pick a payment
 * channel, and runs a chain of server requests and Ping++ payments. Pressing pay, the title back
 * icon or the back key records the wanted operation in intOperateWay, first queries the revisit's
 * paid state unless it was already fetched since the last onResume, and then posts that operation
 * to the handler. Paying an unpaid order requests a charge, hands its data to Pingpp, and on a
 * successful payment result verifies the charge and reports the payment, finally opening
 * PaySuccessActivity. Each network reply comes back through onSuccess or onFailed, and parseData
 * turns it into a handler message so that dialogs and navigation happen in handleMessage.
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
 * 支付复诊
 */
public class PayRevisitActivity extends BaseActivity implements IRequestRespond, View.OnClickListener, ISimpleDialogCallBack {
    /**
     * Message codes for the handler; OPERATE_RETURN and OPERATE_PAY are also stored in
     * intOperateWay and posted directly as message codes, so all these values must stay distinct.
     */
    private static final int PAY_SUCCESS = 2;
    private static final int PAY_FAILED = 3;
    private static final int GET_CHARGE_SUCCESS = 4;
    private static final int GET_CHARGE_FAILED = 5;
    private static final int VERIFY_SUCCESS = 6;
    private static final int VERIFY_FAILED = 7;
    private static final int QUERY_ORDER_FAILED = 8;
    private static final int QUERY_ORDER_SUCCESS = 9;
    private static final int OPERATE_RETURN = 10;
    private static final int OPERATE_PAY = 11;
    private TextView tvOrderName, tvPayMoney;
    private ImageView ivSelectorAli, ivSelectorCmb, ivSelectorWx;
    private RelativeLayout rlPayByWx, rlPayByCmb, rlPayByAli;

    private String strServiceName;
    /**
     * Filled by getBundle from intent extras, each 0 when its extra is absent.
     */
    private int intOrderId, intPayMoney, intHospitalId, intRevisitId,intPayTurn;

    // 支付渠道
    private String strPayWay = "wx";
    // 支付方式（2微信 3阿里 4招行）
    private int intPayWayStatus = 2;

    // PingPP 回调信息
    private String strChargeId = "";

    /**
     * 0 means no coupon: getCharge sends couponId only when this is nonzero.
     */
    private int intCouponId;

    // 订单状态
    private int intOrderStatus = 0;

    /**
     * dlgAlert is rebuilt by initSureDialog before each show, so its texts follow the current
     * intOrderStatus; showAlertDialog and dismissAlertDialog need it built first.
     */
    private Dialog dlgLoadingDialog, dlgAlert;
    // ===========在页面切换到后台时，重新查询订单状态，并根据订单状态判断
    // 是否获取过订单状态
    private boolean booGetOrderStatusSuccess = false;
    // 确定操作方式是退出还是支付
    private int intOperateWay = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getBundle must run before initView, which writes strServiceName and intPayMoney into the
        // text views; initLoadingDialog must run before any show or dismiss of the loading dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_order);
        setTitleView();
        getBundle();
        initView();
        initLoadingDialog();
    }


    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("支付订单");
        findView(R.id.iv_title_left).setOnClickListener(this);
    }


    // 初始化控件
    private void initView() {
        rlPayByAli = (RelativeLayout) findView(R.id.rl_pay_ali);
        rlPayByCmb = (RelativeLayout) findView(R.id.rl_pay_cmb);
        rlPayByWx = (RelativeLayout) findView(R.id.rl_pay_wx);
        ivSelectorAli = (ImageView) findView(R.id.iv_ali_choose);
        ivSelectorCmb = (ImageView) findView(R.id.iv_cmb_choose);
        ivSelectorWx = (ImageView) findView(R.id.iv_wx_choose);
        tvOrderName = (TextView) findView(R.id.tv_order_name);
        tvPayMoney = (TextView) findView(R.id.tv_pay_money);
        tvOrderName.setText(strServiceName);
        // The amount is shown as the raw integer received in the intent.
        tvPayMoney.setText(intPayMoney + "");
        findView(R.id.btn_pay_now).setOnClickListener(this);

        // Each row tap switches the three selector icons and sets both intPayWayStatus (sent as
        // payMethod to getPay) and strPayWay (sent as channel to /charge); for example tapping the
        // Alipay row gives 3 and "alipay". Until a row is tapped the field defaults select WeChat
        // (2, "wx").
        OnEffectiveClickListener onEffectiveClickListener = new OnEffectiveClickListener() {

            @Override
            protected void onEffectiveClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_pay_wx:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_enabled);
                        intPayWayStatus = 2;
                        strPayWay = "wx";
                        break;
                    case R.id.rl_pay_ali:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_enabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_disabled);
                        intPayWayStatus = 3;
                        strPayWay = "alipay";
                        break;
                    case R.id.rl_pay_cmb:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_enabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_disabled);
                        intPayWayStatus = 4;
                        strPayWay = "cmb_wallet";
                        break;
                }
            }
        };
        rlPayByCmb.setOnClickListener(onEffectiveClickListener);
        rlPayByWx.setOnClickListener(onEffectiveClickListener);
        rlPayByAli.setOnClickListener(onEffectiveClickListener);
    }


    // 获取跳转时的Bundle
    private void getBundle() {
        // A missing extra leaves strServiceName null and the int fields 0.
        Intent mIntent = getIntent();
        strServiceName = mIntent.getStringExtra("strServiceName");
        intOrderId = mIntent.getIntExtra("intOrderId", 0);
        intPayMoney = mIntent.getIntExtra("intPayMoney", 0);
        intCouponId = mIntent.getIntExtra("intCouponId", 0);
        intHospitalId = mIntent.getIntExtra("intHospitalId", 0);
        intRevisitId = mIntent.getIntExtra("intRevisitId", 0);
    }


    /**
     * 获取ping++回调 凭证
     */
    public void getCharge() {
        // Asks the server for a charge for this order; the reply goes to parseData, which stores
        // the charge id and starts the Pingpp payment. type is fixed at "4" for this page.
        HashMap<String, String> mStrings = new HashMap<>();
        mStrings.put("channel", strPayWay);
        mStrings.put("orderNo", intOrderId + "");
        mStrings.put("amount", intPayMoney + "");
        mStrings.put("subject", strServiceName);
        mStrings.put("type", "4");//类别
        mStrings.put("hid", intHospitalId + "");//医院id
        mStrings.put("referralId", intRevisitId + "");//复诊id
        mStrings.put("paybody", "支付预付款");
        mStrings.put("tel", "" + PersonalModel.getInstance().getStrPhoneNumber());
        if (intCouponId != 0) {
            mStrings.put("couponId", intCouponId + "");
        }
        // The activity itself is the IRequestRespond callback, so the reply arrives in onSuccess
        // or onFailed.
        RequestService.getInstance().request(mStrings, "/charge", this);
    }

    /**
     * 发送支付结果
     */
    private void sendPayResult() {
        // Called only after VERIFY_SUCCESS; reports the paid amount, the numeric channel code and
        // the charge id kept from the /charge reply.
        HashMap<String, String> mStrings = new HashMap<>();
        mStrings.put("orderId", intOrderId + "");
        mStrings.put("payMoney", intPayMoney + "");
        mStrings.put("payMethod", intPayWayStatus + "");
        mStrings.put("payExtraInfo", strChargeId);
        RequestService.getInstance().request(mStrings, "/hospital/reservation/getPay", this);
    }


    /**
     * 验证订单
     */
    private void verifyOrder() {
        // Relies on strChargeId set in the /charge branch of parseData; it stays "" if no charge
        // was obtained.
        HashMap<String, String> mStrings = new HashMap<>();
        mStrings.put("chargeId", strChargeId);
        RequestService.getInstance().request(mStrings, "/verify", this);
    }

    /**
     * 发起支付
     */
    public void pay(JSONObject jsonObject) {
        // jsonObject is the "data" object of the /charge reply, passed as a string; Pingpp's
        // result comes back in onActivityResult.
        Pingpp.createPayment(PayRevisitActivity.this, String.valueOf(jsonObject));
    }

    /**
     * 查询订单详情，确定订单状态是否正确
     */
    private void queryOrderDetail() {
        // The status query uses intRevisitId, not intOrderId.
        HashMap<String, String> mStringRequest = new HashMap<>();
        mStringRequest.put("id", intRevisitId + "");
        RequestService.getInstance().request(mStringRequest, "/user/showReferralInfo", this);
    }


    /**
     * Dispatches on the request URL; each branch reads "status" as an integer, where 1 is success
     * and any other value or a JSON error becomes the matching failure message.
     */
    private void parseData(JSONObject jsonObject, String requestUrl) {
        if (requestUrl.equals("/charge")) {
            try {
                JSONObject mJSONObject;
                int intStatus = Integer.parseInt(jsonObject.getString("status"));
                switch (intStatus) {
                    case 1:
                        mJSONObject = jsonObject.getJSONObject("data");
                        // The charge id is stored before the payment starts so verifyOrder and
                        // sendPayResult can send it later.
                        strChargeId = mJSONObject.optString("id", "");
                        pay(mJSONObject);
                        // Only closes the loading dialog shown when OPERATE_PAY started the charge
                        // request.
                        handler.sendEmptyMessage(GET_CHARGE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(GET_CHARGE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(GET_CHARGE_FAILED);
            }
        } else if (requestUrl.equals("/verify")) {
            try {
                int intStatus = Integer.parseInt(jsonObject.getString("status"));
                switch (intStatus) {
                    case 1:
                        handler.sendEmptyMessage(VERIFY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(VERIFY_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(VERIFY_FAILED);
            }
        } else if (requestUrl.equals("/hospital/reservation/getPay")) {
            try {
                int intStatus = Integer.parseInt(jsonObject.getString("status"));
                switch (intStatus) {
                    case 1:
                        handler.sendEmptyMessage(PAY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(PAY_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(PAY_FAILED);
            }
        } else if (requestUrl.equals("/user/showReferralInfo")) {
            // Closes the loading dialog shown by onClick or onKeyDown while the status was being
            // queried.
            dismissLoadingDialog();
            try {
                int intStatus = Integer.parseInt(jsonObject.getString("status"));
                switch (intStatus) {
                    case 1:
                        // optInt yields 0 when isPay is absent, which the rest of the class treats
                        // as unpaid.
                        intOrderStatus = jsonObject.getJSONObject("data").optInt("isPay");
                        // The status is reused for later presses until onResume clears this flag.
                        booGetOrderStatusSuccess = true;
                        // Replays the operation recorded before the query; it is queued ahead of
                        // QUERY_ORDER_SUCCESS, so the dialog or charge request is handled first.
                        handler.sendEmptyMessage(intOperateWay);
                        handler.sendEmptyMessage(QUERY_ORDER_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_ORDER_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_ORDER_FAILED);
            }
        } else {
            // Any other URL only closes the loading dialog.
            dismissLoadingDialog();
        }
    }

    @Override
    public void onSuccess(JSONObject jsonObject, String requestUrl) {
        parseData(jsonObject, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Network failures only toast and close the loading dialog, except a failed status query
        // while leaving, which still finishes so the user is not stuck on the page.
        if (requestUrl.equals("/charge")) {
            toastInfo("支付失败，请重试");
        } else if (requestUrl.equals("/verify")) {
            toastInfo("订单异常,请重试");
        } else if (requestUrl.equals("/hospital/reservation/getPay")) {
            toastInfo("验证失败,请重试");
        } else if (requestUrl.equals("/user/showReferralInfo")) {
            toastInfo("网络异常,请重试");
            if (intOperateWay == OPERATE_RETURN) {
                finish();
            }
        }
        dismissLoadingDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a Pingpp result with RESULT_OK and pay_result "success" starts verification;
        // cancelled or failed payments leave the page as it is so the user can pay again.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK
                && data.getExtras().getString("pay_result").equals("success")) {
            verifyOrder();
            showLoadingDialog();
        }
    }


    private void initLoadingDialog() {
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * Picks the dialog texts by intOrderStatus: 0 offers continue paying or leave, any other value
     * says the order is paid and offers viewing orders or going back. ConfirmDialog gets the
     * negative text before the positive one, and its buttons call onNegativeCallBack and
     * onPositiveCallBack on this activity.
     */
    private void initSureDialog() {
        String strTitle , strSuspend, strPositive, strNegative;
        if (intOrderStatus == 0) {
            strTitle = "提示信息";
            strSuspend = "您的订单尚未支付完成，确定离开?";
            strPositive = "继续支付";
            strNegative = "确定离开";
        } else {
            strTitle = "提示信息";
            strSuspend = "此订单已支付";
            strPositive = "查看订单";
            strNegative = "返回上一页";
        }
        dlgAlert = new ConfirmDialog(this, this, strTitle, strSuspend, strNegative, strPositive);
        // The user must answer with a button; tapping outside does not close the dialog.
        dlgAlert.setCanceledOnTouchOutside(false);
    }


    private void showLoadingDialog() {
        // The isShowing checks keep repeated requests from showing or dismissing the dialog twice.
        if (!dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.show();
        }
    }


    private void dismissLoadingDialog() {
        if (dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.dismiss();
        }
    }


    private void showAlertDialog() {
        if (!dlgAlert.isShowing()) {
            dlgAlert.show();
        }
    }

    private void dismissAlertDialog() {
        if (dlgAlert.isShowing()) {
            dlgAlert.dismiss();
        }
    }


    // ============点击事件===================================

    @Override
    public void onClick(View v) {
        // Both buttons follow the same pattern: record the operation, then either act at once on a
        // known status or query the status first and let parseData post the operation.
        switch (v.getId()) {
            case R.id.iv_title_left:
                intOperateWay = OPERATE_RETURN;
                if (booGetOrderStatusSuccess) {
                    handler.sendEmptyMessage(intOperateWay);
                } else {
                    queryOrderDetail();
                    showLoadingDialog();
                }
                break;
            case R.id.btn_pay_now:
                intOperateWay = OPERATE_PAY;
                if (booGetOrderStatusSuccess) {
                    handler.sendEmptyMessage(intOperateWay);
                } else {
                    queryOrderDetail();
                    showLoadingDialog();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 将订单判断状态初始化
        booGetOrderStatusSuccess = false;
    }

    /**
     * Created with the no-argument constructor while the activity is built, so messages are
     * handled on the main thread, where the dialogs and navigation run.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // On a reported payment, opens PaySuccessActivity with the order id and amount,
                // notifies other screens through two EventBus events and closes this page.
                case PAY_SUCCESS:
                    dismissLoadingDialog();
                    Intent mIntent = new Intent();
                    mIntent.putExtra("intOrderId", intOrderId);
                    mIntent.putExtra("intConsumePrice", intPayMoney);
                    PageJumpingManager.jumpByJudgeLoginState(PayRevisitActivity.this, PaySuccessActivity.class, mIntent);
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.ORDER_CONTENT_CHANGED));
                    EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.ORDER_STATUS_CHANGED));
                    finish();
                    break;
                case GET_CHARGE_SUCCESS:
                    dismissLoadingDialog();
                    break;
                case VERIFY_SUCCESS:
                    dismissLoadingDialog();
                    sendPayResult();
                    break;
                case PAY_FAILED:
                    dismissLoadingDialog();
                    break;
                case GET_CHARGE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("获取凭证失败");
                    break;
                case VERIFY_FAILED:
                    dismissLoadingDialog();
                    toastInfo("验证失败");
                    break;

                // No loading dialog is open at this point, since parseData already closed it; a
                // failed query while leaving still finishes the page.
                case QUERY_ORDER_FAILED:
                    toastInfo("网络异常,请重试");
                    if (intOperateWay == OPERATE_RETURN) {
                        finish();
                    }
                    break;
                case QUERY_ORDER_SUCCESS:
                    // 订单已支付时通知其他界面
                    if (intOrderStatus == 1) {
                        EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.ORDER_CONTENT_CHANGED));
                    }
                    break;
                // Leaving always asks for confirmation; the dialog text depends on whether the
                // order is already paid.
                case OPERATE_RETURN:
                    initSureDialog();
                    showAlertDialog();
                    break;
                case OPERATE_PAY:
                    // Only an unpaid order (status 0) starts a charge; a paid one shows the paid
                    // dialog instead.
                    if (intOrderStatus == 0) {
                        getCharge();
                        showLoadingDialog();
                    } else {
                        initSureDialog();
                        showAlertDialog();
                    }
                    break;
            }
        }
    };

    /**
     * 继续支付/查看订单
     */
    @Override
    public void onPositiveCallBack() {
        // For an unpaid order the positive button ("continue paying") only closes the dialog; for
        // a paid one it opens the order list and closes this page.
        if (intOrderStatus == 0) {
            dismissAlertDialog();
        } else {
            PageJumpingManager.jumpAnyWay(this, OrderListActivity.class);
            finish();
        }
    }

    /**
     * 确定离开/返回上一页
     */
    @Override
    public void onNegativeCallBack() {
        // Both negative choices leave the page; the dialog is dismissed after finish is requested.
        finish();
        dismissAlertDialog();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through the same status check as the title back icon; repeat
        // count 0 ignores auto-repeat from a held key, and returning true stops the default
        // finish.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            intOperateWay = OPERATE_RETURN;
            if (booGetOrderStatusSuccess) {
                handler.sendEmptyMessage(intOperateWay);
            } else {
                queryOrderDetail();
                showLoadingDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
