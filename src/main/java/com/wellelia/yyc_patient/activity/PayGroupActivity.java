/*
 * Runs the payment screen for a group-buy member order: the user picks WeChat, Alipay or CMB, and
 * the screen drives the whole charge flow. Before acting on the pay button or a back press, it
 * queries the group's member list to learn whether this order is already a member. If it is not,
 * paying requests a charge from the server and hands it to Pingpp; a "success" result from Pingpp
 * triggers server verification and then a payment report. Network replies arrive through
 * onSuccess/onFailed into parseData, which posts message codes to a Handler that drives dialogs
 * and navigation. intOperateWay records which action started the query and doubles as the message
 * code, and booGetOrderStatusSuccess caches the query result until onResume clears it.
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
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pingplusplus.android.Pingpp;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayGroupActivity extends BaseActivity implements IRequestRespond, View.OnClickListener, ISimpleDialogCallBack {

    /**
     * Values for intFlag: with PAY_ORDER_FIRST, a finished payment or "查看订单" also opens
     * GroupBuyingJoinActivity before finishing; with PAY_ORDER_SECOND, the screen only finishes.
     */
    public static final int PAY_ORDER_FIRST = 0;
    public static final int PAY_ORDER_SECOND = 1;

    //UI
    private RelativeLayout rlPayByAli, rlPayByCmb, rlPayByWx;
    private ImageView ivSelectorAli, ivSelectorCmb, ivSelectorWx;
    private ImageView ivServiceImage;
    private TextView tvServiceName, tvGroupInfo;

    //data
    private String strServiceName, strServiceImage;
    private int intGroupId;
    private int intGroupMemberOrderId;
    private int intPrice;
    private int intMemberCount;

    private Dialog dlgLoadingDialog;
    private Dialog dlgAlert;

    /**
     * Handler message codes 2 to 9; OPERATE_RETURN (10) and OPERATE_PAY (11) are also sent as
     * message codes, so all ten values must stay distinct.
     */
    private final int PAY_SUCCESS = 0x0002;
    private final int PAY_FAILED = 0x0003;
    private final int GET_CHARGE_SUCCESS = 0x0004;
    private final int GET_CHARGE_FAILED = 0x0005;
    private final int VERIFY_SUCCESS = 0x0006;
    private final int VERIFY_FAILED = 0x0007;
    private final int QUERY_ORDER_FAILED = 0x0008;
    private final int QUERY_ORDER_SUCCESS = 0x0009;
    private final int OPERATE_RETURN = 10;
    private final int OPERATE_PAY = 11;

    private int intFlag = PAY_ORDER_SECOND;

    /**
     * strPayWay is the channel name sent to /charge and intPayWayStatus the number sent as
     * payMethod to getPay; the selector listener always changes both together, and the defaults
     * match the WeChat row.
     */
    private String strPayWay = "wx";
    private int intPayWayStatus = 2;// 支付方式：2= 微信， 3 = 支付宝, 4= 招行

    /**
     * Filled from the "id" of the charge returned by /charge and then sent to /verify and as
     * payExtraInfo; it stays empty until a charge arrives.
     */
    private String strChargeId = "";
    /**
     * Set true only after a successful /user/showUserGroupInfo reply; while true, clicks reuse the
     * cached membership instead of querying again.
     */
    private boolean booGetOrderStatusSuccess = false;
    private int intOperateWay = 0;//判断是点击支付还是点击返回，OPERATE_RETURN表示返回，OPERATE_PAY表示支付
    /**
     * Set to true only when the member list contains this order's groupinfo_id; it decides between
     * charging and the "此订单已支付" dialog.
     */
    private boolean booIsMemberOfGroup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_group);
        setTitleView();
        // getBundle must run before initView, which writes the extras into the views.
        getBundle();
        initView();
        initLoadingDialog();
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("支付订单");
        findView(R.id.iv_title_left).setOnClickListener(this);
    }

    private void getBundle() {
        // Missing int extras become 0; a zero intGroupMemberOrderId makes queryGroupInfo leave out
        // groupinfo_id.
        Intent intent = getIntent();
        strServiceName = intent.getStringExtra("strServiceName");
        intGroupId = intent.getIntExtra("intGroupId", 0);
        intGroupMemberOrderId = intent.getIntExtra("intGroupMemberOrderId", 0);
        intMemberCount = intent.getIntExtra("intMemberCount", 0);
        intPrice = intent.getIntExtra("intPrice", 0);
        strServiceImage = intent.getStringExtra("strServiceImage");
        intFlag = intent.getIntExtra("intFlag", PayGroupActivity.PAY_ORDER_SECOND);
    }

    private void initView() {
        rlPayByAli = (RelativeLayout) findView(R.id.rl_pay_ali);
        rlPayByCmb = (RelativeLayout) findView(R.id.rl_pay_cmb);
        rlPayByWx = (RelativeLayout) findView(R.id.rl_pay_wx);
        ivSelectorAli = (ImageView) findView(R.id.iv_ali_choose);
        ivSelectorCmb = (ImageView) findView(R.id.iv_cmb_choose);
        ivSelectorWx = (ImageView) findView(R.id.iv_wx_choose);
        ivServiceImage = (ImageView) findView(R.id.iv_service_image);
        tvServiceName = (TextView) findView(R.id.tv_service_name);
        tvGroupInfo = (TextView) findView(R.id.tv_group_info);

        tvServiceName.setText(strServiceName);
        // For example, 3 members at price 99 show "3人团: ￥99"; the same intPrice is sent unchanged
        // as the charge amount.
        tvGroupInfo.setText(intMemberCount + "人团: ￥" + intPrice);

        ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strServiceImage,
                ScreenManager.dp2Px(70)), ivServiceImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));

        findView(R.id.btn_pay_now).setOnClickListener(this);

        // One listener serves all three channel rows: each case marks its own selector enabled and
        // the other two disabled, and sets the matching channel string and numeric code.
        OnEffectiveClickListener onEffectiveClickListener = new OnEffectiveClickListener() {
            @Override
            protected void onEffectiveClick(View v) {
                switch (v.getId()) {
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
                    case R.id.rl_pay_wx:
                        ivSelectorAli.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorCmb.setImageResource(R.drawable.choose_icon_disabled);
                        ivSelectorWx.setImageResource(R.drawable.choose_icon_enabled);
                        intPayWayStatus = 2;
                        strPayWay = "wx";
                        break;
                }
            }
        };
        rlPayByCmb.setOnClickListener(onEffectiveClickListener);
        rlPayByWx.setOnClickListener(onEffectiveClickListener);
        rlPayByAli.setOnClickListener(onEffectiveClickListener);
    }

    public void getCharge() {
        // Asks the server for a payment charge with a fixed type "3"; parseData handles the
        // "/charge" reply and passes the charge to pay().
        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("channel", strPayWay);
        parameter.put("orderNo", "" + intGroupMemberOrderId);
        parameter.put("amount", "" + intPrice);
        parameter.put("subject", strServiceName);
        parameter.put("type", "3");
        parameter.put("gid", "" + intGroupId);
        parameter.put("paybody", "支付预付款");
        parameter.put("tel", "" + PersonalModel.getInstance().getStrPhoneNumber());
        RequestService.getInstance().request(parameter, "/charge", this);
    }

    /**
     * 更新支付结果
     */
    private void sendPayResult() {
        // Runs only after VERIFY_SUCCESS and reports the paid order with the numeric method and
        // the charge id; a status of 1 in the reply leads to PAY_SUCCESS.
        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("orderId", "" + intGroupMemberOrderId);
        parameter.put("payMoney", "" + intPrice);
        parameter.put("payMethod", "" + intPayWayStatus);
        parameter.put("payExtraInfo", strChargeId);
        RequestService.getInstance().request(parameter, "/hospital/reservation/getPay", this);
    }

    private void verifyOrder() {
        // Called only when Pingpp reports "success", so the server confirms the charge before the
        // payment is recorded.
        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("chargeId", strChargeId);
        RequestService.getInstance().request(parameter, "/verify", this);
    }

    private void queryGroupInfo() {
        // The reply lists the group's members; parseData looks for this order in that list to set
        // booIsMemberOfGroup.
        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("gid", "" + intGroupId);
        if (intGroupMemberOrderId != 0) {
            parameter.put("groupinfo_id", "" + intGroupMemberOrderId);
        }

        RequestService.getInstance().request(parameter, "/user/showUserGroupInfo", this);
    }

    public void pay(JSONObject charge) {
        // Pingpp receives the charge as a JSON string and later returns its result through
        // onActivityResult with REQUEST_CODE_PAYMENT.
        Pingpp.createPayment(this, String.valueOf(charge));
    }

    /**
     * Network callbacks only post codes here, so dialog, toast and navigation work runs on the
     * thread that created the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PAY_SUCCESS:
                    dismissLoadingDialog();
                    // Tells subscribers the group status changed so their screens can refresh.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.GROUP_STATUS_CHANGED));
                    if (intFlag == PAY_ORDER_FIRST) {
                        jump2Detail();
                    }
                    finish();
                    break;
                case PAY_FAILED:
                    dismissLoadingDialog();
                    break;
                case GET_CHARGE_SUCCESS:
                    dismissLoadingDialog();
                    break;
                case GET_CHARGE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("获取凭证失败");
                    break;
                case VERIFY_SUCCESS:
                    dismissLoadingDialog();
                    sendPayResult();
                    break;
                case VERIFY_FAILED:
                    dismissLoadingDialog();
                    toastInfo("验证失败");
                    break;
                // After a failed membership query, a back press still leaves the screen, while a
                // pay press stays so the user can retry.
                case QUERY_ORDER_FAILED:
                    toastInfo("网络异常,请重试");
                    if (intOperateWay == OPERATE_RETURN) {
                        finish();
                    }
                    break;
                case OPERATE_RETURN:
                    // The dialog text depends on booIsMemberOfGroup, so the dialog is rebuilt each
                    // time before it is shown.
                    initSureDialog();
                    showAlertDialog();
                    break;
                case OPERATE_PAY:
                    // A non-member is charged; a member gets the already-paid dialog, so no second
                    // charge is requested.
                    if (!booIsMemberOfGroup) {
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
     * Dispatches on the request path; every reply carries "status" as a string, 1 means success,
     * and a JSONException is treated as that path's failure.
     */
    private void parseData(JSONObject data, String strPath) {
        if (strPath.equals("/charge")) {
            try {
                int intStatus = Integer.parseInt(data.getString("status"));
                switch (intStatus) {
                    case 1:
                        JSONObject charge = data.getJSONObject("data");
                        strChargeId = charge.optString("id", "");
                        // Payment starts before GET_CHARGE_SUCCESS is posted; that message only
                        // removes the loading dialog.
                        pay(charge);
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
        } else if (strPath.equals("/verify")) {
            try {
                int intStatus = Integer.parseInt(data.getString("status"));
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
        } else if (strPath.equals("/hospital/reservation/getPay")) {
            // 更新订单支付状态的回调
            try {
                int intStatus = Integer.parseInt(data.getString("status"));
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
        } else if (strPath.equals("/user/showUserGroupInfo")) {
            // The loading dialog shown by onClick or onKeyDown is removed before the outcome of
            // the query is known.
            dismissLoadingDialog();
            try {
                int intStatus = Integer.parseInt(data.getString("status"));
                switch (intStatus) {
                    case 1:
                        JSONArray jayMember = data.optJSONObject("data").optJSONArray("userList");
                        JSONObject jobMember;
                        for (int i = 0; i < jayMember.length(); i++) {
                            jobMember = jayMember.optJSONObject(i);
                            // Stops at the first member whose groupinfo_id equals this order id.
                            if (intGroupMemberOrderId == jobMember.optInt("groupinfo_id")) {
                                booIsMemberOfGroup = true;
                                EventBus.getDefault().post(new NotifyEvent<>(EventList.GROUP_STATUS_CHANGED));
                                break;
                            }
                        }
                        booGetOrderStatusSuccess = true;
                        // Replays the action that triggered the query: 10 opens the leave dialog
                        // and 11 continues to payment or the already-paid dialog.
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
            dismissLoadingDialog();
        }
    }

    @Override
    public void onSuccess(JSONObject data, String strPath) {
        parseData(data, strPath);
    }

    @Override
    public void onFailed(String strPath) {
        if (strPath.equals("/charge")) {
            toastInfo("支付失败，请重试");
        } else if (strPath.equals("/verify")) {
            toastInfo("订单异常,请重试");
        } else if (strPath.equals("/hospital/reservation/getPay")) {
            toastInfo("验证失败,请重试");
        } else if (strPath.equals("/user/showUserGroupInfo")) {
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
        // Only RESULT_OK with pay_result "success" starts verification; cancel or failure leaves
        // the screen unchanged, so the user can pay again.
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                if (result.equals("success")) {
                    verifyOrder();
                    showLoadingDialog();
                }
            }
        }
    }

    private void initLoadingDialog() {
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    private void initSureDialog() {
        // Non-member: positive "继续支付" just closes the dialog and negative "确定离开" finishes. Member:
        // positive "查看订单" may open the detail and then finishes, and negative finishes. The
        // constructor takes the negative label before the positive one.
        String strTitle, strSuspend;
        String strPositive, strNegative;
        if (!booIsMemberOfGroup) {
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
        dlgAlert.setCanceledOnTouchOutside(false);
    }

    private void showLoadingDialog() {
        // Guarded by isShowing, so repeated show or dismiss calls from overlapping callbacks are
        // harmless.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                intOperateWay = OPERATE_RETURN;
                if (booGetOrderStatusSuccess) {
                    handler.sendEmptyMessage(intOperateWay);
                } else {
                    showLoadingDialog();
                    queryGroupInfo();
                }
                break;
            case R.id.btn_pay_now:
                intOperateWay = OPERATE_PAY;
                if (booGetOrderStatusSuccess) {
                    handler.sendEmptyMessage(intOperateWay);
                } else {
                    showLoadingDialog();
                    queryGroupInfo();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, including the return from the Pingpp payment screen, so the
        // next action fetches membership again.
        booGetOrderStatusSuccess = false;
    }

    @Override
    public void onPositiveCallBack() {
        if (!booIsMemberOfGroup) {
            dismissAlertDialog();
        } else {
            if (intFlag == PayGroupActivity.PAY_ORDER_FIRST) {
                jump2Detail();
            }
            finish();
        }
    }

    @Override
    public void onNegativeCallBack() {
        //退出此层
        finish();
        dismissAlertDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the first back press is handled here, through the same path as the title back icon;
        // returning true stops the default back behavior from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            intOperateWay = OPERATE_RETURN;
            if (booGetOrderStatusSuccess) {
                handler.sendEmptyMessage(intOperateWay);
            } else {
                showLoadingDialog();
                queryGroupInfo();
            }

            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void jump2Detail() {
        // Opens the group detail with the group id as "gid" and this member order id as "gmid".
        Intent intent = new Intent();
        intent.putExtra("gid", intGroupId);
        intent.putExtra("gmid", intGroupMemberOrderId);
        PageJumpingManager.jumpAnyWay(this, GroupBuyingJoinActivity.class, intent);
    }
}
