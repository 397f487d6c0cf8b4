/*
 * Lets the user type a question and submit it to "/user/addQuestion". The title's right button
 * checks the length, shows the loading dialog and sends the text. parseData stores the returned
 * qid and posts a code to the handler, which on success opens the question's detail page with that
 * id and closes this page.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用户向医生提问页面
 */

public class AskQuestionActivity extends BaseActivity implements IRequestRespond {
    /**
     * Minimum number of characters before submitting: "abcde" passes and "abcd" is rejected with a
     * toast.
     */
    private static final int MIN_COUNT = 5;
    private static final int SUBMIT_SUCCESS = 0;
    private static final int SUBMIT_FAILED = 1;
    private EditText etQuestionContent;
    private RequestService mRequestService = RequestService.getInstance();
    private int intQuestionId = 0;
    private LoadingDialog dlgLoading;
    /**
     * Response handling only posts codes here, so the toasts, dialog dismissal and page change run
     * on the thread this Handler bound to when the activity was constructed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUBMIT_SUCCESS:
                    dismissLoadingDialog();
                    toastInfo("提交成功");
                    // intQuestionId was set in parseData before SUBMIT_SUCCESS was posted, so the
                    // jump carries the new question's id; finish then removes this form from the
                    // back stack.
                    jump2QuestionDetailActivity();
                    finish();
                    break;
                case SUBMIT_FAILED:
                    dismissLoadingDialog();
                    toastInfo("提交失败，请重试");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ask_question);

        initLoadingDialog();
        initView();
        setTitleView();
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("在线咨询");
        Button btnTitleRight = (Button) findViewById(R.id.btn_title_right);
        btnTitleRight.setVisibility(View.VISIBLE);
        btnTitleRight.setText("下一步");
        btnTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    showLoadingDialog();
                    submitQuestion();
                } else {
                    toastInfo("至少输入5个字，请详细描述您的问题");
                }
            }
        });
    }

    private void initView() {
        etQuestionContent = (EditText) findViewById(R.id.et_question_content);
        etQuestionContent.setHint("请详细描述当前的问题或希望得到的帮助，我们会尽快安排医生给您解答");
    }

    private void initLoadingDialog() {
        dlgLoading = LoadingDialog.createLoadingDialog(this);
    }

    private boolean checkInput() {
        // Counts characters of the raw text, so spaces and line breaks count toward the five.
        return etQuestionContent.getText().toString().length() >= MIN_COUNT;
    }

    private void jump2QuestionDetailActivity() {
        Intent intent = new Intent();
        intent.putExtra("questionId", intQuestionId);
        PageJumpingManager.jumpByJudgeLoginState(this, QuestionDetailActivity.class, intent);
    }

    private void submitQuestion() {
        HashMap<String, String> map = new HashMap<>();
        map.put("content", etQuestionContent.getText().toString());
        mRequestService.request(map, "/user/addQuestion", this);
    }

    private void parseData(JSONObject obj, String location) {
        if (location.equals("/user/addQuestion")) {
            dismissLoadingDialog();
            int status = 0;
            try {
                // A missing status yields "" from optString; parseInt then throws
                // NumberFormatException, which the catch below turns into SUBMIT_FAILED.
                status = Integer.parseInt(obj.optString("status"));
                switch (status) {
                    case 1:
                        // optInt gives 0 when qid is absent, so the detail page would then receive
                        // 0.
                        intQuestionId = obj.optInt("qid");
                        handler.sendEmptyMessage(SUBMIT_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(SUBMIT_FAILED);
                        break;
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(SUBMIT_FAILED);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject obj, String location) {
        parseData(obj, location);
    }

    /**
     * Only failures of this request reset the page; other locations are ignored.
     */
    @Override
    public void onFailed(String location) {
        if (location.equals("/user/addQuestion")) {
            handler.sendEmptyMessage(SUBMIT_FAILED);
        }
    }

    private void dismissLoadingDialog() {
        if (dlgLoading != null && dlgLoading.isShowing()) {
            dlgLoading.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (dlgLoading != null && !dlgLoading.isShowing()) {
            dlgLoading.show();
        }
    }
}
