/*
 * Loads one order by id from the server, shows its details, and lets the patient pay, cancel,
 * comment on it or choose a coupon for it. onCreate reads the id, puts a loading view into the
 * content container and calls queryOrderDetail. Responses come back through onSuccess or onFailed
 * into parseData, which sends a message code to the handler; the handler then picks the loading,
 * failure, empty or content view. On success the handler resets the payment totals, binds the
 * content views in showContent, and then putData fills them and uses the numeric status to decide
 * which sections and buttons appear. The price fields are shared by putData, queryCouponCount, the
 * pay buttons and the coupon result in onActivityResult, so putData must run before any of those
 * read them.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.CancelDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements IRequestRespond, ISimpleDialogCallBack {

    /**
     * Database helper, read only by queryCouponCount to count the locally stored coupons.
     */
    private OpeDbMethods mDbMethods;
    /**
     * llContentLayout is the container in the activity layout whose single child is swapped
     * between the loading, failure, empty and content views. llFailedLayout is inflated once in
     * initLayout and reattached whenever it is needed.
     */
    private LinearLayout llContentLayout, llFailedLayout;
    private TextView tvNoRecord;
    private LayoutInflater mLayoutInflater;
    /**
     * Detail content inflated once and reattached on every successful load. Its child views can
     * only be found through the activity's findViewById after it is attached, which is why
     * showContent looks them up after addView.
     */
    private ScrollView svContent;
    private TextView tvVisTime, tvOrderStatus, tvHosName, tvHosAddress, tvHosPhoneNumber, tvHospitalNameTitle,
            tvCreateTime, tvAlreadyPay, tvRemainPay, tvPrepayment, tvServicePrice, tvRefundStatus,
            tvServiceNameTitle, tvCouponChoosePrice, tvPayCode, tvTotalPrice, tvCouponDeduction;
    private Button btnCommentButton, btnCancelButton, btnPay;
    private LinearLayout llVisLayout, llReVisLayout, llRefundLayout, llChooseCouponLayout, llPayCode;
    /**
     * intCanUserCoupon holds "isCoupon", and the coupon chooser appears only when it is 0. The
     * default of 1 keeps the chooser hidden until data arrives.
     */
    private int intServicePrice = 0, intCanUserCoupon = 1;
    private TextView tvServiceName;
    private int intHospitalId;
    private int intServiceId;


    private LinearLayout llPrepaymentLayout, llPayDetailLayout;
    private String strHospitalImageUrl = "";

    private RelativeLayout rlChooseLayout;
    private ImageView ivHospitalImage;

    /**
     * The "data" object of the last successful detail response. parseData stores it before it
     * sends QUERY_ORDER_SUCCESS, and putData reads every displayed value from it.
     */
    private JSONObject jobTempData;

    private TextView tvCouponName, tvOrderNum;
    /**
     * intServiceCategory and intGHid (the response's "type") filter coupons. intGHid 0 becomes
     * coupon type 2 and any other value becomes 1, both in chooseCoupon and in queryCouponCount.
     */
    private int intServiceCategory = 0;
    private int intGHid = 0;
    private Dialog mdlgLoadingDialog;

    /**
     * intOrderStatus starts at -100 to mark that no response has been applied yet, so the first
     * putData does not post a status-change event. An intOrderId of 0 means the intent carried no
     * usable id.
     */
    private int intOrderId = 0, intOrderStatus = -100, intOrderNumber = 0;

    private String strOrderCreateTime = "";

    private int intCommentNum = 0;

    private CancelDialog mdlgCancelDialog;

    private static final int REQUEST_CODE_PAY = 1;
    /**
     * Request codes matched in onActivityResult: the comment screen returns COMMENT and the coupon
     * list returns COUPON.
     */
    private static final int REQUEST_CODE_COMMENT = 2;
    public static final int REQUEST_CODE_COUPON = 3;

    /**
     * Money fields kept as the server's ints. intRemainPayPrice is realPrice minus the sum of
     * payInfo payments, floored at 0, and a coupon choice recomputes it from the service price
     * instead.
     */
    private int intCouponPrice = 0, intCouponId = 0, intCouponType = 0, intAlreadyPayPrice = 0, intPrepaymentPrice = 0, intRealPayPrice = 0, intRemainPayPrice = 0;


    /**
     * Price, pay flag and id of the last revisit entry, captured while the revisit list is built.
     * For status 7 they decide whether the revisit pay button appears and what it pays.
     */
    private int intRevisitPrice = 0, intRevisitStatus = 0, intRevisitId = 0;

    /**
     * Codes that parseData and onFailed send to the handler, so that all view changes for a
     * response happen inside handleMessage.
     */
    private static final int QUERY_ORDER_SUCCESS = 0;
    private static final int QUERY_ORDER_FAILED = 1;
    private static final int QUERY_ORDER_NOTHING = 2;
    private static final int CANCEL_SUCCESS = 3;
    private static final int CANCEL_FAILED = 4;
    private static final int PAY_SUCCESS = 5;
    private static final int PAY_FAILED = 6;


    private String strHospitalName, strServiceName;
    private String strHospitalAddress;
    private String strHosPhoneNumber;

    /**
     * Holds "ticket". An empty value hides the pay-code row.
     */
    private String strPayCode = "";

    private boolean booGoToPay = false;

    /**
     * Coupon the server reports as already applied to the order. Any nonzero value hides the
     * coupon chooser.
     */
    private int intUseCouponId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        setTitleView();
        initDialog();
        //实例化数据库辅助类
        initDBHelper();
        initCancelDialog();
        getBundle();
        //初始化布局
        initLayout();
        if (intOrderId == 0) {
            loadFailed();
            toastInfo("查询错误");
        } else {
            startLoading();
            queryOrderDetail();
        }
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("订单详情");
    }

    private void getBundle() {
        // A missing "id" extra yields 0, which onCreate treats as a failed lookup.
        Intent intentFromBefore = this.getIntent();
        intOrderId = intentFromBefore.getIntExtra("id", 0);
    }

    private void clearMemory() {
        // putData adds each payInfo payment onto intAlreadyPayPrice with +=, so this reset has to
        // come before every refill. Without it, a reload of an order paid 100 would show 200 paid.
        intAlreadyPayPrice = 0;
        intRealPayPrice = 0;
        intRemainPayPrice = 0;
    }

    /**
     * 加载框
     */
    private void initDialog() {
        mdlgLoadingDialog = LoadingDialog.createLoadingDialog(OrderDetailActivity.this);
    }

    /**
     * 初始化内容、加载失败和无数据布局
     */
    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(OrderDetailActivity.this);
        svContent = (ScrollView) mLayoutInflater.inflate(R.layout.order_detail_content, null);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
    }

    /**
     * DBHelper
     */
    private void initDBHelper() {
        mDbMethods = new OpeDbMethods(getApplicationContext());
    }

    // 开始加载View
    private void startLoading() {
        // Clearing first keeps exactly one state view in the container. The same swap is used in
        // loadFailed, noRecords and showContent.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(OrderDetailActivity.this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    // 加载失败View
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    // 加载失败重新加载方法
    public void loadingAgain(View view) {
        // Shows the spinner again and repeats the same detail request. The response takes the
        // usual parseData path.
        startLoading();
        queryOrderDetail();
    }

    // 无数据
    public void noRecords() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(tvNoRecord, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void showContent() {
        // The content view is attached before the lookups below because they search the activity's
        // view tree. putData writes to these fields, so this method must run first.
        llContentLayout.removeAllViews();
        llContentLayout.addView(svContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvHosName = (TextView) findViewById(R.id.tv_hos_name);
        tvHosAddress = (TextView) findViewById(R.id.tv_hos_address);
        tvHosPhoneNumber = (TextView) findViewById(R.id.tv_hos_phone_number);
        tvServiceName = (TextView) findViewById(R.id.tv_service_name);
        tvServicePrice = (TextView) findViewById(R.id.tv_org_price);


        tvHospitalNameTitle = (TextView) findViewById(R.id.tv_hospital_name_title);
        tvServiceNameTitle = (TextView) findViewById(R.id.tv_service_name_title);
        ivHospitalImage = (ImageView) findViewById(R.id.iv_hospital_image);

        tvOrderNum = (TextView) findViewById(R.id.tv_order_num);
        tvCreateTime = (TextView) findViewById(R.id.tv_create_time);
        tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        tvCouponChoosePrice = (TextView) findViewById(R.id.tv_coupon_choose_price);

        tvCouponName = (TextView) findViewById(R.id.tv_coupon_name);
        tvAlreadyPay = (TextView) findViewById(R.id.tv_already_pay);
        tvRemainPay = (TextView) findViewById(R.id.tv_remain_pay);
        tvOrderStatus = (TextView) findViewById(R.id.tv_order_status);
        tvVisTime = (TextView) findViewById(R.id.tv_vis_time);
        tvPrepayment = (TextView) findViewById(R.id.tv_prepayment_price);
        tvRefundStatus = (TextView) findViewById(R.id.tv_refund_status);
        tvPayCode = (TextView) findViewById(R.id.tv_pay_code);
        tvCouponDeduction = (TextView) findViewById(R.id.tv_coupon_deduction);

        llPrepaymentLayout = (LinearLayout) findViewById(R.id.ll_prepayment_layout);
        llPayDetailLayout = (LinearLayout) findViewById(R.id.ll_pay_detail_layout);


        btnCommentButton = (Button) findViewById(R.id.btn_comment);
        btnCancelButton = (Button) findViewById(R.id.btn_cancel_order);
        btnPay = (Button) findViewById(R.id.btn_pay);

        //可选布局
        llVisLayout = (LinearLayout) findViewById(R.id.ll_vis_layout);
        llReVisLayout = (LinearLayout) findViewById(R.id.ll_re_vis_layout);
        llRefundLayout = (LinearLayout) findViewById(R.id.ll_refund_layout);
        llChooseCouponLayout = (LinearLayout) findViewById(R.id.ll_choose_coupon_layout);

        rlChooseLayout = (RelativeLayout) findViewById(R.id.ll_choose_layout);

        llPayCode = (LinearLayout) findViewById(R.id.ll_pay_code_layout);
    }

    // 传递数据
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void putData() {
        // Reads every field from jobTempData with opt getters, so a missing key gives 0 or an
        // empty string instead of an exception.
        strHospitalName = jobTempData.optString("hName");
        // Removes every "###" from the address before it is shown.
        strHospitalAddress = jobTempData.optString("address").replace("###", "");
        strHosPhoneNumber = jobTempData.optString("tel");
        strServiceName = jobTempData.optString("sName");
        intServicePrice = jobTempData.optInt("price");
        intCanUserCoupon = jobTempData.optInt("isCoupon");
        intGHid = jobTempData.optInt("type");
        intServiceCategory = jobTempData.optInt("category");
        intServiceId = jobTempData.optInt("sid");
        intHospitalId = jobTempData.optInt("hid");
        strHospitalImageUrl = jobTempData.optString("filename");
        //刷新后订单状态有变化时，通知刷新订单列表
        int intOrderStatusNew = jobTempData.optInt("status");
        if(intOrderStatus != -100 && intOrderStatusNew != intOrderStatus){
            EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_STATUS_CHANGED));
        }
        intOrderStatus = intOrderStatusNew;

        intOrderNumber = jobTempData.optInt("id");
        intUseCouponId = jobTempData.optInt("usedCouponId");

        // Creation time is converted from UTC to local time for display and is also passed on to
        // the comment screen.
        strOrderCreateTime = DateHandler.UTC2Local(jobTempData.optString("createTime"), false);


        strPayCode = jobTempData.optString("ticket");


        intCouponType = jobTempData.optInt("coupon_type");

        intCouponPrice = jobTempData.optInt("couponPrice", 0);


        intCommentNum = jobTempData.optInt("commentNum");

        tvHosName.setText(strHospitalName);
        tvHosAddress.setText(strHospitalAddress);
        tvHosPhoneNumber.setText(strHosPhoneNumber);
        tvServiceName.setText(strServiceName);
        tvServicePrice.setText("" + intServicePrice);
        tvHospitalNameTitle.setText(strHospitalName);
        tvServiceNameTitle.setText(strServiceName);


        //加载头部医院图片
        ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strHospitalImageUrl, ScreenManager.dp2Px(70)), ivHospitalImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));

        //点击头部跳转到医院详情
        findViewById(R.id.rl_hospital_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("intHid", intHospitalId);
                PageJumpingManager.jumpAnyWay(OrderDetailActivity.this, HospitalDetailActivity.class, intent);
            }
        });


        // Status values are ints, so each range picks exact codes: -1 needs the advance payment, 0
        // is waiting for assignment, 1 is waiting for the visit, 2 is paid, 3–4 wait for the case
        // upload, 5–6 have it uploaded, 7–8 wait for a revisit and 9–14 are complete. Any other
        // value, including 15, 16 and anything below -1, is shown as cancelled.
        if (intOrderStatus >= -1 && intOrderStatus < 0) {
            tvOrderStatus.setText(getString(R.string.needPayAdvance));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.need_pay_advance));
        } else if (intOrderStatus >= 0 && intOrderStatus < 1) {
            tvOrderStatus.setText(getString(R.string.waitingDistribute));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.waiting_dri));
        } else if (intOrderStatus >= 1 && intOrderStatus < 2) {
            tvOrderStatus.setText(getString(R.string.waitingVisit));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.waiting_vis));
        } else if (intOrderStatus >= 2 && intOrderStatus < 3) {
            tvOrderStatus.setText(getString(R.string.payed));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.already_pay));
        } else if (intOrderStatus >= 3 && intOrderStatus < 5) {
            tvOrderStatus.setText(getString(R.string.waitingUploadCase));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.clinic_confirm));
        } else if (intOrderStatus >= 5 && intOrderStatus < 7) {
            tvOrderStatus.setText(getString(R.string.alreadyUploadCase));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.already_upload));
        } else if (intOrderStatus >= 7 && intOrderStatus < 9) {
            tvOrderStatus.setText(getString(R.string.waitingReVisit));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.waiting_reVis));
        } else if (intOrderStatus >= 9 && intOrderStatus < 15) {
            tvOrderStatus.setText(getString(R.string.complete));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.complete));
        } else {
            tvOrderStatus.setText(getString(R.string.beenCancel));
            tvOrderStatus.setTextColor(getResources().getColor(R.color.cancel));
        }


        tvOrderNum.setText("" + intOrderNumber);
        tvCreateTime.setText(strOrderCreateTime);
        if (intOrderStatus == 15 || intOrderStatus == -1 || intOrderStatus == 16) {
            //待付订金、取消或退款时不显示支付详情
        } else {
            //显示支付详情
            llPayDetailLayout.setVisibility(View.VISIBLE);
            // Only coupon types 1 and 2 set a label. Any other type leaves the label's current
            // text.
            switch (intCouponType) {
                case 1:
                    tvCouponName.setText("代金券抵");
                    break;
                case 2:
                    tvCouponName.setText("体验券抵");
                    break;
            }
            JSONArray jsonArray = jobTempData.optJSONArray("payInfo");
            // The amount paid so far is the sum of payMoney over all payInfo entries. For example,
            // entries of 100 and 50 give 150.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                intAlreadyPayPrice += jsonObject.optInt("payMoney");
            }

            intRealPayPrice = jobTempData.optInt("realPrice");

            // The amount still owed is realPrice minus what has been paid, floored at zero. For
            // example, realPrice 300 with 150 paid leaves 150, and 350 paid gives 0 rather than
            // -50.
            intRemainPayPrice = intRealPayPrice - intAlreadyPayPrice;
            if (intRemainPayPrice <= 0) {
                intRemainPayPrice = 0;
            }
            if(intCouponType == 1){
                // The deduction shown is the service price minus realPrice, the same for both
                // coupon types. For example, price 500 and realPrice 300 show 200.
                tvCouponDeduction.setText(""+(intServicePrice - intRealPayPrice));
            }else if(intCouponType == 2){
                tvCouponDeduction.setText(""+(intServicePrice - intRealPayPrice));
            }else {
                tvCouponDeduction.setText("0");
            }
            tvTotalPrice.setText(""+intServicePrice);
            tvAlreadyPay.setText("" + intAlreadyPayPrice);
            tvRemainPay.setText("" + intRemainPayPrice);

        }


        if (intOrderStatus == -1) {
            //显示预付款
            llPrepaymentLayout.setVisibility(View.VISIBLE);
            // The advance payment is read only for status -1. It is kept in intPrepaymentPrice for
            // the pay button below.
            intPrepaymentPrice = jobTempData.optInt("prepayment");
            tvPrepayment.setText("" + intPrepaymentPrice);
        } else {
            llPrepaymentLayout.setVisibility(View.GONE);
        }


        // All three conditions must hold: no coupon used yet, coupons allowed (isCoupon 0) and
        // status 1. For status 1 the pay-detail block above has already filled intAlreadyPayPrice,
        // which queryCouponCount needs.
        if (intUseCouponId == 0 && intCanUserCoupon == 0 && intOrderStatus == 1) {
            //没有使用过代金券，而且这个医院是可以用代金券,并且订单状态为待就诊
            llChooseCouponLayout.setVisibility(View.VISIBLE);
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

            rlChooseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseCoupon();
                }
            });
        } else {
            llChooseCouponLayout.setVisibility(View.GONE);
        }


        // A null or empty ticket hides the pay-code row, and any other value is shown as is.
        if (strPayCode != null && !strPayCode.equals("")) {
            llPayCode.setVisibility(View.VISIBLE);
            tvPayCode.setText(strPayCode);
        } else {
            llPayCode.setVisibility(View.GONE);
        }


        if (intOrderStatus == 15 || intOrderStatus == 16) {
            // For statuses 15 and 16 the refund state comes from the first payInfo entry only. 2
            // means refunded and 3 means refunding; any other nonzero value shows the refund row
            // without setting its text, and 0 or an empty list leaves the row as it was.
            JSONArray jsonArray = jobTempData.optJSONArray("payInfo");
            int status = 0;
            if (jsonArray.length() != 0) {
                status = jsonArray.optJSONObject(0).optInt("status");
            }
            if (status != 0) {
                //显示退款详情
                llRefundLayout.setVisibility(View.VISIBLE);
                switch (status) {
                    case 2:
                        tvRefundStatus.setTextColor(getResources().getColor(R.color.refunded));
                        tvRefundStatus.setText(getString(R.string.refunded));
                        break;
                    case 3:
                        tvRefundStatus.setTextColor(getResources().getColor(R.color.refunding));
                        tvRefundStatus.setText(getString(R.string.refunding));
                        break;
                }
            }
        }

        if (intOrderStatus == 1) {
            llVisLayout.setVisibility(View.VISIBLE);

            // The reservation time is shown only for status 1, converted from UTC like the
            // creation time.
            tvVisTime.setText(DateHandler.UTC2Local(jobTempData.optString("reservationTime"), false));
        }


        // Every status from 7 up, including 15 and 16, builds the revisit list. Removing the old
        // rows first keeps a reload from duplicating them. If "recheck" is missing, getJSONArray
        // throws, the exception is printed and the list stays empty.
        if (intOrderStatus >= 7) {
            //显示复诊列表
            llReVisLayout.setVisibility(View.VISIBLE);
            llReVisLayout.removeAllViews();
            try {
                JSONArray jsonArray = jobTempData.getJSONArray("recheck");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    LinearLayout llReVisit = (LinearLayout) mLayoutInflater.inflate(R.layout.order_detail_revisit_layout, null);
                    TextView tvRevisitCount = (TextView) llReVisit.findViewById(R.id.tv_revisit_count);
                    TextView tvRevisitTime = (TextView) llReVisit.findViewById(R.id.tv_revisit_time);

                    TextView tvRevisitDes = (TextView) llReVisit.findViewById(R.id.tv_revisit_introduce);

                    TextView tvRevisitStatus = (TextView) llReVisit.findViewById(R.id.tv_revisit_status);


                    TextView tvRevisitPrice = (TextView) llReVisit.findViewById(R.id.tv_revisit_price);
                    LinearLayout llRevisitPrice = (LinearLayout) llReVisit.findViewById(R.id.ll_revisit_price);

                    int intPrice = jsonObject.optInt("reexamPrice");
                    tvRevisitPrice.setText(intPrice + "");
                    // A zero revisit price hides that row's price line, but the row is still
                    // added.
                    if (intPrice == 0) {
                        llRevisitPrice.setVisibility(View.GONE);
                    }

                    // Rows are numbered from 1 in array order, so index 0 reads as the first
                    // revisit.
                    tvRevisitCount.setText("第" + (i + 1) + "次复诊");

                    tvRevisitDes.setText(jsonObject.optString("item"));

                    tvRevisitStatus.setText(jsonObject.optInt("isPay") == 0 ? "未支付" : "已支付");

                    tvRevisitTime.setText(jsonObject.optString("reexamDate"));
                    // Only the last array entry sets the revisit fields, so the pay button always
                    // refers to the newest revisit.
                    if (i == jsonArray.length() - 1) {
                        //拿到最后一条数据
                        intRevisitPrice = jsonObject.optInt("reexamPrice");
                        intRevisitStatus = jsonObject.optInt("isPay");
                        intRevisitId = jsonObject.optInt("id");
                    }
                    llReVisLayout.addView(llReVisit);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        //待付款，待就诊，待分配，显示取消订单按钮
        if (intOrderStatus >= -1 && intOrderStatus <= 1) {
            // Statuses -1, 0 and 1 can be cancelled. The click opens the confirmation dialog, and
            // its positive callback sends the request.
            btnCancelButton.setVisibility(View.VISIBLE);
            btnCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCancelDialog();
                }
            });
        } else {
            btnCancelButton.setVisibility(View.GONE);
        }

        //待传病例信息，已传病例信息，待复诊，已完成，显示评价按钮
        if (intOrderStatus >= 3 && intOrderStatus <= 9) {
            btnCommentButton.setVisibility(View.VISIBLE);
            // A commentNum of 0 means no comment yet, so the button opens the comment screen for a
            // result. Any other count shows a disabled button labelled as already commented.
            if (intCommentNum == 0) {
                btnCommentButton.setBackgroundResource(R.drawable.button_enabled);
                btnCommentButton.setClickable(true);
                btnCommentButton.setText("去评价");
                btnCommentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the order's display values to the comment screen. A RESULT_OK
                        // return switches this button to its disabled state without reloading.
                        Intent intent = new Intent(OrderDetailActivity.this, OrderCommentActivity.class);
                        intent.putExtra("hName", strHospitalName);
                        intent.putExtra("sName", strServiceName);
                        intent.putExtra("image", strHospitalImageUrl);
                        intent.putExtra("price", intServicePrice);
                        intent.putExtra("orderId", intOrderId);
                        intent.putExtra("date", strOrderCreateTime);
                        intent.putExtra("sid", intServiceId);
                        intent.putExtra("hid", intHospitalId);
                        startActivityForResult(intent, REQUEST_CODE_COMMENT);
                    }
                });
            } else {
                btnCommentButton.setBackgroundResource(R.drawable.button_disabled);
                btnCommentButton.setClickable(false);
                btnCommentButton.setText("已评价");
            }
        }

        // Pay branches are checked in order: the balance for status 1, then the advance payment
        // for status -1, then the last revisit for status 7 when it is unpaid and not free.
        // Otherwise the button is hidden, which includes status 1 with nothing owed at load time.
        if (intRemainPayPrice != 0 && intOrderStatus == 1) {
            btnPay.setVisibility(View.VISIBLE);
            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //开始判断需要付的钱
                    if (intRemainPayPrice != 0) {
                        // intRemainPayPrice is read when the button is clicked, not when it is
                        // shown. A coupon chosen in onActivityResult can lower it to 0, and then a
                        // zero-amount payment is sent instead of opening the payment screen.
                        jump2PayOrder(intRemainPayPrice, 1);
                    } else {
                        sendFreePayResult();
                    }
                }
            });
        } else if (intOrderStatus == -1) {
            btnPay.setVisibility(View.VISIBLE);
            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An advance payment of 0 makes the click do nothing.
                    if (intPrepaymentPrice != 0) {
                        jump2PayOrder(intPrepaymentPrice, 0);
                    }
                }
            });
        } else if (intOrderStatus == 7 && intRevisitStatus == 0 && intRevisitPrice != 0) {
            //待复诊，最后一次复诊未支付且复诊费用不为零时，显示复诊支付

            btnPay.setVisibility(View.VISIBLE);
            // Pays the last revisit entry's price. jump2PayRevisit sends that entry's id captured
            // in putData.
            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jump2PayRevisit(intRevisitPrice);
                }
            });

        } else {
            btnPay.setVisibility(View.GONE);
        }
    }

    //跳转支付普通订单,intPayTurn: 0为订金，1为余款
    private void jump2PayOrder(int intMoney,int intPayTurn) {
        // intPayTurn is passed on as "intTurn". intCouponId is 0 unless a coupon was chosen on
        // this screen, because putData never sets it.
        Intent intent = new Intent();
        intent.putExtra("intOrderId", intOrderId);
        intent.putExtra("intPayMoney", intMoney);
        intent.putExtra("intCouponId", intCouponId);
        intent.putExtra("strServiceName", strServiceName);
        intent.putExtra("intTurn",intPayTurn);
        PageJumpingManager.jumpAnyWay(OrderDetailActivity.this, PayOrderActivity.class, intent);
    }

    //跳转复诊支付
    private void jump2PayRevisit(int intMoney) {
        // Revisit payment also sends the hospital id and the id of the last revisit entry, with no
        // coupon.
        Intent intent = new Intent();
        intent.putExtra("intOrderId", intOrderId);
        intent.putExtra("intPayMoney", intMoney);

        intent.putExtra("intHospitalId", intHospitalId);
        intent.putExtra("intRevisitId", intRevisitId);

        intent.putExtra("strServiceName", strServiceName);
        PageJumpingManager.jumpAnyWay(OrderDetailActivity.this, PayRevisitActivity.class, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this screen as running in the shared task manager. onDestroy clears the flag.
        TaskManager.getInstance().setIsOrderDetailActivityRunning(true);
    }

    /**
     * 跳转选择优惠券页面
     */
    public void chooseCoupon() {
        // "enoughMoney" is the service price minus the amount paid, the same threshold
        // queryCouponCount uses, so the list and the count agree. For example, price 500 with 100
        // paid gives 400. The result returns through onActivityResult with REQUEST_CODE_COUPON.
        Intent intent = new Intent(OrderDetailActivity.this, CouponListActivity.class);
        intent.putExtra("flag", 1);
        intent.putExtra("clinicId", intHospitalId);
        intent.putExtra("category", intServiceCategory);
        intent.putExtra("type", intGHid == 0 ? 2 : 1);
        intent.putExtra("enoughMoney", intServicePrice - intAlreadyPayPrice);
        intent.putExtra("price", intServicePrice);
        intent.putExtra("count", 1);
        startActivityForResult(intent, REQUEST_CODE_COUPON);
    }


    /**
     * 请求订单详情
     */
    private void queryOrderDetail() {
        HashMap<String, String> map = new HashMap<>();
        // The request path string is also the key that parseData and onFailed use to tell the
        // responses apart.
        map.put("orderId", intOrderId + "");
        RequestService.getInstance().request(map, "/user/showOrderInfo", OrderDetailActivity.this);
    }

    private void cancelOrder() {
        HashMap<String, String> map = new HashMap<>();
        map.put("orderId", intOrderId + "");
        RequestService.getInstance().request(map, "/user/cancelOrder", OrderDetailActivity.this);
    }

    /**
     * 代金券完全抵扣本次消费
     */
    private void sendFreePayResult() {
        // Reports a payment of 0 for an order whose coupon covers the whole balance. couponId is
        // added only when a coupon was chosen here. The reply comes back under the same path in
        // parseData.
        HashMap<String, String> map = new HashMap<>();
        map.put("orderId", intOrderId + "");
        map.put("payMoney", 0 + "");
        map.put("payMethod", 1 + "");
        if (intCouponId != 0) {
            map.put("couponId", intCouponId + "");
        }
        RequestService.getInstance().request(map, "/hospital/reservation/getPay", OrderDetailActivity.this);
    }

    /**
     * 解析返回的数据
     */
    private void parseData(JSONObject response, String requestUrl) {
        // Each branch parses "status" from a string. 1 means success, and other codes go to the
        // failure messages.
        if (requestUrl.equals("/user/showOrderInfo")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        jobTempData = response.getJSONObject("data");
                        handler.sendEmptyMessage(QUERY_ORDER_SUCCESS);
                        break;
                    // 1004 shows the empty view instead of the failure view.
                    case 1004:
                        handler.sendEmptyMessage(QUERY_ORDER_NOTHING);
                        break;
                    default:
                        loadFailed();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_ORDER_FAILED);
            }
        } else if (requestUrl.equals("/user/cancelOrder")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        handler.sendEmptyMessage(CANCEL_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(CANCEL_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(CANCEL_FAILED);
            }
        } else if (requestUrl.equals("/hospital/reservation/getPay")) {
            // The loading dialog is dismissed before the result is parsed. The dismiss checks
            // isShowing, so this also works when no dialog was opened, as with the free-payment
            // request.
            dismissLoadingDialog();
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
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
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_ORDER_SUCCESS: {
                    // Order matters: the totals are reset, the views are bound, and only then does
                    // putData fill them.
                    clearMemory();
                    showContent();
                    putData();
                }
                break;
                case QUERY_ORDER_FAILED: {
                    loadFailed();
                }
                break;
                case QUERY_ORDER_NOTHING: {
                    noRecords();
                }
                break;
                case CANCEL_SUCCESS: {
                    dismissLoadingDialog();
                    toastInfo("订单已取消");
                    // Status listeners are told before the screen closes, so the order list can
                    // reflect the cancellation.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_STATUS_CHANGED));
                    finish();
                }
                break;
                case CANCEL_FAILED: {
                    dismissLoadingDialog();
                    toastInfo("订单取消失败，请重试");
                }
                break;
                case PAY_SUCCESS: {
                    Intent intent = new Intent();
                    intent.putExtra("intOrderId", intOrderId);
                    // The consumed price is the current remaining amount, which is 0 for the free
                    // coupon payment that triggers this message.
                    intent.putExtra("intConsumePrice", intRemainPayPrice);
                    PageJumpingManager.jumpAnyWay(OrderDetailActivity.this, PaySuccessActivity.class, intent);
                    // ORDER_CONTENT_CHANGED is also handled by this class's onEventMainThread,
                    // which requests the details again.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_CONTENT_CHANGED));
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_STATUS_CHANGED));
                }
                break;
                case PAY_FAILED: {
                    toastInfo("支付失败");
                }
                break;
            }
        }

    };

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Network failures for cancel and detail requests reuse the same messages as bad
        // responses, so the user sees the same toast or failure view.
        if (requestUrl.equals("/user/cancelOrder")) {
            handler.sendEmptyMessage(CANCEL_FAILED);
        } else if (requestUrl.equals("/user/showOrderInfo")) {
            handler.sendEmptyMessage(QUERY_ORDER_FAILED);
        }
    }

    // 刷新当前页面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; any other result leaves the screen unchanged.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_COMMENT:
                        // Updates the button directly instead of reloading the order.
                        btnCommentButton.setBackgroundResource(R.drawable.button_disabled);
                        btnCommentButton.setClickable(false);
                        btnCommentButton.setText("已评价");
                        break;
                    case REQUEST_CODE_COUPON:
                        // A "result" of 0, or a missing extra, means the coupon was removed. Any
                        // other value means a coupon was chosen.
                        int resultData = data.getIntExtra("result", 0);
                        if (resultData == 0) {
                            //撤销了优益券的使用
                            intCouponPrice = 0;
                            intCouponId = 0;
                            intCouponType = 0;
                            //撤销后剩余金额按原价减去已付金额计算
                            intRemainPayPrice = intServicePrice - intAlreadyPayPrice;
                            //查找可以用的券的张数
                            int intCount = queryCouponCount();
                            if (intCount > 0) {
                                tvCouponChoosePrice.setText(intCount+"张可用");
                                tvCouponChoosePrice.setBackgroundColor(getResources().getColor(R.color.brown_light));
                                tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.brown_deep));
                            } else {
                                tvCouponChoosePrice.setText("无可用券");
                                tvCouponChoosePrice.setBackgroundColor(Color.WHITE);
                                tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.black_level2));
                            }

                            tvCouponDeduction.setText("0");
                            tvCouponName.setText("优益齿券");
                            tvRemainPay.setText("" + intRemainPayPrice);
                        } else {
                            //使用了优益券功能
                            tvCouponChoosePrice.setBackgroundColor(Color.WHITE);
                            tvCouponChoosePrice.setTextColor(getResources().getColor(R.color.black_level2));
                            intCouponType = data.getIntExtra("couponType", 1);
                            intCouponPrice = data.getIntExtra("reduceMoney", 0);
                            intCouponId = data.getIntExtra("couponId", 0);


                            //使用优益券后显示抵扣后的剩余金额
                            intRemainPayPrice = intServicePrice - intCouponPrice - intAlreadyPayPrice;
                            if (intRemainPayPrice < 0) {
                                intRemainPayPrice = 0;
                            }
                            tvCouponChoosePrice.setText(intCouponPrice + "元代金券");
                            // When the coupon covers everything, the deduction shows only what was
                            // still unpaid. With price 500 and 100 paid, a 600 coupon shows 400
                            // deducted, not 600.
                            if(intRemainPayPrice == 0){
                                tvCouponDeduction.setText(""+(intServicePrice - intAlreadyPayPrice));
                            }else {
                                tvCouponDeduction.setText(""+intCouponPrice);
                            }
                            tvCouponName.setText("代金券抵");
                            tvRemainPay.setText("" + intRemainPayPrice);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 加载框消失
     */
    private void dismissLoadingDialog() {
        // Checked first so repeated calls, or calls when the dialog was never opened, are
        // harmless.
        if (mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.dismiss();
        }
    }

    /**
     * 加载框显示
     */
    private void showLoadingDialog() {
        // Guarded so a second call does not show the dialog again while it is already up.
        if (!mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.show();
        }
    }

    // 取消订单dialog
    private void initCancelDialog() {
        // The dialog reports back through this activity's onPositiveCallBack and
        // onNegativeCallBack.
        mdlgCancelDialog = new CancelDialog(OrderDetailActivity.this, this);
        Window dialogWindow = mdlgCancelDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is two thirds of the screen with integer division done first. For example,
        // 1000 px gives 333 × 2 = 666.
        lp.width = ScreenManager.getScreenWidth() / 3 * 2;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * 显示取消订单dialog，已有支付时提示已付金额
     */
    private void showCancelDialog() {
        if (mdlgCancelDialog != null && !mdlgCancelDialog.isShowing()) {
            mdlgCancelDialog.show();
            // The paid amount is read from the view text rather than the field. For status -1
            // putData never sets this text, so the comparison uses whatever text the view already
            // holds.
            String payed = tvAlreadyPay.getText().toString();
            if (payed != null && !payed.equals("") && !payed.equals("0")) {
                mdlgCancelDialog.setDescription("您已经支付了" + payed + "元\n订单取消后不可恢复,确定取消此订单？");
            } else {
                mdlgCancelDialog.setDescription("订单取消后不可恢复,确定取消此订单？");
            }
        }
    }

    private void dismissCancelDialog() {
        if (mdlgCancelDialog != null && mdlgCancelDialog.isShowing())
            mdlgCancelDialog.dismiss();
    }

    /**
     * 查询可用来抵扣的代金券
     */
    private int queryCouponCount() {
        // Only coupons of type 1 are counted, and only when something remains unpaid. Each counted
        // coupon's threshold must not exceed the service price minus the amount paid. Example:
        // price 500 with 100 paid gives 400, so a 300 threshold counts and a 450 one does not.
        ArrayList<CouponModel> listCoupon = mDbMethods.query_CouponListByCondition(intHospitalId, intServiceCategory, (intGHid == 0) ? 2 : 1);
        int intCount = 0;
        int intEnoughMoney = intServicePrice - intAlreadyPayPrice;
        for (int i = 0; i < listCoupon.size(); i++) {
            CouponModel couponModel = listCoupon.get(i);
            if (intEnoughMoney > 0 && couponModel.getIntEnoughMoney() <= intEnoughMoney && couponModel.getIntCouponType() == 1) {
                //判定在不使用其它优益券的情况下满足可以使用的条件
                couponModel.setBooIsCanBeUse(true);
                intCount++;
            }
        }
        return intCount;
    }

    /**
     * 从支付界面返回时通知刷新订单列表并关闭页面
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (booGoToPay) {
            booGoToPay = false;
            EventBus.getDefault().post(new NotifyEvent<>(EventList.ORDER_STATUS_CHANGED));
            finish();
        }
    }

    @Override
    public void onPositiveCallBack() {
        //点击了确定取消订单的请求
        dismissCancelDialog();
        cancelOrder();
        showLoadingDialog();
    }

    @Override
    public void onNegativeCallBack() {
        //点击了取消。关闭弹出框即可
        dismissCancelDialog();
    }

    @Override
    public void onEventMainThread(NotifyEvent event) {
        int msg = (Integer) event.getMsg();
        switch (msg) {
            case EventList.ORDER_CONTENT_CHANGED: {
                queryOrderDetail();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the running flag set in onStart and stops receiving EventBus events.
        super.onDestroy();
        TaskManager.getInstance().setIsOrderDetailActivityRunning(false);
        EventBus.getDefault().unregister(this);
    }
}
