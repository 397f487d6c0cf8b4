/*
 * Shows the user agreement: sets a fixed title and loads a bundled HTML page from the app's assets
 * into a WebView with JavaScript enabled.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

public class UserAgreement extends BaseActivity {

    private WebView wvWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("用户协议");
        wvWebView = (WebView) findViewById(R.id.wv_content);
        wvWebView.getSettings().setJavaScriptEnabled(true);
        wvWebView.loadUrl("file:///android_asset/privacy.html");
    }

    @Override
    void setTitleView() {

    }
}
