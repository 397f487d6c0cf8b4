/*
 * Shows the user's list of exchange records. onCreate puts a loading view in the content container
 * and sends one request. The response callback parses each JSON record into an ExchangeModel in
 * listExchange, then posts a SUCCESS, EMPTY or FAILURE message to the handler. The handler swaps
 * the container to the list, the no-record text or the failure layout. The adapter draws each
 * record's name, status text, points price and thumbnail. Tapping a row passes that record's id,
 * image and type to PageJumpingManager for ExchangeDetailActivity, and loadingAgain repeats the
 * loading-and-request sequence.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.ExchangeModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ImageOperator;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ScreenManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换列表
 */
public class ExchangeListActivity extends BaseActivity implements IRequestRespond {
	/**
	 * Message codes that parseData and onFailed post; handleMessage maps each code to one state of
	 * the content container.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	private static final int EMPTY = 2;
	private LayoutInflater mLayoutInflater;
	private LinearLayout llContentLayout;
	private LinearLayout llFailedLayout;
	private TextView tvNoRecord;
	private RequestService mRequestService = RequestService.getInstance();
	private ListView lvContent;
	/**
	 * Filled by parseData and read by position in both the adapter and the row click listener,
	 * because the adapter is given this same list reference.
	 */
	private ArrayList<ExchangeModel> listExchange = new ArrayList<ExchangeModel>();

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity, and every view swap it triggers runs on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any other message code is ignored.
			switch (msg.what) {
			case SUCCESS:
				showContent();
				break;
			case FAILURE:
				loadFailed();
				break;
			case EMPTY:
				noRecords();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_list);
		setTitleView();
		initLayout();
		// The loading view goes in before the request is sent, so it stays visible until a result
		// message replaces it.
		startLoading();
		queryExchangeRecord();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title))
				.setText(getString(R.string.exchangeRecord));
	}

	/**
	 * 布局初始化
	 */
	private void initLayout() {
		mLayoutInflater = LayoutInflater.from(this);
		// These state views are inflated once with no parent and reused. Each state method calls
		// removeAllViews first, so a view is never added while it is still attached to the
		// container.
		lvContent = (ListView) mLayoutInflater.inflate(
				R.layout.exchange_list_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
		tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null,
				null);
	}

	/**
	 * 开始加载
	 */
	private void startLoading() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	/**
	 * 加载失败重试
	 * 
	 * @param view
	 */
	public void loadingAgain(View view) {
		// Shows the loading view again and resends the same request; the result comes back through
		// the usual onSuccess/onFailed path.
		startLoading();
		queryExchangeRecord();
	}

	/**
	 * 加载空白结果
	 */
	public void noRecords() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoRecord, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	/**
	 * 显示正常内容
	 */
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(lvContent, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// A new adapter is set each time over the shared listExchange, so the rows reflect
		// whatever parseData has appended.
		lvContent.setAdapter(new ExchangeListAdapter(listExchange));

		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The row position indexes listExchange directly, since the adapter is backed by
				// the same list.
				ExchangeModel exchangeModel = listExchange.get(position);
				Intent intent = new Intent();
				intent.putExtra("intExchangeId",
						exchangeModel.getIntExchangeId());
				intent.putExtra("strGoodsImg", exchangeModel.getStrGoodImg());
				intent.putExtra("intGoodsType", exchangeModel.getIntGoodType());

				PageJumpingManager.jumpByJudgeLoginState(
						ExchangeListActivity.this,
						ExchangeDetailActivity.class, intent);
			}
		});
	}

	private void queryExchangeRecord() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The parameter map is empty; the path string is the key that parseData and onFailed
		// compare against to recognise this request.
		mRequestService.request(map, "/user/showExchangeList", this);
	}

	private void parseData(JSONObject response, String requestUrl) {

		// A response for any other path is treated as a load failure.
		if (requestUrl.equals("/user/showExchangeList")) {
			try {
				int status = Integer.parseInt(response.getString("status"));

				// Status 1 means records are present, 1004 means there are none, and any other
				// value means failure.
				switch (status) {

				case 1:
					// A missing "data" array throws JSONException, which the catch below turns
					// into FAILURE.
					JSONArray jayExchangeGoods = response.getJSONArray("data");

					for (int i = 0; i < jayExchangeGoods.length(); i++) {
						ExchangeModel exchangeModel = new ExchangeModel();

						JSONObject jobExchangeGoods = jayExchangeGoods
								.optJSONObject(i);
						// The opt getters default a missing field to 0 or "". For example,
						// {"exchange_integral":50,"exchange_status":1} gives price 50 and status
						// 1.
						exchangeModel.setIntGoodPrice(jobExchangeGoods
								.optInt("exchange_integral"));
						exchangeModel.setIntGoodStatus(jobExchangeGoods
								.optInt("exchange_status"));
						exchangeModel.setStrGoodImg(jobExchangeGoods
								.optString("filename"));
						exchangeModel.setStrGoodName(jobExchangeGoods
								.optString("name"));
						exchangeModel.setIntGoodType(jobExchangeGoods
								.optInt("shop_type"));
						exchangeModel.setIntExchangeId(jobExchangeGoods
								.optInt("exchange_id"));

						listExchange.add(exchangeModel);
					}

					// Posted only after every record has been appended, so showContent sees the
					// complete list.
					handler.sendEmptyMessage(SUCCESS);
					break;

				case 1004:
					handler.sendEmptyMessage(EMPTY);
					break;

				default:
					handler.sendEmptyMessage(FAILURE);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(FAILURE);
			}
		} else {
			handler.sendEmptyMessage(FAILURE);
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {

		// Failures for other paths are ignored here.
		if (requestUrl.equals("/user/showExchangeList")) {
			handler.sendEmptyMessage(FAILURE);
		}
	}

	/**
	 * 兑换列表
	 */
	class ExchangeListAdapter extends BaseAdapter {
		/**
		 * Holds the reference passed in, not a copy, so it reads the activity's list.
		 */
		ArrayList<ExchangeModel> listExchange;

		public ExchangeListAdapter(ArrayList<ExchangeModel> listExchange) {
			super();
			this.listExchange = listExchange;
		}

		@Override
		public int getCount() {
			return listExchange.size();
		}

		@Override
		public Object getItem(int position) {
			return listExchange.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A fresh row is inflated and its child views are cached in a ViewHolder tag. A
			// recycled row reuses that tag and skips the findViewById lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.exchange_list_layout, null);
				viewHolder.ivGoodImg = (ImageView) convertView
						.findViewById(R.id.iv_good_image);
				viewHolder.tvGoodName = (TextView) convertView
						.findViewById(R.id.tv_good_name);
				viewHolder.tvGoodPrice = (TextView) convertView
						.findViewById(R.id.tv_good_price);
				viewHolder.tvGoodStatus = (TextView) convertView
						.findViewById(R.id.tv_good_status);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ExchangeModel exchangeModel = listExchange.get(position);
			viewHolder.tvGoodName.setText(exchangeModel.getStrGoodName());

			// Status 0 shows "兑换成功" (exchange succeeded) and 1 shows "已发货" (shipped). Any other
			// value clears the text, so a recycled row never keeps an earlier record's status.
			switch (exchangeModel.getIntGoodStatus()) {
			case 0:
				viewHolder.tvGoodStatus.setText("兑换成功");
				break;
			case 1:
				viewHolder.tvGoodStatus.setText("已发货");
				break;
			default:
				viewHolder.tvGoodStatus.setText("");
				break;
			}

			// The price gets the points suffix appended, e.g. 50 becomes "50积分".
			viewHolder.tvGoodPrice.setText(exchangeModel.getIntGoodPrice()
					+ "积分");

			// The image URL is requested at a 70dp square converted to pixels, and the rect
			// placeholder drawable shows while it loads.
			ImageLoader.getInstance().displayImage(
					ImageOperator.getRectZoomImageUrl(
							exchangeModel.getStrGoodImg(),
							ScreenManager.dp2Px(70), ScreenManager.dp2Px(70)),
					viewHolder.ivGoodImg,
					ImageOperator
							.getDisplayImageOptions(R.drawable.loading_thumb_rect));

			return convertView;
		}

		class ViewHolder {
			ImageView ivGoodImg;
			TextView tvGoodName;
			TextView tvGoodStatus;
			TextView tvGoodPrice;
		}
	}
}
