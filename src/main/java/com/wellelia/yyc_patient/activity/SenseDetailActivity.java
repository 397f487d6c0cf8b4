/*
 * Shows one knowledge article. It reads the article id from the launching intent, shows a loading
 * view and requests /user/showArticleInfo through the shared RequestService, with this activity as
 * the callback. On a reply with status 1, parseData stores the title and HTML body and posts
 * SUCCESS to the handler, and showContent then swaps in the content layout and loads the HTML into
 * a WebView. An error status, a JSON error, an unknown tag or a network failure swaps in the
 * failure layout instead. blnDestroyed and onDestroy keep late replies from touching views after
 * teardown.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SenseDetailActivity extends BaseActivity implements
        IRequestRespond {

    /**
     * strSenseId is sent as the request's senseId. parseData sets strContent and strSenseTitle
     * before it posts SUCCESS, and showContent reads them.
     */
    private String strSenseId = "", strContent, strSenseTitle;
    private static final int SUCCESS = 1;

    private LinearLayout llContentLayout, llContent, llFailedLayout;
    private TextView tvSenseTitle;
    private WebView wvContent;
    private boolean blnDestroyed = false;
    private LayoutInflater layoutInflater;

    private void getBundle() {
        // The list screen puts senseId as a string, so it is read with getStringExtra. When the
        // extra is absent, this replaces the "" default with null.
        strSenseId = getIntent().getStringExtra("senseId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sense_detail);
        setTitleView();
        getBundle();
        initLayout();
        querySenseDetail();
        startLoading();
    }

    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        // These are inflated without a parent so they can be added to and removed from
        // llContentLayout as the screen state changes.
        llContent = (LinearLayout) layoutInflater.inflate(
                R.layout.sense_detail_content, null);
        llFailedLayout = (LinearLayout) layoutInflater.inflate(
                R.layout.load_failed, null);
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("知识详情");
    }

    private void startLoading() {
        llContentLayout.removeAllViews();
        // -1, -1 is MATCH_PARENT for width and height; llContentLayout holds only one child at a
        // time.
        llContentLayout.addView(ViewLoader.getLoadingView(this), -1, -1);
    }

    private RequestService requestService = RequestService.getInstance();

    @SuppressLint("SetJavaScriptEnabled")
    public void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, -1, -1);
        // The activity's findViewById finds these views only because the previous line added
        // llContent to the window's view tree.
        tvSenseTitle = (TextView) findViewById(R.id.tv_sense_title);
        tvSenseTitle.setText(strSenseTitle);
        wvContent = (WebView) findViewById(R.id.wv_article);
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvContent.getSettings().setLoadWithOverviewMode(true);
        wvContent.setVerticalScrollBarEnabled(false);
        wvContent.setBackgroundColor(getResources().getColor(R.color.transparent));
        // With null base and history URLs, the HTML string loads as a standalone page decoded as
        // UTF-8.
        wvContent.loadDataWithBaseURL(null, strContent, "text/html", "utf-8",
                null);
    }

    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, -1, -1);
    }

    /**
     * Retries by showing the loading view again and repeating the request with the same id.
     */
    public void loadingAgain(View view) {
        startLoading();
        querySenseDetail();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without this check, a message already dispatched when the activity is destroyed
            // would touch the views of a finished activity.
            if (blnDestroyed) {
                return;
            }
            switch (msg.what) {
                case SUCCESS:
                    showContent();
                    break;
            }
        }
    };

    private void querySenseDetail() {
        final String TAG = "/user/showArticleInfo";
        HashMap<String, String> params = new HashMap<String, String>();
        // The + "" turns a null id into the text "null", so the map never holds a null value.
        params.put("senseId", strSenseId + "");
        requestService.request(params, TAG, this);
    }

    private void parseData(JSONObject json, String tag) {
        if (tag.equals("/user/showArticleInfo")) {
            try {
                // status arrives as a string and is parsed; only 1 counts as success.
                int status = Integer.parseInt(json.getString("status"));
                if (status == 1) {
                    JSONObject data = json.getJSONObject("data");
                    // optString returns "" for a missing key, so a reply without article or title
                    // shows an empty page instead of the failure view.
                    strContent = data.optString("article");
                    strSenseTitle = data.optString("title");
                    handler.sendEmptyMessage(SUCCESS);
                } else {
                    loadFailed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadFailed();
            }
        } else {
            loadFailed();
        }
    }

    @Override
    public void onSuccess(JSONObject json, String tag) {
        parseData(json, tag);
    }

    @Override
    public void onFailed(String tag) {
        loadFailed();
        toastInfo("您的网络有点问题");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setIsSenseDetailActivityRunning(true);
    }

    @Override
    protected void onDestroy() {
        blnDestroyed = true;
        // Drops any queued SUCCESS message so showContent cannot run after teardown.
        handler.removeCallbacksAndMessages(null);
        // wvContent is set only once showContent has run. The WebView is detached from the layout
        // before it is destroyed.
        if (wvContent != null) {
            llContentLayout.removeAllViews();
            wvContent.destroy();
        }
        super.onDestroy();
        TaskManager.getInstance().setIsSenseDetailActivityRunning(false);
    }
}
