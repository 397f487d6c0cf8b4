/*
 * Shows the account settings screen: the user name and a masked phone number come from the shared
 * personal model, two rows open the name and password screens through a login-state check, and the
 * exit button starts a logout. Logging out first asks the server to set the push id to an empty
 * string, with the request callbacks routed to a Handler. Only a status of 1 clears the local
 * model and cached info, broadcasts a login-status change on the event bus and closes the screen.
 * Any other reply, or a failed request, just hides the spinner and shows a network-error toast.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 帐户设置界面
 */
public class AccountSettingActivity extends BaseActivity implements
        View.OnClickListener, IRequestRespond {
    /**
     * Codes the request callbacks post to the handler to pick the logout outcome.
     */
    private static final int EXIT_LOGIN_SUCCESS = 0;
    private static final int EXIT_LOGIN_FAILED = 1;
    private RequestService mRequestService = RequestService.getInstance();
    private RelativeLayout rlModifyPassword;
    private TextView tvUsername;
    private TextView tvPhoneNumber;
    private Dialog dlgLoading;
    /**
     * The handler runs on the thread that created the activity, so the UI work below happens there
     * whatever thread the request callbacks arrive on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case EXIT_LOGIN_SUCCESS:
                    // Local session state is cleared only after the server accepted the empty push
                    // id, so a failed request leaves the user logged in.
                    PersonalModel.clear();
                    PersonalInfoHandler
                            .deletePersonalInfoInCache(getApplicationContext());
                    // Posted after the model and cache are cleared, so listeners that then read
                    // the login state see the user as logged out.
                    EventBus.getDefault().post(
                            new NotifyEvent<Integer>(EventList.LOGIN_STATUS_CHANGED));
                    dismissLoadingDialog();
                    finish();
                    break;
                case EXIT_LOGIN_FAILED:
                    dismissLoadingDialog();
                    toastInfo("网络异常");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setting);
        setTitleView();
        initView();
        initDialog();
        // Runs after initView because it writes into the text views that method looks up.
        getPersonalInfo();
    }

    private void initView() {
        findViewById(R.id.rl_modify_name).setOnClickListener(this);
        findViewById(R.id.rl_modify_password).setOnClickListener(this);
        findViewById(R.id.btn_exit_login).setOnClickListener(this);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvPhoneNumber = (TextView) findViewById(R.id.tv_phone);
    }

    private void initDialog() {
        dlgLoading = LoadingDialog.createLoadingDialog(this);
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.accountSetting));
    }

    private void getPersonalInfo() {
        modifyName();
        String number = PersonalModel.getInstance().getStrPhoneNumber();
        // Only an 11-character number is masked: for example 13812345678 keeps its first three and
        // last four characters and shows as 138****5678. Any other length leaves the field as laid
        // out.
        if (number.length() == 11) {
            tvPhoneNumber.setText(number.substring(0, 3) + "****"
                    + number.substring(7, 11));
        }
    }

    /**
     * 显示用户名
     */
    private void modifyName() {
        String name = PersonalModel.getInstance().getStrUsername();
        if (name.equals("")) { // 用户名为空时
            tvUsername.setText(getString(R.string.pleasePerfectInfo));
        } else {
            tvUsername.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_modify_name:
                PageJumpingManager.jumpByJudgeLoginState(this,
                        PerfectedInfoActivity.class);
                break;
            case R.id.rl_modify_password:
                PageJumpingManager.jumpByJudgeLoginState(this,
                        ResetPasswordActivity.class);
                break;
            case R.id.btn_exit_login:
                // The spinner shown here is hidden by the handler on both the success and the
                // failure path.
                showLoadingDialog();
                sendJPushId();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // modifyName runs both at creation and here, so a name changed on the profile screen shows
        // up when the user comes back.
        modifyName();
    }

    /**
     * 清空服务端的推送id
     */
    private void sendJPushId() {
        // The logout step sends platformType "1" with an empty jpushId, and the reply is matched
        // by this same path in parseData and onFailed.
        HashMap<String, String> map = new HashMap<>();
        map.put("platformType", "1");
        map.put("jpushId", "");
        mRequestService.request(map,
                "/user/setJpushid", this);
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/setJpushid")) {
            // A status of 1 is the only success; every other value goes to the failure branch.
            int statusCode = Integer.parseInt(response.optString("status"));
            switch (statusCode) {
                case 1: // 清空成功
                    handler.sendEmptyMessage(EXIT_LOGIN_SUCCESS);
                    break;
                default:
                    handler.sendEmptyMessage(EXIT_LOGIN_FAILED);
                    break;
            }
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
        // Only the logout path is handled; failures of any other request are ignored here.
        if (requestUrl.equals("/user/setJpushid")) {
            handler.sendEmptyMessage(EXIT_LOGIN_FAILED);
        }
    }

    /**
     * 关闭加载对话框
     */
    private void dismissLoadingDialog() {
        // The null and isShowing guards make repeated show or dismiss calls no-ops.
        if (dlgLoading != null && dlgLoading.isShowing()) {
            dlgLoading.dismiss();
        }
    }

    /**
     * 打开加载对话框
     */
    private void showLoadingDialog() {
        if (dlgLoading != null && !dlgLoading.isShowing()) {
            dlgLoading.show();
        }
    }
}
