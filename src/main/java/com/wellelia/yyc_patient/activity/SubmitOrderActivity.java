/*
 * Lets the user book a hospital service by loading the hospital's booking calendar, choosing a
 * visit time, patient and optional coupon, and then submitting the order. onCreate reads the
 * launch extras, shows a loading view and requests the reservation times. parseData fills the
 * capacity, work hours, rest periods and booked slots, then posts to the handler, which swaps in
 * the content and builds the time dialog. submit validates and posts the order to the endpoint
 * picked from the service type. A nonzero displayed prepayment then opens the payment screen,
 * while zero sends a free-pay request whose success opens the success screen. Network results
 * reach the UI only through the handler's message codes.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.OrderDateDialog;
import com.wellelia.yyc_patient.weight.myDialog.PayDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单
 */
public class SubmitOrderActivity extends BaseActivity implements IRequestRespond, View.OnClickListener,
        IWheelViewConfirmListener {
    private static final int REQUEST_CODE_PAY=1;
    /**
     * Handler message codes: TIME_ERROR through REQUEST_FAILED answer the order request,
     * PAY_SUCCESS and PAY_FAILED the free-pay request and any failure outside the time query, and
     * the QUERY_TIME codes the reservation-time request.
     */
    private final int TIME_ERROR=0;

    private final int CREATE_ORDER_SUCCESS=1;
    private final int PERFECT_DATA=2;
    private final int REPEAT_REQUEST=3;
    private final int REQUEST_FAILED=4;



    private final int PAY_SUCCESS=5;
    private final int PAY_FAILED=6;
    private final int QUERY_TIME_SUCCESS=7;
    private final int QUERY_TIME_FAILED=8;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_PATIENT=0;
    public static final int CHOOSE_COUPON=100;

    private TextView tvOrderCount;
    private TextView tvTotalPrice;
    private TextView tvPhoneNumber;
    private TextView tvServicePrice;
    private TextView tvServiceName;
    private TextView tvCouponChoosePrice;
    private TextView tvPrepaymentPrice;
    private TextView tvPatient;
    private TextView tvVisitTime;
    private LayoutInflater mLayoutInflater;
    private RelativeLayout rlChooseVisitTime;
    private View vCouponDividerLine;

    private int intMaxCount;//医院最大就诊量
    private ArrayList<String> listRestTime=new ArrayList<>();//医院休息时间
    /**
     * Booked slots truncated to the hour, so a reservationTime ending "10:30:00" is stored ending
     * "10:00:00".
     */
    private ArrayList<String> listAlreadyOrderTime=new ArrayList<>();

    private LinearLayout llContentLayout;
    private LinearLayout llContent;
    private LinearLayout llFailedLayout;

    private String strServiceName;//服务名称
    /**
     * Stays empty until confirm accepts a slot, and checkInput treats empty as not chosen.
     */
    private String strChooseDate="";//用户选择的时间
    private String strHosName;//医院名称
    private int intServiceId;//服务ID
    private int intHospitalId;//医院ID
    /**
     * Holds only the first ten characters of the endTime extra, the date part, to which
     * ifHaveOrderTime appends the closing hour.
     */
    private String strEndTime="";//服务结束时间
    private int intServicePrice;//服务价格
    private int intServiceCategory=0;
    /**
     * Base prepayment before any coupon, and the starting point of every coupon calculation and
     * eligibility check.
     */
    private int intPrepayment=0;


    /**
     * Zero means no patient chosen, which checkInput rejects.
     */
    private int intPatientId=0;//就诊人ID

    //布尔型。是否可以使用代金券
    private boolean booCanUseCoupon=true;

    //代金券信息
    private int intCouponPrice=0;
    private int intCouponType=0;
    /**
     * Zero means no coupon, in which case submitOrder leaves couponId out of the request.
     */
    private int intCouponId=0;

    private RelativeLayout rlChooseCouponLayout;

    /**
     * 2 selects the service reservation endpoint and 1 the groupon endpoint, while any other value
     * leaves strOrderRequestUrl empty.
     */
    private int intServiceType=2;

    private OpeDbMethods mDbMethods;

    private Dialog dlgLoadingDialog;

    private PayDialog dlgPayDialog;

    /**
     * Built with the no-argument constructor while the activity is constructed, so messages are
     * handled on that thread's looper and network callbacks only post codes here.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case TIME_ERROR:
                    dismissLoadingDialog();
                    toastInfo("当前时间不可预约");
                    break;
                case CREATE_ORDER_SUCCESS:
                    dismissLoadingDialog();
                    // The displayed prepayment, already reduced by any coupon, picks the path. A
                    // nonzero amount goes to the payment screen with that amount, and zero sends
                    // the free-pay request, re-showing the loading dialog dismissed just above.
                    if (Integer.parseInt(tvPrepaymentPrice.getText().toString())!=0){
                        Intent intent=new Intent();
                        intent.putExtra("intOrderId",intOrderId);
                        intent.putExtra("intPayMoney",Integer.parseInt(tvPrepaymentPrice.getText().toString()));
                        intent.putExtra("intCouponId",intCouponId);
                        intent.putExtra("strServiceName",strServiceName);
                        intent.putExtra("intTurn", 0);

                        PageJumpingManager.jumpAnyWay(SubmitOrderActivity.this,PayOrderActivity.class,intent);
                        finish();
                    }else {
                        showLoadingDialog();
                        sendFreePayResult();
                    }

                    break;
                case PERFECT_DATA:
                    dismissLoadingDialog();
                    toastInfo("请先完善个人信息");
                    PageJumpingManager.jumpByJudgeLoginState(SubmitOrderActivity.this,PerfectedInfoActivity.class);
                    break;
                case REPEAT_REQUEST:
                    dismissLoadingDialog();
                    toastInfo("您有订单未处理，请完成后再次请求");
                    PageJumpingManager.jumpByJudgeLoginState(SubmitOrderActivity.this,OrderListActivity.class);
                    finish();
                    break;
                case REQUEST_FAILED:
                    dismissLoadingDialog();
                    toastInfo("预约失败啦~再试一次吧");
                    break;
                case PAY_SUCCESS:
                    dismissLoadingDialog();
                    Intent intent=new Intent();
                    intent.putExtra("intOrderId",intOrderId);
                    intent.putExtra("intConsumePrice",0);
                    PageJumpingManager.jumpByJudgeLoginState(SubmitOrderActivity.this,OrderSuccessActivity.class,intent);

                    finish();
                    break;
                case PAY_FAILED:
                    dismissLoadingDialog();
                    toastInfo("支付失败");
                    break;
                case QUERY_TIME_SUCCESS:
                    // Binds the content views, so handler cases that read tvPrepaymentPrice can
                    // only follow a successful time query.
                    showContent();
                    break;
                case QUERY_TIME_FAILED:
                    loadFailed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_order);
        setTitleView();
        // getBundle must come before queryOrderTime, which sends the service and hospital ids it
        // reads, and initLayout before startLoading, which fills llContentLayout.
        getBundle();
        initLayout();
        // The database helper must exist before showContent, because setCouponData queries coupons
        // through it.
        initDBHelper();
        initLoadingDialog();
        startLoading();
        queryOrderTime();
    }

    @Override
    public void setTitleView() {
        ((TextView)findViewById(R.id.tv_title)).setText("提交订单");
    }

    private void getBundle() {
        Intent intent=getIntent();
        intServiceId=intent.getIntExtra("sid",0);
        intHospitalId=intent.getIntExtra("hid",0);
        strServiceName=intent.getStringExtra("name");
        intServicePrice=intent.getIntExtra("price",0);
        strHosName=intent.getStringExtra("hName");
        intPrepayment=intent.getIntExtra("prepayment",0);
        booCanUseCoupon=intent.getBooleanExtra("canUseCoupon",true);
        // Keeps only the date part, so a value like "YYYY-MM-DD hh:mm:ss" becomes "YYYY-MM-DD". A
        // missing extra gives null and substring then throws, as does a value shorter than ten
        // characters.
        strEndTime=intent.getStringExtra("endTime").substring(0,10);
        intServiceCategory=intent.getIntExtra("category",0);

        intServiceType=intent.getIntExtra("type", 2);

        // Picks the order endpoint that parseData later compares against to route the response.
        if (intServiceType==2){
            strOrderRequestUrl="/user/serviceReservation";
        }else if (intServiceType==1){
            strOrderRequestUrl="/user/grouponReservation";
        }
    }

    private void initLayout() {
        mLayoutInflater=LayoutInflater.from(this);
        llContentLayout=(LinearLayout)findViewById(R.id.ll_content_layout);
        // Content and failure layouts are inflated once without a parent and are swapped in and
        // out of llContentLayout on each retry rather than re-inflated.
        llContent=(LinearLayout)mLayoutInflater.inflate(R.layout.submit_order_content,null);
        llFailedLayout=(LinearLayout)mLayoutInflater.inflate(R.layout.load_failed,null);
    }

    private void initTimeChooseDialog(){
        // Needs the work time, capacity and slot lists from a successful time query, which is why
        // only showContent calls it.
        dlgOrderTime=new OrderDateDialog(this,strWorkTime,strEndTime,
                listAlreadyOrderTime,listRestTime,intMaxCount);
        dlgOrderTime.setConfirmListener(this);

        Window window = dlgOrderTime.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);

        dlgOrderTime.setCancelable(true);
    }

    private void startLoading(){
        llContentLayout.removeAllViews();
        // -1 is MATCH_PARENT for both width and height.
        llContentLayout.addView(ViewLoader.getLoadingView(this),-1,-1);
    }

    private void loadFailed(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout,-1,-1);
    }

    /**
     * Retries the reservation-time request after a failure, showing the loading view until the
     * handler answers.
     */
    public void loadingAgain(View view){
        startLoading();
        queryOrderTime();
    }

    private void queryOrderTime(){
        HashMap<String,String> map=new HashMap<>();
        map.put("sid",""+intServiceId);
        map.put("hid",""+intHospitalId);
                // The response comes back through onSuccess or onFailed with this same URL string,
                // which parseData and onFailed match on.
                RequestService.getInstance().request(map, "/user/showReservationTime", this);
    }

    public void showContent(){
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent,-1,-1);

        tvOrderCount=(TextView)llContent.findViewById(R.id.tv_count);
        tvTotalPrice=(TextView)llContent.findViewById(R.id.tv_total_price);
        tvPhoneNumber=(TextView)llContent.findViewById(R.id.tv_phone_number);
        tvServicePrice=(TextView)llContent.findViewById(R.id.tv_service_price);
        tvServiceName=(TextView)llContent.findViewById(R.id.tv_service_name);
        tvPatient=(TextView)llContent.findViewById(R.id.tv_patient);
        tvVisitTime=(TextView)llContent.findViewById(R.id.tv_visit_time);
        tvOrderCount.setText("1");
        tvCouponChoosePrice=(TextView)llContent.findViewById(R.id.tv_coupon_price);
        tvPrepaymentPrice=(TextView)llContent.findViewById(R.id.tv_prepayment_price);
        vCouponDividerLine=llContent.findViewById(R.id.v_coupon_divider_line);
        rlChooseCouponLayout=(RelativeLayout) llContent.findViewById(R.id.rl_choose_coupon);

        // Once the end time is past, the time and patient rows get no listeners, so neither the
        // time dialog nor the patient list can open.
        if (ifHaveOrderTime()){
            llContent.findViewById(R.id.rl_choose_visit_time).setOnClickListener(this);
            llContent.findViewById(R.id.rl_choose_patient).setOnClickListener(this);
        }else {
            tvVisitTime.setText("该服务已过期，无可预约时间");
            tvPatient.setText("该服务已过期");
        }

        fillData();
        initTimeChooseDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initDBHelper() {
        mDbMethods=new OpeDbMethods(getApplicationContext());
    }

    private void initLoadingDialog() {
        dlgLoadingDialog= LoadingDialog.createLoadingDialog(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void fillData() {
        tvServiceName.setText(strServiceName);
        tvServicePrice.setText(""+intServicePrice);
        tvPrepaymentPrice.setText(""+intPrepayment);
        tvPhoneNumber.setText(PersonalModel.getInstance().getStrPhoneNumber());
        // The total starts equal to the service price, and onActivityResult later overwrites it
        // when a coupon is chosen or cleared.
        tvTotalPrice.setText(""+Integer.parseInt(tvServicePrice.getText().toString()));
        setCouponData();
    }

    private void setCouponData() {
        if (booCanUseCoupon){
            rlChooseCouponLayout.setVisibility(View.VISIBLE);
            vCouponDividerLine.setVisibility(View.VISIBLE);

            // Counts only the coupons that queryCouponCount judges usable against the current
            // prepayment.
            int intCount=queryCouponCount();
            if (intCount>0){
                tvCouponChoosePrice.setText(intCount+"张可用");
                tvCouponChoosePrice.setBackgroundColor(getResources().getColor(R.color.brown_light));
                tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.brown_deep));
            }else{
                tvCouponChoosePrice.setText("无可用券");
                tvCouponChoosePrice.setBackgroundColor(Color.WHITE);
                tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.black_level2));
            }
        }else{
            rlChooseCouponLayout.setVisibility(View.GONE);
            vCouponDividerLine.setVisibility(View.GONE);
        }
    }

    /**
     * 检查数据是否填写完善
     */
    private boolean checkInput() {
        // True only when both a patient and a time are set; the patient is checked first, so its
        // message wins when both are missing.
        boolean booCorrect=false;
        if (intPatientId!=0){
            if (!strChooseDate.equals("")){
                booCorrect=true;
            }else{
                toastInfo("请选择预约时间");
            }
        }else{
            toastInfo("请选择就诊人");
        }

        return booCorrect;
    }

    private void showLoadingDialog(){
        if (!dlgLoadingDialog.isShowing()){
            dlgLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog(){
        if (dlgLoadingDialog.isShowing()){
            dlgLoadingDialog.dismiss();
        }
    }

    public void submit(View view){
        // The deadline is checked again at submit time because the page can stay open past the
        // last bookable moment.
        if (!ifHaveOrderTime()){
            toastInfo("该服务已过最后预约时间,请您选择其他服务");
        }else {
            if (checkInput()){
                showLoadingDialog();
                submitOrder();
            }
        }
    }

    /**
     * 提交预约服务请求
     */
    private void submitOrder() {
        HashMap<String,String> map=new HashMap<>();
        map.put("sid",""+intServiceId);
        map.put("hid",""+intHospitalId);
        map.put("hName",strHosName);
        map.put("treatment_id",""+intPatientId);
        // Sends the full service price from the view, not the coupon-adjusted total.
        map.put("price",""+tvServicePrice.getText().toString());
        map.put("sName",tvServiceName.getText().toString());
        // The chosen slot gets ":00" appended as seconds before sending.
        map.put("reservationTime",strChooseDate+":00");
        if (intCouponId!=0){
            map.put("couponId",""+intCouponId);
        }
        RequestService.getInstance().request(map,strOrderRequestUrl,this);
    }

    /**
     * 使用免费支票请求
     */
    private void sendFreePayResult(){
        // Reports a zero-amount payment for the order just created, and is reached only when the
        // displayed prepayment is 0.
        HashMap<String,String> map=new HashMap<>();
        map.put("orderId",""+intOrderId);
        map.put("payMoney","0");
        map.put("payMethod","1");
        RequestService.getInstance().request(map,"/hospital/reservation/getPay",this);
    }

    private String strOrderRequestUrl="";
    private int intOrderId;//订单ID
    /**
     * 解析返回数据,1:成功,1004:完善信息,1012:重复请求,1032:时间错误
     */
    private void parseData(JSONObject response,String requestUrl){
        // Routes by the URL the request was sent to, so each endpoint has its own status handling
        // and handler codes.
        if (requestUrl.equals(strOrderRequestUrl)){
            try {
                int status = Integer.parseInt(response.getString("status"));

                switch (status) {
                    case 1:
                        // optInt yields 0 if orderId is absent, and that 0 is what the payment or
                        // success screen then receives.
                        intOrderId=response.optInt("orderId");
                        handler.sendEmptyMessage(CREATE_ORDER_SUCCESS);
                        break;
                    case 1004:
                        handler.sendEmptyMessage(PERFECT_DATA);
                        break;
                    case 1012:
                        handler.sendEmptyMessage(REPEAT_REQUEST);
                        break;
                    case 1032:
                        handler.sendEmptyMessage(TIME_ERROR);
                        break;
                    default:
                        handler.sendEmptyMessage(REQUEST_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(REQUEST_FAILED);
            }
        }else if (requestUrl.equals("/hospital/reservation/getPay")){
            try {
                int status=Integer.parseInt(response.getString("status"));
                switch (status){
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
        }else if(requestUrl.equals("/user/showReservationTime")){
            try {
                int status=Integer.parseInt(response.getString("status"));
                switch (status) {
                    case 1:
                        JSONObject jobData=response.optJSONObject("data");
                        JSONObject jobHospitalData=jobData.optJSONObject("hospitalData");
                        intMaxCount=jobHospitalData.optInt("flow");
                        strWorkTime=jobHospitalData.optString("worktime");

                        // Each rest period is stored as its begin and end strings joined by "/",
                        // the form the time dialog receives.
                        JSONArray jayRestTime=jobData.optJSONArray("timeData");
                        for (int i = 0; i <jayRestTime.length() ; i++) {
                            JSONObject jobRestTime=jayRestTime.optJSONObject(i);
                            listRestTime.add(jobRestTime.optString("beginclosed_time")+"/"+jobRestTime.optString("endclosed_time"));
                        }

                        JSONArray jayAlreadyOrderTime=jobData.optJSONArray("orderData");
                        for (int i = 0; i <jayAlreadyOrderTime.length() ; i++) {
                            JSONObject jobAlreadyOrderTime=jayAlreadyOrderTime.optJSONObject(i);
                            listAlreadyOrderTime.add(jobAlreadyOrderTime.optString("reservationTime").substring(0,13)+":00:00");
                        }

                        // Posted only after all three values and both lists are filled, so the
                        // dialog built in showContent sees the complete data.
                        handler.sendEmptyMessage(QUERY_TIME_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_TIME_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_TIME_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // A failed time query shows the failure view, while a failure of any other request goes to
        // PAY_FAILED, which dismisses the loading dialog and shows its message.
        if (requestUrl.equals("/user/showReservationTime")){
            handler.sendEmptyMessage(QUERY_TIME_FAILED);
        }else {
            handler.sendEmptyMessage(PAY_FAILED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, keeping the previous patient or coupon.
        if (resultCode==RESULT_OK){
            switch (requestCode){
                case REQUEST_PATIENT:
                    String strPatientName=data.getStringExtra("patientName");
                    intPatientId=data.getIntExtra("patientId",0);
                    tvPatient.setText(strPatientName);
                    break;
                case CHOOSE_COUPON:
                    int resultData = data.getIntExtra("result", 0);
                    // A result of 0 means the coupon was cleared, so the ids reset, the count
                    // label is rebuilt as in setCouponData, and the base prices return.
                    if (resultData == 0) {
                        intCouponPrice=0;
                        intCouponType=0;
                        intCouponId=0;
                        int intCount = queryCouponCount();
                        if (intCount > 0) {
                            tvCouponChoosePrice.setText(intCount + "张可用");
                            tvCouponChoosePrice.setBackgroundColor(getResources().getColor(R.color.brown_light));
                            tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.brown_deep));
                        } else {
                            tvCouponChoosePrice.setText("无可用券");
                            tvCouponChoosePrice.setBackgroundColor(Color.WHITE);
                            tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.black_level2));
                        }
                        tvPrepaymentPrice.setText(""+intPrepayment);
                        tvTotalPrice.setText(""+intServicePrice);
                    }else {
                        intCouponId = data.getIntExtra("couponId", 0);
                        intCouponType = data.getIntExtra("couponType",1);
                        intCouponPrice = data.getIntExtra("reduceMoney",0);
                        tvCouponChoosePrice.setBackgroundColor(Color.WHITE);
                        tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.black_level2));

                        // With prepayment 50, price 200 and coupon 20, the prepayment becomes 30
                        // and the total 180. With coupon 80, which exceeds the prepayment, the
                        // prepayment becomes 0 and the total 200 - 50 = 150.
                        if (intCouponType==1){//1——代金券，2——体验券
                            int realPrePayPrice;
                            int realPayPrice;
                            if (intPrepayment>=intCouponPrice){
                                realPrePayPrice=intPrepayment-intCouponPrice;
                                realPayPrice=Integer.parseInt(tvServicePrice.getText().toString())-intCouponPrice;
                            }else{
                                realPrePayPrice=0;
                                realPayPrice=Integer.parseInt(tvServicePrice.getText().toString())-intPrepayment;
                            }
                            tvCouponChoosePrice.setText(""+intCouponPrice+"元代金券");
                            tvPrepaymentPrice.setText(""+realPrePayPrice);
                            tvTotalPrice.setText(""+realPayPrice);
                        }else{
                            // The prepayment becomes the coupon amount, and the total becomes
                            // price minus prepayment plus coupon, so price 200, prepayment 50 and
                            // coupon 10 give prepayment 10 and total 160.
                            tvCouponChoosePrice.setText(""+intCouponPrice+"元体验券");
                            tvPrepaymentPrice.setText(""+intCouponPrice);
                            tvTotalPrice.setText(""+((intServicePrice-intPrepayment)+intCouponPrice));
                        }
                    }
                    break;
                default:break;
            }
        }
    }

    /**
     * Sends the hospital, category, type, price and prepayment so the coupon list can filter; the
     * pick returns as CHOOSE_COUPON.
     */
    public void chooseCoupon(View view){
        Intent intent=new Intent(this,CouponListActivity.class);
        intent.putExtra("flag",1);
        intent.putExtra("clinicId",intHospitalId);
        intent.putExtra("category",intServiceCategory);
        intent.putExtra("type",intServiceType);
        intent.putExtra("enoughMoney",intPrepayment);
        intent.putExtra("count",0);
        intent.putExtra("price",intServicePrice);
        intent.putExtra("intPrepaymentPrice",intPrepayment);
        startActivityForResult(intent,CHOOSE_COUPON);
    }

    /**
     * 查询代金券数目
     */
    private int queryCouponCount(){
        ArrayList<CouponModel> listCoupon=mDbMethods.query_CouponListByCondition(intHospitalId,intServiceCategory,intServiceType);
        int intCount=0;
        for (int i = 0; i < listCoupon.size(); i++) {
            CouponModel couponModel=listCoupon.get(i);
            // A type 2 coupon counts when its reduction is below the prepayment and its threshold
            // is at least the prepayment. A type 1 coupon counts when the prepayment is positive
            // and its threshold is at most the prepayment. With prepayment 50, a type 1 threshold
            // of 30 counts and one of 60 does not.
            if (((couponModel.getIntCouponType()==2
                    &&couponModel.getIntReduceMoney()<intPrepayment)
                    &&couponModel.getIntEnoughMoney()>=intPrepayment)
                    ||(couponModel.getIntCouponType()==1
                    &&intPrepayment>0
                    &&couponModel.getIntEnoughMoney()<=intPrepayment)){
                couponModel.setBooIsCanBeUse(true);
                intCount++;
            }
        }
        return intCount;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_choose_patient:
                // The chosen patient's name and id come back in onActivityResult under
                // REQUEST_PATIENT.
                PageJumpingManager.jumpForResultByLoginState(this,PatientListActivity.class,REQUEST_PATIENT);
                break;
            case R.id.rl_choose_visit_time:
                showTimeChooseDialog();
                break;
            default:break;
        }
    }

    private String strWorkTime;
    private OrderDateDialog dlgOrderTime;
    /**
     * dlgOrderTime exists only after showContent, and the row that calls this is clickable only
     * from then on.
     */
    private void showTimeChooseDialog(){
        if (!dlgOrderTime.isShowing()){
            dlgOrderTime.show();
        }
    }

    private void dismissTimeChooseDialog(){
        if (dlgOrderTime.isShowing()){
            dlgOrderTime.dismiss();
        }
    }

    @Override
    public void confirm(String value) {
        // Slots labelled as not yet bookable or full are refused and the dialog stays open; any
        // other value is saved and shown.
        if (value.contains("暂不可约")||value.contains("已约满")){
            toastInfo("请选择其他时间");
        }else {
            strChooseDate=value;
            tvVisitTime.setText(value);
            dismissTimeChooseDialog();
        }
    }

    private boolean ifHaveOrderTime(){
        // The deadline is the end date plus the closing hour of the work time. A work time of
        // "08:00-17:00" gives "17:00" from split("-")[1], then "17:00:00", so this relies on
        // strWorkTime having been set by the time query and containing a dash.
        return !DateHandler.isTimePast(strEndTime+" "+strWorkTime.split("-")[1]+":00","yyyy-MM-dd HH:mm:ss");
    }
}
