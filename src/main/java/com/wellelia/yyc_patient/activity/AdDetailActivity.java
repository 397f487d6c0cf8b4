/*
 * Shows an advertisement or message page in a WebView and lets the user share it to a WeChat chat
 * or to the timeline. The intent supplies the web URL, the share fields and a message id. With an
 * id of 0 the page is shown at once. Otherwise the activity swaps in a loading view and requests
 * the message detail: a status of 1 replaces the share fields before the page is shown, and any
 * other outcome shows a failure view that can retry. Request callbacks post codes to a Handler
 * that swaps the views, while sharing first loads the share image and sends the WeChat request
 * from the image-loaded callback.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IShareWay;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.LogInfo;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.util.ViewLoader;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myDialog.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告详情界面
 */
public class AdDetailActivity extends BaseActivity implements IShareWay,
        IRequestRespond {
    /**
     * Scene selectors passed to shareInfo: 0 sends to a chat and 1 to the timeline.
     */
    public static final int SHARE2FRIEND = 0;
    public static final int SHARE2CIRCLE = 1;
    /**
     * Handler codes for the detail query; they share values with the share selectors but are only
     * compared inside the handler.
     */
    public static final int QUERY_MSG_SUCCESS = 0;
    public static final int QUERY_MSG_FAILED = 1;
    private IWXAPI api;
    private Dialog dlgLoadingDialog;
    /**
     * The share fields start empty, are overwritten by the intent extras in getBundle, and are
     * overwritten again by a successful detail query. A missing extra leaves null, not the empty
     * default.
     */
    private String strWebUrl = "";
    private WebView wvAdDetail;
    private Dialog dlgShare;
    private String strShareTitle = "";
    private String strShareDes = "";
    private String strSharePicUrl = "";
    private String strShareUrl = "";
    /**
     * 消息id
     */
    private int intSymbolId = 0;

    private LayoutInflater mLayoutInflater;
    private LinearLayout llContentLayout;
    private LinearLayout llContent;
    private LinearLayout llFailedLayout;
    /**
     * The handler runs on the thread that created the activity, so the view swaps happen there
     * whatever thread the request callbacks arrive on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that arrives after the screen was left starts no page and no dialog.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case QUERY_MSG_SUCCESS:
                    showContent();
                    break;
                case QUERY_MSG_FAILED:
                    loadFailed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_detail);
        // Runs first because intSymbolId and strWebUrl decide what the rest of onCreate shows.
        getBundle();
        setTitleView();
        initDlgShare();
        initShareSdk();
        initLayout();
        // The loading dialog must exist before showContent, because the WebView client shows it as
        // soon as a page starts.
        initLoadingDialog();
        if (intSymbolId == 0) { // html页面
            showContent();
        } else {
            // The loading view stays until the handler swaps in the content view or the failure
            // view.
            startLoading();
            queryMsgDetail();
        }

    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.activityDetail));
        ImageView ivShare = (ImageView) findViewById(R.id.iv_title_right);
        ivShare.setVisibility(View.VISIBLE);
        ivShare.setImageResource(R.drawable.share);
        ivShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showdlgShare();
            }
        });
    }

    /**
     * 取出intent赋值的字段
     */
    private void getBundle() {
        Intent intent = getIntent();
        strWebUrl = intent.getStringExtra("strWebUrl");
        strShareDes = intent.getStringExtra("strShareDes");
        strSharePicUrl = intent.getStringExtra("strSharePicUrl");
        strShareTitle = intent.getStringExtra("strShareTitle");
        strShareUrl = intent.getStringExtra("strShareUrl");
        // 0 is both the default for a missing extra and the marker for a plain HTML page that
        // needs no query.
        intSymbolId = intent.getIntExtra("intSymbolId", 0);
    }

    /**
     * 初始化分享对话框
     */
    private void initDlgShare() {
        dlgShare = new ShareDialog(this, this);
        // The share dialog's window is widened to the full screen width and sized to the height of
        // its content.
        Window dialogWindow = dlgShare.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * 实例化或初始化对话框
     */
    private void initLoadingDialog() {
        dlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * 初始化分享的sdk
     */
    private void initShareSdk() {
        // The same app id is used to create the API object and to register it, and every share
        // below goes through this object.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",
                false);
        api.registerApp("YOUR_WX_APP_ID");
    }

    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(this);
        llContentLayout = (LinearLayout) findViewById(R.id.ll_content_layout);
        // Both panels are inflated once with no parent and then reused; the container switches
        // between them and the loading view.
        llContent = (LinearLayout) mLayoutInflater.inflate(
                R.layout.ad_detail_content, null);
        llFailedLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.load_failed, null);
    }

    private void startLoading() {
        // Clearing first keeps only one of the loading, content or failure views in the container
        // at a time.
        llContentLayout.removeAllViews();
        llContentLayout.addView(ViewLoader.getLoadingView(this),
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void showContent() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llContent, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // initWebView runs on every showContent, so after a retry the page is loaded again and a
        // new client is set.
        initWebView();
    }

    private void loadFailed() {
        llContentLayout.removeAllViews();
        llContentLayout.addView(llFailedLayout, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Retry entry point for the failure view: it restores the loading view and sends the same
     * query again.
     */
    public void loadingAgain(View view) {
        startLoading();
        queryMsgDetail();
    }

    /**
     * 初始化wevView
     */
    private void initWebView() {
        wvAdDetail = (WebView) findViewById(R.id.wv_ad_detail);
        WebSettings webSettings = wvAdDetail.getSettings();
        // JavaScript is enabled for the page, while file access is turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(true);

        // The page loaded is always strWebUrl from the intent; the url returned by the query only
        // feeds the share message.
        wvAdDetail.loadUrl(strWebUrl);
        wvAdDetail.setWebViewClient(new WebViewClient() {
            /**
             * 页面开始加载
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogInfo.test(url);
                // 指定的安装包地址交给系统打开
                if (url.equals("http://203.0.113.10/files/download.example/android/app_latest.apk")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("http://203.0.113.10/files/download.example/android/app_latest.apk");
                    intent.setData(content_url);
                    startActivity(intent);
                }
                // Paired with the dismiss in onPageFinished; each new page start shows the dialog
                // again.
                showLoadingDialog();
            }

            /**
             * 页面结束加载
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoadingDialog();
            }

        });
    }

    /**
     * 界面销毁时
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Together with onStart, this sets the task manager's flag to true from start until
        // destruction; nothing here resets it on stop.
        TaskManager.getInstance().setAdDetailActivityRunning(false);
    }

    /**
     * 界面启动时
     */
    @Override
    protected void onStart() {
        super.onStart();
        TaskManager.getInstance().setAdDetailActivityRunning(true);
    }

    /**
     * 打开diaLog
     */
    private void showLoadingDialog() {
        // There is no null check here, so this relies on initLoadingDialog, which onCreate runs
        // before any page can start.
        if (!dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.show();
        }
    }

    /**
     * 关闭diaLog
     */
    private void dismissLoadingDialog() {
        if (dlgLoadingDialog.isShowing()) {
            dlgLoadingDialog.dismiss();
        }
    }

    /**
     * 展示分享界面
     */
    private void showdlgShare() {
        if (dlgShare != null && !dlgShare.isShowing()) {
            dlgShare.show();
        }
    }

    /**
     * 取消分享界面
     */
    private void dismissdlgShare() {
        if (dlgShare != null && dlgShare.isShowing()) {
            dlgShare.dismiss();
        }
    }

    /**
     * 分享给微信好友
     */
    @Override
    public void share2friends() {
        // The share score field is reset to 0 as soon as the share starts, before the image has
        // loaded. The dialog closes whether or not WeChat is installed.
        if (api.isWXAppInstalled()) {
            shareInfo(SHARE2FRIEND);
            PersonalModel.getInstance().setIntShareGetScore(0);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    /**
     * 分享给微信朋友圈
     */
    @Override
    public void share2circle() {
        // Same flow as share2friends, but it passes the timeline selector.
        if (api.isWXAppInstalled()) {
            shareInfo(SHARE2CIRCLE);
            PersonalModel.getInstance().setIntShareGetScore(0);
        } else {
            toastInfo("安装微信客户端才能分享");
        }
        dismissdlgShare();
    }

    /**
     * 加载分享图片后发送到微信
     */
    public void shareInfo(final int currentUid) {
        // Memory and disk caching let a repeated share reuse the image it already downloaded.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().loadImage(strSharePicUrl, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap bitmap) {
                        try {
                            WXWebpageObject webpage = new WXWebpageObject();
                            // Concatenating with an empty string turns a null share URL into the
                            // text "null" instead of leaving it null.
                            webpage.webpageUrl = ""
                                    + strShareUrl;
                            webpage.extInfo = "分享拼团测试";
                            WXMediaMessage msg = new WXMediaMessage(webpage);
                            Bitmap thumb = bitmap;
                            // The thumbnail is scaled to 200 by 200 pixels whatever the aspect
                            // ratio of the source image.
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb,
                                    200, 200, true);
                            msg.setThumbImage(thumbBmp);
                            msg.description = strShareDes;
                            msg.title = strShareTitle;

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("webpage");
                            // SHARE2FRIEND (0) picks the chat scene; any other value, including
                            // SHARE2CIRCLE (1), picks the timeline.
                            req.scene = currentUid == 0 ? SendMessageToWX.Req.WXSceneSession
                                    : SendMessageToWX.Req.WXSceneTimeline;
                            req.message = msg;
                            api.sendReq(req);
                        } catch (Exception e) {
                            // Any exception thrown while building or sending the request is shown
                            // to the user as its text in a toast.
                            toastInfo(e.toString());
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    private String buildTransaction(final String type) {
        // For "webpage" this yields "webpage" followed by the current milliseconds; a null type
        // gives the digits alone.
        return type == null ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    private void queryMsgDetail() {
        HashMap<String, String> map = new HashMap<>();
        // The user id is sent only when someone is logged in, while the message id is always sent.
        if (PersonalModel.isUserLogin()) {
            map.put("uid", "" + PersonalModel.getInstance().getIntUserId());
        }
        map.put("message_id", "" + intSymbolId);
        RequestService.getInstance().request(map,
                "/user/showMessageInfo", this);
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/showMessageInfo")) {
            try {
                // getString throws JSONException when status is absent, and the catch below turns
                // that into the failure view.
                int statusCode = Integer.parseInt(response
                        .getString("status"));
                switch (statusCode) {
                    case 1:
                        // 解包赋值
                        JSONObject jobMsg = response.optJSONObject("data");
                        // These replace the share fields taken from the intent; optString turns
                        // missing keys into empty strings.
                        strShareTitle = jobMsg.optString("title");
                        strShareDes = jobMsg.optString("content");
                        strShareUrl = jobMsg.optString("url");
                        strSharePicUrl = jobMsg.optString("image");
                        handler.sendEmptyMessage(QUERY_MSG_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_MSG_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_MSG_FAILED);
            }
        } else {
            // A reply for any other path also shows the failure view, unlike onFailed, which
            // ignores other paths.
            handler.sendEmptyMessage(QUERY_MSG_FAILED);
        }
    }

    /**
     * 请求成功的回调接口
     */
    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    /**
     * 请求失败的回调接口
     */
    @Override
    public void onFailed(String requestUrl) {
        // Only a failure of the detail query switches to the failure view.
        if (requestUrl.equals("/user/showMessageInfo")) {
            handler.sendEmptyMessage(QUERY_MSG_FAILED);
        }
    }

}
