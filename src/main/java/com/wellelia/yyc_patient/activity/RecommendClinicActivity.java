/*
 * Shows a paged list of recommended clinic group-buy offers near the user's stored location, with
 * a banner image above the list. onCreate shows a loading view and calls queryRecommondClinic,
 * which records the request kind in intRequestFlag and hands the page, limit, latitude and
 * longitude to RequestService. The response comes back through onSuccess or onFailed. parseData
 * turns it into GrouponModel items in listGrouponTemp and sends intRequestFlag as the handler's
 * message code. The handler then merges the buffer into listGroupon and swaps the content area
 * between the list, the no-data view and the failed view. Pull-to-refresh resets the page to 0 and
 * load-more advances it before re-querying.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendClinicActivity extends BaseActivity implements IPullRefresh,IRefreshListViewItemClick,IRequestRespond
{
	/**
	 * The request-kind values are also used as Handler message codes, because parseData sends
	 * intRequestFlag back as msg.what, so all seven values must stay distinct.
	 */
	private final int FIRST_REQUEST = 0;					//首次加载请求
	private final int REFRESH = 1;							//刷新请求
	private final int LOAD_MORE = 2;						//加载更多请求
	private final int UPDATE_LIST = 3;
	private final int CHOOSE = 4;
	private final int QUERY_FAILED = 5;
	private final int QUERY_NULL = 6;
	
	private RequestService mRequestService = RequestService.getInstance();
	private RefreshListView rlvClinic;
	private LayoutInflater mLayoutInflater;
	private LinearLayout llFailedLayout;
	private TextView tvNoDataLayout;
	private LinearLayout llContentLayout;
	private ListViewAdapter mListViewAdapter;
	
	/**
	 * Holds the kind of the most recent request; the handler reads it to decide whether the
	 * results replace the list or are appended to it.
	 */
	private int intRequestFlag = 0;
	private int intPage = 0;
	/**
	 * Page size sent to the server; judgeHasMoreData also compares each page's size against it.
	 */
	private int intLimit = 10;
	private ArrayList<GrouponModel> listGroupon = new ArrayList<>();
	/**
	 * Buffer for one parsed page; each handler branch empties it after merging, so it never holds
	 * more than the latest response.
	 */
	private ArrayList<GrouponModel> listGrouponTemp = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.recommond_clinic);
		setTitleView();
		// Must run before startLoading, which needs llContentLayout to be set.
		initLayout();
		startLoading();
		
		queryRecommondClinic(FIRST_REQUEST);
	}

	@Override
	public void setTitleView()
	{
		((TextView) findViewById(R.id.tv_title)).setText("优质诊所");
	}

	public void initLayout()
	{
		mLayoutInflater = LayoutInflater.from(this);
		
		// The list, failed and no-data views are inflated once and reused as interchangeable
		// children of llContentLayout.
		rlvClinic = (RefreshListView) mLayoutInflater.inflate(R.layout.recommond_clinic_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		tvNoDataLayout = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
	}
	
	private void startLoading()
	{
		// Clearing first keeps exactly one state view in the content area.
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this),ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void showList()
	{
		llContentLayout.removeAllViews();
		llContentLayout.addView(rlvClinic,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Adds the banner only while the list has at most one header, so later calls to showList
		// (after a retry) don't stack extra copies of the banner.
		if (rlvClinic.getHeaderViewsCount() <= 1)
		{
			rlvClinic.addHeaderView(initListHead());
		}
		rlvClinic.setOnRefreshListener(this);
		rlvClinic.setCallback(this);
		// The adapter holds listGroupon by reference, so in-place changes to it show up after
		// notifyDataSetChanged.
		mListViewAdapter = new ListViewAdapter(listGroupon);
		rlvClinic.setAdapter(mListViewAdapter);
	}
	
	/**listview的head**/
	private View initListHead()
	{
		ImageView ivListHead = (ImageView) mLayoutInflater.inflate(R.layout.recommond_clinic_list_head, null);
		ivListHead.setScaleType(ImageView.ScaleType.FIT_XY);
		// The banner takes the full screen width and a fixed height of 160dp, and the crop URL is
		// requested at that same size.
		ivListHead.setLayoutParams(new AbsListView.LayoutParams(ScreenManager.getScreenWidth(),ScreenManager.dp2Px(160)));
		ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl("recommond_clinic_title.png",
				ScreenManager.getScreenWidth(),ScreenManager.dp2Px(160)), ivListHead,
				ImageOperator.getDisplayImageOptions(R.drawable.loading_banner_home));
		return ivListHead;
	}
	
	private void loadFailed()
	{
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Takes a View so it can act as a click handler, and restarts from page 0 just as tapping the
	 * no-data view does.
	 */
	public void loadingAgain(View view)
	{
		firstRequest();
	}
	
	private void firstRequest()
	{
		startLoading();
		// A fresh load always starts again at the first page.
		setIntPage(0);
		queryRecommondClinic(FIRST_REQUEST);
	}
	
	/**更新列表**/
	private void updateList()
	{
		mListViewAdapter.notifyDataSetChanged();
		// Ends whichever load-more footer or pull-refresh header animation started the request.
		rlvClinic.hideFooterView();
		rlvClinic.hideHeaderView();
	}
	
	/**无数据**/
	private void noData()
	{
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoDataLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		tvNoDataLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				firstRequest();
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
			case FIRST_REQUEST:
				// An empty buffer means no rows came back, either from an empty data array or from
				// status 1004.
				if (listGrouponTemp.size() == 0)											//首次请求数据为0，显示无数据界面
				{
					noData();
				}
				else
				{
					listGroupon.clear();
					listGroupon.addAll(listGrouponTemp);
					showList();
					// judgeHasMoreData must run before the buffer is cleared, because it measures
					// the size of the page that was just received.
					judgeHasMoreData();
					listGrouponTemp.clear();
				}
				break;
			// An empty refresh result keeps the list view on screen but leaves it with no rows.
			case REFRESH:																	//刷新的时候需要将列表清空后再加载
				listGroupon.clear();
				listGroupon.addAll(listGrouponTemp);
				updateList();
				judgeHasMoreData();
				listGrouponTemp.clear();
				break;
			case LOAD_MORE:
				// Load-more appends the new page after the rows already shown instead of replacing
				// them.
				for (int i = 0; i < listGrouponTemp.size(); i++) 
				{
					listGroupon.add(listGrouponTemp.get(i));
				}
				updateList();
				judgeHasMoreData();
				listGrouponTemp.clear();
				break;
			case UPDATE_LIST:
				listGroupon.clear();
				listGroupon.addAll(listGrouponTemp);
				showList();
				judgeHasMoreData();
				listGrouponTemp.clear();
				break;
			case QUERY_FAILED:
				loadFailed();
				break;
			case QUERY_NULL:
				noData();
				break;
			}
		}
	};
	
	/**判断是否还有更多数据可以加载**/
	private void judgeHasMoreData()
	{
		// With a limit of 10, a page of 7 rows ends paging, but a page of exactly 10 keeps it
		// open. In that case the next load-more may return 0 rows, and only then does paging stop.
		if (listGrouponTemp.size() < intLimit)
		{
			rlvClinic.noMoreData();
			rlvClinic.setHasMoreData(false);
		}
		else
			rlvClinic.setHasMoreData(true);
	}
	
	@Override
	public void onDownPullRefresh()
	{
		// The query starts on a background thread; the result reaches the UI through the handler's
		// messages.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				setIntPage(0);
				queryRecommondClinic(REFRESH);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
			}
		}.execute();
	}
	
	@Override
	public void onLoadingMore()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// The page number goes up before the query, so page 0 is followed by a request for
				// page 1.
				setIntPage(intPage + 1);
				queryRecommondClinic(LOAD_MORE);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
			}
		}.execute();
	}

	@Override
	public void onRefreshListItemClick(int pos)
	{
		// Positions 0 and 1 belong to the two list headers that showList allows, so position 2
		// maps to listGroupon index 0.
		if(pos >= 2)
		{
			Intent intent = new Intent();
			intent.putExtra("sid",listGroupon.get(pos-2).getIntServiceId());
			intent.putExtra("flag",listGroupon.get(pos-2).getIntFlag());
			PageJumpingManager.jumpAnyWay(this,GrouponDetailActivity.class,intent);
		}
	}
	
	private void queryRecommondClinic(int request)
	{
		// Set before sending so that parseData can echo the kind back to the handler.
		intRequestFlag = request;
		String url = "/user/clinicRecommended";
		HashMap<String,String> map = new HashMap<String, String>();
		// Every parameter is sent as a string; latitude and longitude come from the shared
		// PersonalModel.
		map.put("page", ""+intPage);
		map.put("limit", ""+intLimit);
		map.put("lat",""+PersonalModel.getInstance().getDblLatitude());
		map.put("lng", ""+PersonalModel.getInstance().getDblLongitude());
		mRequestService.request(map, url, this);
	}
	
	/**处理接口返回信息**/
	private void parseData(JSONObject object,String strURL)
	{
		// Responses for any other URL are ignored without sending any message.
		boolean booIsYYCVideo = strURL.equals("/user/clinicRecommended");
		try 
		{
			if (booIsYYCVideo)
			{
				int state = Integer.parseInt(object.getString("status"));
				switch (state)
				{
				case 1:
					JSONArray jsonArray = object.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						GrouponModel grouponInfo = new GrouponModel();
						grouponInfo.setStrHospitalName(jsonObject.optString("name"));   //机构名称
						grouponInfo.setIntGroupBuyingPrice(jsonObject.optInt("price"));//团购价格
						grouponInfo.setIntOrgPrice(jsonObject.optInt("originalPrice")); //原价
						String endTime = jsonObject.optString("endTime");
						// Keeps only the first 10 characters, the yyyy-MM-dd part. A shorter or
						// missing value is replaced with a fixed past date, so the check below
						// marks the offer as ended.
						if(endTime.length() >= 10)
						{
							endTime = endTime.substring(0, 10);
						}
						else
						{
							endTime = "1977-01-01";        ///这个时间里服务断定为结束
						}
						grouponInfo.setStrEndTime(endTime);
						grouponInfo.setStrServiceName(jsonObject.optString("title"));  //团购名称
						grouponInfo.setIntHospitalId(jsonObject.optInt("hid")); //获得机构id
						grouponInfo.setBooCanUseCoupon((jsonObject.optInt("isCoupon")==ServiceModel.CAN_USE_COUPON)); //是否可以使用优惠券
						grouponInfo.setIntHospitalScore(jsonObject.optInt("star")); //机构评分
						grouponInfo.setIntServiceId(jsonObject.optInt("sid"));   //服务id
						grouponInfo.setIntMaxCount(jsonObject.optInt("maxNum"));//最大订购人数
						grouponInfo.setDblDistance(jsonObject.optDouble("juli"));//距离
						grouponInfo.setIntOrderedOffsetCount(jsonObject.optInt("appointNum"));//名额偏移量
						grouponInfo.setIntOrderedCount(jsonObject.optInt("completedNum"));//已预定人数
						grouponInfo.setStrHospitalImageUrl(jsonObject.optString("filename"));//机构图片地址
						// Flag 2 (quota full) is checked before flag 1 (time past). For example,
						// maxNum 20 with completedNum 20 gives 2 even if the end date is still
						// ahead; otherwise an open offer gets 0.
						if (grouponInfo.getIntMaxCount()-grouponInfo.getIntOrderedCount()<=0)          //判断团购结束类型
						{
							grouponInfo.setIntFlag(2);
						}
						else if (DateHandler.isTimePast(grouponInfo.getStrEndTime(), "yyyy-MM-dd"))
						{
							grouponInfo.setIntFlag(1);
						}
						else
							grouponInfo.setIntFlag(0);
						listGrouponTemp.add(grouponInfo);
					}
					
					// Status 1 delivers the parsed page under the original request kind.
					handler.sendEmptyMessage(intRequestFlag);
					break;
				case 1004:
					// Status 1004 sends the same message with an empty buffer, so a first request
					// shows the no-data view and a refresh empties the list.
					handler.sendEmptyMessage(intRequestFlag);
					break;
				default:
					handler.sendEmptyMessage(QUERY_FAILED);
					break;
				}
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
			// Discards any rows parsed before the error, so that a partial page is never merged
			// into the list by a later message.
			listGrouponTemp.clear();
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}
	
	@Override
	public void onSuccess(JSONObject response, String url)
	{
		parseData(response, url);
	}
	
	@Override
	public void onFailed(String url)
	{
		// Only a failure on this endpoint switches the screen to the failed view.
		if (url.equals("/user/clinicRecommended"))               //请求接口失败
		{
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}
	
	public void setIntLimit(int intLimit)
	{
		this.intLimit = intLimit;
	}

	public void setIntPage(int intPage)
	{
		this.intPage = intPage;
	}

	
	/**********内部类**********/
	class ListViewAdapter extends BaseAdapter
	{
		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder
		{
			RelativeLayout rlHospitalInfo;    //机构信息条
			ImageView ivHosImage;			//机构主图片
			ImageView ivHosFlag;  //机构标志
			/**
			 * One view per possible star, filled in from the hospital score.
			 */
			ImageView arrStars[] = new ImageView[5];
			TextView tvGrouponName;			//团购名字
			TextView tvOrgPrice;			//原价格
			TextView tvNowPrice;			//现价格
			TextView tvEndTime;				//结束时间
			TextView tvDistance;			//距离
			TextView tvHosName;				//机构名字展示
			TextView tvAlreadySold;			//已售数量展示
			TextView tvBuyNow;	//马上购买
		}
		
		private ArrayList<GrouponModel> groupons;
		private int intCurrentHosId = 0;
		
		public ListViewAdapter(ArrayList<GrouponModel> groupons)
		{
			this.groupons = groupons;
		}
		
		@Override
		public int getCount()
		{
			return groupons.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return groupons.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.recommond_clinic_list_layout, null);
				viewHolder.rlHospitalInfo = (RelativeLayout) convertView.findViewById(R.id.rl_hospital_info);
				viewHolder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hospital_image);
				viewHolder.ivHosFlag = (ImageView) convertView.findViewById(R.id.iv_hospital_coupon_flag);
				viewHolder.tvGrouponName = (TextView) convertView.findViewById(R.id.tv_groupon_name);
				viewHolder.tvOrgPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
				viewHolder.tvNowPrice = (TextView) convertView.findViewById(R.id.tv_now_price);
				// The strike-through is ORed into the existing paint flags once, at inflate time,
				// and recycled rows keep it.
				viewHolder.tvOrgPrice.getPaint().setFlags(viewHolder.tvOrgPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_end_time);
				viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
				viewHolder.tvHosName = (TextView) convertView.findViewById(R.id.tv_hospital_name);
				viewHolder.tvAlreadySold = (TextView) convertView.findViewById(R.id.tv_already_sold);
				viewHolder.tvBuyNow = (TextView) convertView.findViewById(R.id.tv_buy_now);
				viewHolder.arrStars[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
				viewHolder.arrStars[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
				viewHolder.arrStars[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
				viewHolder.arrStars[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
				viewHolder.arrStars[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final GrouponModel mGrouponModel = groupons.get(position);
			// The hospital bar appears only on the first row, or when the hospital id differs from
			// the previous row's. Consecutive offers from the same clinic therefore share one bar,
			// which relies on the server's row order.
			if (position == 0 || mGrouponModel.getIntHospitalId() != groupons.get(position-1).getIntHospitalId())
			{
				intCurrentHosId = mGrouponModel.getIntHospitalId();
				viewHolder.rlHospitalInfo.setVisibility(View.VISIBLE);
				// The listener captures this row's model, so a tap opens the detail page of the
				// hospital that was shown.
				viewHolder.rlHospitalInfo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent();
						intent.putExtra("intHid", mGrouponModel.getIntHospitalId());
						PageJumpingManager.jumpAnyWay(RecommendClinicActivity.this,HospitalDetailActivity.class,intent);
					}
				});
				viewHolder.tvHosName.setText(mGrouponModel.getStrHospitalName());
				// This text is replaced for every row by the formatted distance further down.
				viewHolder.tvDistance.setText(""+mGrouponModel.getDblDistance()+"km");
				int scores = mGrouponModel.getIntHospitalScore();
				// A score of 3 shows three red stars and two gray ones; scores of 5 or more fill
				// all five, and 0 or less leaves all five gray.
				for (int i = 0; i < 5; i++)
				{
					if (i < scores)
						viewHolder.arrStars[i].setImageResource(R.drawable.redstart);
					else
						viewHolder.arrStars[i].setImageResource(R.drawable.graystar);
				}
			}
			else
				viewHolder.rlHospitalInfo.setVisibility(View.GONE);

			ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(mGrouponModel.getStrHospitalImageUrl(),ScreenManager.dp2Px(70)), viewHolder.ivHosImage,
					ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
			viewHolder.tvGrouponName.setText(mGrouponModel.getStrServiceName());
			viewHolder.tvNowPrice.setText("￥"+mGrouponModel.getIntGroupBuyingPrice());
			viewHolder.tvOrgPrice.setText(""+mGrouponModel.getIntOrgPrice());
			// The sold count shown is the completed count plus the offset count.
			viewHolder.tvAlreadySold.setText("已售： "+(mGrouponModel.getIntOrderedCount()+mGrouponModel.getIntOrderedOffsetCount()));
			// Chooses the end-time text and the button's text and color from the flag set in
			// parseData: 0 is open, 1 has ended and 2 is full.
			switch (groupons.get(position).getIntFlag())
			{
			case 0:
				viewHolder.tvEndTime.setText("结束时间："+groupons.get(position).getStrEndTime());
				viewHolder.tvBuyNow.setText("马上团");
				viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(R.color.orange_light));
				break;
			case 1:
				viewHolder.tvEndTime.setText("已结束");
				viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(R.color.black_level4));
				viewHolder.tvBuyNow.setText("已结束");
				break;
			case 2:
				viewHolder.tvEndTime.setText("结束时间："+groupons.get(position).getStrEndTime());
				viewHolder.tvBuyNow.setBackgroundColor(getResources().getColor(R.color.black_level4));
				viewHolder.tvBuyNow.setClickable(false);
				viewHolder.tvBuyNow.setText("名额已满");
				break;
			}
			
			// A distance over 100 leaves the text blank; any other value is formatted by
			// DateHandler.remain2digit and given a "Km" suffix.
			if (mGrouponModel.getDblDistance() > 100)
			{
				viewHolder.tvDistance.setText("");
			}
			else
				viewHolder.tvDistance.setText(DateHandler.remain2digit(mGrouponModel.getDblDistance()) + "Km");
			//如果可以使用抵用券显示抵用标志
			if (groupons.get(position).isBooCanUseCoupon())
			{
				// The coupon mark is shown or hidden on every row, because recycled rows would
				// otherwise keep the previous row's state.
				viewHolder.ivHosFlag.setVisibility(View.VISIBLE);
			}
			else
				viewHolder.ivHosFlag.setVisibility(View.GONE);
			return convertView;
		}
	}
}
