/*
 * Sends the user's feedback text to the server. Tapping the title bar's right button trims the
 * input and rejects it when empty. Otherwise it shows the loading dialog and posts the text under
 * the key "content" through RequestService. Either callback dismisses the dialog; success closes
 * the screen only when the returned status matches Url.STATUS_SUCCESS.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 意见反馈：把输入的内容提交到 Url.FEEDBACK
 */
public class OpinionFeedbackActivity extends BaseActivity implements View.OnClickListener, IRequestRespond {

    private EditText etFeedbackContent;
    private Dialog dlgLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opinion_feedback);
        setTitleView();
        etFeedbackContent = (EditText) findViewById(R.id.et_feedback_content);
        // The dialog is created once here and reused across repeated submissions.
        dlgLoading = LoadingDialog.createLoadingDialog(this);
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("意见反馈");
        Button btnTitleRight = (Button) findViewById(R.id.btn_title_right);
        btnTitleRight.setText("提交");
        btnTitleRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String strContent = etFeedbackContent.getText().toString().trim();
        // Input of only spaces trims to "", so it is rejected here before any dialog or request
        // starts.
        if (strContent.equals("")) {
            toastInfo("请输入您的意见或建议");
            return;
        }
        dlgLoading.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("content", strContent);
        RequestService.getInstance().request(map, Url.FEEDBACK, this);
    }

    @Override
    public void onSuccess(JSONObject json, String url) {
        dlgLoading.dismiss();
        // optInt returns 0 for a missing or non-numeric status, so such a reply counts as failure
        // unless STATUS_SUCCESS is 0.
        if (json.optInt("status") == Url.STATUS_SUCCESS) {
            toastInfo("感谢您的反馈");
            finish();
        } else {
            toastInfo("提交失败，请重试");
        }
    }

    @Override
    public void onFailed(String url) {
        // Dismissing here as well as on success keeps the dialog from staying up after a network
        // error.
        dlgLoading.dismiss();
        toastInfo("网络异常，请重试");
    }
}
