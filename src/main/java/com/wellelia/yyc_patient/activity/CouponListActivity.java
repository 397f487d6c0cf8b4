/*
 * Shows the patient's coupons, either to browse them or to pick one for a payment, and returns the
 * picked coupon to the caller. onCreate reads the mode and price filters from the launching
 * Intent, shows a loading view and asks RequestService for the coupon list. The answer arrives
 * through onSuccess or onFailed; parseData rewrites the local coupon table from it, reads the list
 * back, sorts it and posts a code to handler. The handler then swaps the content area between the
 * list, a failure view and an empty view. Adding a coupon opens a bind screen for a result, after
 * which the list reloads and, in browse mode, a confirm dialog appears.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.ConfirmDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠券列表
 */
public class CouponListActivity extends BaseActivity implements IRequestRespond,
        View.OnClickListener, ISimpleDialogCallBack {

    /**
     * Modes taken from the "flag" extra: COUPON_CHECK only lists coupons, COUPON_USE lets the user
     * pick one usable coupon and hands it back. The mode also decides which local query, which
     * sorting and which row styling are used.
     */
    public static final int COUPON_CHECK = 0x00;
    public static final int COUPON_USE = 0x01;

    /**
     * Inflated once in initLayout and re-attached to llContentLayout each time the list is shown.
     */
    private ListView lvListView;

    /**
     * Container whose single child is swapped between the loading view, the list, the failure
     * layout and the empty layout.
     */
    private LinearLayout llContentLayout;
    private LinearLayout llFailedLayout;
    private LinearLayout llNoCouponLayout;

    private LayoutInflater mLayoutInflater;
    private CouponsListAdapter mCouponsListAdapter;

    /**
     * Local coupon table that parseData empties and refills on every successful response before
     * querying it for the displayed list.
     */
    private OpeDbMethods mDbMethods;

    private RequestService mRequestService = RequestService.getInstance();

    /**
     * Backing list shared by the adapter and the item click listener; parseData replaces it with a
     * new list from a local query, and the two sort methods then rebuild it in place.
     */
    private ArrayList<CouponModel> listCoupons = new ArrayList<CouponModel>();

    private int intOpeFlag = COUPON_CHECK;
    /**
     * Position of the picked coupon in listCoupons, or -1 while none is picked; it is only set in
     * use mode, just before the activity returns.
     */
    private int intChooseIndex = -1;

    /**
     * Filters handed to the conditional local query in use mode.
     */
    private int intClinicId = 0;
    private int intServiceCategory = 0;
    private int intServiceType = 2;
    /**
     * Amount that type-1 coupon thresholds are compared against in sortListByUse; when it is 0, no
     * type-1 coupon passes and each gets the not-needed reason.
     */
    private int intEnoughMoney = 0;

    /**
     * Request code for the bind screen, matched again in onActivityResult.
     */
    private static final int BIND_COUPON = 0x00;

    /**
     * Values compared with intPayCount in sortListByUse to choose between the first-payment and
     * second-payment rules.
     */
    public static final int COUNT_FIRST = 0x00;
    public static final int COUNT_SECOND = 0x01;

    /**
     * Raised when a coupon was bound in browse mode, so the handler shows the confirm dialog once
     * after the reloaded list arrives, then lowers it.
     */
    private boolean booAddCoupon = false;
    private String strBindCouponName = "";

    /**
     * Prices compared with type-2 coupon fields in sortListByUse: the face value must be below
     * intPrepaymentPrice and the coupon threshold at least intServicePrice.
     */
    private int intServicePrice = 0;
    private int intPrepaymentPrice = 0;

    /**
     * Overwritten in getBundle by the "count" extra, which defaults to 1 (COUNT_SECOND) when
     * missing, not to this field's initial 0.
     */
    private int intPayCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_coupons);

        // The database helper must exist before the request, because parseData writes to it when
        // the response arrives.
        initDBHelper();

        // Read before the request so the mode and price filters are in place when parseData picks
        // the query and sorts the result.
        getBundle();
        //load UI
        initLayout();
        setTitleView();
        //load data
        startLoading();
        queryCoupons();
    }


    /**
     * REQUEST_SUCCESS:查询成功
     * REQUEST_FAILED:查询失败
     * REQUEST_NOTHING:查询为空
     */
    private static final int REQUEST_SUCCESS = 0x00;
    /**
     * Codes posted to handler by parseData and onFailed; REQUEST_SUCCESS is turned into
     * REQUEST_NOTHING inside the handler when the sorted list is empty.
     */
    private static final int REQUEST_FAILED = 0x01;
    private static final int REQUEST_NOTHING = 0x02;

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("代金券/体验券");

        // The title's right button opens the bind screen through onClick and bindCoupon.
        Button btnRight = (Button) findViewById(R.id.btn_title_right);
        btnRight.setText("添加");
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);
    }

    //接收intent传递参数
    private void getBundle() {
        Intent intent = getIntent();
        // When the caller leaves an extra out, the mode becomes COUPON_CHECK, the type 2, the pay
        // count 1 and every other value 0.
        intOpeFlag = intent.getIntExtra("flag", 0);
        intClinicId = intent.getIntExtra("clinicId", 0);
        intServiceCategory = intent.getIntExtra("category", 0);
        intServiceType = intent.getIntExtra("type", 2);
        intEnoughMoney = intent.getIntExtra("enoughMoney", 0);
        intServicePrice = intent.getIntExtra("price", 0);
        intPayCount = intent.getIntExtra("count", 1);
        intPrepaymentPrice = intent.getIntExtra("intPrepaymentPrice", 0);
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);

        // Inflated without a parent so each can be attached to llContentLayout later with explicit
        // fill-parent sizes.
        lvListView = (ListView) mLayoutInflater.inflate(R.layout.mine_coupon_content, null);

        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
        llNoCouponLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.mine_coupons_null, null);
    }

    //开始加载数据
    private void startLoading() {
        //展示正在加载界面
        llContentLayout.removeAllViews();
        llContentLayout.addView(
                ViewLoader.getLoadingView(this),
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
    }

    //加载数据失败
    private void loadFailed() {
        // Clearing first keeps exactly one state view in the container, the same pattern
        // startLoading, showContent and noCoupons follow.
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
    }

    //重新加载
    public void loadingAgain(View v) {
        // Restarts the same cycle as onCreate: loading view first, then a new request answered
        // through onSuccess or onFailed.
        startLoading();
        queryCoupons();
    }

    //初始化数据库连接
    private void initDBHelper() {
        mDbMethods = new OpeDbMethods(getApplicationContext());
    }

    //显示解析后得数据
    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(lvListView,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        // A new adapter is built on each call because parseData replaces listCoupons with a new
        // list object, which an older adapter would still not see.
        mCouponsListAdapter = new CouponsListAdapter(listCoupons);
        lvListView.setAdapter(mCouponsListAdapter);

        lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CouponModel couponModel = listCoupons.get(position);

                // In browse mode intChooseIndex stays -1, so a tap does nothing; in use mode a tap
                // on a usable coupon marks it and returns at once, while a tap on an unusable one
                // leaves the screen open.
                if (position != intChooseIndex && intOpeFlag == COUPON_USE && couponModel.isBooIsCanBeUse()) {

                    if (intChooseIndex != -1) {
                        // Clears the earlier mark so only one coupon carries the chosen flag.
                        listCoupons.get(intChooseIndex).setBooBeenChoose(false);
                    }

                    intChooseIndex = position;
                    listCoupons.get(intChooseIndex).setBooBeenChoose(true);

                    mCouponsListAdapter.notifyDataSetChanged();
                }
                // Returns result 1 with the chosen coupon's id, type and face value; finish(View)
                // returns result 0 instead, so the caller can tell a pick from a plain back.
                if (intChooseIndex != -1) {
                    Intent intent = new Intent();
                    intent.putExtra("result", 1);

                    intent.putExtra("couponId", listCoupons.get(intChooseIndex).getIntCouponId());
                    intent.putExtra("couponType", listCoupons.get(intChooseIndex).getIntCouponType());
                    intent.putExtra("reduceMoney", listCoupons.get(intChooseIndex).getIntReduceMoney());
                    setResult(RESULT_OK, intent);
                    CouponListActivity.this.finish();
                }
            }
        });
    }

    //没有代金券或体验券的时候
    public void noCoupons() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llNoCouponLayout,
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);


        // Looked up through the activity after the empty layout is attached, since the description
        // view belongs to that layout.
        TextView tvDescription = (TextView) findViewById(R.id.description);

        if (intOpeFlag == COUPON_USE) {
            tvDescription.setText("无可用券");
        } else {
            tvDescription.setText("无可用券");
        }
    }

    private void showConfirmDialog() {
        // The activity is both context and callback, so the dialog's buttons land in
        // onPositiveCallBack and onNegativeCallBack; the coupon name comes from onActivityResult.
        ConfirmDialog dialog = new ConfirmDialog(
                this, this,
                strBindCouponName,
                "添加成功", "暂不使用", "立即使用");
        dialog.show();
    }

    /**
     * 绑定优惠券页面返回后刷新列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for BIND_COUPON reloads the list; other result or request codes change
        // nothing.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case BIND_COUPON:
                        // The bind screen's result Intent supplies the coupon name shown later in
                        // the confirm dialog.
                        strBindCouponName = data.getStringExtra("strCouponName");

                        // The dialog flag is only raised in browse mode, so in use mode binding
                        // just refreshes the list.
                        if (intOpeFlag == COUPON_CHECK) {
                            booAddCoupon = true;
                        }

                        startLoading();
                        queryCoupons();
                        break;
                }
                break;
        }
    }


    //请求数据
    private void queryCoupons() {
        // An empty parameter map is sent; the answer comes back through onSuccess or onFailed
        // together with the url passed here.
        HashMap<String, String> hashParams = new HashMap<String, String>();

        //请求服务器
        mRequestService.request(hashParams, REQURL_Q_COUPONS, this);
    }

    /**
     * request url
     */
    private static final String REQURL_Q_COUPONS = "/user/showCouponList";

    //解析数据
    private void parseData(JSONObject jsonObjectResult, String url) {
        try {
            // Responses for any other url are ignored, so no message is posted for them.
            if (url.equals(REQURL_Q_COUPONS)) {
                // Status 1 carries data, 1004 means no coupons, and any other status shows the
                // failure view; a missing "status" or "data" key throws JSONException, which also
                // shows the failure view.
                int intTempResult = Integer.parseInt(jsonObjectResult.getString("status"));
                switch (intTempResult) {
                    case 1: {
                        JSONArray jsonArray = jsonObjectResult.getJSONArray("data");
                        int intNum = jsonArray.length();

                        // The table is emptied first so it holds exactly this response; the list
                        // shown is then read back from it rather than from the JSON.
                        mDbMethods.delete_Y_Coupon();

                        for (int index = 0; index < intNum; index++) {
                            CouponModel couponModel = new CouponModel();

                            couponModel.setIntCouponId(jsonArray.getJSONObject(index).optInt("coupon_code_id"));
                            couponModel.setIntEnoughMoney(jsonArray.getJSONObject(index).optInt("enough_money"));
                            couponModel.setIntReduceMoney(jsonArray.getJSONObject(index).optInt("face_value"));
                            couponModel.setIntCouponCategory(jsonArray.getJSONObject(index).optInt("coupon_category"));
                            couponModel.setIntHospitalId(jsonArray.getJSONObject(index).optInt("corres_clinic"));
                            couponModel.setIntValidDays(jsonArray.getJSONObject(index).optInt("valid_days"));

                            couponModel.setIntUsedFlag(jsonArray.getJSONObject(index).optInt("is_used"));
                            couponModel.setIntCheckedStatus(1);

                            couponModel.setIntServiceCategory(jsonArray.getJSONObject(index).optInt("service_category"));
                            couponModel.setIntCouponType(jsonArray.getJSONObject(index).optInt("coupon_type"));

                            couponModel.setStrCouponName(jsonArray.getJSONObject(index).optString("name"));
                            couponModel.setStrHospitalName(jsonArray.getJSONObject(index).optString("hosName"));

                            couponModel.setStrBeginTime(jsonArray.getJSONObject(index).optString("add_time"));

                            String strBeginTime = couponModel.getStrBeginTime();
                            int intValidDays = couponModel.getIntValidDays();
                            // Validity runs valid_days calendar days from add_time, as computed by
                            // DateHandler, and the coupon only counts as expired once 23:59:59 of
                            // that end day has passed.
                            String strEndTime = DateHandler.addCalendarDay(strBeginTime, intValidDays);
                            couponModel.setStrEndTime(strEndTime);

                            if (DateHandler.isTimePast(strEndTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss")) {
                                // Flag 2 marks an expired coupon, overriding the server's is_used
                                // value; the adapter treats 0 as unused and 1 as used.
                                couponModel.setIntUsedFlag(2);
                            }
                            mDbMethods.insert_Y_Coupon(couponModel);
                        }

                        if (intOpeFlag == COUPON_CHECK) {
                            // Browse mode reads every stored coupon; use mode lets the local query
                            // filter by clinic, service category and service type.
                            listCoupons = mDbMethods.query_CouponList();
                        } else {
                            listCoupons = mDbMethods.query_CouponListByCondition(intClinicId, intServiceCategory, intServiceType);
                        }

                        // sortList runs in both modes and sets booIsCanBeUse from the used flag;
                        // in use mode sortListByUse then overwrites that flag using the price
                        // rules.
                        sortList();

                        if (intOpeFlag == COUPON_USE) {
                            sortListByUse();
                        }

                        // The list is complete before the message is posted, so the handler always
                        // sees the final sorted list.
                        handler.sendEmptyMessage(REQUEST_SUCCESS);
                        break;
                    }
                    case 1004: {
                        handler.sendEmptyMessage(REQUEST_NOTHING);
                        break;
                    }
                    default: {
                        handler.sendEmptyMessage(REQUEST_FAILED);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(REQUEST_FAILED);
        }
    }

    /**
     * 代金券排序
     */
    private void sortList() {
        // Copies and then clears so listCoupons keeps its identity while being rebuilt. Usable
        // coupons (flag 0) are inserted at the front one by one, which reverses their order, while
        // the rest are appended in order: [A(0), B(1), C(0)] becomes [C, A, B].
        ArrayList<CouponModel> couponModels = new ArrayList<CouponModel>();
        couponModels.addAll(listCoupons);

        CouponModel couponModel;

        listCoupons.clear();

        for (int index = 0; index < couponModels.size(); index++) {
            couponModel = couponModels.get(index);

            if (couponModel.getIntUsedFlag() == 0) {
                couponModel.setBooIsCanBeUse(true);
                listCoupons.add(0, couponModel);
            } else {
                couponModel.setBooIsCanBeUse(false);
                listCoupons.add(listCoupons.size(), couponModel);
            }
        }
    }

    /**
     * 选择可用券排序
     */
    private void sortListByUse() {
        // Same copy-and-rebuild pattern as sortList, so usable coupons again end up in front in
        // reversed order.
        ArrayList<CouponModel> couponModels = new ArrayList<CouponModel>();
        couponModels.addAll(listCoupons);

        CouponModel couponModel;
        listCoupons.clear();

        for (int index = 0; index < couponModels.size(); index++) {
            couponModel = couponModels.get(index);

            // First payment: a type-2 coupon needs a face value below the prepayment and a
            // threshold at least the service price; a type-1 coupon needs a positive
            // intEnoughMoney not below its threshold. With prepayment 50 and service price 200, a
            // type-2 coupon worth 30 with threshold 300 is usable, and one worth 60 gets the
            // greater-than reason.
            if (intPayCount == COUNT_FIRST) {
                if ((couponModel.getIntCouponType() == 2
                        && couponModel.getIntReduceMoney() < intPrepaymentPrice
                        && couponModel.getIntEnoughMoney() >= intServicePrice)
                        || (couponModel.getIntCouponType() == 1
                        && intEnoughMoney > 0
                        && couponModel.getIntEnoughMoney() <= intEnoughMoney)) {
                    couponModel.setBooIsCanBeUse(true);
                    listCoupons.add(0, couponModel);
                } else {
                    // The reason is left empty when none of the branches match. For example, a
                    // coupon whose type is neither 1 nor 2 gets no reason.
                    StringBuilder stringBuilder = new StringBuilder();

                    // Only the first matching branch adds text, so each coupon gets at most one
                    // reason; for example a type-1 coupon with threshold 150 against
                    // intEnoughMoney 100 gets the reason naming 150.
                    if (couponModel.getIntCouponType() == 2
                            && couponModel.getIntReduceMoney() > intPrepaymentPrice) {
                        stringBuilder.append("体验券价格大于预支付价格\n");
                    } else if (couponModel.getIntCouponType() == 2
                            && couponModel.getIntReduceMoney() == intPrepaymentPrice) {
                        stringBuilder.append("体验券价格等于预支付价格\n");
                    } else if (couponModel.getIntCouponType() == 2
                            && couponModel.getIntEnoughMoney() < intServicePrice) {
                        stringBuilder.append("总价大于" + couponModel.getIntEnoughMoney() + "元");
                    } else if (couponModel.getIntCouponType() == 1
                            && intEnoughMoney == 0) {
                        stringBuilder.append("无需使用代金券");
                    } else if (couponModel.getIntCouponType() == 1
                            && intEnoughMoney > 0
                            && couponModel.getIntEnoughMoney() > intEnoughMoney) {
                        stringBuilder.append("预支付价格小于" + couponModel.getIntEnoughMoney() + "元");
                    }

                    couponModel.setStrCannotUseReason(stringBuilder.toString());

                    couponModel.setBooIsCanBeUse(false);
                    listCoupons.add(listCoupons.size(), couponModel);
                }
            } else if (intPayCount == COUNT_SECOND && couponModel.getIntCouponType() == 1) {
                // With intEnoughMoney 100, a threshold of 80 is usable and 150 gets the reason
                // naming 150; with intEnoughMoney 0 every type-1 coupon gets the not-needed
                // reason.
                if (intEnoughMoney > 0 && couponModel.getIntEnoughMoney() <= intEnoughMoney) {
                    couponModel.setBooIsCanBeUse(true);
                    listCoupons.add(0, couponModel);
                } else {
                    StringBuilder stringBuilder = new StringBuilder();

                    if (intEnoughMoney == 0) {
                        stringBuilder.append("无需使用代金券\n");
                    } else if (intEnoughMoney > 0 && couponModel.getIntEnoughMoney() > intEnoughMoney) {
                        stringBuilder.append("总价小于" + couponModel.getIntEnoughMoney() + "元");
                    }

                    couponModel.setStrCannotUseReason(stringBuilder.toString());
                    couponModel.setBooIsCanBeUse(false);
                    listCoupons.add(listCoupons.size(), couponModel);
                }
            }
        }
    }

    //回调方法
    @Override
    public void onSuccess(JSONObject jsonObjectResult, String url) {
        // Parsing happens in this callback; view changes wait for the handler message that
        // parseData posts.
        parseData(jsonObjectResult, url);
    }

    //回调方法
    @Override
    public void onFailed(String url) {
        // A failure for any url shows the failure view.
        handler.sendEmptyMessage(REQUEST_FAILED);
    }

    //回调方法
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_right:
                bindCoupon();
                break;
        }
    }

    //获取通知消息
    private Handler handler = new Handler() {
        // The Handler is built without a Looper while the activity is constructed, so it runs on
        // that thread's looper; every view swap after a request happens here.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_SUCCESS:
                    // An empty list re-posts REQUEST_NOTHING instead of showing an empty ListView;
                    // the count update and dialog steps below still run in that case.
                    if (listCoupons.size() == 0) {
                        handler.sendEmptyMessage(REQUEST_NOTHING);
                    } else {
                        showContent();
                    }

                    // In browse mode the usable-coupon count from the local table is stored in the
                    // cached profile and announced with COUPON_NUM_CHANGED, so other screens can
                    // refresh their count.
                    if (intOpeFlag == COUPON_CHECK) {
                        PersonalModel
                                .getInstance()
                                .setIntCouponCount(mDbMethods.query_CouponCanUseNumber());
                        PersonalInfoHandler.savePersonalInfoInCache(getApplicationContext());

                        EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.COUPON_NUM_CHANGED));
                    }

                    // Lowered before showing so a later reload does not open the dialog again.
                    if (booAddCoupon) {
                        booAddCoupon = false;
                        showConfirmDialog();
                    }
                    break;
                case REQUEST_FAILED:
                    loadFailed();
                    break;
                case REQUEST_NOTHING:
                    noCoupons();
                    break;
            }
        }
    };

    //回调方法
    @Override
    public void onPositiveCallBack() {
        // The positive button posts SWITCH_TO_GROUPON_LIST and closes this screen without setting
        // a result.
        EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.SWITCH_TO_GROUPON_LIST));
        finish();
    }

    //回调方法
    @Override
    public void onNegativeCallBack() {

    }

    //返回时设置结果
    @Override
    public void finish(View v) {
        // Result 0 with RESULT_OK tells the caller no coupon was picked, as opposed to result 1
        // from the item click.
        Intent intent = new Intent();

        intent.putExtra("result", 0);

        setResult(RESULT_OK, intent);
        super.finish(v);
    }

    /**
     * 绑定优惠券
     */
    public void bindCoupon() {
        // Opens the bind screen under BIND_COUPON; its answer is handled in onActivityResult.
        PageJumpingManager.jumpAnyWayForResult(
                this,
                CouponBindActivity.class,
                BIND_COUPON);
    }

    //优惠券列表适配器
    class CouponsListAdapter extends BaseAdapter {
        /**
         * Keeps the list reference given at construction; in-place changes appear after
         * notifyDataSetChanged, but a replaced listCoupons needs a new adapter.
         */
        private ArrayList<CouponModel> coupons;
        private LayoutInflater layoutInflater;

        public CouponsListAdapter(ArrayList<CouponModel> coupons) {
            this.coupons = coupons;
            layoutInflater = LayoutInflater.from(CouponListActivity.this);
        }

        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Object getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Recycled rows carry their ViewHolder in the tag, so the view lookups run only once
            // per row view.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.mine_coupons_list_layout, null);

                viewHolder.tvPriceText = ((TextView) convertView.findViewById(R.id.tv_price));
                viewHolder.tvNameText = ((TextView) convertView.findViewById(R.id.tv_name));
                viewHolder.tvEnoughText = ((TextView) convertView.findViewById(R.id.tv_condition));
                viewHolder.tvCategoryText = ((TextView) convertView.findViewById(R.id.tv_category));
                viewHolder.tvClinicText = ((TextView) convertView.findViewById(R.id.tv_usehospital));
                viewHolder.ivImageBg = ((ImageView) convertView.findViewById(R.id.iv_image_bg));
                viewHolder.tvValidTimeText = ((TextView) convertView.findViewById(R.id.tv_validtime));
                viewHolder.ivFlagImage = ((ImageView) convertView.findViewById(R.id.iv_flag));
                viewHolder.ivSelectorImage = ((ImageView) convertView.findViewById(R.id.iv_selector));
                viewHolder.tvMoneyUnit = ((TextView) convertView.findViewById(R.id.tv_unit));
                viewHolder.tvTypeName = ((TextView) convertView.findViewById(R.id.tv_type_name));
                viewHolder.tvCannotReason = ((TextView) convertView.findViewById(R.id.tv_reason));
                viewHolder.tvReasonText = ((TextView) convertView.findViewById(R.id.tv_reason_title));

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            CouponModel couponModel = coupons.get(position);

            if (couponModel.getIntCouponType() == 0x01) {
                viewHolder.tvTypeName.setText("代金券");
            } else if (couponModel.getIntCouponType() == 0x02) {
                viewHolder.tvTypeName.setText("体验券");
            }

            // The background first follows the used flag; in use mode the block further down
            // replaces it according to booIsCanBeUse.
            if (couponModel.getIntUsedFlag() == 0) {
                viewHolder.ivImageBg.setImageResource(R.drawable.coupon_enable_bg);
            } else {
                viewHolder.ivImageBg.setImageResource(R.drawable.coupon_disable_bg);
            }

            viewHolder.tvPriceText.setText("" + couponModel.getIntReduceMoney());

            viewHolder.tvNameText.setText(couponModel.getStrCouponName());

            // Type 2 shows its threshold as an upper limit and type 1 as a minimum, where a type-1
            // threshold of 0 means any amount.
            if (couponModel.getIntCouponType() == 2) {
                viewHolder.tvEnoughText.setText(couponModel.getIntEnoughMoney() + "元内可用");
            } else if (couponModel.getIntCouponType() == 1) {
                if (couponModel.getIntEnoughMoney() != 0) {
                    viewHolder.tvEnoughText.setText("满" + couponModel.getIntEnoughMoney() + "元可用");
                } else {
                    viewHolder.tvEnoughText.setText("任意金额可用");
                }
            }

            String strCategoryName = "";
            switch (couponModel.getIntCouponCategory()) {
                case 0x00:
                    strCategoryName = "全部类";
                    break;
                case 0x01:
                    strCategoryName = "爱牙团";
                    break;
                case 0x02:
                    strCategoryName = "预约";
                    break;
            }

            viewHolder.tvCategoryText.setText(strCategoryName);

            // Hospital id 0 means the coupon is valid at all clinics, so the stored hospital name
            // is not shown.
            if (couponModel.getIntHospitalId() == 0) {
                viewHolder.tvClinicText.setText("全部诊所");
            } else {
                viewHolder.tvClinicText.setText(couponModel.getStrHospitalName());
            }

            String startTime = couponModel.getStrBeginTime();
            String endTime = couponModel.getStrEndTime();
            viewHolder.tvValidTimeText.setText(startTime + "至" + endTime);

            int intFlag = couponModel.getIntUsedFlag();
            // Flag 0 (unused) is styled orange, with the selector shown only in use mode; flags 1
            // (used) and 2 (expired) are grey with a flag image and no selector.
            switch (intFlag) {
                case 0:
                    viewHolder.ivFlagImage.setVisibility(View.GONE);

                    if (intOpeFlag == COUPON_CHECK) {
                        viewHolder.ivSelectorImage.setVisibility(View.GONE);
                    } else {
                        viewHolder.ivSelectorImage.setVisibility(View.VISIBLE);
                        if (couponModel.isBooBeenChoose()) {
                            viewHolder.ivSelectorImage.setImageResource(R.drawable.coupon_selelctor_en);
                        } else {
                            viewHolder.ivSelectorImage.setImageResource(R.drawable.coupon_selector_dis);
                        }
                    }

                    viewHolder.tvMoneyUnit.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvPriceText.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvCategoryText.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvClinicText.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvNameText.setTextColor(getResources().getColor(R.color.black_level2));
                    break;
                case 1:
                    viewHolder.ivFlagImage.setVisibility(android.view.View.VISIBLE);
                    viewHolder.ivFlagImage.setImageResource(R.drawable.coupon_flag_used);

                    viewHolder.ivSelectorImage.setVisibility(View.GONE);

                    viewHolder.tvMoneyUnit.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvPriceText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvCategoryText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvClinicText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvNameText.setTextColor(getResources().getColor(R.color.black_level3));
                    break;
                case 2:
                    viewHolder.ivFlagImage.setVisibility(android.view.View.VISIBLE);
                    viewHolder.ivFlagImage.setImageResource(R.drawable.coupon_flag_past);

                    viewHolder.ivSelectorImage.setVisibility(View.GONE);

                    viewHolder.tvMoneyUnit.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvPriceText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvCategoryText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvClinicText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvNameText.setTextColor(getResources().getColor(R.color.black_level3));
                    break;
            }

            // Runs after the flag styling and overrides it: in use mode a coupon that failed the
            // price rules is greyed with its reason shown, even when it is unused.
            if (intOpeFlag == COUPON_USE) {
                viewHolder.tvCannotReason.setText(couponModel.getStrCannotUseReason());

                if (couponModel.isBooIsCanBeUse()) {
                    viewHolder.tvReasonText.setVisibility(View.GONE);
                    viewHolder.tvCannotReason.setVisibility(View.GONE);

                    viewHolder.ivImageBg.setImageResource(R.drawable.coupon_enable_bg);

                    viewHolder.tvMoneyUnit.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvTypeName.setTextColor(getResources().getColor(R.color.black_level2));
                    viewHolder.tvPriceText.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvCategoryText.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvClinicText.setTextColor(getResources().getColor(R.color.orange_coupon));
                    viewHolder.tvNameText.setTextColor(getResources().getColor(R.color.black_level2));

                } else {
                    viewHolder.tvReasonText.setVisibility(View.VISIBLE);
                    viewHolder.tvCannotReason.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvCannotReason.setVisibility(View.VISIBLE);

                    viewHolder.ivSelectorImage.setVisibility(View.GONE);

                    viewHolder.ivImageBg.setImageResource(R.drawable.coupon_disable_bg);

                    viewHolder.tvMoneyUnit.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvTypeName.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvPriceText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvCategoryText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvClinicText.setTextColor(getResources().getColor(R.color.black_level3));
                    viewHolder.tvNameText.setTextColor(getResources().getColor(R.color.black_level3));
                }
            } else {
                // Browse mode never shows a reason, since sortListByUse did not run and no reason
                // was set.
                viewHolder.tvReasonText.setVisibility(View.GONE);
                viewHolder.tvCannotReason.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds one row's looked-up views so getView can rebind a recycled row without searching
         * its layout again.
         */
        class ViewHolder {
            TextView tvPriceText;
            TextView tvNameText;
            TextView tvEnoughText;
            TextView tvCategoryText;
            TextView tvClinicText;
            TextView tvValidTimeText;

            TextView tvMoneyUnit;
            TextView tvTypeName;
            TextView tvCannotReason;
            TextView tvReasonText;

            ImageView ivImageBg;
            ImageView ivFlagImage;
            ImageView ivSelectorImage;
        }
    }
}
