/*
 * Shows the details of a gift-pack exchange through the same load cycle as the points exchange
 * screen. It reads Intent extras, requests /user/showExchangeInfo, and lets parseData fill the
 * fields; a handler message then shows the detail or failure view in llContentLayout. Here the
 * price is a money amount read as a double. The goods row can also open GoodsDetailActivity for
 * the returned shop_id when the launching Intent allows it. ExchangeGiftSuccessActivity opens this
 * screen with jumping turned off.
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
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换礼包详情
 */
public class ExchangeGiftDetailActivity extends BaseActivity implements IRequestRespond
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
    // 兑换所需钱数
    private double dblGoodsPrice = 0;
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

    private ImageView ivGoodImg;
    private TextView tvGoodName;
    private TextView tvGoodPrice;
    private TextView tvExchangeTime;
    private TextView tvExchangeStatus;
    private TextView tvReceivePeople;
    private TextView tvReceiveAddress;
    private TextView tvDispatchInfo;
    private LinearLayout llActualInfo;
    private ImageView ivArrow;

    // 是否能跳至商城
    private boolean booCanJump2Shop = true;

    /**
     * The handler is built on the main thread with the activity, so its messages are handled on
     * the main looper; the network callbacks change views only through it.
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
                    // initContentView attaches the detail view and looks up the widgets and the
                    // goods row before fillContentData writes to them; the reverse order would hit
                    // null fields on the first success.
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
        // The outer layout is shared with the points exchange screen. Only the inflated detail
        // content differs (exchange_gift_detail_content).
        setContentView(R.layout.exchange_detail);
        this.getBundle();
        this.setTitleView();
        this.initLayout();

        this.startLoading();
        this.queryExchangeDetail();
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
        this.intExchangeId = intent.getIntExtra("intExchangeId", 0);
        this.strGoodsImg = intent.getStringExtra("strGoodsImg");
        this.intGoodsType = intent.getIntExtra("intGoodsType", 1);
        // booCanJump defaults to true when absent. ExchangeGiftSuccessActivity passes false, which
        // hides the arrow and disables the goods-row tap.
        this.booCanJump2Shop = intent.getBooleanExtra("booCanJump", true);
    }

    private void initLayout()
    {
        this.mLayoutInflater = LayoutInflater.from(this);
        this.llContentLayout = (LinearLayout)findViewById(R.id.ll_content_layout);
        // The content and failure views are inflated once with no parent and reused across
        // reloads.
        this.llContent = (LinearLayout)mLayoutInflater.inflate(R.layout.exchange_gift_detail_content, null);
        this.llFailedLayout = (LinearLayout)mLayoutInflater.inflate(R.layout.load_failed, null);
    }

    /**
     * 开始加载
     */
    private void startLoading()
    {
        // Clearing first makes the loading view the sole child in place of the detail or failure
        // view.
        this.llContentLayout.removeAllViews();
        this.llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败
     */
    private void loadFailed()
    {
        this.llContentLayout.removeAllViews();
        // Re-adding the reused failure view works only because removeAllViews has detached it; a
        // view that still has a parent cannot be added again.
        this.llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败时的重新加载
     * 
     * @param view
     */
    public void loadingAgain(View view)
    {
        this.startLoading();
        this.queryExchangeDetail();
    }

    /**
     * 加载成功，初始化content_view
     */
    private void initContentView()
    {
        // Clearing first detaches llContent from an earlier success, so adding it again does not
        // throw.
        this.llContentLayout.removeAllViews();
        this.llContentLayout.addView(llContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.ivGoodImg = (ImageView)llContent.findViewById(R.id.iv_good_image);
        this.ivArrow = (ImageView)llContent.findViewById(R.id.iv_arrow);
        this.tvGoodName = (TextView)llContent.findViewById(R.id.tv_good_name);
        this.tvGoodPrice = (TextView)llContent.findViewById(R.id.tv_good_price);
        this.tvExchangeTime = (TextView)llContent.findViewById(R.id.tv_exchange_time);
        this.tvExchangeStatus = (TextView)llContent.findViewById(R.id.tv_exchange_status);
        this.tvReceivePeople = (TextView)llContent.findViewById(R.id.tv_receive_people);
        this.tvReceiveAddress = (TextView)llContent.findViewById(R.id.tv_receive_address);
        this.tvDispatchInfo = (TextView)llContent.findViewById(R.id.tv_dispatch_info);
        this.llActualInfo = (LinearLayout)llContent.findViewById(R.id.ll_actual_info);
        // The goods row is found through the activity, not through llContent, so the lookup only
        // works because llContent was attached just above. Each success sets a new listener, which
        // replaces the previous one.
        findViewById(R.id.rl_good_info).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The flag and intGoodsId are read when the row is tapped, so the tap uses shop_id
                // from the latest reply.
                if (booCanJump2Shop)
                {
                    Intent intent = new Intent();
                    intent.putExtra("intGoodsId", intGoodsId);
                    intent.putExtra("intGoodsType", intGoodsType);
                    PageJumpingManager.jumpByJudgeLoginState(ExchangeGiftDetailActivity.this, GoodsDetailActivity.class, intent);
                }
            }
        });
        // The arrow is visible exactly when tapping the goods row will navigate.
        if (booCanJump2Shop)
        {
            ivArrow.setVisibility(View.VISIBLE);
        }
        else
        {
            ivArrow.setVisibility(View.GONE);
        }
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
        tvGoodName.setText(strGoodsName);
        // The price is the "money" field, a double as the gift screens read it: 4.99 shows "￥4.99".
        tvGoodPrice.setText("￥" + dblGoodsPrice);
        tvExchangeTime.setText(strExchangeTime);
        // Only statuses 0 and 1 set text; other values leave the existing text.
        switch (intExchangeStatus)
        {
            case 0:
                tvExchangeStatus.setText("兑换成功");
                break;
            case 1:
                tvExchangeStatus.setText("已发货");
                break;
        }
        // The goods type comes from the Intent. Type 0 hides the recipient and shipping block,
        // type 1 fills it, and other values leave its visibility unchanged.
        switch (intGoodsType)
        {
            case 0:
                llActualInfo.setVisibility(View.GONE);
                break;
            case 1:
            	llActualInfo.setVisibility(View.VISIBLE);
                tvReceivePeople.setText(strReceivePeople + "   " + strPhoneNumber);
                // Each ### in the stored address becomes a dash, so A###B###C shows as A-B-C.
                tvReceiveAddress.setText(strReceiveAddress.replace("###","-"));
                // optString returns an empty string for a missing logistics key, so an unshipped
                // record shows the will-ship-soon message.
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
        // The path string sent here is the same key that parseData and onFailed match on.
        map.put("exchangeId", "" + this.intExchangeId);
        this.mRequestService.request(map, "/user/showExchangeInfo", this);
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
                // Only status 1 is success. Another number, or a missing status key that makes
                // getString throw, leads to the failure view.
                switch (Integer.parseInt(response.getString("status")))
                {
                    case 1:
                        // Missing keys in data give 0 or empty strings from the opt getters
                        // instead of throwing.
                        JSONObject jobExchangeInfo = response.optJSONObject("data");
                        this.strGoodsName = jobExchangeInfo.optString("name");
                        this.dblGoodsPrice = jobExchangeInfo.optDouble("money");
                        this.strExchangeTime = jobExchangeInfo.optString("createTime");
                        this.intExchangeStatus = jobExchangeInfo.optInt("exchange_status");
                        this.strReceivePeople = jobExchangeInfo.optString("exchange_name");
                        // shop_id is stored as intGoodsId and is used only by the goods-row tap to
                        // open GoodsDetailActivity.
                        this.intGoodsId = jobExchangeInfo.optInt("shop_id");
                        this.strPhoneNumber = jobExchangeInfo.optString("exchange_tel");
                        this.strReceiveAddress = jobExchangeInfo.optString("exchange_address");
                        this.strDispatchCompany = jobExchangeInfo.optString("logistics");
                        this.strDispatchNumber = jobExchangeInfo.optString("wayBill");
                        // The success message follows all the field assignments, so the handler
                        // sees the whole record.
                        this.handler.sendEmptyMessage(QUERY_SUCCESS);
                        break;
                    default:
                        this.handler.sendEmptyMessage(QUERY_FAILED);
                        break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                this.handler.sendEmptyMessage(QUERY_FAILED);
            }
        }
        else
        {
            // A reply for any other path is treated as a failed load.
            this.handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl)
    {
        this.parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl)
    {
        // Failures for other paths are ignored and leave the current view showing.
        if (requestUrl.equals("/user/showExchangeInfo"))
            this.handler.sendEmptyMessage(QUERY_FAILED);
    }

}
