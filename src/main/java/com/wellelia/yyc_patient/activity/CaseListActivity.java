/*
 * Fetches the user's case records from "/user/showRecordList" and shows them as a list. Only one
 * view at a time sits in llContentLayout: a loading view, a failed view, an empty view or the
 * list. onCreate shows the loading view and sends the request with this activity as the
 * IRequestRespond callback. onSuccess passes the reply to parseData, which refills caseModels and
 * posts a result code to handler. handler then swaps in the matching view. Tapping a row opens one
 * of two detail screens, chosen per record by its checkResult field.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.CaseModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.StringHandler;
import com.wellelia.yyc_patient.util.ViewLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 病历列表
 */
public class CaseListActivity extends BaseActivity implements IRequestRespond {
	private LinearLayout llContent;
	private LinearLayout llFailedLayout;
	private LinearLayout llContentLayout;
	private LayoutInflater mLayoutInflater;
	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * The adapter and the row-click listener both read this same list instance, so parseData's
	 * clear and refill change what the list shows.
	 */
	private ArrayList<CaseModel> caseModels = new ArrayList<CaseModel>();
	private LinearLayout llNoCase;
	private ListView lvListView;
	/**
	 * Message codes that parseData and onFailed post to handler; each code maps to one
	 * view-swapping method.
	 */
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity. After a
	 * request, every view change goes through this handler's messages.
	 */
	private Handler handler = new Handler() {
		@Override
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
				noRecords();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_case);
		setTitleView();
		initLayout();
		startLoading();
		queryScoreRecord();
	}

	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.myCase));
	}
	

	
	/**
	 * 初始化控件
	 */
	private void initLayout() {
		// The three swappable layouts are inflated once with no parent. The same view objects are
		// reused each time they are swapped into the container.
		mLayoutInflater = LayoutInflater.from(this);
		llContent = (LinearLayout) mLayoutInflater.inflate(
				R.layout.my_case_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
		llNoCase = (LinearLayout) mLayoutInflater.inflate(R.layout.case_list_null, null);
	}

	/**
	 * 正在加载
	 */
	private void startLoading() {
		// Clearing first keeps only one state view in the container at a time.
		llContentLayout.removeAllViews();
		View loadingView = ViewLoader.getLoadingView(this);
		llContentLayout.addView(loadingView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * 加载失败时的控件
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	/**
	 * 再次加载
	 */
	public void loadingAgain(View view) {
		// Starts the whole cycle again: spinner first, then a fresh request. The View parameter is
		// not used.
		startLoading();
		queryScoreRecord();
	}

	/**
	 * 显示无记录
	 */
	public void noRecords() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llNoCase, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}
	
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llContent, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// The ListView lives inside llContent, so it can be found through the activity only after
		// llContent is attached above. A new adapter is built on each call.
		lvListView = (ListView) findViewById(R.id.lv_listview);
		lvListView.setAdapter(new ScoreDetailListAdapter(caseModels));
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.putExtra("intCaseId", caseModels.get(position).getIntCaseId());
				//根据病历是否存在诊断结果选择不同的跳转页面
				if(caseModels.get(position).isBooIsNew()){
					PageJumpingManager.jumpByJudgeLoginState(
							CaseListActivity.this, CasesDetailActivity.class, intent);
				} else {			
					PageJumpingManager.jumpByJudgeLoginState(
							CaseListActivity.this, CasesDetailOldActivity.class, intent);
				}
			}
		});
		
	}

	/**
	 * 查询记录
	 */
	private void queryScoreRecord() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends an empty parameter map. The reply comes back through onSuccess or onFailed on this
		// activity.
		mRequestService.request(params, "/user/showRecordList", this);
	}
	
	/**
	 * 解析响应数据
	 * @param obj			响应数据
	 * 
	 */
	
	private void parseData(JSONObject obj, String url) {
		if (url.equals("/user/showRecordList")) {
			try {
				// status arrives as a string and is parsed to an int before the switch.
				int status = Integer.parseInt(obj.getString("status"));
				switch (status) {
				case 1:
					// Status 1 rebuilds the list from "data". For example, an array of three
					// objects yields three models and REQUEST_SUCCESS, while an empty array yields
					// REQUEST_NOTHING.
					caseModels.clear();
					JSONArray array = obj.getJSONArray("data");
					int length = array.length();
					for (int i = 0; i < length; i++) {
						CaseModel caseInfo = new CaseModel();
						// Missing fields become "" through optString, or 0 through optInt. "name"
						// fills both the case name and the patient name.
						caseInfo.setStrCaseName(array.getJSONObject(i).optString(
								"name"));
						caseInfo.setStrHospitalName(array.getJSONObject(i)
								.optString("hName"));
						caseInfo.setStrDoctorName(array.getJSONObject(i).optString(
								"dName"));
						caseInfo.setIntCaseId(array.getJSONObject(i)
								.optInt("id"));
						caseInfo.setStrPatientName(array.getJSONObject(i).optString(
								"name"));
						caseInfo.setBooIsNew
							(StringHandler.isStringNull(array.getJSONObject(i).optString(
									"checkResult")));
						caseInfo.setStrCreateTime(array.getJSONObject(i).optString(
								"createTime"));						
						caseModels.add(caseInfo);
					}
					if (caseModels.size() != 0) {
						handler.sendEmptyMessage(REQUEST_SUCCESS);
					} else {
						handler.sendEmptyMessage(REQUEST_NOTHING);
					}
					break;
				// Status 1004 shows the empty view, the same as an empty data array. Any other
				// status shows the failed view.
				case 1004:
					handler.sendEmptyMessage(REQUEST_NOTHING);
					break;
				default:
					handler.sendEmptyMessage(REQUEST_FAILED);
					break;
				}
			} catch (JSONException e) {
				// A missing "status" or "data" key, or a non-object array entry, lands here and
				// shows the failed view.
				e.printStackTrace();
				handler.sendEmptyMessage(REQUEST_FAILED);
			}
		}else{
			// A reply for any other URL is treated as a failure.
			handler.sendEmptyMessage(REQUEST_FAILED);
		}
	}

	@Override
	public void onSuccess(JSONObject obj, String url) {
		parseData(obj,url);
	}

	@Override
	public void onFailed(String url) {
		handler.sendEmptyMessage(REQUEST_FAILED);
	}

	class ScoreDetailListAdapter extends BaseAdapter {

		ArrayList<CaseModel> caseModels;

		public ScoreDetailListAdapter(ArrayList<CaseModel> caseModels) {
			this.caseModels = caseModels;
		}

		@Override
		public int getCount() {
			// The count follows the shared list, so it reflects the latest parseData run.
			return caseModels.size();
		}

		@Override
		public Object getItem(int position) {
			return caseModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position; the case id is passed through the click intent
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so the child lookups run
			// only when a new row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.my_case_list_layout, null);
				holder.number = (TextView) convertView
						.findViewById(R.id.number);
				holder.hosName = (TextView) convertView
						.findViewById(R.id.hosName);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.tvPatientName = (TextView) convertView
						.findViewById(R.id.tv_patient_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.number.setText(caseModels.get(position).getIntCaseId() + "");
			holder.hosName.setText(caseModels.get(position).getStrHospitalName());
			holder.time.setText(caseModels.get(position).getStrCreateTime());
			String patientName = caseModels.get(position).getStrPatientName();
			// An empty or null patient name leaves the field blank instead of showing the "就诊人："
			// label alone.
			if (patientName == null || patientName.equals("")) {		
				holder.tvPatientName.setText("");
			}else{
				holder.tvPatientName.setText("就诊人："+patientName);
			}
			return convertView;
		}

		class ViewHolder {
			TextView number;
			TextView hosName;
			TextView time;
			TextView tvPatientName;
		}
	}

}
