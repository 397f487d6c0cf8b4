/*
 * Shows the user's score history. onCreate puts a loading view into the content container and
 * sends a request to "/user/showIntegralList", and the response callback parses the records into a
 * list that the activity shares with the adapter. Parsing then posts a message to a handler, which
 * swaps the container's single child for the record list, a no-records view or a failure view. The
 * list is cleared before each request and filled before the success message is sent. loadingAgain
 * repeats the same loading-then-request sequence.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.ScoreRecordModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ViewLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分明细
 */
public class ScoreDetailActivity extends BaseActivity implements IRequestRespond {
	
	//---------------------------------初始化---------------------------------
	
	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * parseData fills this list and the adapter reads it through the same reference, since the
	 * adapter keeps the list it is given. queryScoreRecord clears it so that a repeated request
	 * does not append duplicates.
	 */
	private ArrayList<ScoreRecordModel> listScoreRecord = new ArrayList<ScoreRecordModel>();

	/* 页面显示布局 */
	private LinearLayout llContentLayout;
	/**
	 * Inflated once in initLayout and reattached after each successful load. The removeAllViews
	 * call before it detaches it, since adding a view that still has a parent throws
	 * IllegalStateException.
	 */
	private LinearLayout llContent;
	private LayoutInflater mLayoutInflater;
	private LinearLayout llFailedLayout;
	private TextView tvNoRecord;
	
	/* 积分明细ListView控件 */
	private ListView lvScoreRecord;

	/**
	 * Message常量
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;
	
	/**
	 * 接收Message
	 */
	private Handler handler = new Handler() {

		// The Handler is built without a Looper argument, so it is bound to the thread that
		// creates the activity. These view changes run on that thread, whichever thread sent the
		// message.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_SUCCESS:
				showContent();
				break;

			case REQUEST_FAILED:
				loadFailed();
				break;
				
			case REQUEST_NOTHING:
				tvNoRecords();
				break;

			default:
				break;
			}
		}
	};

	//--------------------------------Override Methods--------------------------------
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.score_detail);
        setTitleView();
        initLayout();
		// initLayout must run first because it looks up the container. The loading view goes in
		// before the request because the response replaces it.
		startLoading();
		queryScoreRecord();
	}
	
	/**
	 * 设置标题
	 */
	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("积分明细");
	}

	//--------------------------------绘制页面--------------------------------
	
	/**
	 * 初始化页面布局
	 */
	private void initLayout() {

		mLayoutInflater = LayoutInflater.from(this);

		// 积分明细内容布局
		llContent = (LinearLayout) mLayoutInflater.inflate(R.layout.score_detail_content, null);

		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

		// 加载失败
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);

		// 无记录
		tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null, null);

	}

	/**
	 * 加载中...
	 */
	private void startLoading() {
		// The container holds one state view at a time, and each state method clears it before
		// adding its own view.
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	}

	/**
	 * 重新获取
	 * 
	 * @param view
	 */
	public void loadingAgain(View view) {
		startLoading();
		queryScoreRecord();
	}
	
	/**
	 * 无记录
	 */
	public void tvNoRecords(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoRecord, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 加载成功
	 */
	public void showContent() {

		llContentLayout.removeAllViews();

		llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The list view lives inside llContent, so the activity can only find it once llContent is
		// attached. Each success sets a new adapter over the same shared list.
		findViewById();
	}

	/**
	 * 绑定界面控件
	 */
	private void findViewById() {
		lvScoreRecord = (ListView) findViewById(R.id.lv_score_record);
		lvScoreRecord.setAdapter(new ScoreDetailListAdapter(listScoreRecord));

	}
	
	//--------------------------------Request Methods--------------------------------
	
	/**
	 * 查询积分明细
	 */
	private void queryScoreRecord(){
		listScoreRecord.clear();
		HashMap<String, String> map = new HashMap<String, String>();
		// The request carries an empty parameter map. The result comes back through onSuccess or
		// onFailed with this same command string.
		mRequestService.request(map, "/user/showIntegralList", this);
	}
	
	/**
	 * 解析积分明细
	 */
	private void parseData(JSONObject jsonObject, String strCommand) {

		// Responses for any other command are ignored.
		if (strCommand.equals("/user/showIntegralList")) {
			try {
				// Status 1 fills the list and shows it, 1004 shows the no-records view, and any
				// other value shows the failure view. A missing status or data field throws
				// JSONException, which also ends in the failure view.
				int intStatus = Integer.parseInt(jsonObject.getString("status"));
				switch (intStatus) {
				case 1:
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						ScoreRecordModel scoreRecordInfo = new ScoreRecordModel();
						// Missing fields fall back to the opt defaults: an empty string for the
						// reason and time, and 0 for the score.
						scoreRecordInfo.setStrReason(jsonArray.getJSONObject(i)
								.optString("changeReason"));
						scoreRecordInfo.setIntScore(jsonArray.getJSONObject(i)
								.optInt("integral"));
						String time = jsonArray.getJSONObject(i).optString("createTime");
						scoreRecordInfo.setStrTime(time);
						listScoreRecord.add(scoreRecordInfo);
					}
					handler.sendEmptyMessage(REQUEST_SUCCESS);
					break;

				case 1004:
					handler.sendEmptyMessage(REQUEST_NOTHING);
					break;

				default:
					loadFailed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}

		}

	}

	//--------------------------------Callback Methods--------------------------------
	
	@Override
	public void onSuccess(JSONObject jsonObject, String strCommand) {
		parseData(jsonObject, strCommand);
	}

	@Override
	public void onFailed(String strCommand) {
		loadFailed();
	}

	//--------------------------------Other Methods--------------------------------
	
	/**
	 * 积分明细列表adapter
	 * 
	 */
	class ScoreDetailListAdapter extends BaseAdapter {

		ArrayList<ScoreRecordModel> scoreRecordInfos;

		/**
		 * 构造函数
		 */
		public ScoreDetailListAdapter(ArrayList<ScoreRecordModel> scoreRecordInfos) {
			this.scoreRecordInfos = scoreRecordInfos;
		}

		@Override
		public int getCount() {
			return scoreRecordInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return scoreRecordInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position itself serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();

				// A row is inflated only when the list offers no recycled view. A recycled view
				// carries its ViewHolder in its tag, which skips the three lookups.
				convertView = mLayoutInflater.inflate(R.layout.score_detail_list_layout, null);

				viewHolder.tvReason = (TextView) convertView.findViewById(R.id.tv_reason);
				viewHolder.tvScore = (TextView) convertView.findViewById(R.id.tv_score);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tvReason.setText(scoreRecordInfos.get(position).getStrReason());

			int intValue = scoreRecordInfos.get(position).getIntScore();
			String strValue = intValue + "";
			// Only positive values get a sign prefix: 10 shows as "+10", -5 keeps its own minus as
			// "-5", and 0 stays "0".
			if (intValue > 0) {
				strValue = "+" + strValue;
			}
			viewHolder.tvScore.setText(strValue);
			viewHolder.tvTime.setText(scoreRecordInfos.get(position).getStrTime());

			return convertView;
		}

		/**
		 * 显示控件
		 * 
		 */
		class ViewHolder {
			TextView tvReason;
			TextView tvScore;
			TextView tvTime;
		}
	}

}
