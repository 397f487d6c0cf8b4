/*
 * Builds a group-buying home screen. onCreateView shows a loading view and sends one request to
 * "/user/showTeethPage". The RequestService reply goes to onSuccess or onFailed. parseData
 * rebuilds the ad, groupon and group-buying lists from the JSON, then posts a message code to the
 * Handler. The Handler replaces the content area with the filled content, the failure view or the
 * no-data view. showContent builds its rows from those lists, so it must run only after parseData
 * has filled them. Category tiles, list rows and ad pages each open another activity through
 * PageJumpingManager.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IViewPagerClickListener;
import com.wellelia.yyc_patient.model.GroupBuyingModel;
import com.wellelia.yyc_patient.model.GrouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.adBar.AdBarController;
import com.wellelia.yyc_patient.weight.myView.MyScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IRequestRespond for network replies, View.OnClickListener for the category tiles and
 * headers, and IViewPagerClickListener for taps on ad pages.
 */
public class FragmentGroupon extends Fragment implements IRequestRespond,View.OnClickListener,IViewPagerClickListener{
	private LinearLayout llContentLayout,llHotRecommondLayout,llGrouponPlant, llGrouponWash,llGrouponWhitening,llGrouponRepair,
						llGrouponFill,llGrouponOther,llGrouponOpsigenes,llRecommondClinic,llFailedLayout,llGrouponCorrect,llContent;
	private LayoutInflater mLayoutInflater;
	private TextView tvNoDataLayout;
	/**
	 * Message codes that parseData and onFailed post to the handler, one code for each screen
	 * state the handler can show.
	 */
	private final int QUERY_SUCCESS=0;
	private final int QUERY_FAILED=1;
	private final int QUERY_NULL=2;
	private MyScrollView msvGroup;

	/**
	 * Filled by parseData, which clears each list before refilling it, and read when showContent
	 * builds the views.
	 */
	private ArrayList<GrouponModel> listGroupons=new ArrayList<GrouponModel>();
	/**
	 * listAdImages and listAdHerf are filled from the "carousel" and "href" arrays. onClick(int)
	 * uses a pager index to read listAdHerf.
	 */
	private ArrayList<String> listAdImages=new ArrayList<String>();
	private ArrayList<String> listAdHerf=new ArrayList<String>();
	private ArrayList<GroupBuyingModel> listGroup=new ArrayList<GroupBuyingModel>();


	private RelativeLayout rlHotRecommond;
	private RequestService mRequestService=RequestService.getInstance();
	private AdBarController mAdBarController1;
	private boolean boolIsFirstRequest;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false because the fragment's returned view is
		// attached by the fragment manager.
		View mView = inflater.inflate(R.layout.groupon, container, false);
		setTitleView(mView);
		initLayout(mView);
		// The loading view is put in place before the request starts, so the area is not empty
		// while the reply is pending.
		startLoading();
		queryGroupon();
		return mView;

	}


	private void setTitleView(View view){               //设置头部标题栏
		((TextView) view.findViewById(R.id.tv_title)).setText("爱牙团");
		view.findViewById(R.id.iv_title_left).setVisibility(View.GONE);
	}

	public void initLayout(View parentView) {
		mLayoutInflater = LayoutInflater.from(getActivity());
		// The content, failure and no-data views are inflated once with no parent and reused. Each
		// state change removes all children of llContentLayout before adding one of them.
		llContent = (LinearLayout) mLayoutInflater.inflate(
				R.layout.groupon_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
		llContentLayout = (LinearLayout) parentView
				.findViewById(R.id.ll_content_layout);

		tvNoDataLayout = (TextView) mLayoutInflater.inflate(
				R.layout.loading_null, null);
	}

	private void startLoading(){               //显示正在加载界面
		llContentLayout.removeAllViews();
		// -1 for both width and height means MATCH_PARENT.
		llContentLayout.addView(ViewLoader.getLoadingView(getActivity()), -1, -1);
	}

	/**
	 * Reached only through the handler after a status-1 reply, by which point parseData has
	 * rebuilt all three lists.
	 */
	public void showContent() {                //显示正常内容
		llContentLayout.removeAllViews();
		llContentLayout.addView(llContent, -1, -1);

		llHotRecommondLayout = (LinearLayout) llContent
				.findViewById(R.id.ll_hot_recommond_layout);
		llGrouponWash=(LinearLayout)llContent.findViewById(R.id.ll_groupon_wash);
		llGrouponPlant=(LinearLayout)llContent.findViewById(R.id.ll_groupon_plant);
		llGrouponWhitening=(LinearLayout)llContent.findViewById(R.id.ll_groupon_whitening);
		llGrouponRepair=(LinearLayout)llContent.findViewById(R.id.ll_groupon_repair);
		llGrouponCorrect=(LinearLayout)llContent.findViewById(R.id.ll_groupon_correct);
		llGrouponFill=(LinearLayout)llContent.findViewById(R.id.ll_groupon_fill);
		llGrouponOther=(LinearLayout)llContent.findViewById(R.id.ll_groupon_other);
		llGrouponOpsigenes=(LinearLayout)llContent.findViewById(R.id.ll_groupon_opsigenes);

		rlHotRecommond=(RelativeLayout)llContent.findViewById(R.id.rl_hot_recommond);
		llRecommondClinic=(LinearLayout)llContent.findViewById(R.id.ll_recommond_clinic);

		llGrouponWash.setOnClickListener(this);
		llGrouponPlant.setOnClickListener(this);
		llGrouponWhitening.setOnClickListener(this);
		llGrouponRepair.setOnClickListener(this);
		llGrouponFill.setOnClickListener(this);
		llGrouponOther.setOnClickListener(this);
		llGrouponOpsigenes.setOnClickListener(this);
		llGrouponCorrect.setOnClickListener(this);
		rlHotRecommond.setOnClickListener(this);
		llRecommondClinic.setOnClickListener(this);
		// The ad bar receives listAdImages as parseData left it, and page taps come back to
		// onClick(int) of this fragment.
		mAdBarController1 = new AdBarController(getActivity(), (LinearLayout) llContent.findViewById(R.id.ll_groupon_ad_bar), listAdImages, R.drawable.loading_banner);
		mAdBarController1.setViewPagerClickListener(this);
		mAdBarController1.startScroll();

		llContent.findViewById(R.id.rl_group_list).setOnClickListener(this);

		addClinicData();    //添加团购项目数据
		addGroupInfo();

	}

	private void addClinicData(){                          //添加团购热推荐数据
		// Adds one inflated row per GrouponModel to the hot-recommend layout, each followed by a
		// divider line.
		for (final GrouponModel grouponModel:listGroupons) {
			RelativeLayout rlGroupon=(RelativeLayout)mLayoutInflater.inflate(R.layout.groupon_list_layout, null);
			ImageView ivHosImage=(ImageView) rlGroupon.findViewById(R.id.iv_hospital_image);
			ImageView ivHosFlag=(ImageView) rlGroupon.findViewById(R.id.iv_hospital_coupon_flag);
			TextView tvName=(TextView) rlGroupon.findViewById(R.id.tv_groupon_name);
			TextView tvPrice=(TextView) rlGroupon.findViewById(R.id.tv_now_price);
			TextView tvOldPrice=(TextView) rlGroupon.findViewById(R.id.tv_org_price);
			// OR-ing with the current flags keeps the existing paint flags and adds strike-through
			// for the original price.
			tvOldPrice.getPaint().setFlags(tvOldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);                      //设置文字中间横线
			TextView tvEndTime=(TextView) rlGroupon.findViewById(R.id.tv_end_time);
			TextView tvDistance=(TextView) rlGroupon.findViewById(R.id.tv_distance);
			TextView tvAlreadySold = (TextView) rlGroupon.findViewById(R.id.tv_already_sold);
			TextView tvBuyNow = (TextView)rlGroupon.findViewById(R.id.tv_buy_now);

			// The hospital image is requested cropped to 70dp by 70dp, converted to pixels by
			// ScreenManager.
			ImageLoader.getInstance().displayImage
					(ImageOperator.
									 getRectCropImageUrl(
											 grouponModel.getStrHospitalImageUrl(),
											 ScreenManager.dp2Px(70), ScreenManager.dp2Px(70)),
							 ivHosImage, ImageOperator.getDisplayImageOptions
									 (R.drawable.loading_thumb_rect)
					); //填充图片数据

			tvName.setText(grouponModel.getStrHospitalName()+"  "+grouponModel.getStrServiceName());
			tvPrice.setText("￥"+grouponModel.getIntGroupBuyingPrice());
			tvOldPrice.setText(""+grouponModel.getIntOrgPrice());
			// The sold count is completedNum plus appointNum from the reply. For example, 12 and
			// 30 show "已售: 42".
			tvAlreadySold.setText("已售: "+(grouponModel.getIntOrderedCount()+grouponModel.getIntOrderedOffsetCount()));
			// The flag is set by parseData: 0 means open, 1 means ended and 2 means full. Any
			// other value leaves the button as the layout defines it.
			switch (grouponModel.getIntFlag()){
				case 0:
					tvEndTime.setText("结束时间："+grouponModel.getStrEndTime());
					tvBuyNow.setText("马上团");
					tvBuyNow.setBackgroundColor(getResources().getColor(R.color.orange_light));
					break;
				case 1:
					tvEndTime.setText("已结束");
					tvBuyNow.setBackgroundColor(getResources().getColor(R.color.black_level4));
					tvBuyNow.setText("已结束");
					break;
				case 2:
					tvEndTime.setText("结束时间："+grouponModel.getStrEndTime());
					tvBuyNow.setBackgroundColor(getResources().getColor(R.color.black_level4));
					tvBuyNow.setClickable(false);
					tvBuyNow.setText("名额已满");

					break;
			}
			// A distance above 100 shows nothing. Otherwise DateHandler.remain2digit formats it
			// and "Km" is appended.
			if (grouponModel.getDblDistance()>100) {
				tvDistance.setText("");
			}else {
				tvDistance.setText(DateHandler.remain2digit(grouponModel.getDblDistance())+"Km");
			}
			if(grouponModel.isBooCanUseCoupon()){
				ivHosFlag.setVisibility(View.VISIBLE);     //显示  “ 可用卡券 图标”
			}else {
				ivHosFlag.setVisibility(View.GONE);
			}
			// Each listener captures its own final grouponModel, so the detail page receives that
			// row's sid and flag.
			rlGroupon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("sid",grouponModel.getIntServiceId());
					intent.putExtra("flag",grouponModel.getIntFlag());
					PageJumpingManager.jumpAnyWay(getActivity(),GrouponDetailActivity.class, intent);
				}
			});
			llHotRecommondLayout.addView(rlGroupon, -1, -2);
			addDividerLine();
		}


	}

	/**
	 * A new LinearLayout has horizontal orientation by default, so the group-buying items sit side
	 * by side inside the scroll view.
	 */
	private void addGroupInfo(){                  //添加团购详情信息

		LinearLayout llGroupContent = new LinearLayout(getActivity());

		msvGroup = (MyScrollView)llContent.findViewById(R.id.msvGroup);
		// The scroll view is cleared before refilling so a later successful reply does not stack a
		// second set of items.
		msvGroup.removeAllViews();

		if (listGroup.size() == 0) {
			msvGroup.setVisibility(View.GONE);
		}else {

			for (final GroupBuyingModel groupBuyingModel:listGroup) {
				LinearLayout llGroupBuying = (LinearLayout) mLayoutInflater.inflate(
						R.layout.groupon_group_layout, null);
				TextView tvName = (TextView) llGroupBuying.findViewById(R.id.tv_name);
				TextView tvPrice = (TextView) llGroupBuying.findViewById(R.id.tv_price);
				ImageView ivService = (ImageView) llGroupBuying.findViewById(R.id.iv_image);
				ivService.setScaleType(ImageView.ScaleType.FIT_XY);

				tvName.setText(groupBuyingModel.getStrServiceName());
				tvPrice.setText("￥" + groupBuyingModel.getIntGroupPrice());

				// With more than one item, every image is cropped to the scroll view's image
				// width. A single item uses the screen width minus 14dp. For example, a 1080px
				// screen where dp2Px(14) is 42 gives 1038px by dp2Px(150).
				if(listGroup.size()>1) {
					ImageLoader.getInstance().displayImage
							(ImageOperator.
									getRectCropImageUrl(groupBuyingModel.getStrHospitalImage(),
											msvGroup.getImageWidth(), ScreenManager.dp2Px(150)), //传入的宽高去掉间隔的宽度
									ivService, ImageOperator.getDisplayImageOptions
											(R.drawable.loading_banner_home)
							); //填充图片数据
				}else{
					ImageLoader.getInstance().displayImage
							(ImageOperator.
											getRectCropImageUrl(groupBuyingModel.getStrHospitalImage(),
													ScreenManager.getScreenWidth()-ScreenManager.dp2Px(14), ScreenManager.dp2Px(150)), //传入的宽高去掉间隔的宽度
									ivService, ImageOperator.getDisplayImageOptions
											(R.drawable.loading_banner_home)
							); //填充图片数据
				}

				llGroupBuying.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("sid",groupBuyingModel.getIntServiceId());
						PageJumpingManager.jumpAnyWay(getActivity(),GroupBuyingDetailActivity.class, intent);
					}
				});
				// Each item's width comes from msvGroup.getIntChildLength(). Its height is -2,
				// which is WRAP_CONTENT.
				llGroupContent.addView(llGroupBuying, msvGroup.getIntChildLength(), -2);

			}
			msvGroup.addView(llGroupContent, -2, -2);
		}
	}


	private void addDividerLine(){              //添加分割线
		View view=new View(getActivity());
		// The divider spans the layout's full width and is 1 pixel tall.
		llHotRecommondLayout.addView(view,-1,1);
	}


	/**
	 * The retry button on the failure view calls loadingAgain, which shows the loading view again
	 * and resends the request.
	 */
	private void loadFailed(){             //显示正常加载失败
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, -1, -1);
		llFailedLayout.findViewById(R.id.btn_loadagain).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						loadingAgain();
					}
				}
		);
	}
	/**
	 * A tap anywhere on the no-data view shows the loading view and sends the request again.
	 */
	private void noData(){               //显示无数据界面
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoDataLayout, -1, -1);
		tvNoDataLayout.setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startLoading();
						queryGroupon();
					}
				}
		);
	}

	public void loadingAgain(){                //重新加载数据
		startLoading();
		queryGroupon();
	}
	

	/**
	 * The request always asks for page "0" with limit "5" and sends the user's latitude and
	 * longitude from PersonalModel as strings. The reply arrives in onSuccess or onFailed with the
	 * same path.
	 */
	private void queryGroupon(){               //请求网络数据
		
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("page","0");
		map.put("limit","5");
		map.put("lat",""+PersonalModel.getInstance().getDblLatitude());
		map.put("lng",""+PersonalModel.getInstance().getDblLongitude());
		mRequestService.request(map, "/user/showTeethPage", this);
	}
	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, so screen
	 * changes run there rather than in the network callback. isAdded guards against views being
	 * touched after detachment.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply that arrives after the fragment has left its activity has no views to fill.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
				case QUERY_SUCCESS:
					showContent();
					break;
				case QUERY_FAILED:
					loadFailed();
					break;
				case QUERY_NULL:
					noData();
					break;

				default:
					break;
			}
		}

	};
	private void	parseData(JSONObject response,String requestUrl){      //请求网络成功
		// Only replies for "/user/showTeethPage" are handled. Any other path posts no message and
		// leaves the current view in place.
		boolean equals = requestUrl.equals("/user/showTeethPage");

		try {
			if (equals) {
				int statusCode = Integer.parseInt(response.getString("status"));

				switch (statusCode) {

					// Status 1 is parsed as data. Status 1004 shows the no-data view, and every
					// other status shows the failure view.
					case 1: {
						JSONObject jobAd = response.getJSONObject("pageData");
						JSONArray jayAdPic = jobAd.getJSONArray("carousel");
						JSONArray jayHref = jobAd.getJSONArray("href");
						//绑定首页图片地址
						listAdImages.clear();
						for (int i = 0; i < jayAdPic.length(); i++) {
							// Each carousel URL is rewritten to a zoomed image sized to the screen
							// width by 150dp.
							listAdImages.add(ImageOperator.getRectZoomImageUrl(jayAdPic.getString(i),
									ScreenManager.getScreenWidth(), ScreenManager.dp2Px(150)));
						}
						listAdHerf.clear();
						for (int i = 0; i < jayHref.length(); i++) {   //绑定将要跳转的网址
							listAdHerf.add(jayHref.getString(i));
						}

						// pageData and every array are read with get lookups, so the absence
						// of any fails the response.
						JSONArray dataArray = response.getJSONArray("grouponData");

						listGroupons.clear();
						for (int i = 0; i < dataArray.length(); i++) {

							JSONObject jsonObject1 = dataArray.getJSONObject(i);
							GrouponModel grouponInfo = new GrouponModel();

							grouponInfo.setStrHospitalName(jsonObject1.optString("name"));
							grouponInfo.setIntGroupBuyingPrice(jsonObject1.optInt("price"));
							grouponInfo.setIntOrgPrice(jsonObject1.optInt("originalPrice"));
							// Only the first 10 characters, the yyyy-MM-dd part, are kept. Values
							// shorter than that are replaced with a fixed past date, so such an
							// item counts as ended unless it is already full.
							String endTime = jsonObject1.optString("endTime");
							if(endTime.length()>=10)
								endTime = endTime.substring(0, 10);
							else
								endTime="1977-01-01";
							grouponInfo.setStrEndTime(endTime);
							grouponInfo.setStrServiceName(jsonObject1.optString("title"));
							// The coupon icon shows only when isCoupon equals
							// ServiceModel.CAN_USE_COUPON. A missing value gives 0 from optInt.
							grouponInfo.setBooCanUseCoupon(jsonObject1.optInt("isCoupon") == ServiceModel.CAN_USE_COUPON);
							grouponInfo.setIntServiceId(jsonObject1.optInt("sid"));
							grouponInfo.setIntOrderedOffsetCount(jsonObject1.optInt("appointNum"));
							grouponInfo.setIntHospitalId(jsonObject1.optInt("hid"));
							grouponInfo.setIntMaxCount(jsonObject1.optInt("maxNum"));
							grouponInfo.setDblDistance(jsonObject1.optDouble("juli"));
							grouponInfo.setIntOrderedCount(jsonObject1.optInt("completedNum"));
							// "filename" is read with getString, unlike the optString fields. An
							// item without it throws JSONException, and the whole reply is shown
							// as failed.
							grouponInfo.setStrHospitalImageUrl(jsonObject1.getString("filename"));

							// The full check comes before the date check. For example, maxNum 20
							// and completedNum 20 give flag 2 even if the end date has passed. A
							// missing maxNum reads as 0, so any such item counts as full.
							if (grouponInfo.getIntMaxCount() - grouponInfo.getIntOrderedCount() <= 0) {    //已满员
								grouponInfo.setIntFlag(2);
							} else {
								if (DateHandler.isTimePast(grouponInfo.getStrEndTime(), "yyyy-MM-dd")) {  //已结束
									grouponInfo.setIntFlag(1);
								} else {                  //时间未过期，团购未满
									grouponInfo.setIntFlag(0);
								}
							}
							listGroupons.add(grouponInfo);
						}

						//获取愈检团项目数据
						listGroup.clear();
						JSONArray jayGroup = response.getJSONArray("groupData");
						for (int i = 0;i < jayGroup.length(); i++){
							JSONObject jobGroup = jayGroup.optJSONObject(i);
							GroupBuyingModel groupBuyingModel = new GroupBuyingModel();
							groupBuyingModel.setStrHospitalImage(jobGroup.optString("filename"));
							groupBuyingModel.setStrServiceName(jobGroup.optString("title"));
							groupBuyingModel.setIntGroupPrice(jobGroup.optInt("price"));
							groupBuyingModel.setIntServiceId(jobGroup.optInt("sid"));
							listGroup.add(groupBuyingModel);
						}
						// The success message is posted only after the ad, groupon and
						// group-buying lists are all rebuilt.
						handler.sendEmptyMessage(QUERY_SUCCESS);
						break;
					}

					case 1004:
						handler.sendEmptyMessage(QUERY_NULL);
						break;

					default:                                 //其他失败
						handler.sendEmptyMessage(QUERY_FAILED);
						break;
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error, including a missing required key, shows the failure view.
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}

	@Override
	public void onSuccess(JSONObject response,String requestUrl) {
		parseData(response,requestUrl);
	
	}

	@Override
	public void onFailed(String requestUrl) {
		// A network failure shows the failure view, whatever the request path.
		handler.sendEmptyMessage(QUERY_FAILED);

	
	}


	@Override
	public void onClick(View v) {
		// Each category tile opens GrouponListActivity with a fixed "intCategory" id. For example,
		// the wash tile passes 1 and the other tile passes 9.
		switch (v.getId()) {
			case R.id.rl_group_list://愈检团页面
				PageJumpingManager.jumpAnyWay(getActivity(),GroupBuyingListActivity.class);
				break;
			case R.id.ll_groupon_wash:
				jump2GrouponListByCategory(1);
				break;
			case R.id.ll_groupon_fill:
				jump2GrouponListByCategory(8);
				break;
			case R.id.ll_groupon_opsigenes:
				jump2GrouponListByCategory(5);
				break;
			case R.id.ll_groupon_plant:
				jump2GrouponListByCategory(2);
				break;
			case R.id.ll_groupon_whitening:
				jump2GrouponListByCategory(7);
				break;
			case R.id.ll_groupon_repair:
				jump2GrouponListByCategory(6);
				break;
			case R.id.ll_groupon_correct:
				jump2GrouponListByCategory(3);
				break;
			case R.id.ll_groupon_other:
				jump2GrouponListByCategory(9);
				break;

			case R.id.ll_recommond_clinic:
				PageJumpingManager.jumpAnyWay(getActivity(), RecommendClinicActivity.class);
				break;
			case R.id.rl_hot_recommond:
				PageJumpingManager.jumpAnyWay(getActivity(), GrouponHotListActivity.class);
				break;
		}
		
	}

	private void jump2GrouponListByCategory(int intCategory){         //翻到牙医团的子列表

		Intent intent = new Intent();
		intent.putExtra("intCategory", intCategory);
		PageJumpingManager.jumpAnyWay(getActivity(), GrouponListActivity.class, intent);
	}


	/**
	 * A request is sent when the page becomes visible, but only while boolIsFirstRequest is true,
	 * and the flag is then cleared so this happens at most once.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && boolIsFirstRequest){
			queryGroupon();
			boolIsFirstRequest=false;
		}
	}






	/**
	 * The pager index selects an entry from listAdHerf. "#" does nothing and "version" opens
	 * AboutYYCActivity. A value longer than 4 characters that starts with "http" opens
	 * AdDetailActivity with that URL, and anything else is ignored.
	 */
	@Override
	public void onClick(int item) {          //连接可用广告跳转页面
		if(!listAdHerf.get(item).equals("#")){

			if(listAdHerf.get(item).equals("version")){
				PageJumpingManager.jumpAnyWay(getActivity(), AboutYYCActivity.class);
			}else if(listAdHerf.get(item).length()>4){
				if(listAdHerf.get(item).substring(0,4).equals("http")){
					Intent intent = new Intent();
					intent.putExtra("strWebUrl", listAdHerf.get(item));
					PageJumpingManager.jumpAnyWay(getActivity(), AdDetailActivity.class,intent);
				}
			}
		}
	}

}
