/*
 * Shows one points-shop item and lets the user exchange points for it. onCreate reads the item id
 * and type from the launching intent, shows a loading view and requests "/user/showShopInfo". The
 * request callbacks parse the JSON into fields and post a message to mHandler, which swaps the
 * content area between the loading, failed and detail views. Exchanging goes from the button to a
 * confirm dialog and a local score check, then posts "/user/exchangeCommodity". On success the
 * handler updates the shared PersonalModel, saves it, posts EventBus notices and opens the success
 * page; for type 0 a returned coupon is first stored in the local database.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;
import com.wellelia.yyc_patient.dbhelper.OpeDbMethods;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.CouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情页
 */
public class GoodsDetailActivity extends BaseActivity implements IRequestRespond, View.OnClickListener, ISimpleDialogCallBack {
    /**查询商品成功**/
    private final int QUERY_GOODS_SUCCESS = 0;
    
    /**查询商品失败**/
    private final int QUERY_GOODS_FAILED = 1;
    
    /**兑换商品成功**/
    private final int EXCHANGE_SUCCESS = 2;

    /**兑换商品失败**/
    private final int EXCHANGE_FAILED = 3;

    /**商品被抢完**/
    private final int GOODS_SOLD_OUT = 4;

    /**没有填写收货地址**/
    private final int NOT_RECEIVE_ADDRESS = 5;

    /**商品下架**/
    private final int PULL_OFF_SHELVES = 6;

    /**
     * 请求码：收货地址
     */
    private final int REQUEST_ADDRESS = 0;

    /**
     * Used only to store the coupon returned when a type 0 item is exchanged.
     */
    private OpeDbMethods mDbMethods;
    
    /**
     * llContentLayout always holds a single child, swapped among the loading view, llFailedLayout
     * and llContent; llFailedLayout is inflated once and re-added on each failure.
     */
    private LinearLayout llContentLayout, llFailedLayout;
    
    /**
     * llContent is inflated once with no parent and re-added on every showContent;
     * rlReceiveAddress stays null until the first successful query reaches showContent.
     */
    private RelativeLayout llContent, rlReceiveAddress;
    
    private ImageView ivGoodsImg;
    
    /**
     * tvAddress text also acts as state: onClick compares it with the "not filled in" prompt to
     * decide whether an address exists, so that prompt must stay identical in showContent and
     * onClick.
     */
    private TextView tvGoodsName, tvGoodsPrice, tvAddress;
    
    private WebView wvGoodsDetail;
    
    private Button btnExchangeNow;

    /**加载对话框**/
    private Dialog mdlgLoadingDialog;
    
    private LayoutInflater mLayoutInflater;
    
    /**
     * intGoodsType 1 shows the receive-address row, and type 0 triggers coupon storage and the
     * coupon count bump; getBundle overwrites the initial 1 with a default of 0.
     */
    private int intGoodsId = 0, intGoodsType = 1;
    
    private String strGoodsImg = "";
    
    private String strGoodsName = "";
    
    /**
     * Points cost: compared with the cached score before exchanging and subtracted from it on
     * success.
     */
    private int intGoodsPrice = 0;
    
    /**
     * Empty means no address yet; a stored address may contain "###" separators, which are shown
     * as "-".
     */
    private String strAddress = "";
    
    private String strGoodsDetail = "";

    /**兑换Id**/
    private int intExchangeId = 0;

    /**
     * 商品的兑换数量
     */
    private int intExchangeNum = 0;

    /**
     * 商品的最大数量
     */
    private int intMaxNum = 0;

    /**
     * Receiver name and phone form the first line of the address text.
     */
    private String strReceivePeople = "";

    private String strPhoneNumber = "";
    
    /**
     * Built during construction on the main thread, so every message posted from parseData or
     * onFailed runs its view changes there; msg.what is one of the constants above.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
                case QUERY_GOODS_SUCCESS:
                    showContent();break;
                case QUERY_GOODS_FAILED:
                    loadFailed();break;
                case EXCHANGE_SUCCESS:{
                    // Deducts the locally cached price rather than a server value; this happens
                    // before the cache save below, so the saved score already includes it.
                    PersonalModel.getInstance().setIntScore(PersonalModel.getInstance().getIntScore() - intGoodsPrice);
                    EventBus.getDefault().post(new NotifyEvent(EventList.INTEGRAL_CHANGED));
                    // Only type 0 exchanges add one coupon, matching the coupon row parseData
                    // inserted for that type.
                    if(intGoodsType == 0){
                        PersonalModel.getInstance().setIntCouponCount(PersonalModel.getInstance().getIntCouponCount() + 1);
                        EventBus.getDefault().post(new NotifyEvent(EventList.COUPON_NUM_CHANGED));
                    }

                    PersonalInfoHandler.savePersonalInfoInCache(getApplicationContext());
                    dismissLoadingDialog();
                    Intent mIntent = new Intent();
                    mIntent.putExtra("intExchangeId", intExchangeId);
                    mIntent.putExtra("intGoodsType",intGoodsType);
                    mIntent.putExtra("intGoodsPrice", intGoodsPrice);
                    mIntent.putExtra("strGoodsName", strGoodsName);
                    mIntent.putExtra("strGoodsImg", strGoodsImg);
                    // The success page gets the exchange id and item details; finish() then
                    // removes this page so Back does not return to an already exchanged item.
                    PageJumpingManager.jumpAnyWay(GoodsDetailActivity.this, ExchangeSuccessActivity.class, mIntent);
                    finish();
                    break;
                }
                // Failure cases only close the loading dialog and toast, leaving the page as is so
                // the user can try again.
                case EXCHANGE_FAILED:
                    dismissLoadingDialog();
                    toastInfo("购买失败");
                    break;

                case GOODS_SOLD_OUT:
                    dismissLoadingDialog();
                    toastInfo("礼品已兑完");
                    break;

                case NOT_RECEIVE_ADDRESS:
                    dismissLoadingDialog();
                    toastInfo("您还未填写收货地址");
                    break;

                case PULL_OFF_SHELVES:
                    dismissLoadingDialog();
                    toastInfo("商品已下架");
                    break;

                default:
                    break;
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: getBundle must set intGoodsId before queryGoodsDetail, initLayout
        // must find llContentLayout before startLoading, and both dialogs must exist before any
        // callback can show or dismiss them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_detail);
        getBundle();
        setTitleView();
        initLayout();
        initDBHelper();
        initLoadingDialog();
        initSureDialog();
        startLoading();
        queryGoodsDetail();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.scoreShop));
    }
    
    /**
     * 获取传递过来的参数
     */
    private void getBundle() {
        Intent intent = getIntent();
        // A missing id falls back to 0, and the query is still sent with shopId "0".
        intGoodsId = intent.getIntExtra("intGoodsId", 0);
        // A missing type defaults to 0 here, not to the field's initial 1.
        intGoodsType = intent.getIntExtra("intGoodsType", 0);
    }

    /**
     * 初始化数据库
     */
    private void initDBHelper() {
        mDbMethods = new OpeDbMethods(getApplicationContext());
    }

    /**
     * 初始化页面
     */
    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout)findViewById(R.id.ll_content_layout);
        // Both views are inflated without a parent; their size comes from addView with -1, -1,
        // which is MATCH_PARENT for width and height.
        llContent = (RelativeLayout)mLayoutInflater.inflate(R.layout.goods_detail_content, null);
        llFailedLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.load_failed, null);
    }

    /**二次确认对话框**/
    private ConfirmDialog mdlgConfirm;

    private void initSureDialog() {
        mdlgConfirm = new ConfirmDialog(this, this, "是否确认兑换?", null, "取消", "确定");
    }

    private void initLoadingDialog() {
        mdlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * 开始加载
     */
    private void startLoading() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);    //加载中动画
    }
    
    /**
     * 加载失败时的界面
     */
    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, -1, -1);
    }
    
    /**
     * 重新加载
     * 
     * @param view 控件
     */
    public void loadingAgain(View view) {
        startLoading();
        queryGoodsDetail();
    }
    
    /**
     * 显示具体内容
     */
    private void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, -1, -1);

        ivGoodsImg = (ImageView)llContent.findViewById(R.id.iv_good_img);
        tvAddress = (TextView)llContent.findViewById(R.id.tv_address);
        tvGoodsName = (TextView)llContent.findViewById(R.id.tv_good_name);
        tvGoodsPrice = (TextView)llContent.findViewById(R.id.tv_good_price);
        wvGoodsDetail = (WebView)llContent.findViewById(R.id.wv_good_detail);
        rlReceiveAddress = (RelativeLayout) llContent.findViewById(R.id.rl_receive_address);

        // Type 1 shows a clickable address row; other types hide it, but tvAddress is still looked
        // up so onClick can read it.
        if (intGoodsType == 1) {
            rlReceiveAddress.setVisibility(View.VISIBLE);
            rlReceiveAddress.setOnClickListener(this);
            if (strAddress.equals("")) {
                tvAddress.setText("您还未填写收货信息，马上去填写");
            } else {
                // Example: receiver "A", phone "123" and address "X###Y###Z" display as "A   123"
                // followed by a line "X-Y-Z".
                String s = strReceivePeople + "   " + strPhoneNumber + "\n";
                String s1 = strAddress.replace("###","-");
                tvAddress.setText(s + s1);
            }
        } else {
            rlReceiveAddress.setVisibility(View.GONE);
        }

        // Asks for an image sized to the full screen width and 150dp converted to pixels, with a
        // placeholder drawable while loading.
        ImageLoader.getInstance().displayImage(ImageOperator.getRectZoomImageUrl(strGoodsImg, ScreenManager.getScreenWidth(), ScreenManager.dp2Px(150)),
                ivGoodsImg, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
        tvGoodsName.setText(strGoodsName);
        tvGoodsPrice.setText(intGoodsPrice + "积分");

        wvGoodsDetail.getSettings().setJavaScriptEnabled(true);
        wvGoodsDetail.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvGoodsDetail.getSettings().setLoadWithOverviewMode(true);
        wvGoodsDetail.setVerticalScrollBarEnabled(false);
        wvGoodsDetail.setBackgroundColor(getResources().getColor(R.color.transparent));

        // The item description is HTML text from the server, rendered with UTF-8 encoding and no
        // base URL.
        wvGoodsDetail.loadDataWithBaseURL(null, strGoodsDetail, "text/html", "utf-8", null);

        // The button is looked up on the activity's own layout rather than inside llContent.
        btnExchangeNow = (Button) findViewById(R.id.btn_exchange_now);

        // Remaining stock is maxNum minus exchangeNum: max 10 with 10 exchanged gives 0, so the
        // button is disabled; if both fields are missing, optInt gives 0 for each and the button
        // is disabled as well.
        int intRemain = intMaxNum - intExchangeNum;

        if (intRemain <= 0){
            btnExchangeNow.setBackgroundResource(R.drawable.button_disabled);
            btnExchangeNow.setClickable(false);
            btnExchangeNow.setText("已兑完");
        } else {
            btnExchangeNow.setBackgroundResource(R.drawable.button_enabled);
            btnExchangeNow.setClickable(true);
            btnExchangeNow.setText("立即兑换");
            btnExchangeNow.setOnClickListener(this);
        }
    }
    
    /***
     * 查询商品详情
     */
    private void queryGoodsDetail() {
        // The item id is sent as a decimal string.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("shopId", intGoodsId + "");
        RequestService.getInstance().request(map, "/user/showShopInfo", this);
    }


    /**
     * 兑换商城商品
     */
    private void exchangeGoods(){
        HashMap<String, String> map = new HashMap<>();
        map.put("shopId", intGoodsId + "");
        RequestService.getInstance().request(map, "/user/exchangeCommodity", this);
    }

    /**
     * 解析接口数据
     * @param response
     * @param requestUrl
     */
    private void parseData(JSONObject response, String requestUrl) {
        // Both requests share one callback, so the response is routed by its request path.
        if (requestUrl.equals("/user/showShopInfo")) {
            try{
                // Only status 1 counts as success. A missing "status" throws JSONException, which
                // is caught below and shown as a failed load.
                int intStatus = Integer.parseInt(response.getString("status"));
                switch (intStatus) {
                    case 1:{
                        JSONObject jobGoods = response.optJSONObject("data");
                        // The opt getters turn missing fields into "" for strings and 0 for ints;
                        // an empty address later brings up the fill-in prompt.
                        strGoodsImg = jobGoods.optString("filename");
                        strGoodsName = jobGoods.optString("name");
                        intGoodsPrice = jobGoods.optInt("integral");
                        intExchangeNum = jobGoods.optInt("exchangeNum");
                        intMaxNum = jobGoods.optInt("maxNum");
                        strAddress = jobGoods.optString("address");
                        strGoodsDetail = jobGoods.optString("content");
                        strReceivePeople = jobGoods.optString("uName");
                        strPhoneNumber = jobGoods.optString("tel");
                        mHandler.sendEmptyMessage(QUERY_GOODS_SUCCESS);
                    }break;
                    default:
                        mHandler.sendEmptyMessage(QUERY_GOODS_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(QUERY_GOODS_FAILED);
            }
        } else if (requestUrl.equals("/user/exchangeCommodity")) {
            try{
                int intStatus = Integer.parseInt(response.getString("status"));
                switch (intStatus) {
                    case 1:{
                        // The exchange id is read from the top level of the response and passed on
                        // to the success page.
                        intExchangeId = response.optInt("exchangeId");
                        if (intGoodsType == 0){
                            JSONObject jobCoupon = response.optJSONObject("couponInfo");
                            if(jobCoupon != null){
                                CouponModel couponModel = new CouponModel();
                                couponModel.setIntCouponId(jobCoupon.optInt("coupon_code_id"));
                                couponModel.setIntEnoughMoney(jobCoupon.optInt("enough_money"));
                                couponModel.setIntReduceMoney(jobCoupon.optInt("face_value"));
                                couponModel.setIntCouponCategory(jobCoupon.optInt("coupon_category"));
                                couponModel.setIntHospitalId(jobCoupon.optInt("corres_clinic"));
                                couponModel.setIntValidDays(jobCoupon.optInt("valid_days"));
                                couponModel.setIntUsedFlag(jobCoupon.optInt("is_used"));
                                couponModel.setIntServiceCategory(jobCoupon.optInt("service_category"));
                                couponModel.setIntCouponType(jobCoupon.optInt("coupon_type"));
                                couponModel.setStrCouponName(jobCoupon.optString("name"));
                                couponModel.setStrHospitalName(jobCoupon.optString("hosName"));
                                couponModel.setStrBeginTime(jobCoupon.optString("add_time"));

                                // The end date is add_time plus valid_days computed by
                                // DateHandler; the expiry check appends 23:59:59 so the coupon
                                // stays valid through its whole last day.
                                String addTime = couponModel.getStrBeginTime();
                                int addDays = couponModel.getIntValidDays();
                                String endTime = DateHandler.addCalendarDay(addTime,addDays);
                                couponModel.setStrEndTime(endTime);

                                // 若已过期，则将使用标志设置为2
                                if(DateHandler.isTimePast(endTime + " 23:59:59","yyyy-MM-dd HH:mm:ss")){
                                    couponModel.setIntUsedFlag(2);
                                }
                                //存入数据库
                                mDbMethods.insert_Y_Coupon(couponModel);
                            }
                        }
                        mHandler.sendEmptyMessage(EXCHANGE_SUCCESS);
                    }break;
                    // Known server codes map to specific toasts; any other non-1 status gives the
                    // generic failure.
                    case 1022:
                        mHandler.sendEmptyMessage(GOODS_SOLD_OUT);
                        break;
                    case 1003:
                        mHandler.sendEmptyMessage(NOT_RECEIVE_ADDRESS);
                        break;
                    case 1026:
                        mHandler.sendEmptyMessage(PULL_OFF_SHELVES);
                        break;
                    default:
                        mHandler.sendEmptyMessage(EXCHANGE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(EXCHANGE_FAILED);
            }
        } else {
            // A response for any other path is treated as a failed item query and shows the failed
            // view.
            mHandler.sendEmptyMessage(QUERY_GOODS_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Transport failures are routed by path; any other path is ignored.
        if (requestUrl.equals("/user/showShopInfo")) {
            mHandler.sendEmptyMessage(QUERY_GOODS_FAILED);
        } else if (requestUrl.equals("/user/exchangeCommodity")) {
            mHandler.sendEmptyMessage(EXCHANGE_FAILED);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exchange_now:
                // With no address this shows a toast instead of the confirm dialog; the check
                // depends on the prompt text set in showContent.
                if(tvAddress.getText().toString().equals("您还未填写收货信息，马上去填写")){
                    toastInfo("您还未填写收货地址");
                }else
                    showConfirmDialog();
                break;
            case R.id.rl_receive_address: {
                Intent intent = new Intent();
                intent.putExtra("strReceivePeople", strReceivePeople);
                intent.putExtra("strPhoneNumber", strPhoneNumber);
                intent.putExtra("strAddress", strAddress);
                PageJumpingManager.jumpAnyWayForResult(this, ReceiveAddressActivity.class, intent, REQUEST_ADDRESS);
            }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return updates the fields, so the next visit to the address page is
        // pre-filled with the new values; the display uses the same format as showContent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ADDRESS:
                    strAddress = data.getStringExtra("strAddress");
                    strPhoneNumber = data.getStringExtra("strPhoneNumber");
                    strReceivePeople = data.getStringExtra("strReceivePeople");
                    String s = strReceivePeople + "   " + strPhoneNumber + "\n";
                    String s1 = strAddress.replace("###", "-");
                    tvAddress.setText(s + s1);
                    break;
            }
        }
    }

    /**
     * 关闭加载对话框
     */
    private void dismissLoadingDialog() {
        // The isShowing guards make repeated show or dismiss calls harmless when several handler
        // cases close the dialog.
        if (mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.dismiss();
        }
    }

    /**
     * 弹出加载对话框
     */
    private void showLoadingDialog() {
        if (!mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.show();
        }
    }

    /**
     * 显示对话框
     */
    private void showConfirmDialog() {
        if (mdlgConfirm != null) {
            mdlgConfirm.show();
        }
    }

    @Override
    public void onPositiveCallBack() {
        // A local check only; an equal balance is allowed, so price 100 with score 100 goes ahead,
        // while score 99 gets a toast. The server still has the final word through its status
        // codes.
        if (intGoodsPrice > PersonalModel.getInstance().getIntScore())
            toastInfo("您的积分不足");
        else{
            showLoadingDialog();
            exchangeGoods();
        }
    }

    /**
     * Cancelling the confirm dialog leaves all state unchanged.
     */
    @Override
    public void onNegativeCallBack() {

    }
}
