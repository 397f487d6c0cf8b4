/*
 * Shows the details of one points exchange. It reads the exchange id, goods image and goods type
 * from the launching Intent, shows a loading view, and asks the server for the record at
 * /user/showExchangeInfo. The reply arrives through onSuccess or onFailed: parseData copies the
 * record into the activity's fields, then a message to the handler puts either the filled detail
 * view or the failure view in the content area. The loading, failure and detail views take turns
 * as the only child of llContentLayout, and loadingAgain starts the same cycle again from the
 * failure view.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换商品详情
 */
public class ExchangeDetailActivity extends BaseActivity implements IRequestRespond
{
    // 网络请求service
    private RequestService mRequestService = RequestService.getInstance();

    private LayoutInflater mLayoutInflater;
    /**
     * Message codes for the handler; each reply to the detail request sends one of them.
     */
    private static final int QUERY_SUCCESS = 0;
    private static final int QUERY_FAILED = 1;

    // 兑换id
    private int intExchangeId = 0;
    // 商品id
    private int intGoodsId = 0;
    // 商品类型
    private int intGoodsType = 1;
    // 商品名称
    private String strGoodsName = "";
    // 兑换所用积分或京豆个数
    private int intGoodsPrice = 0;
    // 兑换时间
    private String strExchangeTime = "";
    // 兑换状态
    private int intExchangeStatus = 0;
    // 收货人姓名
    private String strReceivePeople = "";
    // 收货人地址
    private String strReceiveAddress = "";
    // 收货人联系方式
    private String strPhoneNumber = "";
    // 商品image
    private String strGoodsImg = "";
    // 运输公司
    private String strDispatchCompany = "";
    // 运单编号
    private String strDispatchNumber = "";

    private LinearLayout llContentLayout;
    private LinearLayout llContent;
    private LinearLayout llFailedLayout;

    private RelativeLayout rlJDExchange;
    private TextView tvJDCount;
    private ImageView ivGoodImg;
    private TextView tvGoodName;
    private TextView tvGoodPrice;
    private TextView tvJDDescription;
    private TextView tvExchangeTime;
    private TextView tvExchangeStatus;
    private TextView tvReceivePeople;
    private TextView tvReceiveAddress;
    private TextView tvDispatchInfo;
    private LinearLayout llActualInfo;

    // 是否能跳至商城
    private boolean booCanJump2Shop = true;

    /**
     * The handler is created while the activity is being built on the main thread, so
     * handleMessage runs on the main looper and all view changes happen there, whatever thread
     * delivers the network callback.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case QUERY_SUCCESS:
                    // initContentView must run before fillContentData, because it attaches
                    // llContent and looks up the widgets that fillContentData writes to; on the
                    // first success those fields are still null until it runs.
                    initContentView();
                    fillContentData();
                    break;
                case QUERY_FAILED:
                    loadFailed();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_detail);
        // Extras must be read before the query, since queryExchangeDetail sends intExchangeId;
        // without the extra the request asks for exchangeId 0.
        getBundle();
        setTitleView();
        initLayout();

        startLoading();
        queryExchangeDetail();
    }

    @Override
    public void setTitleView()
    {
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.exchangeDetail));
    }

    private void getBundle()
    {
        Intent intent = this.getIntent();
        // Missing extras fall back to defaults: id 0, goods type 1 (which shows the shipping
        // block), and jumping allowed; strGoodsImg becomes null when its extra is absent.
        intExchangeId = intent.getIntExtra("intExchangeId", 0);
        strGoodsImg = intent.getStringExtra("strGoodsImg");
        intGoodsType = intent.getIntExtra("intGoodsType", 1);
        booCanJump2Shop = intent.getBooleanExtra("booCanJump", true);
    }

    private void initLayout()
    {
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout)findViewById(R.id.ll_content_layout);
        // Both layouts are inflated once with no parent and reused on every load cycle.
        llContent = (LinearLayout)mLayoutInflater.inflate(R.layout.exchange_detail_content, null);
        llFailedLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.load_failed, null);
    }

    /**
     * 开始加载
     */
    private void startLoading()
    {
        // Clearing first makes the loading view replace whichever state view was showing, so
        // llContentLayout holds one child at a time.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败
     */
    private void loadFailed()
    {
        llContentLayout.removeAllViews();
        // The reused failure view can be added again only because removeAllViews has detached it;
        // adding a view that still has a parent throws IllegalStateException.
        llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败时的重新加载
     * 
     * @param view
     */
    public void loadingAgain(View view)
    {
        startLoading();
        queryExchangeDetail();
    }

    /**
     * 加载成功，初始化content_view
     */
    private void initContentView()
    {
        // Clearing first also detaches llContent if an earlier success already added it, so
        // addView does not throw on a second success.
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Widgets are looked up inside llContent, so they resolve even though it was inflated with
        // no parent.
        rlJDExchange = (RelativeLayout)llContent.findViewById(R.id.rl_jd_exchange);
        tvJDCount = (TextView)llContent.findViewById(R.id.tv_jd_count);
        ivGoodImg = (ImageView)llContent.findViewById(R.id.iv_good_image);
        tvGoodName = (TextView)llContent.findViewById(R.id.tv_good_name);
        tvGoodPrice = (TextView)llContent.findViewById(R.id.tv_good_price);
        tvExchangeTime = (TextView)llContent.findViewById(R.id.tv_exchange_time);
        tvExchangeStatus = (TextView)llContent.findViewById(R.id.tv_exchange_status);
        tvReceivePeople = (TextView)llContent.findViewById(R.id.tv_receive_people);
        tvJDDescription = (TextView)llContent.findViewById(R.id.tv_jd_description);
        tvReceiveAddress = (TextView)llContent.findViewById(R.id.tv_receive_address);
        tvDispatchInfo = (TextView)llContent.findViewById(R.id.tv_dispatch_info);
        llActualInfo = (LinearLayout)llContent.findViewById(R.id.ll_actual_info);
    }

    /**
     * 填充数据至view
     */
    private void fillContentData()
    {
        ImageLoader.getInstance().displayImage(
                ImageOperator.getRectZoomImageUrl(strGoodsImg, ScreenManager.dp2Px(70), ScreenManager.dp2Px(70)),
                ivGoodImg,
                ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
        // The JD-bean block appears only when shop_id from the reply equals 1. The bean count is
        // the points halved by integer division, so 301 points shows 150京豆. Nothing here hides the
        // block, so otherwise its visibility is whatever the layout sets.
        if (intGoodsId == 1)
        {
            tvJDDescription.setVisibility(View.VISIBLE);
            rlJDExchange.setVisibility(View.VISIBLE);
            tvJDCount.setText(intGoodsPrice / 2 + "京豆");
        }
        tvGoodPrice.setText(intGoodsPrice + "积分");
        tvGoodName.setText(strGoodsName);
        tvExchangeTime.setText(strExchangeTime);
        // Only statuses 0 and 1 set text; any other value leaves what the layout or an earlier
        // fill put there.
        switch (intExchangeStatus)
        {
            case 0:
                tvExchangeStatus.setText("兑换成功");
                break;
            case 1:
                tvExchangeStatus.setText("已发货");
                break;
        }
        // The goods type comes from the launching Intent, not from the reply. Type 0 hides the
        // recipient and shipping block, type 1 fills it, and any other value leaves its visibility
        // unchanged.
        switch (intGoodsType)
        {
            case 0:
                llActualInfo.setVisibility(View.GONE);
                break;
            case 1:
                llActualInfo.setVisibility(View.VISIBLE);
                tvReceivePeople.setText(strReceivePeople + "   " + strPhoneNumber);
                // Each ### between the stored address parts is shown as a dash, so A###B###C
                // becomes A-B-C.
                tvReceiveAddress.setText(strReceiveAddress.replace("###","-"));
                // optString gives an empty string when logistics is missing, so a record with no
                // carrier shows the will-ship-soon message instead of blank carrier and waybill
                // lines.
                if (strDispatchCompany.equals(""))
                {
                    tvDispatchInfo.setText("我们会尽快为您发货");
                }
                else
                {
                    String strDispatchCompany = this.strDispatchCompany;
                    String strDispatchNumber = this.strDispatchNumber;
                    tvDispatchInfo.setText("承运公司：" + strDispatchCompany + "\n运单编号：" + strDispatchNumber);
                }
                break;
        }
    }

    /**
     * 查询兑换详情
     */
    private void queryExchangeDetail()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // The id travels as a decimal string. The path string is also the key that parseData and
        // onFailed compare against.
        map.put("exchangeId", "" + intExchangeId);
        mRequestService.request(map, "/user/showExchangeInfo", this);
    }

    /**
     * 解析数据
     * 
     * @param response
     */
    private void parseData(JSONObject response, String requestUrl)
    {
        if (requestUrl.equals("/user/showExchangeInfo"))
        {
            try
            {
                // Only status 1 counts as success. Any other number, or a missing status key that
                // makes getString throw, shows the failure view.
                switch (Integer.parseInt(response.getString("status")))
                {
                    case 1:
                        // The opt getters return 0 or an empty string for missing keys instead of
                        // throwing, so a sparse record still takes the success path, with
                        // defaults.
                        JSONObject jobExchangeInfo = response.optJSONObject("data");
                        intGoodsId = jobExchangeInfo.optInt("shop_id");
                        strGoodsName = jobExchangeInfo.optString("name");
                        intGoodsPrice = jobExchangeInfo.optInt("exchange_integral");
                        strExchangeTime = jobExchangeInfo.optString("createTime");
                        intExchangeStatus = jobExchangeInfo.optInt("exchange_status");
                        strReceivePeople = jobExchangeInfo.optString("exchange_name");
                        strPhoneNumber = jobExchangeInfo.optString("exchange_tel");
                        strReceiveAddress = jobExchangeInfo.optString("exchange_address");
                        strDispatchCompany = jobExchangeInfo.optString("logistics");
                        strDispatchNumber = jobExchangeInfo.optString("wayBill");
                        // The message is sent only after every field is assigned, so the handler
                        // reads a complete record.
                        handler.sendEmptyMessage(QUERY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_FAILED);
                        break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_FAILED);
            }
        }
        else
        {
            // A reply for any other path is treated as a failure of this screen's load.
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl)
    {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl)
    {
        // Failures for other paths are ignored, and the current view stays in place.
        if (requestUrl.equals("/user/showExchangeInfo"))
            handler.sendEmptyMessage(QUERY_FAILED);
    }

}
