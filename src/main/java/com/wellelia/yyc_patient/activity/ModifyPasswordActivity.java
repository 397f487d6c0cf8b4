/*
 * Lets the user change their password. The title bar's confirm button, or a search action or Enter
 * key-down on the repeat field, runs modify. modify checks in order that all three fields are
 * filled, that the encrypted old input equals the stored encrypted password, that the new password
 * has at least six characters and that both new entries match, and it toasts only the first check
 * that fails. When every check passes, the encrypted new password is posted to /user/resetPassword
 * along with the stored phone number. A status 1 reply makes handler store the new encrypted
 * password, save the personal info to cache and close the screen.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DataEncrypt;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener, IRequestRespond {

    private EditText orgPassword;
    private EditText newPassword;
    private EditText repeatNewPassword;

    /**
     * Message codes for handler, as distinct values from 1 to 3.
     */
    private final int SAVE_INFO = 3;
    private final int SHOW_DIALOG = 1;
    private final int DISMISS_DIALOG = 2;

    private Dialog loadingDialog;
    private RequestService requestService = RequestService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password);
        setTitleView();
        initView();
        initDialog();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("修改密码");
        // The left icon is hidden and replaced by a cancel text button. Only the right confirm
        // button gets a click listener here.
        View ivLeft = findViewById(R.id.iv_title_left);
        ivLeft.setVisibility(View.GONE);
        Button btnLeft = (Button) findViewById(R.id.btn_title_left);
        Button btnRight = (Button) findViewById(R.id.btn_title_right);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
        btnLeft.setText("取消");
        btnRight.setText("确定");
        btnRight.setOnClickListener(this);
    }

    private void initView() {
        orgPassword = (EditText) findViewById(R.id.orgPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        repeatNewPassword = (EditText) findViewById(R.id.repeatNewPassword);
        repeatNewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches either the IME search action or a physical Enter key-down; returning
                // true consumes the event, and any other action falls through with false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    modify();
                    return true;
                }
                return false;
            }
        });
    }

    private void initDialog() {
        loadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_title_right:
                modify();
                break;

            default:
                break;
        }
    }

    /**
     * The nesting fixes the check order. For example, empty fields report incompleteness even when
     * the old password is also wrong.
     */
    private void modify() {
        if (checkEmpty()) {
            if (checkOrgPassword()) {
                if (checkPasswordLength()) {
                    if (checkTwiceInputSame()) {
                        modifyPassword();
                    } else {
                        toastInfo("您两次输入的密码不一致");
                    }
                } else {
                    toastInfo("您输入的新密码太短啦~");
                }
            } else {
                toastInfo("您输入的旧密码不正确~");
            }
        } else {
            toastInfo("您输入的信息不完整~");
        }
    }

    private boolean checkEmpty() {
        return orgPassword.getText().length() > 0 && newPassword.getText().length() > 0
                && repeatNewPassword.getText().length() > 0;
    }

    private boolean checkOrgPassword() {
        // Compares encrypted forms, so it depends on DataEncrypt.encrypt giving the same output
        // for the same input and on PersonalModel holding the password in that encrypted form.
        return encryptData(orgPassword.getText().toString()).equals(PersonalModel.getInstance().getStrPassword());
    }

    private boolean checkPasswordLength() {
        // Counts characters of the new password: six passes and five fails.
        return newPassword.getText().toString().length() >= 6;
    }

    private boolean checkTwiceInputSame() {
        return newPassword.getText().toString().equals(repeatNewPassword.getText().toString());
    }

    private String encryptData(String info) {
        return DataEncrypt.encrypt(info);
    }

    private void dismissDialog() {
        // Both dialog helpers check isShowing first, so repeated calls do nothing extra.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showDialog() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void modifyPassword() {
        HashMap<String, String> map = new HashMap<>();
        map.put("tel", PersonalModel.getInstance().getStrPhoneNumber());
        // Only the encrypted new password is sent; the old one is checked locally by
        // checkOrgPassword and never sent.
        map.put("password", encryptData(newPassword.getText().toString()));
        requestService.request(map, "/user/resetPassword", this);
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/resetPassword")) {
            // The loading dialog is dismissed before the status is read, whatever the status is.
            // Status 1 saves and closes through handler, while 1003 and other statuses only toast
            // and leave the screen open. A JSONException only prints the stack trace.
            handler.sendEmptyMessage(DISMISS_DIALOG);
            try {
                String statusCode = response.getString("status");
                if (statusCode.equals("1")) {
                    handler.sendEmptyMessage(SAVE_INFO);
                    toastInfo("修改成功");
                } else if (statusCode.equals("1003")) {
                    toastInfo("用户名不存在");
                } else {
                    toastInfo("服务器错误");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SAVE_INFO:
                    // Reads the new password field again at this point and stores its encrypted
                    // form in PersonalModel before the info is saved to cache.
                    PersonalModel.getInstance().setStrPassword(encryptData(newPassword.getText().toString()));
                    PersonalInfoHandler.savePersonalInfoInCache(getApplicationContext());
                    finish();
                    break;

                case SHOW_DIALOG:
                    showDialog();
                    break;

                case DISMISS_DIALOG:
                    dismissDialog();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Reacts to a failure on any path, unlike parseData, which checks the path.
        handler.sendEmptyMessage(DISMISS_DIALOG);
        toastInfo("网络异常，请重试");
    }
}
