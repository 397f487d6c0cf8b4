/*
 * Shows the patient's list of asked questions, fetched from "/user/showQuestionList" and drawn
 * into one container that switches between a loading view, a failure view, an empty view and the
 * list. Request results arrive through onSuccess or onFailed, are parsed into the shared
 * listQuestions, and are then posted as message codes to the handler, which makes the view switch.
 * A long press enters a delete mode: taps toggle selection, and the title bar shows cancel and
 * delete buttons. Delete sends the selected ids, joined by commas, to "/user/delQuestion" and
 * reloads the list on success. In normal mode a tap clears the row's new-message mark and opens
 * the detail screen, whose OK result also triggers a reload.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.QuestionModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DateHandler;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询列表 实现 IRequestRespond 接口处理请求结果 自定义 Handler 处理
 */
public class QuestionListActivity extends BaseActivity implements
		IRequestRespond {

	private final int QUERY_QUESTION_DETAIL = 0;
	private LayoutInflater mLayoutInflater;
	private LinearLayout llContentLayout;
	private ListView lvListView;
	private LinearLayout llFailedLayout;
	private TextView tvNoRecord;// 无问题列表时的提示

	private LoadingDialog dlgLoading;

	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * The adapter holds this same list by reference, and parseData refills it in place, so the
	 * adapter must be notified after each change.
	 */
	private ArrayList<QuestionModel> listQuestions = new ArrayList<QuestionModel>();
	private QuestionListAdapter mQuestionListAdapter;
	/**
	 * Message codes posted to handler. parseData and onFailed pick one per response, and
	 * handleMessage maps each to a view change or a toast.
	 */
	private final static int REQUEST_SUCCESS = 0;
	private final static int REQUEST_FAILED = 1;
	private final static int REQUEST_NOTHING = 2;
	private final static int DELETE_SUCCESS = 3;
	private final static int DELETE_FALIED = 4;

	/**
	 * getView also tests this value directly against 0.
	 */
	private int intOpeStatus = 0;// 当前操作状态 0单击 1删除模式
	private final static int OPE_SINGLE_CLICK = 0;
	private final static int OPE_DELETE_CHOOSE = 1;
	private ImageView ivTitleLeft;
	private Button btnTitleLeft;
	private Button btnTitleRight;
	/**
	 * Comma-separated ids of the selected questions, built by the delete button and read by
	 * deleteQuestions as the qid parameter.
	 */
	private String strQuestionId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_list);
		setTitleView();
		initLayout();
		initLoadingDialog();

		// The loading view is placed before the request so the container is not empty while
		// waiting. The response later replaces it.
		startLoading();
		queryQuestionList();
	}

	/**
	 * 设置头部标题栏
	 */
	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title))
				.setText(getString(R.string.questionList));
		ivTitleLeft = (ImageView) findViewById(R.id.iv_title_left);
		btnTitleLeft = (Button) findViewById(R.id.btn_title_left);
		btnTitleLeft.setText("取消");
		btnTitleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving delete mode clears every selection, so a later long press starts with
				// nothing selected.
				intOpeStatus = OPE_SINGLE_CLICK;
				for (QuestionModel data : listQuestions) {
					data.setBooIsSelect(false);
				}
				mQuestionListAdapter.notifyDataSetChanged();

				changeTitleView();
			}
		});
		btnTitleRight = (Button) findViewById(R.id.btn_title_right);
		btnTitleRight.setText("删除");
		btnTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拼接选中问题的id，以逗号分隔
				strQuestionId = "";
				// For selected ids 12 and 15 this builds "12,15,", and the trailing comma is cut
				// below to give "12,15".
				for (QuestionModel data : listQuestions) {
					if (data.isBooIsSelect()) {
						strQuestionId = strQuestionId + data.getIntQuestionId()
								+ ",";
					}
				}
				// A trailing comma exists only if at least one item was selected, so this check is
				// also the empty-selection test.
				if (strQuestionId.endsWith(",")) {
					strQuestionId = strQuestionId.substring(0,
							strQuestionId.length() - 1);
					showloadingDialog();
					deleteQuestions();

				} else {
					toastInfo("请至少选择一条内容删除");

				}
			}
		});
	}

	/**
	 * 问题是否有新消息标识
	 */
	private void showNewMsgFlag() {
		// Ids are compared as strings, so each int id is turned into text with qid + "" before the
		// lookup.
		ArrayList<String> listNewMsg = QuestionModel.getNewQuestionIdList();
		for (int i = 0; i < listQuestions.size(); i++) {
			int qid = listQuestions.get(i).getIntQuestionId();
			if (listNewMsg.contains(qid + "")) {
				listQuestions.get(i).setBooIsNew(true);
			} else {
				listQuestions.get(i).setBooIsNew(false);
			}
		}
		mQuestionListAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化加载框
	 */
	private void initLoadingDialog() {
		dlgLoading = LoadingDialog.createLoadingDialog(this);
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		mLayoutInflater = LayoutInflater.from(this);
		// These views are inflated once with no parent and then reused. The state methods below
		// remove whatever the container holds and add one of them.
		lvListView = (ListView) mLayoutInflater.inflate(
				R.layout.question_list_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
				R.layout.load_failed, null);
		tvNoRecord = (TextView) mLayoutInflater.inflate(R.layout.loading_null,
				null);
	}

	/**
	 * 显示正在加载
	 */
	private void startLoading() {
		llContentLayout.removeAllViews();
		llContentLayout
				.addView(ViewLoader.getLoadingView(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 加载失败重新加载
	 */
	public void loadingAgain(View view) {
		startLoading();
		queryQuestionList();
	}

	/**
	 * 无问题记录提示
	 */
	public void noRecords() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(tvNoRecord, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		tvNoRecord.setText("您还没有提任何问题");
	}

	/**
	 * 显示问题列表内容
	 */
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(lvListView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// 装载列表数据
		mQuestionListAdapter = new QuestionListAdapter(listQuestions);
		lvListView.setAdapter(mQuestionListAdapter);
		lvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				switch (intOpeStatus) {
				case OPE_SINGLE_CLICK:
					// The new-message id is removed and the flags recomputed before the jump, so
					// the mark is already gone when the user returns.
					QuestionModel
							.removeNewQuestionId(listQuestions.get(i)
									.getIntQuestionId() + "");
					showNewMsgFlag();
					Intent intent = new Intent();
					intent.putExtra("questionId", listQuestions.get(i)
							.getIntQuestionId());
					// Request code 0 is the value onActivityResult matches to reload the list.
					PageJumpingManager.jumpAnyWayForResult(
							QuestionListActivity.this,
							QuestionDetailActivity.class, intent, 0);
					 break;
				case OPE_DELETE_CHOOSE:
					// In delete mode a tap only flips selection. The adapter redraws the delete
					// icon from that flag.
					listQuestions.get(i).setBooIsSelect(
							!listQuestions.get(i).isBooIsSelect());
					mQuestionListAdapter.notifyDataSetChanged();
					break;
				}

			}
		});

		lvListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press on any row enters delete mode, and the redraw shows the delete
				// icons on all rows.
				intOpeStatus = OPE_DELETE_CHOOSE;
				mQuestionListAdapter.notifyDataSetChanged();
				changeTitleView();
				return false;
			}
		});
		// Flags are set after the adapter exists because showNewMsgFlag notifies it.
		showNewMsgFlag();
	}

	/**
	 * 改变标题头
	 */
	private void changeTitleView() {
		// Normal mode shows the left image. Delete mode hides it and shows the cancel and delete
		// buttons.
		switch (intOpeStatus) {
		case OPE_SINGLE_CLICK:
			ivTitleLeft.setVisibility(View.VISIBLE);
			btnTitleRight.setVisibility(View.GONE);
			btnTitleLeft.setVisibility(View.GONE);
			break;
		case OPE_DELETE_CHOOSE:
			ivTitleLeft.setVisibility(View.GONE);
			btnTitleRight.setVisibility(View.VISIBLE);
			btnTitleLeft.setVisibility(View.VISIBLE);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Reloads without showing the loading view, so the current list stays on screen
				// until the response arrives.
				queryQuestionList();
				break;
			}
		}
	}

	/**
	 * 查询问题列表
	 */
	private void queryQuestionList() {
		HashMap<String, String> map = new HashMap<String, String>();
		mRequestService.request(map, "/user/showQuestionList",
				this);
	}

	/**
	 * 删除选中的问题
	 */
	private void deleteQuestions() {
		HashMap<String, String> map = new HashMap<String, String>();
		// All selected ids go in one qid value, for example "12,15".
		map.put("qid", strQuestionId);
		mRequestService.request(map, "/user/delQuestion",
				this);
	}

	/**
	 * 解析后台数据
	 */
	private void parseData(JSONObject data, String url) {
		if (url.equals("/user/showQuestionList")) {
			try {
				// The status arrives as a string and is parsed to an int. 1 means success, 1004
				// means the user has no questions, and any other value is a failure.
				int statusCode = Integer.parseInt(data.getString("status"));
				switch (statusCode) {
				case 1:
					// Clearing first makes a reload replace the old rows rather than append to
					// them.
					listQuestions.clear();
					JSONArray jsonArray = data.getJSONArray("data");
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = jsonArray.optJSONObject(i);
						QuestionModel questionModel = new QuestionModel();

						// createTime is converted from UTC to local time before it is stored for
						// display.
						questionModel.setStrAskTime(DateHandler.UTC2Local(
								jsonObject.optString("createTime"), true));
						questionModel.setIntParentQid(jsonObject
								.optInt("parentQid"));// 父问题id
						questionModel.setIntQuestionId(jsonObject
								.optInt("qid"));// 问题id
						questionModel.setStrQuestionContent(jsonObject
								.optString("content"));
						questionModel.setIntQuestionStatus(jsonObject
								.optInt("status"));// 0未解答 1已解答
						listQuestions.add(questionModel);
					}
					handler.sendEmptyMessage(REQUEST_SUCCESS);
					break;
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
		} else if (url.equals("/user/delQuestion")) {
			try {
				int statusCode = Integer.parseInt(data.getString("status"));
				switch (statusCode) {
				case 1:
					handler.sendEmptyMessage(DELETE_SUCCESS);
					break;
				default:
					handler.sendEmptyMessage(DELETE_FALIED);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(DELETE_FALIED);
			}
		} else {
			// A URL that matches neither request is reported as a delete failure.
			handler.sendEmptyMessage(DELETE_FALIED);
		}
	}

	/**
	 * 请求成功
	 */
	@Override
	public void onSuccess(JSONObject data, String url) {
		parseData(data, url);
	}

	/**
	 * 请求失败
	 */
	@Override
	public void onFailed(String url) {
		if (url.equals("/user/showQuestionList")) {
			handler.sendEmptyMessage(REQUEST_FAILED);
		} else if (url.equals("/user/delQuestion")) {
			handler.sendEmptyMessage(DELETE_FALIED);
		}
	}

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity. The view changes in handleMessage run there rather than in the
	 * request callback.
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
			// After a delete, the loading dialog closes, the screen returns to normal mode and the
			// list is reloaded from the server.
			case DELETE_SUCCESS:
				dissmissloadingDialog();
				intOpeStatus = OPE_SINGLE_CLICK;
				changeTitleView();
				startLoading();
				queryQuestionList();
				toastInfo("删除成功");
				break;
			case DELETE_FALIED:
				dissmissloadingDialog();
				toastInfo("删除失败，请重试");
				break;
			}
		}
	};

	/**
	 * 问题列表适配器
	 * 
	 * 动态数据采用Holder形式加载
	 */
	class QuestionListAdapter extends BaseAdapter {

		/**
		 * The same list object as the activity's field, passed in by showContent.
		 */
		ArrayList<QuestionModel> listQuestions;

		public QuestionListAdapter(ArrayList<QuestionModel> listQuestions) {
			super();
			this.listQuestions = listQuestions;
		}

		@Override
		public int getCount() {
			return listQuestions.size();
		}

		@Override
		public Object getItem(int position) {
			return listQuestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; question ids are not used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated only when no recycled view is given. Otherwise the cached holder
			// avoids repeated findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.question_list_layout, null);
				viewHolder.tvQuestion = ((TextView) convertView
						.findViewById(R.id.tv_question));
				viewHolder.tvTime = ((TextView) convertView
						.findViewById(R.id.tv_time));
				viewHolder.tvStatus = ((TextView) convertView
						.findViewById(R.id.tv_status));
				viewHolder.ivDeleteStatus = ((ImageView) convertView
						.findViewById(R.id.iv_delete_flag));
				viewHolder.ivFlag = ((ImageView) convertView
						.findViewById(R.id.iv_flag));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			QuestionModel questionModel = listQuestions.get(position);
			viewHolder.tvQuestion.setText(questionModel
					.getStrQuestionContent());
			viewHolder.tvTime.setText(questionModel.getStrAskTime());

			// Only status 0 and 1 get a label. Any other value leaves whatever text the recycled
			// row last had.
			switch (questionModel.getIntQuestionStatus()) {
			case 0:
				viewHolder.tvStatus.setText("未解答");
				break;
			case 1:
				viewHolder.tvStatus.setText("已解答");
				break;
			}

			if (questionModel.isBooIsSelect()) {
				viewHolder.ivDeleteStatus
						.setImageResource(R.drawable.question_delete_selector_enable);
			} else {
				viewHolder.ivDeleteStatus
						.setImageResource(R.drawable.question_delete_selector_disable);
			}
			// The new flag uses INVISIBLE rather than GONE, so the row keeps its layout space
			// either way.
			if (questionModel.isBooIsNew()) {
				viewHolder.ivFlag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivFlag.setVisibility(View.INVISIBLE);
			}

			// 0 is OPE_SINGLE_CLICK, so the delete icon is hidden outside delete mode.
			if (intOpeStatus == 0) {
				viewHolder.ivDeleteStatus.setVisibility(View.GONE);
			} else {
				viewHolder.ivDeleteStatus.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * 列表项控件持有者
		 */
		class ViewHolder {
			TextView tvQuestion;
			TextView tvTime;
			TextView tvStatus;
			ImageView ivDeleteStatus;
			ImageView ivFlag;// "新消息"标识
		}
	}

	/**
	 * The isShowing checks make repeated show or dismiss calls harmless.
	 */
	private void showloadingDialog() {
		if (!dlgLoading.isShowing()) {
			dlgLoading.show();
		}
	}

	private void dissmissloadingDialog() {
		if (dlgLoading.isShowing()) {
			dlgLoading.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag stays true from onStart until onDestroy, since onStop does not clear it.
		TaskManager.getInstance().setIsQuestionListRunning(true);
	}

	@Override
	public void onEventMainThread(NotifyEvent event) {
		// The event payload is cast to Integer. Only NEW_QUESTION_ANSWER causes a reload.
		int msg = (Integer) event.getMsg();
		switch (msg) {
			case EventList.NEW_QUESTION_ANSWER:
				queryQuestionList();
				break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from the default EventBus so events stop reaching this instance.
		EventBus.getDefault().unregister(this);
		TaskManager.getInstance().setIsQuestionListRunning(false);
	}
}
