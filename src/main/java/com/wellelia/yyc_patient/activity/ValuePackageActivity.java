/*
 * Shows the detail page of one gift package and lets the user claim it or share it to WeChat.
 * onCreate reads the gift id from the intent, builds the dialogs and the WeChat API, then requests
 * "/user/showShopInfo". The response arrives in onSuccess or onFailed; parseData copies the fields
 * into the activity's fields and posts a message to mHandler. mHandler then swaps llContentLayout
 * to the filled content view or to the failure view. Claiming opens SubmitGiftOrderActivity for a
 * result, and a RESULT_OK return triggers a fresh query so the exchange state shown is current.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IShareWay;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the request callback, the click listener for the title share icon, the claim
 * button and the record link, and the share-dialog callback that ShareDialog invokes.
 */
public class ValuePackageActivity extends BaseActivity implements IRequestRespond,View.OnClickListener,IShareWay
{
	
	private LayoutInflater mLayoutInflater;
	
	private LinearLayout llContentLayout;
	private RelativeLayout llContent;
	private LinearLayout llFailedLayout;
	private TextView tvRecord;
	
	private TextView tvGiftName;
	private TextView tvGiftPrice;
	private TextView tvGiftDescription;
	private ImageView ivGiftImage;
	private Button btnExchangeNow;
	
	private Dialog dlgLoading;
    private Dialog dlgShare;
	
	
	/**
	 * Message codes for mHandler; QUERY_DETAIL_AGAIN is instead the request code passed when
	 * opening the order page.
	 */
	private final int QUERY_GIFT_SUCCESS = 0;
	private final int QUERY_GIFT_FAILED = 1;
	private final int QUERY_DETAIL_AGAIN = 100;
	
	/**
	 * Gift id read from the "intGiftId" extra; it stays 0 when the extra is absent, and is then
	 * sent as shopId "0".
	 */
	private int intGiftId = 0;
	
	private String strGiftName;
	private String strGiftDescription;
	private String strGiftImageUrl;
	private double dblGiftPrice = 0;
	/**
	 * Number of times this user has exchanged the gift; any value above 0 disables the claim
	 * button and blocks goToPay.
	 */
	private int intExchangeCount = 0;
	private int intGiftType = 0;
	
	private String strReceiveAddress;
	private String strPhoneNumber;
	private String strReceivePeople;
	/**
	 * Parsed from the top-level "exchange_id" of the response, not from "data"; 0 when that value
	 * is empty.
	 */
	private int intExchangeId = 0;

	//////////////////////share/////////////////

    public static final int SHARE2FRIEND=0;
    public static final int SHARE2CIRCLE=1;

    private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.value_package);
		setTitleView();
		
		// The gift id must be read before queryGoodsDetail builds its parameters, and the views
		// must be inflated before a response can reach showContent.
		getBundle();
		initLoadingDialog();
        initShareSdk();
        initdlgShare();
		initLayout();
		showLoadingDialog();
		queryGoodsDetail();
	}

    @Override
    public void setTitleView(){
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("会员礼包");
        ImageView ivShare = (ImageView) findViewById(R.id.iv_title_right);
        ivShare.setVisibility(View.VISIBLE);
        ivShare.setImageResource(R.drawable.share);
        ivShare.setOnClickListener(this);
    }
	
	private void getBundle()
	{
		intGiftId = getIntent().getIntExtra("intGiftId", 0);
	}
	
	private void initLayout()
	{
		mLayoutInflater = LayoutInflater.from(this);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		// Inflated once with no parent, so showContent can attach the same view again after each
		// query and reuse its child views.
		llContent = (RelativeLayout) mLayoutInflater.inflate(R.layout.value_package_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

        // Re-queries each time the activity returns to the foreground, so the exchange state stays
        // current after visiting other pages.
        queryGoodsDetail();
}

    private void initShareSdk() {
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    private void initdlgShare() {
        dlgShare=new ShareDialog(ValuePackageActivity.this,this);
        Window dialogWindow = dlgShare.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Stretches the share dialog across the full screen width, with its height following its
        // content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

	private void initLoadingDialog()
	{
		dlgLoading = LoadingDialog.createLoadingDialog(this);
	}
	
	private void showContent()
	{
		// Each state swaps in its own view; clearing first keeps only one child in the container.
		llContentLayout.removeAllViews();
		llContentLayout.addView(llContent,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		tvGiftName = (TextView) findView(R.id.tv_gift_name);
		tvGiftPrice = (TextView) findView(R.id.tv_gift_price);
		tvGiftDescription = (TextView) findView(R.id.tv_gift_description);
		ivGiftImage = (ImageView) findView(R.id.iv_gift);
		btnExchangeNow = (Button) findView(R.id.btn_exchange_now);
		tvRecord = (TextView)findViewById(R.id.tv_record);
		tvRecord.setOnClickListener(this);
		// The image URL is requested cropped to the screen width by 150dp, with the loading banner
		// shown until it arrives.
		ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(strGiftImageUrl, ScreenManager.getScreenWidth(), ScreenManager.dp2Px(150)), ivGiftImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_banner_home));
		tvGiftName.setText(strGiftName);
		// The description is parsed as HTML, so server markup renders as formatted text.
		tvGiftDescription.setText(Html.fromHtml(strGiftDescription));
		// Double concatenation gives, e.g., 4.99 → "￥4.99" and 1.0 → "￥1.0".
		tvGiftPrice.setText("￥" + dblGiftPrice);
		// For count 1 the button turns grey, reads "已兑换" and stops taking clicks; for count 0 it
		// reads "马上领取" and routes to onClick.
		if(intExchangeCount > 0)
		{
			btnExchangeNow.setBackgroundResource(R.drawable.button_disabled);
			btnExchangeNow.setText("已兑换");
			btnExchangeNow.setClickable(false);
		}
		else
		{
			btnExchangeNow.setBackgroundResource(R.drawable.button_enabled);
			btnExchangeNow.setText("马上领取");
			btnExchangeNow.setClickable(true);
			btnExchangeNow.setOnClickListener(this);
		}
		// The record link is offered only after an exchange exists.
		if (intExchangeCount != 0){
			tvRecord.setVisibility(View.VISIBLE);
		}else {
			tvRecord.setVisibility(View.GONE);
		}
	}
	
	private void loadFailed()
	{
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	private void startLoading()
	{
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this),ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Its public (View) signature is the form an XML onClick attribute requires; it resets the
	 * container to the loading view and re-sends the query.
	 */
	public void loadingAgain(View view)
	{
		startLoading();
		queryGoodsDetail();
	}
	
	private void queryGoodsDetail()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("shopId", "" + intGiftId);
		map.put("uid", "" + PersonalModel.getInstance().getIntUserId());
		// The result comes back asynchronously through onSuccess or onFailed, tagged with this
		// same path.
		RequestService.getInstance().request(map, "/user/showShopInfo",this);
	}

	/**
	 * Created during construction, so handleMessage runs on the thread that created the activity;
	 * the parse step only posts codes and all view changes happen here.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case QUERY_GIFT_SUCCESS:
				dismissLoadingDialog();
				showContent();
				break;
			case QUERY_GIFT_FAILED:
				dismissLoadingDialog();
				loadFailed();
				break;
			default:
				break;
			}
		}
		
	};
	
	private void parseData(JSONObject response, String requestUrl)
	{
		if (requestUrl.equals("/user/showShopInfo"))
		{
			try 
			{
				// Only status 1 counts as success; any other status, a missing field, or a reply
				// for another path leads to the failure view.
				int statusCode = Integer.parseInt(response.getString("status"));
				switch(statusCode)
				{
				case 1:
					JSONObject jobGoods = response.optJSONObject("data");
					strGiftImageUrl = jobGoods.optString("filename");
					strGiftName = jobGoods.optString("name");
					dblGiftPrice = jobGoods.optDouble("money");
					intGiftType = jobGoods.optInt("shop_type");
					intExchangeCount = jobGoods.optInt("count");
					strReceiveAddress = jobGoods.optString("address");
					strReceivePeople = jobGoods.optString("uName");
					strPhoneNumber = jobGoods.optString("tel");
					strGiftDescription = jobGoods.optString("content");
					// Example: "12" gives id 12; an empty value gives 0.
					String exchangeId = response.optString("exchange_id");
					if (!exchangeId.equals("")){
						intExchangeId = Integer.parseInt(exchangeId);
					}else {
						intExchangeId = 0;
					}
					mHandler.sendEmptyMessage(QUERY_GIFT_SUCCESS);
					break;
				default:
					mHandler.sendEmptyMessage(QUERY_GIFT_FAILED);
					break;
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
				mHandler.sendEmptyMessage(QUERY_GIFT_FAILED);
			}
		}
		else 
		{
			mHandler.sendEmptyMessage(QUERY_GIFT_FAILED);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.iv_title_right:
				showdlgShare();
				break;
		case R.id.btn_exchange_now:
			// The count is checked again here, so a stale click still only shows the
			// once-per-person toast.
			if(intExchangeCount > 0)
			{
				toastInfo("每人仅限兑换一次");
			}
			else
				goToPay();
			break;
		case R.id.tv_record:
			Intent intent = new Intent();
			intent.putExtra("intExchangeId", intExchangeId);
			intent.putExtra("strGoodsImg",strGiftImageUrl);
			intent.putExtra("intGoodsType",intGiftType);
			// Opens the exchange detail page through the login check, passing the exchange id,
			// image and type.
			intent.putExtra("booCanJump",false);
			PageJumpingManager.jumpByJudgeLoginState(this, ExchangeGiftDetailActivity.class, intent);
			break;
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
		// Failures of other paths are ignored; only the gift query switches to the failure view.
		if (requestUrl.equals("/user/showShopInfo"))
			mHandler.sendEmptyMessage(QUERY_GIFT_FAILED);
	}

	private void goToPay()
	{
		Intent intent = new Intent();
		// Only a Beijing address is passed on as the default receive address
		if (strReceiveAddress != null && (!"".equals(strReceiveAddress)) && strReceiveAddress.length() >= 3){
			if (strReceiveAddress.substring(0,3).equals("北京市")){
				intent.putExtra("strReceiveAddress", strReceiveAddress);
			}else {
				intent.putExtra("strReceiveAddress", "");
			}
		}else {
			intent.putExtra("strReceiveAddress", "");
		}
		intent.putExtra("intGiftId", intGiftId);
		intent.putExtra("intGiftType", intGiftType);
		intent.putExtra("strUserName", strReceivePeople);
		intent.putExtra("strPhoneNumber",strPhoneNumber);
		intent.putExtra("intExchangeId", intExchangeId);
		intent.putExtra("strGiftImageUrl", strGiftImageUrl);
		intent.putExtra("dblGiftPrice", dblGiftPrice);
		// Opened for a result with QUERY_DETAIL_AGAIN, which onActivityResult uses to reload after
		// a successful order.
		PageJumpingManager.jumpForResultByLoginState(this, SubmitGiftOrderActivity.class, QUERY_DETAIL_AGAIN, intent);
	}
	
	private void dismissLoadingDialog()
	{
		// The show and dismiss helpers check isShowing first, so repeated calls do nothing.
		if (dlgLoading.isShowing())
			dlgLoading.dismiss();
	}
	
	private void showLoadingDialog()
	{
		if (!dlgLoading.isShowing())
			dlgLoading.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled order page leaves the current view as it is; only RESULT_OK with the
		// matching request code reloads.
		if (resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
			case QUERY_DETAIL_AGAIN:
				startLoading();
				queryGoodsDetail();
				break;
			}
		}
	}

    private void showdlgShare(){
        if (dlgShare!=null && !dlgShare.isShowing()){
            dlgShare.show();
        }
    }

    private void dismissdlgShare(){
        if (dlgShare!=null && dlgShare.isShowing()){
            dlgShare.dismiss();
        }
    }

    @Override
    public void share2friends(){
        // Sharing needs the WeChat app. When it is installed, the share score in PersonalModel is
        // set to 0. The dialog closes in both cases.
        if (api.isWXAppInstalled()){
            shareInfo(SHARE2FRIEND);
            PersonalModel.getInstance().setIntShareGetScore(0);
        }else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    @Override
    public void share2circle(){
        if (api.isWXAppInstalled()){
            PersonalModel.getInstance().setIntShareGetScore(0);
            shareInfo(SHARE2CIRCLE);
        }else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    /**
     * currentUid equal to SHARE2FRIEND sends to a chat session; any other value posts to the
     * timeline.
     */
    public void shareInfo(int currentUid) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.dental-gift.example/wx/ValuePackage?shopId=" + intGiftId;
        webpage.extInfo = "下载链接";
        WXMediaMessage msg = null;
        // The thumbnail, title and description depend on the gift id. Only these two ids get a
        // built message; for any other id msg remains null.
        if (intGiftId == 28) {
            msg = new WXMediaMessage(webpage);
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.drawable.gift_icon);
            msg.setThumbImage(thumb);
            msg.description = "乐牙会员福利，神秘大礼包只需一元即可领取";
            msg.title = strGiftName;
        }else if (intGiftId == 29){
            msg = new WXMediaMessage(webpage);
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.drawable.gift_icon_5yuan);
            msg.setThumbImage(thumb);
            msg.description = "乐牙注册会员仅需4.99元即可获得“乐牙50元洗牙体验券”！";
            msg.title = "乐牙会员专享福利";
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the type followed by the current milliseconds, which lets the
        // response be matched to this request.
        req.transaction = buildTransaction("webpage");
        req.scene = currentUid==0? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        req.message =msg;
        api.sendReq(req);

    }

    private String buildTransaction(final String type) {
        // A null type yields the milliseconds alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
