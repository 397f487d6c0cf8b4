/*
 * Shows hospitals near the user's current position in a pull-to-refresh list. On creation it
 * starts the map SDK and a location fix. The coordinates are reverse-geocoded into an address for
 * the title, and only a successful lookup triggers the first page request to
 * "/user/showClinicList". Each response is parsed into listHosInfosTemp, then a Handler message
 * tagged with the request kind (first load, refresh, load more, empty) moves it into listHosInfos,
 * which the adapter reads directly. The content area llContentLayout is swapped among a loading
 * view, the list, a failure view and a no-data view.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ILocation;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRefreshListViewItemClick;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.HospitalModel;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.Location;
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

/**
 * 附近医院列表
 */
public class HospitalNearActivity extends BaseActivity implements IPullRefresh, ILocation, IRefreshListViewItemClick, IRequestRespond {

	private TextView tvTitleText;
	private LinearLayout llContentLayout;
	private LinearLayout llContent;
	private LinearLayout llFailedLayout;
	private TextView tvNoDataLayout;
	private RefreshListView rlvListView;
	private LayoutInflater mLayoutInflater;

	/**
	 * These request kinds double as Handler message codes; intRequestFlag holds the current one so
	 * the parsed page is merged the right way.
	 */
	private final int FIRST_REQUEST = 0;
	private final int REFRESH = 1;
	private final int LOAD_MORE = 2;
	private final int QUERY_NULL = 3;

	// 反地址编码(坐标转地址)
	private GeoCoder mGeoCoder;
	private HospitalListAdapter mHospitalListAdapter;
	/**
	 * listHosInfos is what the adapter shows; listHosInfosTemp buffers one parsed page until the
	 * handler merges it and clears it.
	 */
	private ArrayList<HospitalModel> listHosInfos = new ArrayList<HospitalModel>();
	private ArrayList<HospitalModel> listHosInfosTemp = new ArrayList<HospitalModel>();
	private int intPicSide = 0;

	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * intPage is the zero-based page sent with each request; intLimit is the page size and also
	 * the threshold for deciding whether more pages exist.
	 */
	private int intRequestFlag = 0;
	private int intPage = 0;
	private int intLimit = 10;
	private Location mLocation = new Location(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hospital_near);
		// mGeoCoder is created before location starts because onLocated hands its coordinates
		// straight to it.
		initGeoCoder();
		startLocation();
		initLayout();
		setTitleView();
	}

	// 开始定位
	private void startLocation() {
		mLocation.setOnLocationListener(this);
		mLocation.start();
	}

	@Override
	public void setTitleView() {
		tvTitleText = (TextView) findViewById(R.id.tv_title);
		tvTitleText.setTextSize(14);
		tvTitleText.setText("正在定位中...");
		ImageView imageView = (ImageView) findViewById(R.id.iv_title_right);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.location_icon);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A tap restarts location only when no fix is in progress; the new fix goes through
		// onLocated again and, if reverse geocoding succeeds, reloads the list from page 0.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLocation.isLocating()) {
					toastInfo("正在定位中,请稍后");
				} else {
					mLocation.start();
					tvTitleText.setText("正在定位中...");
				}
			}
		});
	}

	/*
	 * 初始化布局
	 */
	public void initLayout() {
		// The alternate views are inflated once with no parent and reused; each show method
		// removes whatever llContentLayout holds before adding one of them.
		mLayoutInflater = LayoutInflater.from(this);
		// 初始化整个内容区域,里面可以容纳其他内容
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		// 加载正文,马上要显示在内容区,但是不在这里显示
		llContent = (LinearLayout) mLayoutInflater.inflate(R.layout.hospital_near_content, null);
		// 加载失败时,显示这个界面
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		// 没有数据时,显示这个界面
		tvNoDataLayout = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);
		intPicSide = ScreenManager.dp2Px(80);
	}

	/*
	 * 发出请求是显示
	 */
	private void startLoading() {
		llContentLayout.removeAllViews();
		// Both -1 arguments are MATCH_PARENT for width and height.
		llContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
	}

	/*
	 * 接收到数据之后显示
	 */
	public void showList() {
		llContentLayout.removeAllViews();
		// 将正文内容显示在内容区域
		llContentLayout.addView(llContent, -1, -1);
		// 正文中的列表
		rlvListView = (RefreshListView) llContent.findViewById(R.id.rlv_list_view);
		rlvListView.setOnRefreshListener(this);
		rlvListView.setCallback(this);
		// The adapter wraps listHosInfos itself, so the handler's in-place clear, addAll and add
		// show up on notifyDataSetChanged; a new adapter is built each time showList runs.
		mHospitalListAdapter = new HospitalListAdapter(listHosInfos);
		rlvListView.setAdapter(mHospitalListAdapter);
	}

	/*
	 * 加载失败时使用
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, -1, -1);
	}

	/*
	 * 在加载失败时点击重新加载按钮
	 */
	public void loadingAgain(View view) {
		firstRequestData();
	}

	/*
	 * 下拉刷新和上拉加载后更新列表
	 */
	private void updateList() {
		// Used after refresh and load more, when the list is already shown; both pull indicators
		// are closed whichever one started the request.
		mHospitalListAdapter.notifyDataSetChanged();
		rlvListView.hideFooterView();
		rlvListView.hideHeaderView();
	}

	/*
	 * 当没有数据时使用
	 */
	private void noData() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoDataLayout, -1, -1);
	}

	/*
	 * 判断是否有更多数据,现阶段统一每次请求10个,如果少于10个就表示数据加载完毕了
	 */
	private void judgeHasMoreData() {
		// With intLimit 10, a page of 10 leaves paging on, while a page of 7 or 0 marks the end;
		// this reads listHosInfosTemp, so it must run before the handler clears it.
		if (listHosInfosTemp.size() < intLimit) {// 此次获取的数据不足获取数量(这次没有数据或者加载完毕了)
			rlvListView.noMoreData();
			rlvListView.setHasMoreData(false);
		} else {
			rlvListView.setHasMoreData(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 释放定位资源
		mLocation.destroyLocation();
		// 释放反地址编码的资源
		mGeoCoder.destroy();
	}

	@Override
	public void onDownPullRefresh() {// 下拉刷新
		// The request is sent from a background thread; onPostExecute stays empty because results
		// reach the screen through the handler.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				setIntPage(0);
				sendInfoToServer(REFRESH);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	@Override
	public void onLoadingMore() {// 上拉加载
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The page is incremented before sending, so the first load-more after page 0 asks
				// for page 1.
				setIntPage(intPage + 1);
				sendInfoToServer(LOAD_MORE);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	/*
	 * 在第一次请求数据之前需要调用的函数方法
	 */
	private void firstRequestData() {
		// Shows the loading view and restarts from page 0; the retry button uses this same path.
		startLoading();
		setIntPage(0);
		sendInfoToServer(FIRST_REQUEST);
	}

	@Override
	public void onRefreshListItemClick(int position) {// 正文列表条目点击事件
		Intent intent = new Intent();
		// The list position is shifted down by one, so position 1 opens listHosInfos index 0.
		int hid = listHosInfos.get(position - 1).getIntHospitalId();
		intent.putExtra("intHid", hid);
		PageJumpingManager.jumpAnyWay(this, HospitalDetailActivity.class, intent);
	}

	/**
	 * 
	 * @param request
	 *            请求标识,不同的请求对应不同的结果处理方法
	 */
	private void sendInfoToServer(int request) {
		// The kind is stored here and read by parseData when the response arrives.
		intRequestFlag = request;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", intPage + "");
		map.put("limit", intLimit + "");
		map.put("orderBy", "1");
		// Coordinates are read from PersonalModel, not from the onLocated arguments.
		map.put("lat", PersonalModel.getInstance().getDblLatitude() + "");
		map.put("lng", PersonalModel.getInstance().getDblLongitude() + "");
		mRequestService.request(map, "/user/showClinicList", this);
	}

	/*
	 * 解析服务器返回数据
	 */
	private void parseData(JSONObject obj, String url) {
		int statusCode;
		if (url.equals("/user/showClinicList")) {
			try {
				// Status 1 carries data and 1004 means none; any other status sends no message, so
				// the screen stays as it was.
				statusCode = Integer.parseInt(obj.getString("status"));
				switch (statusCode) {
				case 1:// 请求到数据
					JSONArray jsonData = obj.getJSONArray("data");
					JSONObject jsonObject1;
					// The opt getters return defaults for absent fields instead of throwing, so
					// only a missing "data" array or an unreadable status reaches the catch.
					for (int i = 0; i < jsonData.length(); i++) {
						jsonObject1 = jsonData.getJSONObject(i);
						HospitalModel hospital = new HospitalModel();
						hospital.setStrHospitalName(jsonObject1.optString("name"));
						hospital.setIntHospitalId(jsonObject1.optInt("hid"));
						hospital.setStrImageUrl(jsonObject1.optString("filename"));
						hospital.setStrServiceName("");
						hospital.setStrAddress(jsonObject1.optString("address"));
						hospital.setStrGoodAt(jsonObject1.optString("goodAt"));
						hospital.setDblDistance(jsonObject1.optDouble("juli"));
						hospital.setIntHospitalScore(jsonObject1.optInt("star"));
						listHosInfosTemp.add(hospital);
					}
					// The message is sent only after the whole page is parsed, so the handler
					// always merges a complete batch.
					handler.sendEmptyMessage(intRequestFlag);
					break;
				case 1004:// 没有数据
					// For load more, an empty result sends LOAD_MORE with an empty buffer: nothing
					// is appended, judgeHasMoreData sees 0 < 10 and ends paging, and the existing
					// list stays visible.
					if (intRequestFlag == LOAD_MORE) {// 上拉加载时没有更多数据如果执行QUERY_NULL中的内容会显示空界面
						handler.sendEmptyMessage(intRequestFlag);
					} else {
						handler.sendEmptyMessage(QUERY_NULL);
					}
					break;
				default:
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error replaces the content area with the failure view.
				loadFailed();
			}
		}
	}

	@Override
	public void onSuccess(JSONObject obj, String url) {
		parseData(obj, url);
	}

	@Override
	public void onFailed(String url) {
		loadFailed();
	}

	@Override
	public void onLocated(double latitude, double longitude) {// 定位到位置信息以后进行反地址编码
		// Every fix, including ones started from the title icon, goes through reverse geocoding
		// before any request.
		geoCoderPos(new LatLng(latitude, longitude));
	}

	// 初始化反地址编码对象
	private void initGeoCoder() {
		// The SDK must be initialized before GeoCoder.newInstance is called.
		SDKInitializer.initialize(getApplicationContext());
		// 初始化对象
		mGeoCoder = GeoCoder.newInstance();
		OnGetGeoCoderResultListener coderResultListener = new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// Only a successful lookup shows the address and starts the first request; on
				// failure the title shows a hint and no request is made.
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					tvTitleText.setText("位置:" + result.getAddress());
					firstRequestData();
				} else {
					tvTitleText.setText("定位失败,请检查定位服务是否打开");
				}

			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}
		};
		mGeoCoder.setOnGetGeoCodeResultListener(coderResultListener);

	}

	/*
	 * 响应反地址编码的方法
	 */
	private void geoCoderPos(LatLng pos) {
		// The lookup runs asynchronously; its result arrives in the listener set in initGeoCoder.
		mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(pos));	}

	/**
	 * 设置页码
	 * 
	 * @param intPage
	 *            页码
	 */
	public void setIntPage(int intPage) {
		this.intPage = intPage;
	}

	/*
	 * 获取简要地址,去除市和区
	 */
	private String getShortAddress(String addr) {
		// Cuts addr at "#" if present, then keeps the text after the first 区 or 县 up to "商圈" or the
		// end, unless that character ends the text. "北京市朝阳区望京商圈#…" gives "朝阳区望京商圈", whose 区 is not last, so "望京" is returned; "朝阳区#…"
		// returns "朝阳区".
		int end = addr.indexOf("#");
		String temp = (end == -1 ? addr : addr.substring(0, end)).replace("北京市", "");
		// indexOf finds only the first 区 or 县, so this test checks whether that first one is the
		// last character. An empty temp gives -1 on both sides and is returned as is. "海淀区中关村商圈"
		// takes from index 3 up to 商圈 at 6, giving "中关村".
		if (temp.indexOf("区") == temp.length() - 1 || temp.indexOf("县") == temp.length() - 1) {
			return temp;
		} else {
			if (temp.indexOf("区") != -1) {
				int from = temp.indexOf("区") + 1;
				int to = temp.indexOf("商圈", from);
				return temp.substring(from, to == -1 ? temp.length() : to);
			} else if (temp.indexOf("县") != -1) {
				int from = temp.indexOf("县") + 1;
				int to = temp.indexOf("商圈", from);
				return temp.substring(from, to == -1 ? temp.length() : to);
			} else {
				return "";
			}
		}
	}

	/*
	 * listview的适配器类,首次加载时用于创建,下拉刷新和上拉加载时直接通知改动
	 */
	class HospitalListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<HospitalModel> hosInfos;

		public HospitalListAdapter(ArrayList<HospitalModel> hosInfos) {
			this.hosInfos = hosInfos;
			mInflater = LayoutInflater.from(HospitalNearActivity.this);
		}

		@Override
		public int getCount() {
			return hosInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.hospital_list_layout, null);
				holder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hos_image);
				holder.listStars[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
				holder.listStars[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
				holder.listStars[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
				holder.listStars[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
				holder.listStars[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
				holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
				holder.tvGoodAt = (TextView) convertView.findViewById(R.id.tv_goodat);
				holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
				holder.tvHosName = (TextView) convertView.findViewById(R.id.tv_hos_name);
				holder.tvDistanceUnit = (TextView) convertView.findViewById(R.id.tv_distance_unit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The image URL is cropped to 80dp in pixels, with a placeholder drawable shown while
			// loading.
			ImageLoader.getInstance().displayImage(ImageOperator.getRectCropImageUrl(hosInfos.get(position).getStrImageUrl(), ScreenManager.dp2Px(80)), holder.ivHosImage, ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));
			int score = hosInfos.get(position).getIntHospitalScore();
			// A score of 3 paints stars 0 to 2 red and 3 to 4 gray; scores above 5 paint all red,
			// and 0 or below paints all gray.
			for (int i = 0; i < 5; i++) {
				if (i < score) {
					holder.listStars[i].setImageResource(R.drawable.redstart);
				} else {
					holder.listStars[i].setImageResource(R.drawable.graystar);
				}
			}
			holder.tvHosName.setText(hosInfos.get(position).getStrHospitalName());
			String tempGoodAt = hosInfos.get(position).getStrGoodAt();
			// Comma-separated specialities are shown space-separated, so "a,b" becomes "a b " with
			// a trailing space.
			if (tempGoodAt.equals("")) {
				holder.tvGoodAt.setText("");
			} else {
				String[] goodAt;
				StringBuilder sb = new StringBuilder();
				goodAt = tempGoodAt.split(",");
				for (String i : goodAt) {
					sb.append(i + " ");
				}
				holder.tvGoodAt.setText(sb.toString());
			}
			holder.tvAddress.setText(getShortAddress(hosInfos.get(position).getStrAddress()));
			// A distance above 100 blanks both the value and the unit; otherwise the value is
			// formatted by DateHandler.remain2digit and shown in Km.
			if (hosInfos.get(position).getDblDistance() > 100) {
				holder.tvDistance.setText("");
				holder.tvDistanceUnit.setText("");
			} else {
				holder.tvDistance.setText(DateHandler.remain2digit(hosInfos.get(position).getDblDistance()));
				holder.tvDistanceUnit.setText("Km");
			}
			return convertView;
		}

		/**
		 * The holder is stored as the row's tag so recycled rows skip findViewById; the star array
		 * has exactly five slots to match the loop in getView.
		 */
		private class ViewHolder {
			ImageView ivHosImage;
			ImageView[] listStars = new ImageView[5];
			TextView tvHosName;
			TextView tvGoodAt;
			TextView tvAddress;
			TextView tvDistance;
			TextView tvDistanceUnit;
		}
	}

	// Handler提供处理UI更新的方法
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The Handler is built with no looper argument while the activity is constructed, so
			// messages run on the main thread, where list views may be changed.
			switch (msg.what) {
			case FIRST_REQUEST:
				// 先将之前存放医院信息集合中的内容清空,再添加进去
				listHosInfos.clear();
				listHosInfos.addAll(listHosInfosTemp);
				showList();
				judgeHasMoreData();
				listHosInfosTemp.clear();
				break;
			case REFRESH:
				// 先将之前存放医院信息集合中的内容清空,再添加进去
				listHosInfos.clear();
				listHosInfos.addAll(listHosInfosTemp);
				updateList();
				judgeHasMoreData();
				listHosInfosTemp.clear();
				break;
			case LOAD_MORE:
				// 追加新数据,少于数量取消上拉加载
				for (int i = 0; i < listHosInfosTemp.size(); i++) {
					listHosInfos.add(listHosInfosTemp.get(i));
				}
				updateList();
				judgeHasMoreData();
				listHosInfosTemp.clear();
				break;
			case QUERY_NULL:
				// An empty first load or refresh shows the no-data view; the buffer is already
				// empty because status 1004 adds nothing.
				noData();
				break;
			default:
				break;
			}
		}
	};
}
