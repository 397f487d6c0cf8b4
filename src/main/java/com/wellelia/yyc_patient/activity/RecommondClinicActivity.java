/*
 * Shows a paged, pull-to-refresh list of recommended clinic group-buy offers, queried with the
 * user's stored latitude and longitude. onCreate shows a loading animation and sends the first
 * request. Each response is parsed into listGrouponTemp, and a Handler message keyed by the
 * request type then shows the list, a failure view or an in-place list update. First requests and
 * refreshes replace listGroupon, load-more appends to it, and the adapter reads that same list,
 * grouping consecutive offers of one hospital under a single hospital block. intRequestFlag and
 * intPage are shared by the request and response paths, so each query sets them before its
 * response is handled.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.GrouponModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.model.ServiceModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull-refresh, item-click and request-respond callbacks itself, so the list view
 * and RequestService call straight back into this activity.
 */
public class RecommondClinicActivity extends BaseActivity implements
	IPullRefresh, IRefreshListViewItemClick, IRequestRespond {

    // ---------------Handler what--------------//
    private final int FIRST_REQUEST = 0;

    /**
     * FIRST_REQUEST, REFRESH and LOAD_MORE are both request types stored in intRequestFlag and
     * Handler message codes, so parseData can send the stored flag back as the message.
     */
    private final int REFRESH = 1;

    private final int LOAD_MORE = 2;

    private final int UPDATE_LIST = 3;

    private final int CHOOSE = 4;

    private final int QUERY_FAILED = 5;

    private final int QUERY_NULL = 6;
    // ---------------view------------//
    private LayoutInflater mLayoutInflater;
    private LinearLayout llLoadingLayout;
    private LinearLayout llFailedLayout;
    private LinearLayout llContentLayout;
    private RefreshListView rlvClinic;
    private TextView tvNoDataLayout;
    // ----------------model-----------------//
    private ListViewAdapter mListViewAdapter;
    private RequestService mRequestService = RequestService.getInstance();
    // ----------------数据请求交互变量--------------//
    private int intRequestFlag = 0;
    /**
     * Zero-based page index sent with each query; reset to 0 by first requests and refreshes,
     * incremented by load-more.
     */
    private int intPage = 0;
    /**
     * Page size sent to the server and also the threshold judgeHasMoreData uses to decide whether
     * another page may exist.
     */
    private int intLimit = 10;
    // ------数据-----//
    private ArrayList<GrouponModel> listGroupon = new ArrayList<GrouponModel>();
    /**
     * Holds only the page most recently parsed; each Handler branch that uses it merges it into
     * listGroupon and then clears it.
     */
    private ArrayList<GrouponModel> listGrouponTemp = new ArrayList<GrouponModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.recommond_clinic);
	setTitleView();
	initLayout();
	// The loading view must be in place before the query, because only the Handler replaces it
	// with the list, failure or empty view.
	startLoading();
	queryRecommondClinic(FIRST_REQUEST);
    }

    void setTitleView() {
	TextView tvTitle = (TextView) findViewById(R.id.titleText);
	tvTitle.setText("优质诊所");
    }

    // 初始化页面视图
    public void initLayout() {
	mLayoutInflater = LayoutInflater.from(this);
	llLoadingLayout = (LinearLayout) mLayoutInflater.inflate(
		R.layout.loading, null);
	rlvClinic = (RefreshListView) mLayoutInflater.inflate(
		R.layout.recommond_clinic_content, null);
	llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
		R.layout.load_failed, null);
	// The only view taken from the activity layout; the loading, list, failure and empty views are
	// inflated detached and swapped in as its single child.
	llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
	tvNoDataLayout = (TextView) mLayoutInflater.inflate(
		R.layout.loading_null, null);
    }

    // 初始化加载动画
    private void startLoading() {
	llContentLayout.removeAllViews();
	// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the child fills the content area in both
	// directions.
	llContentLayout.addView(llLoadingLayout, -1, -1);
	// initialize loading animation
	ImageView toothAnimation = (ImageView) llLoadingLayout
		.findViewById(R.id.iv_tooth);
	ImageView shadowAnimation = (ImageView) llLoadingLayout
		.findViewById(R.id.iv_shadow);
	Animation animToothAnimation = AnimationUtils.loadAnimation(this,
		R.anim.loading_animation);
	Animation animShadowAnimation = AnimationUtils.loadAnimation(this,
		R.anim.translate_animation);
	toothAnimation.startAnimation(animToothAnimation);
	shadowAnimation.startAnimation(animShadowAnimation);
    }

    public void showList() {
	llContentLayout.removeAllViews();
	llContentLayout.addView(rlvClinic, -1, -1);
	// The image header becomes a list row, which shifts data positions seen in
	// onRefreshListItemClick. It is added only while at most one header exists, so calling
	// showList again does not stack a second one.
	if (rlvClinic.getHeaderViewsCount() <= 1) {
	    rlvClinic.addHeaderView(initListHead());
	}
	rlvClinic.setOnRefreshListener(this);
	rlvClinic.setCallback(this);
	// The adapter keeps a reference to listGroupon itself, so the list is changed in place and the
	// changes appear after notifyDataSetChanged.
	mListViewAdapter = new ListViewAdapter(listGroupon);
	rlvClinic.setAdapter(mListViewAdapter);
    }

    private View initListHead() {
	ImageView ivListHead = (ImageView) mLayoutInflater.inflate(
		R.layout.recommond_clinic_list_head, null);
	// The banner is requested cropped to the full screen width and 160dp high, with a placeholder
	// drawable while it loads.
	ImageLoader.getInstance().displayImage(
		ImageOperator.getRectCropImageUrl("recommond_clinic_title.png",
			ScreenManager.getScreenWidth(), ScreenManager.dp2Px(160)),
		ivListHead,
		ImageOperator
			.getDisplayImageOptions(R.drawable.loading_banner_home));
	return ivListHead;
    }

    // 数据加载失败界面
    private void loadFailed() {
	llContentLayout.removeAllViews();
	llContentLayout.addView(llFailedLayout, -1, -1);
    }

    public void loadingAgain(View view) {
	// Takes a View so it can serve as a click handler; the view is ignored and loading restarts
	// from page 0.
	firstRequest();
    }

    private void firstRequest() {
	startLoading();
	// The page must be reset before the query, since queryRecommondClinic reads intPage when
	// building the request.
	setIntPage(0);
	queryRecommondClinic(FIRST_REQUEST);
    }

    /**
     * 更新列表
     */
    private void updateList() {
	mListViewAdapter.notifyDataSetChanged();
	// Hides the list's footer and header indicators so a pending load-more or pull-refresh spinner
	// stops after either kind of update.
	rlvClinic.hideFooterView();
	rlvClinic.hideHeaderView();
    }

    private void noData() {
	llContentLayout.removeAllViews();
	llContentLayout.addView(tvNoDataLayout, -1, -1);
	// Tapping the empty-data view retries from page 0 with the loading animation.
	tvNoDataLayout.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		firstRequest();
	    }
	});
    }

    private void judgeHasMoreData() {
	// Must run before listGrouponTemp is cleared: with intLimit 10, a page of 7 items stops
	// further loading, while exactly 10 leaves load-more enabled.
	if (listGrouponTemp.size() < intLimit) {
	    rlvClinic.noMoreData();
	    rlvClinic.setHasMoreData(false);
	} else {
	    rlvClinic.setHasMoreData(true);
	}
    }

    @Override
    public void onDownPullRefresh() {
	new AsyncTask<Void, Void, Void>() {
	    @Override
	    protected Void doInBackground(Void... params) {
		// Refresh restarts at page 0; the REFRESH message later replaces the whole list with that
		// page.
		setIntPage(0);
		queryRecommondClinic(REFRESH);
		return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    }
	}.execute();
    }

    @Override
    public void onLoadingMore() {
	new AsyncTask<Void, Void, Void>() {
	    @Override
	    protected Void doInBackground(Void... params) {
		// Advances to the next page; the LOAD_MORE message appends its items to the existing list.
		setIntPage(intPage + 1);
		queryRecommondClinic(LOAD_MORE);
		return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    }
	}.execute();
    }

    @Override
    public void onRefreshListItemClick(int pos) {
	// Positions 0 and 1 belong to header rows, so position 2 maps to listGroupon index 0 and lower
	// positions are ignored.
	if (pos >= 2) {
	    Intent intent = new Intent();
	    intent.putExtra("sid", listGroupon.get(pos - 2).getIntServiceId());
	    // The computed flag (0 open, 1 ended, 2 full) is passed along so the detail page receives
	    // the same state the row shows.
	    intent.putExtra("flag", listGroupon.get(pos - 2).getIntFlag());
	    PageJumpingManager.jumpAnyWay(RecommondClinicActivity.this,
		    GrouponDetailActivity.class, intent);
	}
    }

    /**
     * 查询请求
     * 
     * @param request
     */
    private void queryRecommondClinic(int request) {
	// Records the request type so the shared response callback can pick the matching Handler
	// branch.
	intRequestFlag = request;
	HashMap<String, String> map = new HashMap<String, String>();
	map.put("page", intPage + "");
	map.put("limit", intLimit + "");
	// Coordinates come from the shared PersonalModel and are sent as strings like the paging
	// values.
	map.put("lat", PersonalModel.getInstance().getDblLatitude() + "");
	map.put("lng", PersonalModel.getInstance().getDblLongitude() + "");
	mRequestService.request(map, "/user/clinicRecommended", this);
    }

    // 优质诊所界面查询返回处理

    private void parseData(JSONObject response, String requestUrl) {

	// Responses for any other URL are ignored without sending a message.
	boolean blQuery = requestUrl.equals("/user/clinicRecommended");
	try {
	    if (blQuery) {
		// The status arrives as a string and is parsed to an int before the switch.
		int statusCode = Integer.parseInt(response.getString("status"));
		switch (statusCode) {
		case 1:
		    // Cleared first so that a page's items are not mixed with leftovers from an earlier
		    // response.
		    listGrouponTemp.clear();
		    JSONArray dataArray = response.getJSONArray("data");
		    for (int i = 0; i < dataArray.length(); i++) {
			JSONObject jsonObject = dataArray.getJSONObject(i);
			final GrouponModel grouponInfo = new GrouponModel();
			grouponInfo.setStrHospitalName(jsonObject
				.optString("name"));
			grouponInfo.setIntGroupBuyingPrice(jsonObject
				.optInt("price"));
			grouponInfo.setIntOrgPrice(jsonObject
				.optInt("originalPrice"));
			String endTime = jsonObject.optString("endTime");
			// Keeps the first 10 characters, the yyyy-MM-dd part of a longer timestamp; shorter or
			// missing values get a fixed fallback date in that format.
			if (endTime.length() >= 10) {
			    endTime = endTime.substring(0, 10);
			} else {
			    endTime = "1977-01-01";
			}
			grouponInfo.setStrEndTime(endTime);
			grouponInfo.setStrServiceName(jsonObject
				.optString("title"));
			grouponInfo.setIntHospitalId(jsonObject.optInt("hid"));
			grouponInfo
				.setBooCanUseCoupon(jsonObject.optInt("isCoupon") == ServiceModel.CAN_USE_COUPON);
			grouponInfo.setIntHospitalScore(jsonObject
				.optInt("star"));
			grouponInfo
				.setIntServiceId(jsonObject.optInt("sid"));
			grouponInfo
				.setIntMaxCount(jsonObject.optInt("maxNum"));
			grouponInfo.setDblDistance(jsonObject.optDouble("juli"));
			grouponInfo.setIntOrderedOffsetCount(jsonObject
				.optInt("appointNum"));
			grouponInfo.setIntOrderedCount(jsonObject
				.optInt("completedNum"));
			grouponInfo.setStrHospitalImageUrl(jsonObject
				.optString("filename"));
			// A full offer takes precedence over an expired one: maxNum 20 with completedNum 20
			// gives 20 - 20 = 0, so flag 2 is set even if the end date has passed.
			if (grouponInfo.getIntMaxCount()
				- grouponInfo.getIntOrderedCount() <= 0) {
			    // 名额已满
			    grouponInfo
				    .setIntFlag(2);
			} else {
			    if (DateHandler.isTimePast(
				    grouponInfo.getStrEndTime(), "yyyy-MM-dd")) {
				grouponInfo
					.setIntFlag(1); // 已结束
			    } else {
				grouponInfo
					.setIntFlag(0);
			    }

			}
			listGrouponTemp.add(grouponInfo);
		    }
		    // Sends the stored request type, so the Handler either shows, replaces or extends the
		    // list.
		    handler.sendEmptyMessage(intRequestFlag);
		    break;

		case 1004:
		    // Status 1004 adds no items; a load-more then only refreshes the existing list, while
		    // other request types go to their own branch.
		    if (intRequestFlag == LOAD_MORE) {
			handler.sendEmptyMessage(UPDATE_LIST);
		    } else {
			handler.sendEmptyMessage(intRequestFlag);
		    }
		    break;

		default:
		    handler.sendEmptyMessage(QUERY_FAILED); // 优质诊所界面数据查询返回代码失败
		    break;
		}
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	    handler.sendEmptyMessage(QUERY_FAILED); // 优质诊所界面数据查询出错
	}
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
	parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
	// Only this query's URL switches the screen to the failure view.
	if (requestUrl.equals("/user/clinicRecommended")) {
	    handler.sendEmptyMessage(QUERY_FAILED); // 优质诊所界面数据查询失败
	}
    }

    /**
     * Created on the main thread during activity construction, so every view change triggered from
     * parseData runs on that thread.
     */
    private Handler handler = new Handler() {
	@Override
	public void handleMessage(android.os.Message msg) {
	    super.handleMessage(msg);
	    switch (msg.what) {
	    case FIRST_REQUEST:
		listGroupon.clear();
		listGroupon.addAll(listGrouponTemp);
		showList();
		// showList builds the list view and its adapter; only a first request or retry takes this
		// path.
		judgeHasMoreData();
		listGrouponTemp.clear();
		break;

	    case REFRESH:
		listGroupon.clear();
		listGroupon.addAll(listGrouponTemp);
		updateList();
		judgeHasMoreData();
		listGrouponTemp.clear();
		break;

	    case LOAD_MORE:
		// Appends in order, so the new page follows the rows already shown.
		for (int i = 0; i < listGrouponTemp.size(); i++) {
		    listGroupon.add(listGrouponTemp.get(i));
		}
		updateList();
		judgeHasMoreData();
		listGrouponTemp.clear();
		break;

	    case UPDATE_LIST:
		// 加载更多时没有新数据，保留已有列表
		updateList();
		judgeHasMoreData();
		listGrouponTemp.clear();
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
	};
    };

    class ListViewAdapter extends BaseAdapter {

	private int intCurrentHosId = 0;
	private ArrayList<GrouponModel> groupons;

	public ListViewAdapter(ArrayList<GrouponModel> groupons) {
	    this.groupons = groupons;
	}

	@Override
	public int getCount() {
	    return groupons.size();
	}

	@Override
	public Object getItem(int position) {
	    return groupons.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final ViewHolder viewHolder;
	    // Child views are looked up once per inflated row and cached in a ViewHolder tag for
	    // reuse.
	    if (convertView == null) {
		viewHolder = new ViewHolder();
		convertView = mLayoutInflater.inflate(
			R.layout.recommond_clinic_list_layout, null);
		viewHolder.rlHospitalInfo = (RelativeLayout) convertView
			.findViewById(R.id.rl_hospital_info);
		viewHolder.ivHosImage = (ImageView) convertView
			.findViewById(R.id.iv_hospital_image);
		viewHolder.ivHosFlag = (ImageView) convertView
			.findViewById(R.id.iv_hospital_coupon_flag);
		viewHolder.tvGrouponName = (TextView) convertView
			.findViewById(R.id.tv_groupon_name);
		viewHolder.tvOrgPrice = (TextView) convertView
			.findViewById(R.id.tv_org_price);
		viewHolder.tvNowPrice = (TextView) convertView
			.findViewById(R.id.tv_now_price);
		// Striking through the original price is done once at inflation, since the flag stays on
		// the reused view's paint.
		viewHolder.tvOrgPrice.getPaint().setFlags(
			viewHolder.tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		viewHolder.tvEndTime = (TextView) convertView
			.findViewById(R.id.tv_end_time);
		viewHolder.tvDistance = (TextView) convertView
			.findViewById(R.id.tv_distance);
		viewHolder.tvHosName = (TextView) convertView
			.findViewById(R.id.tv_hospital_name);
		viewHolder.tvAlreadySold = (TextView) convertView
			.findViewById(R.id.tv_already_sold);
		viewHolder.tvBuyNow = (TextView) convertView
			.findViewById(R.id.tv_buy_now);
		viewHolder.arrStars[0] = (ImageView) convertView
			.findViewById(R.id.iv_star1);
		viewHolder.arrStars[1] = (ImageView) convertView
			.findViewById(R.id.iv_star2);
		viewHolder.arrStars[2] = (ImageView) convertView
			.findViewById(R.id.iv_star3);
		viewHolder.arrStars[3] = (ImageView) convertView
			.findViewById(R.id.iv_star4);
		viewHolder.arrStars[4] = (ImageView) convertView
			.findViewById(R.id.iv_star5);
		convertView.setTag(viewHolder);
	    } else {
		viewHolder = (ViewHolder) convertView.getTag();
	    }
	    final GrouponModel mGrouponModel = groupons.get(position);

	    // The hospital block shows only when the hospital id differs from the previous row: ids 5,
	    // 5, 7 show it on rows 0 and 2 and hide it on row 1.
	    if (position == 0
		    || mGrouponModel.getIntHospitalId() != groupons
			    .get(position - 1).getIntHospitalId()) {
		intCurrentHosId = mGrouponModel.getIntHospitalId();
		viewHolder.rlHospitalInfo.setVisibility(View.VISIBLE);
		// The listener is set on each bind so it captures the hospital id of the current row, not
		// of a recycled one.
		viewHolder.rlHospitalInfo.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("hid", mGrouponModel.getIntHospitalId());
			PageJumpingManager.jumpAnyWay(
				RecommondClinicActivity.this,
				HospitalDetailActivity.class, intent);
		    }
		});
		viewHolder.tvHosName.setText(mGrouponModel.getStrHospitalName());
		viewHolder.tvDistance.setText(mGrouponModel.getDblDistance()
			+ "km");
		int scores = mGrouponModel.getIntHospitalScore();
		// The score fills stars from the left: a score of 3 gives three red and two gray stars;
		// scores above 5 show all red.
		for (int i = 0; i < 5; i++) {
		    if (i < scores) {
			viewHolder.arrStars[i].setImageResource(R.drawable.redstart);
		    } else {
			viewHolder.arrStars[i]
				.setImageResource(R.drawable.graystar);
		    }
		}
	    } else {
		viewHolder.rlHospitalInfo.setVisibility(View.GONE);
	    }

	    // The thumbnail is cropped to 70dp with a placeholder while loading.
	    ImageLoader.getInstance().displayImage(
		    ImageOperator.getRectCropImageUrl(
			    mGrouponModel.getStrHospitalImageUrl(),
			    ScreenManager.dp2Px(70)), viewHolder.ivHosImage,
		    ImageOperator
			    .getDisplayImageOptions(R.drawable.loading_thumb_rect));
	    viewHolder.tvGrouponName.setText(mGrouponModel.getStrServiceName());
	    viewHolder.tvNowPrice.setText("￥" + mGrouponModel.getIntGroupBuyingPrice());
	    viewHolder.tvOrgPrice.setText(mGrouponModel.getIntOrgPrice() + "");
	    // The sold count adds completedNum and appointNum, for example 12 + 3 shows 15.
	    viewHolder.tvAlreadySold.setText("已售： "
		    + (mGrouponModel.getIntOrderedCount() + mGrouponModel
			    .getIntOrderedOffsetCount()));
	    // Flag 0 shows the end date and an orange buy button; flags 1 and 2 gray the button and
	    // show the ended or full label.
	    switch (groupons.get(position).getIntFlag()) {
	    case 0:
		viewHolder.tvEndTime.setText("结束时间："
			+ groupons.get(position).getStrEndTime());
		viewHolder.tvBuyNow.setText("马上团");
		viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(
			R.color.orange_light));
		break;

	    case 1:
		viewHolder.tvEndTime.setText("已结束");
		viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(
			R.color.black_level4));
		viewHolder.tvBuyNow.setText("已结束");
		break;

	    case 2:
		viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(
			R.color.black_level4));
		viewHolder.tvBuyNow.setClickable(false);
		viewHolder.tvBuyNow.setText("名额已满");
		break;

	    default:
		break;
	    }

	    // Overwrites the distance set in the hospital block: values above 100 show nothing, others
	    // go through DateHandler.remain2digit with a Km suffix.
	    if (mGrouponModel.getDblDistance() > 100) {
		viewHolder.tvDistance.setText("");
	    } else {
		viewHolder.tvDistance.setText(DateHandler
			.remain2digit(mGrouponModel.getDblDistance())
			+ "Km");
	    }
	    // Visibility is set in both branches because a recycled row may still show the previous
	    // row's coupon icon.
	    if (groupons.get(position).isBooCanUseCoupon()) {
		viewHolder.ivHosFlag.setVisibility(View.VISIBLE);
	    } else {
		viewHolder.ivHosFlag.setVisibility(View.GONE);
	    }
	    return convertView;
	}

	class ViewHolder {
	    ImageView ivHosImage;
	    ImageView ivHosFlag;
	    ImageView[] arrStars = new ImageView[5];
	    TextView tvHosName;
	    TextView tvGrouponName;
	    TextView tvNowPrice;
	    TextView tvOrgPrice;
	    TextView tvDistance;
	    TextView tvEndTime;
	    TextView tvAlreadySold;
	    TextView tvBuyNow;

	    RelativeLayout rlHospitalInfo;
	}
    }

    // ------------------------------------------get && set----------------------------------------------//
    public void setIntLimit(int intLimit) {
	this.intLimit = intLimit;
    }

    public void setIntPage(int intPage) {
	this.intPage = intPage;
    }
}
