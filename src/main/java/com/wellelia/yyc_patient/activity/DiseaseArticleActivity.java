/*
 * Shows the detail of one related article, whose id arrives in the launching Intent. onCreate
 * shows a loading view and posts a request to "/user/showEntryInfo". The response callback parses
 * the title and HTML body into fields and sends a message to the Handler. The Handler swaps the
 * content area for the article view or a failure view. Once blnDestroyed is set, late messages are
 * dropped.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
 * 相关文章界面
 */
public class DiseaseArticleActivity extends BaseActivity implements IRequestRespond {
    /**
     * Message codes for the Handler, one per outcome of the article query.
     */
    private final int QUERY_SUCCESS = 0;
    private final int QUERY_FAILED = 1;

    // bundle flag
    private int intArticleId = 0;

    private RequestService requestService = RequestService.getInstance();

    // 布局控件
    private LinearLayout llContent;
    private LinearLayout llFailedLayout;
    private LinearLayout llContentLayout;
    private LayoutInflater layoutInflater;
    private TextView tvSenseTitle;
    private WebView wvContent;
    /**
     * Set first in onDestroy so that a message already in the queue does not touch views that are
     * being torn down.
     */
    private boolean blnDestroyed = false;

    /**
     * Filled by parseData and only read by showContent after QUERY_SUCCESS, so both start empty
     * until the request succeeds.
     */
    private String strArticleContent = "";
    private String strArticleTitle = "";

    /**
     * Carries results from the request callbacks to the views: parseData only stores data and
     * posts a code, and the view changes happen here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (blnDestroyed) {
                return;
            }
            switch (msg.what) {
                case QUERY_SUCCESS:
                    showContent();
                    break;
                case QUERY_FAILED:
                    loadFailed();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disease_article);

        setTitleView();
        getBundle();
        initLayout();

        // The request goes out before the spinner is added, so the spinner shows as soon as
        // onCreate returns and stays until the Handler replaces it.
        queryRelevantArticleDetail();

        startLoading();
    }

    @Override
    public void setTitleView() {
        TextView textView = (TextView) findViewById(R.id.tv_title);
        textView.setText("相关文章详情");
    }

    private void getBundle() {
        intArticleId = getIntent().getIntExtra("articleId", 0);
    }

    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);

        // Inflated once with no parent and then attached or detached as a whole, so showContent
        // and loadFailed can reuse the same view trees.
        llContent = (LinearLayout) layoutInflater.inflate(R.layout.disease_article_content, null);
        llFailedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);

    }

    private void startLoading() {
        // Each state view fills llContentLayout by itself, so the old one is removed first.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The title and WebView are looked up only after llContent is attached, because
        // findViewById on the activity searches only attached views.
        tvSenseTitle = (TextView) findViewById(R.id.tv_sense_title);
        tvSenseTitle.setText(strArticleTitle);

        wvContent = (WebView) findViewById(R.id.wv_article);
        wvContent.getSettings().setJavaScriptEnabled(true);
        // SINGLE_COLUMN layout with overview mode fits the HTML to the screen width, and the
        // transparent background lets the page layout show through.
        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvContent.getSettings().setLoadWithOverviewMode(true);
        wvContent.setVerticalScrollBarEnabled(false);
        wvContent.setBackgroundColor(getResources().getColor(R.color.transparent));
        // A null base URL makes the WebView render the HTML string from the response directly.
        wvContent.loadDataWithBaseURL(null, strArticleContent, "text/html", "utf-8", null);
    }

    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * The View parameter gives it the signature that a layout onClick attribute needs; it shows
     * the spinner again and repeats the request.
     */
    public void loadingAgain(View v) {
        startLoading();

        queryRelevantArticleDetail();
    }

    /**
     * 查询相关文章详情
     */
    private void queryRelevantArticleDetail() {
        HashMap<String, String> map = new HashMap<>();
        // Sent as a string: an id of 42 becomes "42".
        map.put("eid", "" + intArticleId);

        requestService.request(map, "/user/showEntryInfo", this);
    }

    private void parseData(JSONObject jobResponse, String url) {
        JSONObject jobResult;
        int statusCode;
        if (url.equals("/user/showEntryInfo")) {
            try {
                // A missing or non-numeric "status" makes parseInt throw, and the catch below
                // turns that into QUERY_FAILED. Only status 1 counts as success.
                statusCode = Integer.parseInt(jobResponse.optString("status"));
                switch (statusCode) {
                    case 1:
                        // If "data" is absent, optJSONObject returns null, the next line throws,
                        // and the catch reports failure.
                        jobResult = jobResponse.optJSONObject("data");
                        strArticleContent = jobResult.optString("content");
                        strArticleTitle = jobResult.optString("title");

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
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject jobResponse, String url) {
        parseData(jobResponse, url);
    }

    @Override
    public void onFailed(String url) {
        // Only failures for the article endpoint change the screen.
        if (url.equals("/user/showEntryInfo")) {
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setIsSenseDetailActivityRunning(true);
    }

    @Override
    protected void onDestroy() {
        blnDestroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (wvContent != null) {
            llContentLayout.removeAllViews();
            // wvContent is set only after content was shown, so the WebView is destroyed only if
            // one was created, and it is detached from its parent first.
            wvContent.destroy();
        }
        super.onDestroy();
        TaskManager.getInstance().setIsSenseDetailActivityRunning(false);
    }
}
