/*
 * Displays one article: it reads the article id from the intent, shows a loading view, and
 * requests the article from the server. parseData turns the reply into QUERY_SUCCESS or
 * QUERY_FAILED messages for a main-thread handler. The handler swaps llContentLayout's single
 * child to either the content layout, with the title and the HTML body in a WebView, or a failure
 * layout, from which loadingAgain retries. The handler ignores messages once blnDestroyed is set,
 * and onStart and onDestroy set and clear a running flag in TaskManager.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 相关文章详情
 */
public class RelevantArticleDetailActivity extends BaseActivity implements IRequestRespond {

	private TextView tvSenseTitle;
	private WebView wvContent;
	private LinearLayout llContentLayout;
	private LinearLayout llContent;
	private LinearLayout llFailedLayout;
	private LayoutInflater layoutInflater;
	/**
	 * 查询成功,传给Handler代表查询成功
	 */
	private final int QUERY_SUCCESS = 0;
	/**
	 * 查询失败，传给Handler代表查询失败
	 */
	private final int QUERY_FAILED = 1;
	/**
	 * 文章的Id
	 */
	private int intArticleId = 0;
	/**
	 * 网络请求服务
	 */
	private RequestService requestService;
	/**
	 * 页面是否已销毁
	 */
	private boolean blnDestroyed = false;
	/**
	 * 文章详情内容
	 */
	private String strArticleContent = "";
	/**
	 * 文章的标题
	 */
	private String strArticleTitle = "";

	public RelevantArticleDetailActivity() {
		// The service is fetched once, so the first load and every retry use the same object.
		requestService = RequestService.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relevant_article_detail);
		setTitleView();
		// getBundle must run before the query because the request sends intArticleId; without the
		// extra, the id defaults to 0 and "0" is sent.
		getBundle();
		initLayout();
		queryRelevantArticleDetail();
		// Results reach the screen only through handler messages, and those are processed after
		// onCreate returns, so the loading view is always in place before content or failure
		// replaces it.
		startLoading();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title)).setText("相关文章详情");
	}

	/**
	 * 获取传递过来的参数
	 */
	private void getBundle() {
		intArticleId = getIntent().getIntExtra("articleId", 0);
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		layoutInflater = LayoutInflater.from(this);

		llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

		// Both layouts are inflated once with no parent and reused on every load; each is sized by
		// the addView parameters.
		llContent = (LinearLayout) layoutInflater.inflate(R.layout.relevant_article_detail_content, null);

		llFailedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
	}

	/**
	 * 开始加载页面数据
	 */
	private void startLoading() {
		llContentLayout.removeAllViews();
		// Clearing the container first keeps exactly one child and detaches any earlier layout,
		// which lets llContent or llFailedLayout be added again on a retry.
		llContentLayout.addView(ViewLoader.getLoadingView(this), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/**
	 * 加载页面数据
	 */
	public void showContent() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llContent, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// The lookups run after llContent is attached, so views inside it can be found from the
		// activity.
		tvSenseTitle = (TextView) findViewById(R.id.tv_sense_title);
		tvSenseTitle.setText(strArticleTitle);

		wvContent = (WebView) findViewById(R.id.wv_article);
		// 支持javascript
		wvContent.getSettings().setJavaScriptEnabled(true);
		// 单列布局
		wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wvContent.getSettings().setLoadWithOverviewMode(true);
		// 隐藏竖直滚动条
		wvContent.setVerticalScrollBarEnabled(false);
		wvContent.setBackgroundColor(getResources().getColor(R.color.transparent));
		// The HTML is loaded with no base URL, so the page gets no origin from a server address.
		wvContent.loadDataWithBaseURL(null, strArticleContent, "text/html", "utf-8", null);

	}

	/**
	 * 加载失败
	 */
	private void loadFailed() {
		llContentLayout.removeAllViews();
		llContentLayout.addView(llFailedLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/**
	 * 加载失败，再次加载
	 * 
	 * @param view
	 * 				{@code View}
	 */
	public void loadingAgain(View view) {
		// The loading view comes back first, then the same query is sent again with the stored id.
		startLoading();
		queryRelevantArticleDetail();
	}

	/**
	 * 查询文章的详细内容
	 */
	private void queryRelevantArticleDetail() {
		HashMap<String, String> hmParams = new HashMap<String, String>();
		// The integer id is sent as text, for example 42 becomes "42".
		hmParams.put("aid", intArticleId + "");
		requestService.request(hmParams, "/user/showDiseaseArticleInfo", this);
	}

	/**
	 * 解析服务器返回的JSON
	 * 
	 * @param job
	 * 			{@code JSONObject}
	 * @param strAction
	 * 					网络请求的Action
	 */
	private void parseData(JSONObject job, String strAction) {
		if (strAction.equals("/user/showDiseaseArticleInfo")) {
			// A non-numeric status throws NumberFormatException, and a missing "data" object
			// leaves jobArticleDetail null; both are caught and shown as a failure.
			try {
				int intStatus = Integer.parseInt(job.optString("status"));
				switch (intStatus) {
				case 1:
					JSONObject jobArticleDetail = job.optJSONObject("data");
					// optString returns an empty string for a missing key, so missing fields show
					// as blank, not as an error.
					strArticleContent = jobArticleDetail.optString("content");
					strArticleTitle = jobArticleDetail.optString("title");
					
					handler.sendEmptyMessage(QUERY_SUCCESS);
					break;

				default:
					handler.sendEmptyMessage(QUERY_FAILED);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(QUERY_FAILED);
			}
		} else {
			// A reply for any other path is also shown as a failure.
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}

	/**
	 * 网络请求的Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This check stops messages that arrive after onDestroy from swapping views on a
			// destroyed activity.
			if (blnDestroyed) {
				return;
			}
			switch (msg.what) {
			// 查询网络返回成功
			case QUERY_SUCCESS:
				showContent();
				break;

			// 查询失败
			case QUERY_FAILED:
				loadFailed();
				break;
			}
		};
	};

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Only a failure of this article request changes the screen.
		if (requestUrl.equals("/user/showDiseaseArticleInfo")) {
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// 标记当前页面正在运行
		TaskManager.getInstance().setIsSenseDetailActivityRunning(true);
	}

	@Override
	protected void onDestroy() {
		blnDestroyed = true;
		// blnDestroyed is set first and then all queued messages are dropped, so nothing already
		// queued can rebuild the views.
		handler.removeCallbacksAndMessages(null);
		if (wvContent != null) {
			// wvContent is non-null only if showContent has run; the WebView is detached from its
			// container before being destroyed.
			llContentLayout.removeAllViews();
			wvContent.destroy();
		}
		super.onDestroy();
		TaskManager.getInstance().setIsSenseDetailActivityRunning(false);
	}
}
