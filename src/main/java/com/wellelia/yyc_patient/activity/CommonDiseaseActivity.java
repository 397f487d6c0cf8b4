/*
 * Shows one common disease's page by reading the disease id and name from the launching intent,
 * showing a loading view, and then fetching related articles followed by related questions. The
 * handler chains the two requests: article success or an empty result starts the question query,
 * question success or an empty result builds the content view, and any failure swaps in the
 * failure layout instead. parseData turns each server reply into the two model lists plus a
 * message code, so all view work happens when the handler receives the message. The content views
 * are looked up only in showContent, so the row-building and placeholder methods depend on it
 * having run first.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.RelevantArticleModel;
import com.wellelia.yyc_patient.model.RelevantQuestionModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myView.CheckOverSizeTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常见病对应的界面
 *
 */
public class CommonDiseaseActivity extends BaseActivity implements IRequestRespond, OnClickListener {

	/**
	 * Message codes for the handler: 0–2 belong to the article request and 3–5 to the question
	 * request. A NULL code comes from server status 1004 and is treated like success, so the page
	 * still shows with a placeholder.
	 */
	private final int QUERY_ARTICLE_SUCCESS = 0;
	private final int QUERY_ARTICLE_FAILED = 1;
	private final int QUERY_ARTICLE_NULL = 2;
	private final int QUERY_QUESTION_SUCCESS = 3;
	private final int QUERY_QUESTION_FAILED = 4;
	private final int QUERY_QUESTION_NULL = 5;
	private RequestService mRequestService = RequestService.getInstance();
	/**
	 * Sent as "max" in both queries, with intPage sent as "min"; neither field changes anywhere in
	 * this class.
	 */
	private int intMaxItemCount = 3;
	private int intPage = 0;
	private ArrayList<RelevantQuestionModel> listRelevantQuestion = new ArrayList<RelevantQuestionModel>();
	private ArrayList<RelevantArticleModel> listRelevantArticle = new ArrayList<RelevantArticleModel>();
	private int intCommonDiseaseId = 0;
	private String strCommonDiseaseName = "";

	private LinearLayout llContentLayout;
	private ScrollView svContent;
	private TextView tvNoRelevantQuestion;
	private TextView tvNoRelevantArticle;
	private LayoutInflater mLayoutInflater;
	private LinearLayout llFailedLayout;
	private LinearLayout llRelevantQuestionLayout;
	private LinearLayout llRelevantArticleLayout;
	private LinearLayout llRelevantArticleTitle;
	private LinearLayout llRelevantQuestionTitle;
	private TextView tvDiseaseName;

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the activity;
	 * parseData posts codes here so view changes happen on that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case QUERY_ARTICLE_SUCCESS:
				// Only a successful or empty article reply moves on to the question request; an
				// article failure ends the chain, so questions are never requested.
				queryRelevantQuestion();
				break;
			case QUERY_ARTICLE_FAILED:
				loadFailed();
				break;
			// An empty article reply leaves listRelevantArticle untouched and still moves on to
			// the questions.
			case QUERY_ARTICLE_NULL:
				queryRelevantQuestion();
				break;
			case QUERY_QUESTION_SUCCESS:
				showContent();
				break;
			case QUERY_QUESTION_FAILED:
				loadFailed();
				break;
			case QUERY_QUESTION_NULL:
				showContent();
				break;
			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_disease);
		// Must run before setTitleView, which reads strCommonDiseaseName.
		getBundle();
		setTitleView();
		// Must run before startLoading, which adds to llContentLayout.
		initLayout();
		startLoading();
		queryRelevantArticle();
	}

	/**
	 * 获取上一界面传过来intent中的参数
	 */
	private void getBundle() {
		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing, and that value is then sent as "eid".
		intCommonDiseaseId = intent.getIntExtra("commonDiseaseId", 0);
		strCommonDiseaseName = intent.getStringExtra("commonDiseaseName");
	}

	@Override
	public void setTitleView() {
		TextView tvTitleView = (TextView) findViewById(R.id.tv_title);
		tvTitleView.setText(strCommonDiseaseName);
	}

	/**
	 * 初始化布局控件
	 */
	private void initLayout() {
		mLayoutInflater = LayoutInflater.from(this);
		// Inflated once with no parent and reused; showContent attaches it and
		// loadFailed/startLoading detach it.
		svContent = (ScrollView) mLayoutInflater.inflate(R.layout.common_disease_content, null);
		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
		llFailedLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.load_failed, null);
	}
	
	/**
	 * 请求数据开始时，显示“正在加载...”
	 */
	private void startLoading() {
		// Clearing first keeps exactly one of the loading, content or failure views in the
		// container.
		llContentLayout.removeAllViews();
		llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * 显示具体内容
	 */
	private void showContent() {
		llContentLayout.removeAllViews();
		// This works because the removeAllViews call just above has detached svContent; Android
		// refuses to add a view that already has a parent.
		llContentLayout.addView(svContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tvNoRelevantArticle = (TextView) svContent.findViewById(R.id.tv_no_relevant_article);
		tvNoRelevantQuestion = (TextView) svContent.findViewById(R.id.tv_no_relevant_question);
		llRelevantArticleLayout = (LinearLayout) svContent.findViewById(R.id.ll_relevant_article_layout);
		llRelevantQuestionLayout = (LinearLayout) svContent.findViewById(R.id.ll_relevant_question_layout);
		llRelevantArticleTitle = (LinearLayout) svContent.findViewById(R.id.ll_relevant_article_title);
		llRelevantQuestionTitle = (LinearLayout) svContent.findViewById(R.id.ll_relevant_question_title);
		llRelevantArticleTitle.setOnClickListener(this);
		llRelevantQuestionTitle.setOnClickListener(this);
		tvDiseaseName = (TextView) svContent.findViewById(R.id.tv_disease_name);
		tvDiseaseName.setText(strCommonDiseaseName);
		// These are found through the activity's view tree, which includes svContent once it has
		// been added above.
		findViewById(R.id.ll_online_question).setOnClickListener(this);
		findViewById(R.id.ll_near_hos).setOnClickListener(this);
		findViewById(R.id.ll_relevant_question).setOnClickListener(this);
		findViewById(R.id.ll_relevant_article).setOnClickListener(this);
		findViewById(R.id.ll_disease_title_layout).setOnClickListener(this);
		addRelevantArticleView();
		addRelevantQuestionView();
	}
	
	/**
	 * 
	 * 动态添加相关文章
	 * 
	 */
	private void addRelevantArticleView() {
		// With zero items only the "no article" text is shown. tvNoRelevantArticle is assigned in
		// showContent, so this method must not run before it.
		if (listRelevantArticle.size() == 0) {
			noRelevantArticle();
		} else {
			// Declared final so the row's click listener can capture this model.
			for (final RelevantArticleModel mRelevantArticleTemp : listRelevantArticle) {
				LinearLayout llArticleItemLayout = (LinearLayout) mLayoutInflater.inflate(
						R.layout.relevant_article_list_layout, null);
				((TextView) llArticleItemLayout.findViewById(R.id.tv_article_title)).setText(mRelevantArticleTemp
						.getStrArticleTitle());
				((TextView) llArticleItemLayout.findViewById(R.id.tv_article_des)).setText(mRelevantArticleTemp
						.getStrArticleDes());
				llArticleItemLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Passes the "aid" value parsed from the reply, which is 0 when the field
						// was absent.
						intent.putExtra("articleId", mRelevantArticleTemp.getIntArticleId());
						PageJumpingManager.jumpAnyWay(CommonDiseaseActivity.this, RelevantArticleDetailActivity.class,
								intent);
					}
				});
				llRelevantArticleLayout.addView(llArticleItemLayout);
				// A divider follows every row, including the last one.
				addDividerLine(llRelevantArticleLayout);
			}
		}
	}

	/**
	 * 
	 * 动态添加相关问题
	 * 
	 */
	private void addRelevantQuestionView() {
		if (listRelevantQuestion.size() == 0) {
			noRelevantQuestion();
		} else {
			for (final RelevantQuestionModel mRelevantQuestion : listRelevantQuestion) {
				LinearLayout llQuestionItemLayout = (LinearLayout) mLayoutInflater.inflate(
						R.layout.relevant_question_list_layout, null);
				TextView tvQuestion = (TextView) llQuestionItemLayout.findViewById(R.id.tv_ask_content);
				final CheckOverSizeTextView cstvAnswer = (CheckOverSizeTextView) llQuestionItemLayout.findViewById(R.id.tv_answer_content);
				final ImageView ivSpreadArrow = (ImageView) llQuestionItemLayout.findViewById(R.id.iv_arrow_spread);
				tvQuestion.setText(mRelevantQuestion.getStrQuestion());
				cstvAnswer.setText(mRelevantQuestion.getStrAnswer());
				cstvAnswer.setOnOverLineChangedListener(new CheckOverSizeTextView.OnOverSizeChangedListener() {
					@Override
					public void onChanged(boolean isOverSize) {
						// The arrow appears when the answer overflows. When it does not, the arrow
						// stays only if the item is expanded, so a fully shown answer can still be
						// collapsed.
						if(isOverSize) {
							ivSpreadArrow.setVisibility(View.VISIBLE);
						} else {
							if(!mRelevantQuestion.isBooIsSpread()) {
								ivSpreadArrow.setVisibility(View.GONE);
							} else {
								ivSpreadArrow.setVisibility(View.VISIBLE);
							}
						}
					}
				});
				ivSpreadArrow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the item. A collapsed item is shown in full with an up arrow,
						// and an expanded one is cut back to 3 lines with a down arrow. The state
						// is kept on the model, which the overflow callback also reads.
						if(!mRelevantQuestion.isBooIsSpread()) {
							cstvAnswer.displayAll();
							ivSpreadArrow.setImageResource(R.drawable.text_more_arrow_up);
							mRelevantQuestion.setBooIsSpread(true);
						} else {
							cstvAnswer.hide(3);
							ivSpreadArrow.setImageResource(R.drawable.text_more_arrow_down);
							mRelevantQuestion.setBooIsSpread(false);
						}
					}
				});
				llRelevantQuestionLayout.addView(llQuestionItemLayout);
				addDividerLine(llRelevantQuestionLayout);
			}
		}
	}

	/**
	 * 添加截断线
	 * 
	 * @param llParentLayout
	 */
	private void addDividerLine(LinearLayout llParentLayout) {
		View view = new View(this);
		// Full width and 1 pixel high.
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
		view.setBackgroundColor(getResources().getColor(R.color.gray_line));
		llParentLayout.addView(view);
	}

	/**
	 * 请求异常时显示初始失败界面
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Restarts the whole chain from the article request. It takes a View so that it can act as a
	 * click handler.
	 */
	public void loadingAgain(View view) {
		startLoading();
		queryRelevantArticle();
	}
	
	/**
	 * 数据为空时显示“无相关文章”
	 */
	private void noRelevantArticle() {
		// tvNoRelevantArticle is null until showContent has run.
		tvNoRelevantArticle.setVisibility(View.VISIBLE);
	}

	/**
	 * 数据为空时显示“无相关问题”
	 */
	private void noRelevantQuestion() {
		tvNoRelevantQuestion.setVisibility(View.VISIBLE);
	}

	/**
	 * 向后台请求相关文章数据
	 */
	private void queryRelevantArticle() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Numbers are turned into strings by concatenating them with an empty string.
		map.put("eid", "" + intCommonDiseaseId);
		map.put("max", "" + intMaxItemCount);
		map.put("min", "" + intPage);
		// This activity receives the reply, and onSuccess/onFailed route it by this exact path
		// string.
		mRequestService.request(map, "/user/showDiseaseArticleList", this);
	}

	/**
	 * 向后台请求相关问题数据
	 */
	private void queryRelevantQuestion() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("eid", "" + intCommonDiseaseId);
		map.put("max", "" + intMaxItemCount);
		map.put("min", "" + intPage);
		mRequestService.request(map, "/user/showDiseaseConsultingList", this);	
	}

	/**
	 * 解析从服务器返回的数据结果
	 * 
	 * @param response
	 * @param requestUrl
	 */
	private void parseData(JSONObject response, String requestUrl) {
		// The request is identified only by its URL, so these literals must match the paths used
		// in the query methods.
		if (requestUrl.equals("/user/showDiseaseArticleList")) {
			try {
				// Status 1 means data, 1004 means nothing found, and anything else counts as a
				// failure. A missing "status" key throws JSONException, which is caught below and
				// reported as a failure.
				int intStatus = Integer.parseInt(response.getString("status"));
				switch (intStatus) {
				case 1:
					// The list is cleared before refilling so that a retry does not duplicate
					// items.
					listRelevantArticle.clear();
					// Replaces the page's disease name with the first "entry" element's title, or
					// "" if it has none; a missing "entry" array fails the request. Only
					// tvDiseaseName and later intents see the new name, because the title bar was
					// already set.
					strCommonDiseaseName = response.getJSONArray("entry").getJSONObject(0).optString("title");
					JSONArray jayRelevantArticle = response.getJSONArray("data");
					int intListLength = jayRelevantArticle.length();
					for (int i = 0; i < intListLength; i++) {
						JSONObject jobRelevantArticle = jayRelevantArticle.optJSONObject(i);
						RelevantArticleModel mRelevantArticle = new RelevantArticleModel();
						// The opt getters give defaults (0 or "") for missing fields instead of
						// throwing.
						mRelevantArticle.setIntArticleId(jobRelevantArticle.optInt("aid"));
						mRelevantArticle.setStrArticleDes(jobRelevantArticle.optString("description"));
						mRelevantArticle.setStrArticleTitle(jobRelevantArticle.optString("title"));
						mRelevantArticle.setStrArticleContent(jobRelevantArticle.optString("content"));
						listRelevantArticle.add(mRelevantArticle);
					}
					// A message is posted instead of touching views here, so that showing the rows
					// runs on the handler's thread.
					mHandler.sendEmptyMessage(QUERY_ARTICLE_SUCCESS);
					break;

				case 1004:
					mHandler.sendEmptyMessage(QUERY_ARTICLE_NULL);
					break;

				default:
					mHandler.sendEmptyMessage(QUERY_ARTICLE_FAILED);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(QUERY_ARTICLE_FAILED);
			}
		} else if (requestUrl.equals("/user/showDiseaseConsultingList")) {
			try {
				int intStatus = Integer.parseInt(response.getString("status"));
				switch (intStatus) {
				case 1:
					// The list is cleared before refilling so that a retry does not duplicate
					// items.
					listRelevantQuestion.clear();
					JSONArray jayRelevantQuestion = response.getJSONArray("data");
					int intListLength = jayRelevantQuestion.length();
					for (int i = 0; i < intListLength; i++) {
						JSONObject jobRelevantQuestion = jayRelevantQuestion.optJSONObject(i);
						RelevantQuestionModel mRelevantQuestion = new RelevantQuestionModel();
						// Reads "qid" as the id, "content" as the question and "scontent" as the
						// answer text.
						mRelevantQuestion.setIntQuestionId(jobRelevantQuestion.optInt("qid"));
						mRelevantQuestion.setStrQuestion(jobRelevantQuestion.optString("content"));
						mRelevantQuestion.setStrAnswer(jobRelevantQuestion.optString("scontent"));
						listRelevantQuestion.add(mRelevantQuestion);
					}
					mHandler.sendEmptyMessage(QUERY_QUESTION_SUCCESS);
					break;
				case 1004:
					mHandler.sendEmptyMessage(QUERY_QUESTION_NULL);
					break;

				default:
					mHandler.sendEmptyMessage(QUERY_QUESTION_FAILED);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(QUERY_QUESTION_FAILED);
			}
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Failures for any other URL send no message.
		if (requestUrl.equals("/user/showDiseaseArticleList")) {
			mHandler.sendEmptyMessage(QUERY_ARTICLE_FAILED);
		} else if (requestUrl.equals("/user/showDiseaseConsultingList")) {
			mHandler.sendEmptyMessage(QUERY_QUESTION_FAILED);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_disease_title_layout:
			Intent intent3 = new Intent();
			// The disease id is sent under the key "articleId".
			intent3.putExtra("articleId", intCommonDiseaseId);
			PageJumpingManager.jumpAnyWay(this, DiseaseArticleActivity.class, intent3);
			break;
		case R.id.ll_online_question:
			// Only the ask-question screen goes through the login-state check; the other targets
			// open directly.
			PageJumpingManager.jumpByJudgeLoginState(this, AskQuestionActivity.class);
			break;
		case R.id.ll_near_hos:
			PageJumpingManager.jumpAnyWay(this, HospitalNearActivity.class);
			break;
		// The section tile and the section title deliberately fall through to the same list
		// screen.
		case R.id.ll_relevant_article:
		case R.id.ll_relevant_article_title:
			Intent intent1 = new Intent();
			intent1.putExtra("commonDiseaseId", intCommonDiseaseId);
			intent1.putExtra("commonDiseaseName", strCommonDiseaseName);
			PageJumpingManager.jumpAnyWay(this, RelevantArticleListActivity.class, intent1);
			break;
		case R.id.ll_relevant_question:
		case R.id.ll_relevant_question_title:
			Intent intent2 = new Intent();
			intent2.putExtra("commonDiseaseId", intCommonDiseaseId);
			intent2.putExtra("commonDiseaseName", strCommonDiseaseName);
			PageJumpingManager.jumpAnyWay(this, RelevantQuestionListActivity.class, intent2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with onStart, so the flag stays true from start until destroy; onStop does not
		// clear it.
		TaskManager.getInstance().setCommonDiseaseActivityRunning(false);
	}
	@Override
	protected void onStart() {
		super.onStart();
		TaskManager.getInstance().setCommonDiseaseActivityRunning(true);
	}
}
