/*
 * Shows a screen that fetches the free-diagnosis list from the server and switches one container
 * between four states: loading, failed, empty and the list itself. onCreate shows the loading view
 * and sends the request. The request service calls back onSuccess or onFailed. parseData fills the
 * shared list and posts a status code to the handler, which picks the state to show. The adapter
 * and the item click listener both read the same list, and a click passes that entry's fields on
 * to the detail screen.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.FreeDiagnosisModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.ViewLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own request callback, so both onSuccess and onFailed must end by posting one of the
 * three codes below.
 */
public class FreeDiagnosisListActivity extends BaseActivity implements
		IRequestRespond {
	/**
	 * 网络请求成功
	 */
	private static final int REQUEST_SUCCESS = 0;
	/**
	 * 网络请求失败
	 */
	private static final int REQUEST_FAILED = 1;
	/**
	 * 加载无数据
	 */
	private static final int REQUEST_NOTHING = 2;

	private LayoutInflater mLayoutInflater;
	/**
	 * The singleton that carries the list request; replies come back through the IRequestRespond
	 * methods.
	 */
	private RequestService mRequestService = RequestService.getInstance();
	private ListView lvFreeDiagnosis;
	private LinearLayout llFailedLayout;
	private TextView tvNoRecord;
	private LinearLayout llContentLayout;

	/**
	 * Holds the parsed entries; the adapter and the click listener both keep this same list
	 * object.
	 */
	private ArrayList<FreeDiagnosisModel> listfreeDiagnosis = new ArrayList<FreeDiagnosisModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_diagnosis);
		setTitleView();
		// Runs before startLoading, because startLoading needs the container found here.
		initLayout();
		startLoading();
		queryFreeDiagnosisList();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title))
				.setText(getString(R.string.freeDiagnosis));
	}

	private void initLayout() {
		mLayoutInflater = LayoutInflater.from(this);
		// Each state view is inflated once with no parent, so the same instance can be moved in
		// and out of the container many times.
		lvFreeDiagnosis = (ListView) mLayoutInflater.inflate(
				R.layout.free_diagnosis_content, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
		tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null,
				null);
		llContentLayout = (LinearLayout) findView(R.id.ll_content_layout);
	}

	/**
	 * 显示加载中
	 */
	private void startLoading() {
		llContentLayout.removeAllViews();
		// The -1 width and height equal MATCH_PARENT, so each state view fills the container; the
		// state methods below use the same sizes.
		llContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
	}

	/**
	 * 加载数据失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, -1, -1);
	}

	/**
	 * 重新加载
	 */
	public void loadingAgain(View view) {
		startLoading();
		queryFreeDiagnosisList();
	}

	/**
	 * 没有记录
	 */
	public void noRecords() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoRecord, -1, -1);
		tvNoRecord.setText("暂无义诊数据");
	}

	/**
	 * 显示义诊列表
	 */
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(lvFreeDiagnosis, -1, -1);
		// Builds a new adapter on each success, so the list shows whatever parseData last put in
		// the shared list.
		lvFreeDiagnosis
				.setAdapter(new FreeDiagnosisListAdapter(listfreeDiagnosis));
		lvFreeDiagnosis
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						// The position indexes the shared list directly, which matches the adapter
						// because getItemId returns the position.
						intent.putExtra("strToothBitmap",
								listfreeDiagnosis.get(position)
										.getStrToothBitmap());
						intent.putExtra("strDiagnosisDetail",
								listfreeDiagnosis.get(position)
										.getStrDiagnosisDetail());
						intent.putExtra("intToothType", listfreeDiagnosis
								.get(position).getIntToothType());
						PageJumpingManager
								.jumpAnyWay(FreeDiagnosisListActivity.this,
										FreeDiagnosisDetailActivity.class,
										intent);
					}
				});
	}

	/**
	 * A Handler made with no arguments is bound to the looper of the thread that creates it, which
	 * is the one that builds the activity. Posting codes here moves all view changes onto that
	 * thread, whichever thread delivers the reply.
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

	/**
	 * 检索义诊列表
	 */
	private void queryFreeDiagnosisList() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Sends an empty parameter map; the reply goes to onSuccess or onFailed.
		mRequestService.request(map, "/user/showFreecheckList", this);
	}

	private void parseData(JSONObject joData, String requestUrl) {
		try {
			// The status comes as a string and is parsed to an int. A missing status throws
			// JSONException and leads to the failed state.
			int status = Integer.parseInt(joData.getString("status"));

			switch (status) {
			case 1:
				// Clears old entries first, so a reload replaces the list instead of appending to
				// it.
				listfreeDiagnosis.clear();
				JSONArray jayFreeDiagnosis = joData.getJSONArray("data");
				int count = jayFreeDiagnosis.length();
				for (int i = 0; i < count; i++) {
					JSONObject jobFreeDiagnosis = jayFreeDiagnosis
							.optJSONObject(i);
					FreeDiagnosisModel freeDiagnosisModel = new FreeDiagnosisModel();
					// Uses opt getters, so a missing field gives an empty string or 0 rather than
					// an exception. A 0 sex then falls to the default label in getView.
					freeDiagnosisModel.setStrPatientAge(jobFreeDiagnosis
							.optString("age"));
					freeDiagnosisModel.setIntPatientSex(jobFreeDiagnosis
							.optInt("sex"));
					freeDiagnosisModel.setIntToothType(jobFreeDiagnosis
							.optInt("type"));
					freeDiagnosisModel.setStrToothBitmap(jobFreeDiagnosis
							.optString("tooth_bitmap"));
					freeDiagnosisModel.setStrDiagnosisDetail(jobFreeDiagnosis
							.optString("description"));
					freeDiagnosisModel.setStrDiagnosisName(jobFreeDiagnosis
							.optString("title"));
					// The create time is passed through DateHandler.UTC2Local before it is stored
					// for display.
					freeDiagnosisModel.setStrDiagnosisTime(DateHandler
							.UTC2Local(jobFreeDiagnosis.optString("create_time"),
									true));
					freeDiagnosisModel.setStrPatientName(jobFreeDiagnosis
							.optString("name"));
					listfreeDiagnosis.add(freeDiagnosisModel);
				}
				handler.sendEmptyMessage(REQUEST_SUCCESS);
				break;
			// Status 1004 shows the no-records view; any status other than 1 or 1004 shows the
			// failed view.
			case 1004:
				handler.sendEmptyMessage(REQUEST_NOTHING);
				break;
			default:
				handler.sendEmptyMessage(REQUEST_FAILED);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(REQUEST_FAILED);
		}
	}

	@Override
	public void onSuccess(JSONObject result, String url) {
		parseData(result, url);
	}

	@Override
	public void onFailed(String url) {
		// No body is parsed here; the failed view offers loadingAgain as the retry.
		handler.sendEmptyMessage(REQUEST_FAILED);
	}

	/**
	 * Reads the list it is given, so getCount changes as parseData changes that list.
	 */
	class FreeDiagnosisListAdapter extends BaseAdapter {
		ArrayList<FreeDiagnosisModel> freeDiagnosisModels;

		public FreeDiagnosisListAdapter(
				ArrayList<FreeDiagnosisModel> freeDiagnosisModels) {
			super();
			this.freeDiagnosisModels = freeDiagnosisModels;
		}

		@Override
		public int getCount() {
			return freeDiagnosisModels.size();
		}

		@Override
		public Object getItem(int position) {
			return freeDiagnosisModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row and caches its five TextViews in a ViewHolder only when no recycled
			// view is supplied. Otherwise it reuses the holder stored in the tag.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.free_diagnosis_list_layout, null);
				viewHolder.tvDiagnosisName = (TextView) convertView
						.findViewById(R.id.tv_diagnosis_name);
				viewHolder.tvDiagnosisTime = (TextView) convertView
						.findViewById(R.id.tv_diagnosis_time);
				viewHolder.tvPatientAge = (TextView) convertView
						.findViewById(R.id.tv_patient_age);
				viewHolder.tvPatientName = (TextView) convertView
						.findViewById(R.id.tv_patient_name);
				viewHolder.tvPatientSex = (TextView) convertView
						.findViewById(R.id.tv_patient_sex);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			FreeDiagnosisModel freeDiagnosisModel = freeDiagnosisModels
					.get(position);
			// Only 1 (male) and 2 (female) set a value; other values show the label with no value.
			switch (freeDiagnosisModel.getIntPatientSex()) {
			case 1:
				viewHolder.tvPatientSex.setText("性别：男");
				break;
			case 2:
				viewHolder.tvPatientSex.setText("性别：女");
				break;
			default:
				viewHolder.tvPatientSex.setText("性别：");
				break;
			}
			// Every field is set on every call, because a recycled row still shows the text of the
			// entry it held before.
			viewHolder.tvPatientAge.setText("年龄："
					+ freeDiagnosisModel.getStrPatientAge());
			viewHolder.tvPatientName.setText("姓名："
					+ freeDiagnosisModel.getStrPatientName());
			viewHolder.tvDiagnosisName.setText(freeDiagnosisModel
					.getStrDiagnosisName());
			viewHolder.tvDiagnosisTime.setText(freeDiagnosisModel
					.getStrDiagnosisTime());
			return convertView;
		}

		/**
		 * Holds the looked-up row views so that scrolling does not call findViewById again for
		 * each row.
		 */
		class ViewHolder {
			TextView tvDiagnosisName;
			TextView tvDiagnosisTime;
			TextView tvPatientAge;
			TextView tvPatientName;
			TextView tvPatientSex;
		}
	}
}
