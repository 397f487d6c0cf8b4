/*
 * Shows a paged list of question and answer consultations for one disease, fetched from the server
 * one page at a time. onCreate reads the disease id and name from the launching intent, puts a
 * loading view into the content container and sends the first request. The kind of each request is
 * kept in intRequestFlag so that parseData can route the response that comes back later. parseData
 * fills listQuestionTemp and posts a message to the handler, which merges those rows into
 * listQuestion and swaps in the list, failure or empty view. Pull-down refresh resets the page to
 * 0, and load-more moves it forward by one.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPullRefresh;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.RelevantQuestionModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myView.CheckOverSizeTextView;
import com.wellelia.yyc_patient.weight.myView.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelevantQuestionListActivity extends BaseActivity implements IPullRefresh, IRequestRespond {

	/**
	 * These request kinds and results also serve as Handler message codes. On success
	 * FIRST_REQUEST, REFRESH and LOAD_MORE are posted unchanged, so all five values must stay
	 * distinct.
	 */
	private final int FIRST_REQUEST = 0;
	private final int REFRESH = 1;
	private final int LOAD_MORE = 2;
	private final int QUERY_FAILED = 3;
	private final int QUERY_NULL = 4;
	/**
	 * Holds only the latest request kind, and parseData reads it when a response arrives.
	 */
	private int intRequestFlag = FIRST_REQUEST;

	private LinearLayout llFailedLayout, llContentLayout, llNoDataLayout; // 加载失败、动画以及加载到咨询为空提示
	private LayoutInflater mLayoutInflater;
	private RequestService mRequestService = RequestService.getInstance(); // 网络请求
	private RefreshListView rlvRelevantQuestion; // 列表
	private ArticleListAdapter mArticleListAdapter; // 列表adapter

	private int intCommonDiseaseId = 0;
	private String strCommonDiseaseName = "";

	private ArrayList<RelevantQuestionModel> listQuestion = new ArrayList<RelevantQuestionModel>();// 已加载到的数据
	/**
	 * parseData fills this list and the handler empties it after each merge. judgeHasMoreData uses
	 * its size as the number of rows in the latest page.
	 */
	private ArrayList<RelevantQuestionModel> listQuestionTemp = new ArrayList<>();// 读取到的数据

	/**
	 * Sent as "min". It is reset to 0 on first load, retry and refresh, and goes up by one on each
	 * load-more.
	 */
	private int intPage = 0; // 页码
	private int intLimit = 10; // 每页加载数量：10

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relevant_question);
		// This must run before setTitleView, which builds the title from the disease name read
		// here.
		getBundle();
		setTitleView();
		initLayout();
		startLoading(); // 开始动画
		queryQustionList(FIRST_REQUEST);
	}

	private void getBundle(){
		Intent intent = getIntent();
		// Defaults to 0 when the intent carries no id, and that 0 is then sent as "eid".
		intCommonDiseaseId = intent.getIntExtra("commonDiseaseId", 0);
		strCommonDiseaseName = intent.getStringExtra("commonDiseaseName");
	}

	@Override
	public void setTitleView(){
		((TextView) findViewById(R.id.tv_title)).setText(strCommonDiseaseName +"的相关咨询");
	}

	public void initLayout(){
		mLayoutInflater = LayoutInflater.from(this);
		// The list, failure and empty views are inflated once without a parent. Afterwards they
		// are swapped in and out of llContentLayout, which is the only one taken from the activity
		// layout.
		rlvRelevantQuestion = (RefreshListView) mLayoutInflater.inflate(R.layout.relevant_question_list, null);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llNoDataLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.relevant_question_null, null);
	}

	/** 显示动画 **/
	@SuppressWarnings("deprecation")
	private void startLoading(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(RelevantQuestionListActivity.this), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/** 显示咨询列表 **/
	@SuppressWarnings("deprecation")
	public void showList(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(rlvRelevantQuestion, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Every first load, retries included, builds a new adapter over the same listQuestion
		// instance, so in-place changes to that list show up after a notify.
		rlvRelevantQuestion.setOnRefreshListener(this); // 刷新
		mArticleListAdapter = new ArticleListAdapter(listQuestion); // 偶联
		rlvRelevantQuestion.setAdapter(mArticleListAdapter);
	}

	/** 加载失败 **/
	@SuppressWarnings("deprecation")
	private void loadFailed(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/** 再次加载 **/
	public void loadingAgain(View view){
		setIntPage(0);
		startLoading();
		queryQustionList(FIRST_REQUEST);
	}

	/** 未查询到相关资讯信息 **/
	@SuppressWarnings("deprecation")
	private void noData(){
		llContentLayout.removeAllViews();
		llContentLayout.addView(llNoDataLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/** 更新列表 **/
	private void updateList(){
		// The adapter shares listQuestion, so notifying is enough to show the merged rows. Hiding
		// the header and footer ends the refresh or load-more indicator.
		mArticleListAdapter.notifyDataSetChanged();
		rlvRelevantQuestion.hideFooterView();
		rlvRelevantQuestion.hideHeaderView();
	}

	@Override
	public void onDownPullRefresh(){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params){
				// queryQustionList only builds the request and hands it to RequestService. The
				// result comes back through onSuccess or onFailed, and onPostExecute is left
				// empty.
				setIntPage(0);
				queryQustionList(REFRESH);
				return null;
			}

			@Override
			protected void onPostExecute(Void result){
			}
		}.execute();
	}

	@Override
	public void onLoadingMore(){
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params){
				// Moves to the next page before requesting. For example, after page 0 this sends
				// "min"=1 with "max"=10.
				setIntPage(intPage+1);
				queryQustionList(LOAD_MORE);
				return null;
			}

			@Override
			protected void onPostExecute(Void result){
			}
		}.execute();
	}

	/** 判断是否还有更多数据 **/
	private void judgeHasMoreData(){
		// A page shorter than intLimit counts as the last one. With a limit of 10, a page of 7
		// rows ends paging, while a page of exactly 10 keeps load-more on. This must run before
		// listQuestionTemp is cleared.
		if(listQuestionTemp.size()<intLimit){
			// 没有数据，更新ListView的显示信息
			rlvRelevantQuestion.noMoreData();
			rlvRelevantQuestion.setHasMoreData(false);
		}else{
			rlvRelevantQuestion.setHasMoreData(true);
		}
	}

	/**
	 * 查询问诊
	 * max:      每页显示的咨询条数
	 * min:      已查询的页数，第一次默认为 0
	 */
	private void queryQustionList(int request){
		// Recorded before sending so that parseData can route the response.
		intRequestFlag = request;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("eid", intCommonDiseaseId+"");
		map.put("max", intLimit+"");
		map.put("min", intPage+"");

		mRequestService.request(map, "/user/showDiseaseConsultingList", this);
	}

	/** 解析数据 **/
	private void parseData(JSONObject response, String requestUrl) {
		// Responses for any other URL are ignored.
		if(requestUrl.equals("/user/showDiseaseConsultingList")){
			try {
				int statusCode = Integer.parseInt(response.getString("status"));
				switch(statusCode){
					case 1:
						JSONArray jayRelevantQuestion = response.getJSONArray("data");
						JSONObject jobRelevantQuestion;
						RelevantQuestionModel mRelevantQuestion;
						for(int i = 0; i< jayRelevantQuestion.length();i++){
							jobRelevantQuestion = jayRelevantQuestion.optJSONObject(i);
							mRelevantQuestion = new RelevantQuestionModel();
							mRelevantQuestion.setIntQuestionId(jobRelevantQuestion.optInt("qid"));
							mRelevantQuestion.setStrQuestion(jobRelevantQuestion.optString("content"));
							mRelevantQuestion.setStrAnswer(jobRelevantQuestion.optString("scontent"));
							listQuestionTemp.add(mRelevantQuestion);
						}
						// Posts the stored request kind, so the handler replaces the list for
						// FIRST_REQUEST and REFRESH and appends to it for LOAD_MORE.
						handler.sendEmptyMessage(intRequestFlag);
						break;
					// Status 1004 means no rows. On the first load it shows the empty view.
					// Otherwise it posts the request kind with listQuestionTemp empty: a refresh
					// then empties the list, a load-more leaves it as is, and both mark that there
					// is no more data.
					case 1004:
						if(intRequestFlag==FIRST_REQUEST){
							handler.sendEmptyMessage(QUERY_NULL);
						}else{
							handler.sendEmptyMessage(intRequestFlag);
						}
						break;
					default:
						handler.sendEmptyMessage(QUERY_FAILED);
						break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A missing "status" or "data" field is handled as a failed load.
				handler.sendEmptyMessage(QUERY_FAILED);
			}

		}

	}

	/** 网络请求成功 **/
	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	/** 网络请求失败 **/
	@Override
	public void onFailed(String requestUrl) {
		// Failures for any other URL are ignored.
		if(requestUrl.equals("/user/showDiseaseConsultingList")){
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity. It
	 * applies every list and view change in this class.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case FIRST_REQUEST: // 第一次加载
					// The list is cleared before filling, so a retry does not duplicate rows.
					listQuestion.clear();
					listQuestion.addAll(listQuestionTemp);
					// showList creates the adapter, and it must run before judgeHasMoreData and
					// before any later updateList call. REFRESH and LOAD_MORE come only from
					// listeners that showList registers.
					showList();
					judgeHasMoreData();
					listQuestionTemp.clear();
					break;
				case REFRESH: // 刷新
					listQuestion.clear();
					listQuestion.addAll(listQuestionTemp);
					updateList();
					judgeHasMoreData();
					listQuestionTemp.clear();
					break;
				case LOAD_MORE: // 加载更多
					for (int i = 0; i < listQuestionTemp.size(); i++) {
						listQuestion.add(listQuestionTemp.get(i));
					}
					updateList();
					judgeHasMoreData();
					listQuestionTemp.clear();
					break;
				// The failure and empty views replace the whole content, including a list already
				// on screen, for example when a load-more fails.
				case QUERY_FAILED: // 加载失败
					loadFailed();
					break;
				case QUERY_NULL: // 加载为空
					noData();
					break;
			}
		}
	};

	/**
	 * Each row shows a question and an answer. The answer is either cut to three lines or shown in
	 * full, and an arrow toggles between the two.
	 */
	class ArticleListAdapter extends BaseAdapter {

		private final int CHANGE_TEXT = 1;

		/**
		 * This is the activity's listQuestion itself, so rows merged by the handler appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<RelevantQuestionModel> listQuestion;

		public ArticleListAdapter(ArrayList<RelevantQuestionModel> a_listQuestion) {
			listQuestion = a_listQuestion;
		}

		@Override
		public int getCount(){
			return listQuestion.size();
		}

		@Override
		public Object getItem(int position){
			return listQuestion.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Child views are looked up once per inflated row and reused through the view tag when
			// a row is recycled.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.relevant_question_list_layout, null);

				holder.tvQuestion = (TextView) convertView.findViewById(R.id.tv_ask_content);
				holder.cstvAnswer = (CheckOverSizeTextView) convertView.findViewById(R.id.tv_answer_content);
				holder.ivSpread = (ImageView) convertView.findViewById(R.id.iv_arrow_spread);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RelevantQuestionModel relevantQuestionModel = listQuestion.get(position);
			holder.tvQuestion.setText(relevantQuestionModel.getStrQuestion());
			holder.cstvAnswer.setText(relevantQuestionModel.getStrAnswer());
			// Set again on every bind because recycled rows move to new positions. The arrow shows
			// when the text overflows, and also for an expanded row, whose full text no longer
			// overflows but must still offer collapsing.
			holder.cstvAnswer.setOnOverLineChangedListener(new CheckOverSizeTextView.OnOverSizeChangedListener() {
				@Override
				public void onChanged(boolean isOverSize){
					if(isOverSize){
						holder.ivSpread.setVisibility(View.VISIBLE);
					}else if(listQuestion.get(position).isBooIsSpread()==false){
						holder.ivSpread.setVisibility(View.GONE);
					}else{
						holder.ivSpread.setVisibility(View.VISIBLE);
					}
				}
			});

			holder.ivSpread.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// The expansion state lives on the model, so it survives row recycling. The
					// redraw that follows applies it below.
					if(listQuestion.get(position).isBooIsSpread()==false){
						listQuestion.get(position).setBooIsSpread(true);
					}else{
						listQuestion.get(position).setBooIsSpread(false);
					}
					notifyChange();
				}
			});

			// Expanded rows show all of the answer with an up arrow. Collapsed rows are limited to
			// 3 lines with a down arrow.
			if(listQuestion.get(position).isBooIsSpread()){
				holder.cstvAnswer.displayAll();
				holder.ivSpread.setImageResource(R.drawable.text_more_arrow_up);
			}else{
				holder.cstvAnswer.hide(3);
				holder.ivSpread.setImageResource(R.drawable.text_more_arrow_down);
			}

			return convertView;
		}

		private void notifyChange(){
			notifyDataSetChanged();
		}

		class ViewHolder {
			TextView tvQuestion;
			CheckOverSizeTextView cstvAnswer;
			ImageView ivSpread;
		}

	}

	/**
	 * Called from AsyncTask worker threads as well as from the main thread.
	 */
	public void setIntPage(int intPage){
		this.intPage = intPage;
	}

}
