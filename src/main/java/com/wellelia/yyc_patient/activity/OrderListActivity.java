/*
 * Fetches the user's orders from /user/showOrderList and shows them in a list, filtered by one of
 * eight status tabs. onCreate builds the tabs, shows a loading view and starts the request.
 * parseData fills listOrder and sends a message to handler, which picks the starting tab from the
 * intOrderCategory extra. chooseOrder copies the orders whose status falls in that tab's half-open
 * range into listOrderTemp, the list the adapter reads, while llContentLayout switches between the
 * loading, failed, empty and list views. Tab clicks only refilter cached data; a RESULT_OK from
 * the detail screen or an ORDER_STATUS_CHANGED event starts a new request.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.OrderModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表（user）
 *
 */

public class OrderListActivity extends BaseActivity implements IRequestRespond,View.OnClickListener{

	//LayoutView CreateObject
	private LinearLayout llContent,llContentLayout,llFailedLayout,llNoOrder;
	/**
	 * Row holding the eight tab items with separator views between them, so child indexes here
	 * don't match tab ids.
	 */
	private LinearLayout llTextSelector;
	private ListView lvListView;
	
	/**
	 * Recreated on every showContent call and null until the list has been shown once.
	 */
	private OrderListAdapter mOrderListAdapter;

	
	/**
	 * Request code for the detail screen; onActivityResult reloads only for this code with
	 * RESULT_OK.
	 */
	private static final int REQUEST_MODIFY_ORDER = 100;

	/**
	 * Values of msg.what that parseData sends to handler.
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;

	private RequestService mRequestService = RequestService.getInstance();//数据请求
	
	/**
	 * Every order from the last successful response; only parseData fills it.
	 */
	private ArrayList<OrderModel> listOrder = new ArrayList<OrderModel>();
	/**
	 * Subset of listOrder for the selected tab. The adapter holds this same list object, so it
	 * must be changed in place (clear/add) and followed by notifyDataSetChanged, never reassigned.
	 */
	private ArrayList<OrderModel> listOrderTemp = new ArrayList<OrderModel>();
	
	/**
	 * Half-open status range [start, end) of the selected tab; the initial 0 and 10 are
	 * overwritten before chooseOrder first reads them.
	 */
	private int intStartCategory = 0; 
	private int intEndCategory = 10;
	/**
	 * True only while the list view is attached to llContentLayout; every other display state
	 * resets it so the next non-empty result calls showContent again.
	 */
	private boolean booIsListViewLoad = false;
	
	/**
	 * Both lists are indexed by tab id and filled in initView; changeSelector walks them in step.
	 */
	private ArrayList<TextView> listTextView = new ArrayList<TextView>();
	private ArrayList<View> listLineView = new ArrayList<View>();
	
	/**
	 * Tab labels; position i becomes the TextView id that onClick switches on.
	 */
	private String[] arrCategory = {"全部","待预支付","待派单","待就诊","已付款","已上传病历","待复诊","已完成"};
	/**
	 * Status group asked for by the launching intent; getBundle's default of 100 falls to
	 * handler's default case, the all tab.
	 */
	private int intOrderCategory = -100;
	
	private LayoutInflater mLayoutInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		setTitleView();
		
		// initLayout must run first because initView and startLoading use mLayoutInflater and
		// llContentLayout.
		initLayout();
		getBundle();
		initView();
		startLoading();
		queryPatientOrder();
	}
	
	@Override
	public void setTitleView(){
		((TextView)findViewById(R.id.tv_title)).setText("我的订单");
	}

	
	public void initView(){
		llTextSelector = (LinearLayout) findViewById(R.id.textSelector);//订单子菜单控件
		
		for(int i = 0; i < arrCategory.length; i++){
			// Inflated with no parent, so the sizes come from the addView call below.
			LinearLayout selectorItem = (LinearLayout)mLayoutInflater.inflate(R.layout.order_list_text_selector_item, null);//创建并填充订单子菜单控件Layout
			TextView selectorText = (TextView)selectorItem.findViewById(R.id.selectorText);
			selectorText.setOnClickListener(this);
			// Makes onClick's case numbers equal to the tab positions 0–7.
			selectorText.setId(i);
			View selectorLine = (View)selectorItem.findViewById(R.id.selectorLine);
			selectorText.setText(arrCategory[i]);
			llTextSelector.addView(selectorItem, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Separators go only between tabs, not after the last one.
			if(i != (arrCategory.length -1)){//分隔线
				addLine();
			}
			listTextView.add(selectorText);
			listLineView.add(selectorLine);
		}
		// Tab 0 stays highlighted until handler picks the intent's tab.
		changeSelector(0);
	}

	private void addLine(){
		View view = new View(getApplicationContext());//分隔线
		// Separator size in pixels: 2 wide, 30 high.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(2, 30);
		view.setLayoutParams(layoutParams);
		llTextSelector.addView(view);
	}
	
	private void startLoading(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		booIsListViewLoad = false;
	}
	
	private void loadFailed(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		booIsListViewLoad = false;
	}
	
	public void showContent(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// lv_order lives inside llContent, so findViewById can find it only after llContent has
		// been added above.
		lvListView = (ListView) findViewById(R.id.lv_order);//初始化listView和adapter
		// A new adapter on each call, bound to listOrderTemp by reference.
		mOrderListAdapter = new OrderListAdapter(listOrderTemp);
		lvListView.setAdapter(mOrderListAdapter);
		
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//添加点击函数
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				//跳转至订单详情
				Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);//目标Activity
					// Position i indexes listOrderTemp, the filtered list the adapter shows, not
					// listOrder.
					intent.putExtra("id", listOrderTemp.get(i).getIntOrderId());//订单id
					intent.putExtra("sid", listOrderTemp.get(i).getIntServiceId());
					intent.putExtra("image", listOrderTemp.get(i).getStrImageUrl());
					intent.putExtra("hid", listOrderTemp.get(i).getIntHospitalId());
				startActivityForResult(intent, REQUEST_MODIFY_ORDER);
			}
		});
		booIsListViewLoad = true;
	}
	
	public void noOrder(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(llNoOrder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		booIsListViewLoad = false;
	}
	
	private void initLayout(){
		mLayoutInflater = LayoutInflater.from(this);
		// The content, failed and no-order views are inflated once here and re-added each time
		// they are shown.
		llContent = (LinearLayout)mLayoutInflater.inflate(R.layout.order_list_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		llNoOrder = (LinearLayout) mLayoutInflater.inflate(R.layout.order_list_null, null);
	}
	
	
	/**
	 * Colours tab pos and its underline green and every other tab black with a grey line; a pos
	 * outside 0–7 leaves none highlighted.
	 */
	public void changeSelector(int pos){
		for(int i = 0; i < listTextView.size(); i++){
			if(pos == i){
				listTextView.get(i).setTextColor(getResources().getColor(R.color.green));
				listLineView.get(i).setBackgroundColor(getResources().getColor(R.color.green));
			}else{
				listTextView.get(i).setTextColor(getResources().getColor(R.color.black_level1));
				listLineView.get(i).setBackgroundColor(getResources().getColor(R.color.gray_line));
			}
		}
	}
	
	
	private void getBundle(){
		intOrderCategory = getIntent().getIntExtra("intOrderCategory", 100);
	}
	
	/**
	 * Takes a View so it can serve as a click handler; shows the loading view again and repeats
	 * the request.
	 */
	public void loadingAgain(View view){
		startLoading();
		queryPatientOrder();
	}
	
	
	@Override
	public void onClick(View view) {
		// Case numbers are the ids from initView. For example, tab 4 selects statuses 2, 3 and 4,
		// which the adapter labels as payed, or as waitingUploadCase for 3 and 4.
		switch(view.getId()){
			case 0:changeSelector(0);
					intStartCategory = -1; 
					intEndCategory = 17;
					break;
			case 1:changeSelector(1);
					intStartCategory = -1; 
					intEndCategory = 0;
					break;
			case 2:changeSelector(2);
					intStartCategory = 0; 
					intEndCategory = 1;
					break;
			case 3:changeSelector(3);
					intStartCategory = 1; 
					intEndCategory = 2;
					break;
			case 4:changeSelector(4);
					intStartCategory = 2; 
					intEndCategory = 5;
					break;
			case 5:changeSelector(5);
					intStartCategory = 5; 
					intEndCategory = 7;
					break;
			case 6:changeSelector(6);
					intStartCategory = 7;
					intEndCategory = 9;
					break;
			case 7:changeSelector(7);
					intStartCategory = 9; 
					intEndCategory = 17;
					break;
		default:
			break;
		}
		// Filters only the cached listOrder; no network request is made.
		chooseOrder(intStartCategory, intEndCategory);//选择展示的订单
		if(listOrderTemp.size() != 0){
			// The list must be attached again if an empty or failed view replaced it.
			if(!booIsListViewLoad){
				showContent();
			}
			mOrderListAdapter.notifyDataSetChanged();
		}else{
			noOrder();
		}
	}
	
	/**
	 * Keeps orders with start <= status < end. For example, (5, 7) keeps 5 and 6, and the all
	 * range (-1, 17) leaves out any status below -1 or above 16.
	 */
	private void chooseOrder(int startStatus, int endStatus){
		
		listOrderTemp.clear();
		for(int i = 0;i < listOrder.size();i++){
			int status = listOrder.get(i).getIntOrderStatus();
			if(status >= startStatus && status < endStatus){
				listOrderTemp.add(listOrder.get(i));
			}
		}
	}
	
	/**
	 * Created as a field on the main thread, so its messages run on the main looper, where views
	 * may be changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case REQUEST_SUCCESS:
				// Tells other subscribers that the order count may have changed.
				EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.ORDER_COUNT_CHANGE));
				showContent();
				// Resets to the intent's tab on every successful response, including later
				// refreshes, so a tab the user tapped earlier is not kept.
				switch(intOrderCategory){
					case -1:	changeSelector(1);
								intStartCategory = -1; 
								intEndCategory = 0;
								break;
					case 0:		changeSelector(2);
								intStartCategory = 0; 
								intEndCategory = 1;
								break;
					case 1:		changeSelector(3);
								intStartCategory = 1; 
								intEndCategory = 2;
								break;
					case 5:		changeSelector(5);
								intStartCategory = 5; 
								intEndCategory = 7;
								break;
					case 7:		changeSelector(6);
								intStartCategory = 7;
								intEndCategory = 9;
								break;
					default:	changeSelector(0);
								intStartCategory = -1; 
								intEndCategory = 17;
								break;
				}
				chooseOrder(intStartCategory, intEndCategory);
				if(listOrderTemp.size() != 0){
					if(!booIsListViewLoad)
						showContent();
					mOrderListAdapter.notifyDataSetChanged();
				}else{
					noOrder();
				}
				break;
			case REQUEST_NOTHING:
				noOrder();
				break;
			case REQUEST_FAILED:
				loadFailed();
				break;
			}
		}
	};
	
	
	/**
	 * Handles only the order-list URL; any other URL just shows a toast.
	 */
	private void parseData(JSONObject response, String requestUrl) {
		if (requestUrl.equals("/user/showOrderList")) {
			try {						
				// The status arrives as a string and is parsed to an int.
				int statusCode = Integer.parseInt(response.getString("status"));
				switch (statusCode){
					case 1:
						// Cleared before filling so repeated responses don't duplicate orders.
						listOrder.clear();
						JSONArray jsonArray = response.getJSONArray("data");
						// An empty data array shows the same no-order view as code 1004.
						if(jsonArray.length() == 0){
							handler.sendEmptyMessage(REQUEST_NOTHING);
							break;
						}
						for (int i = 0; i < jsonArray.length(); i++) { 
							OrderModel orderInfo = new OrderModel();
							// optInt and optString give 0 or an empty string for missing fields,
							// so an order without a status counts as status 0 and lands in tab 2's
							// range.
							orderInfo.setIntOrderStatus(jsonArray.getJSONObject(i).optInt("status"));
							orderInfo.setStrHospitalName(jsonArray.getJSONObject(i).optString("hName"));
							orderInfo.setStrServiceName(jsonArray.getJSONObject(i).optString("sName"));
							orderInfo.setIntOrderId(jsonArray.getJSONObject(i).optInt("id"));
							orderInfo.setIntHospitalId(jsonArray.getJSONObject(i).optInt("hid"));
							orderInfo.setIntServiceId(jsonArray.getJSONObject(i).optInt("sid"));
							orderInfo.setStrPatientName(jsonArray.getJSONObject(i).optString("name"));
							String imageUrl = jsonArray.getJSONObject(i).optString("filename");
							orderInfo.setStrImageUrl(imageUrl);
							listOrder.add(orderInfo);
						}
						handler.sendEmptyMessage(REQUEST_SUCCESS);
						break;
					case 1004:
						handler.sendEmptyMessage(REQUEST_NOTHING);
						break;
					default:
						// Unlike the other outcomes, a failure here calls loadFailed directly
						// instead of posting to handler.
						loadFailed();
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}
		}else{
			toastInfo("请求错误");
		}
	}
	
	private void queryPatientOrder() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Sent with an empty parameter map; the response comes back through onSuccess or onFailed.
		mRequestService.request(map, "/user/showOrderList", this);
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Shows the failed layout; loadingAgain retries.
		loadFailed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch(requestCode){
					case REQUEST_MODIFY_ORDER:
						// Empties the visible list before the new request; booIsListViewLoad stays
						// unchanged until the response arrives.
						listOrderTemp.clear();//更新数据
						mOrderListAdapter.notifyDataSetChanged();
						queryPatientOrder();
						break;
					default:
						break;
				}
		    	break;
		    default:
		    	break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	class OrderListAdapter extends BaseAdapter{//订单列表适配器
		/**
		 * The same list object as listOrderTemp, so the rows follow chooseOrder's changes once
		 * notifyDataSetChanged is called.
		 */
		private ArrayList<OrderModel> orderInfos;
		
		private LayoutInflater layoutInflater;
		
		public OrderListAdapter(ArrayList<OrderModel> orderInfos){
			this.orderInfos = orderInfos;
			layoutInflater = LayoutInflater.from(OrderListActivity.this);
		}
		
		@Override
		public int getCount() {
			return orderInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return orderInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder ;
			
			// A new row inflates its views once and keeps them in a ViewHolder tag; recycled rows
			// reuse the holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.order_list_list_layout, null);
				viewHolder.ivHosImage = (ImageView) convertView.findViewById(R.id.iv_hos_image);
				viewHolder.tvHosName = (TextView) convertView.findViewById(R.id.tv_hos_name);
				viewHolder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_service_name);
				viewHolder.tvCategory = (TextView) convertView.findViewById(R.id.tv_order_category);
				viewHolder.tvPatientName = (TextView) convertView.findViewById(R.id.tv_patient_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Status to label: -1 needPayAdvance, 0 waitingDistribute, 1 waitingVisit, 2 payed,
			// 3–4 waitingUploadCase, 5–6 alreadyUploadCase, 7–8 waitingReVisit, 9–14 complete;
			// anything else, such as 15, 16 or values below -1, shows beenCancel.
			int status = orderInfos.get(position).getIntOrderStatus();
			if(status >= -1 && status < 0){
				viewHolder.tvCategory.setText(getString(R.string.needPayAdvance));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.need_pay_advance));
			}else if(status >= 0 && status < 1){
				viewHolder.tvCategory.setText(getString(R.string.waitingDistribute));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.waiting_dri));
			}else if(status >= 1 && status < 2){
				viewHolder.tvCategory.setText(getString(R.string.waitingVisit));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.waiting_vis));
			}else if(status >= 2 && status < 3){
				viewHolder.tvCategory.setText(getString(R.string.payed));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.already_pay));
			}else if(status >= 3 && status < 5){
				viewHolder.tvCategory.setText(getString(R.string.waitingUploadCase));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.clinic_confirm));
			}else if(status >= 5 && status < 7){
				viewHolder.tvCategory.setText(getString(R.string.alreadyUploadCase));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.already_upload));
			}else if(status >= 7 && status < 9){
				viewHolder.tvCategory.setText(getString(R.string.waitingReVisit));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.waiting_reVis));
			}else if(status >= 9 && status < 15){
				viewHolder.tvCategory.setText(getString(R.string.complete));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.complete));
			}else{
				viewHolder.tvCategory.setText(getString(R.string.beenCancel));
				viewHolder.tvCategory.setTextColor(getResources().getColor(R.color.cancel));
			}
			
			// Requests a square crop sized to 70dp in pixels and shows a placeholder thumbnail
			// while it loads.
			ImageLoader.getInstance().displayImage(
					ImageOperator.getRectCropImageUrl(orderInfos.get(position).getStrImageUrl(),ScreenManager.dp2Px(70)), //图片url
					viewHolder.ivHosImage,	//显示图片的imageView
					ImageOperator.getDisplayImageOptions(R.drawable.loading_thumb_rect));//正在读取显示的图片
			viewHolder.tvHosName.setText(orderInfos.get(position).getStrHospitalName());
			viewHolder.tvServiceName.setText(orderInfos.get(position).getStrServiceName());
			String strPatientName = orderInfos.get(position).getStrPatientName();
			// Cleared when there is no name, so a recycled row doesn't keep an earlier patient's
			// name.
			if(strPatientName != null && !strPatientName.equals("")){
				viewHolder.tvPatientName.setText("就诊人：" + strPatientName);
			}else{
				viewHolder.tvPatientName.setText("");
			}
			return convertView;
		}
		
		class ViewHolder {
			ImageView ivHosImage;
			TextView tvHosName;
			TextView tvServiceName,tvCategory,tvPatientName;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with onStart, which sets the same flag to true.
		TaskManager.getInstance().setOrderListActivityRunning(false);
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TaskManager.getInstance().setOrderListActivityRunning(true);
	}
	
	@Override
	public void onEventMainThread(NotifyEvent event){
        // The event message is cast to Integer; only ORDER_STATUS_CHANGED is acted on.
        int msg = (Integer)event.getMsg();
        switch (msg) {
		case EventList.ORDER_STATUS_CHANGED:
			// Requests again without startLoading, so the current view stays until the response
			// arrives.
			queryPatientOrder();
			break;

		default:
			break;
		}
    } 
	
}
