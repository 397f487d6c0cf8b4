/*
 * Lets the user edit their name, birthday and sex, with each field first filled in from the
 * PersonalModel singleton. Tapping the title bar's right button runs submit(), which checks name
 * length, special characters, sex and birthday in that order and shows a toast for the first check
 * that fails. If every check passes, it shows a loading dialog and posts the fields to
 * "/user/prefectData" through RequestService, whose answer comes back through onSuccess or
 * onFailed. A status of 1 posts SUCCESS to the handler, which writes the fields into the singleton
 * and the local cache, broadcasts NAME_CHANGED and closes the page. intSexValue is the shared sex
 * state: chooseSex writes it, and the checks, the request and the save all read it.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.api.IWheelViewConfirmListener;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;
import com.wellelia.yyc_patient.weight.myDialog.DateChooseDialog;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人资料页面
 */
public class PerfectedInfoActivity extends BaseActivity implements IRequestRespond, View.OnClickListener, IWheelViewConfirmListener {


    private final static int SUCCESS = 1;
    private DateChooseDialog dlgBirthday;                          //生日选择对话框
    private Dialog mdlgLoadingDialog;
    private EditText etName;
    private EditText etBirthday;
    private RelativeLayout rlSexFemale;
    private RelativeLayout rlSexMale;
    private View vFemaleLine;                        //女性选中标志线
    private View vMaleLine;                          //男性选中标志线

    /**
     * 1 means male, 2 means female and 0 means nothing is chosen yet, which checkSex rejects;
     * initView sets it again through chooseSex.
     */
    private int intSexValue = PersonalModel.getInstance().getIntSex();    //性别数据

    private RequestService mRequestService = RequestService.getInstance();    //网络请求实例

    /**
     * Success work is routed through this handler, so it runs on the thread that created the
     * activity no matter which thread delivered the network callback.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUCCESS:
                    toastInfo("修改成功");//修改成功
                    savePersonalInfo();//将输入的信息存入单例，再保存到本地缓存
                    // savePersonalInfo must run before this call, so the cache is written with the
                    // values just entered rather than the old ones.
                    PersonalInfoHandler.savePersonalInfoInCache(getApplicationContext());
                    // Posted only after the model is updated, so subscribers that read
                    // PersonalModel see the new name.
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.NAME_CHANGED));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the init methods below, because all of them look up views
        // from it.
        setContentView(R.layout.perfected_info);
        setTitleView();
        initLoadingDialog();
        initTimeChooseDialog();
        initView();
    }

    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("完善资料");
        findViewById(R.id.iv_title_left).setVisibility(View.GONE);
        Button button = (Button) findViewById(R.id.btn_title_left);
        button.setVisibility(View.VISIBLE);
        button.setText("取消");
        button = (Button) findViewById(R.id.btn_title_right);
        button.setVisibility(View.VISIBLE);
        button.setText("完成");
        // Only the right "完成" button is wired to this activity's onClick.
        button.setOnClickListener(this);
    }

    private void initView() {
        etName = (EditText) findView(R.id.et_name);
        etBirthday = (EditText) findView(R.id.et_birthday);
        rlSexFemale = (RelativeLayout) findView(R.id.rl_sex_female);
        rlSexMale = (RelativeLayout) findView(R.id.rl_sex_male);
        vFemaleLine = (View) findView(R.id.v_female_line);
        vMaleLine = (View) findView(R.id.v_male_line);

        etName.setText(PersonalModel.getInstance().getStrUsername());
        etBirthday.setText(PersonalModel.getInstance().getStrBirthday());
        // chooseSex both highlights the stored sex and copies it into intSexValue.
        chooseSex(PersonalModel.getInstance().getIntSex());

        etBirthday.setOnClickListener(this);
        rlSexFemale.setOnClickListener(this);
        rlSexMale.setOnClickListener(this);
    }

    /**
     * The dialog slides in from the bottom, and its confirm callback writes the picked date into
     * etBirthday.
     */
    private void initTimeChooseDialog() {
        dlgBirthday = new DateChooseDialog(this);
        dlgBirthday.setConfirmListener(this);
        Window window = dlgBirthday.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        dlgBirthday.setCancelable(true);
    }

    /**
     * Value 1 turns the male line green and value 2 turns the female line green; any other value
     * is still stored but changes neither line, so a stored 0 leaves the layout's defaults and
     * later fails checkSex.
     */
    private void chooseSex(int SexValue) {
        intSexValue = SexValue;
        switch (SexValue) {
            case 1:
                vFemaleLine.setBackgroundResource(R.color.white);
                vMaleLine.setBackgroundResource(R.color.green);
                break;
            case 2:
                vFemaleLine.setBackgroundResource(R.color.green);
                vMaleLine.setBackgroundResource(R.color.white);
                break;
            default:
                break;
        }
    }

    private void savePersonalInfo() {
        PersonalModel.getInstance().setIntSex(intSexValue);
        PersonalModel.getInstance().setStrUsername(etName.getText().toString());
        PersonalModel.getInstance().setStrBirthday(etBirthday.getText().toString());
    }

    private void initLoadingDialog() {
        mdlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
    }

    /**
     * The checks are nested, so only the first failing rule is reported and the request is sent
     * only when all four pass.
     */
    private void submit() {
        if (checkLength()) {/** 检验输入名称长度是否在1到7位之间 */
            if (!checkOutput()) {/** 检验输入名是否包含特殊符号  */
                if (checkSex()) { /**检验性别是否选择  */
                    if (checkBirthday()) {/** 检验生日是否输入 */
                        showLoadingDialog();
                        sendInfoToServer();/** 通过以上检测，可以发送数据  */
                    } else {
                        toastInfo("您还未选择生日");
                    }
                } else {
                    toastInfo("您还没有选择性别");
                }
            } else {
                toastInfo("您输入的名称不能包含特殊字符");
            }
        } else {
            toastInfo("您输入的名称长度不符合");
        }
    }


    /**
     * 检验输入名称是否包含特殊符号.
     */
    private boolean checkOutput() {
        // find() succeeds if any one listed character appears anywhere in the name, so "a@b"
        // returns true; the method returns true for a bad name, which is why submit negates it,
        // and it does not trim, so spaces are not rejected.
        String regEx = "[~!/@#$%^&*()\\-_=+\\|[{}];:'\",<.>/?]+";
        String name = etName.getText().toString();
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(name);
        return m.find();
    }

    /**
     * 检验生日是否输入.
     */
    private boolean checkBirthday() {//检查生日是否为空
        boolean flag = true;
        String strBirthday = etBirthday.getText().toString();
        // getText().toString() yields a string, so only an empty birthday fails this check.
        if (strBirthday == null || strBirthday.equals("")) {
            flag = false;
        }
        return flag;
    }

    /**
     * 检验输入名称长度是否在1到7位之间.
     */
    private boolean checkLength() {
        boolean flag = true;
        // The trimmed length must be 1 to 7; "   " trims to length 0 and an 8-character name gives
        // 8, and both are rejected.
        String name = etName.getText().toString().trim();
        if (name.length() >= 8 || name.length() <= 0) {
            flag = false;
        }
        return flag;
    }

    /**
     * 检验性别数据.
     */
    private boolean checkSex() {
        /** 性别未选中  */
        if (intSexValue == 0) {
            return false;
        }
        return true;
    }

    /**
     * 发送请求到后台.
     */
    private void sendInfoToServer() {
        // The values are read from the widgets at send time, and the sex is sent as its decimal
        // text, such as "2".
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("name", etName.getText().toString());
        requestParams.put("birthday", etBirthday.getText().toString());
        requestParams.put("sex", intSexValue + "");
        // The reply arrives through onSuccess or onFailed along with this same path string, which
        // parseData matches to recognise it.
        mRequestService.request(requestParams, "/user/prefectData", PerfectedInfoActivity.this);
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/prefectData")) {
            // The loading dialog is closed before parsing, so it goes away even when the status is
            // not 1 or the JSON is malformed.
            dismissLoadingDialog();
            try {
                int statusCode = Integer.parseInt(response.getString("status"));
                // Any status other than 1 leaves the page open and shows no message.
                if (statusCode == 1) {
                    //修改信息成功
                    handler.sendEmptyMessage(SUCCESS);//修改信息成功
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // A failed request keeps the entered data on screen, so the user can tap "完成" again.
        toastInfo("网络异常，请重试");
        dismissLoadingDialog();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_right:/**  完成  */
                submit();
                break;
            case R.id.et_birthday: /**  生日选择  */
                showBirthdayChooseDialog();
                break;
            case R.id.rl_sex_female: /**  女  */
                // Female is 2 and male is 1, matching the cases in chooseSex.
                chooseSex(2);
                break;
            case R.id.rl_sex_male: /**  男  */
                chooseSex(1);

                break;
        }
    }

    @Override
    public void confirm(String value) {
        // The date string is stored exactly as DateChooseDialog passes it, and that same text is
        // what gets sent and saved.
        etBirthday.setText(value);
    }

    private void showBirthdayChooseDialog() {
        // The isShowing guards here and in the loading-dialog helpers keep repeated taps from
        // showing or dismissing a dialog twice.
        if (!dlgBirthday.isShowing()) {
            dlgBirthday.show();
        }
    }

    private void dismissBirthdayChooseDialog() {
        if (dlgBirthday.isShowing()) {
            dlgBirthday.dismiss();
        }
    }

    private void showLoadingDialog() {
        if (!mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (mdlgLoadingDialog.isShowing()) {
            mdlgLoadingDialog.dismiss();
        }
    }


}
