/*
 * Lets a user reset a forgotten password by phone number: it asks /user/getCode to send a code,
 * then checks the four fields and posts the phone, the encrypted password and the code to
 * /user/resetPassword. A Timer ticks once a second and posts messages to a Handler, which updates
 * the code button's countdown text and re-enables the button at zero. Server replies come in
 * through onSuccess and onFailed and are routed by URL into parseData. On success, parseData
 * returns the phone number and the typed password to the caller and finishes the activity. The
 * loading dialog is shown and dismissed only from Handler messages.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DataEncrypt;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity implements OnClickListener, IRequestRespond{
    private EditText etPhoneNumber, etIdentificationNumber, etPassword, etEnsurePassword;//手机号//验证码//密码//确认密码
    private Button btnRegisterButton;//注册按钮
    
    private Button btnGetIdentificationNumber;//获取验证码
    
    /**
     * Counter start value: the first tick shows 60, and the button comes back on the 61st tick,
     * about 60 seconds after the first tick, which fires at once.
     */
    private final int COUNT_DOWN = 60;//倒计时总数
    private Timer timerCountDown;//倒计时定时器
    private TimerTask timerTaskCountDown;//倒计时定时器任务
    /**
     * The message codes 0 to 3 must stay distinct, because the Handler switches on them.
     */
    private final int START_COUNT_DOWN = 0;//开始倒计时
    
    private final int SHOW_DIALOG = 1;//显示加载框
    private final int DISMISS_DIALOG = 2;//关闭加载框
    private final int SAVE_INFO = 3;//保存信息

    private int intCountDown = COUNT_DOWN;//倒计时计数

    /**
     * Passed to setResult only after a successful reset, together with the phone and password
     * extras.
     */
    public static final int resultCode = 99;//结果参数

    private RequestService mRequestService = RequestService.getInstance();
    private Dialog dlgLoading;//加载框
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		
		setTitleView();
		
		//初始化界面
        initView();
        initDialog();
	}
	
	@Override
	protected void onDestroy() {
		stopCountDown();
		// A tick already queued before the timer was cancelled would otherwise still update the
		// button after the activity is destroyed.
		handler.removeMessages(START_COUNT_DOWN);
		super.onDestroy();
	}
	
	//初始化标题
    public void setTitleView() {
    	((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.forgetPassword));
    	((ImageView)findViewById(R.id.iv_title_left)).setVisibility(View.GONE);
    	Button btnLeftButton = ((Button)findViewById(R.id.btn_title_left));
    	btnLeftButton.setText("取消");
    	btnLeftButton.setVisibility(View.VISIBLE);
    	
    	btnLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
	
	//初始化界面
	private void initView() {
		etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);//手机号
		etIdentificationNumber = (EditText) findViewById(R.id.et_identification_number);//验证码
		etPassword = (EditText) findViewById(R.id.et_password);//密码
		etEnsurePassword = (EditText) findViewById(R.id.et_ensure_password);//确认密码
		etEnsurePassword.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {//监听键盘换行动作
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// IME actions arrive with a null event; for a hardware Enter only ACTION_DOWN
					// submits, so the key-up does not submit a second time, while true still
					// consumes both.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						checkInput();
					}
					return true;
				}
				return false;
			}
			
		});
		btnRegisterButton = (Button)findViewById(R.id.btn_register);//注册按钮
		btnRegisterButton.setOnClickListener(this);
		//获取验证码
		btnGetIdentificationNumber = (Button)findViewById(R.id.btn_get_identification_number);
		btnGetIdentificationNumber.setOnClickListener(this);
	}
	
	//初始化进度加载框
	private void initDialog() {
		dlgLoading = LoadingDialog.createLoadingDialog(this);
	}
	
	//停止倒计时
	private void stopCountDown() {
		// Both objects are cancelled and nulled, so startCountDown builds new ones, because a
		// cancelled Timer or TimerTask cannot be scheduled again.
		if (timerCountDown != null) {
			timerCountDown.cancel();
			timerCountDown = null;
		}
		if (timerTaskCountDown != null) {
			timerTaskCountDown.cancel();
			timerTaskCountDown = null;
		}
		// Resetting the counter here means the next countdown starts from 60 again.
		intCountDown = COUNT_DOWN;
	}
	
	//开始倒计时计秒
	private void startCountDown() {
		// Existing objects are reused while non-null; scheduling the same running task twice would
		// throw, and the button is made unclickable before this call so a second click cannot do
		// that.
		if (timerTaskCountDown == null) {
			timerTaskCountDown = new TimerTask() {
				
				@Override
				public void run() {
					// The task runs on the Timer's own thread, so it only posts a message and
					// leaves the views to the Handler.
					handler.sendEmptyMessage(START_COUNT_DOWN);
				}
			};
		}
		if (timerCountDown == null) {
			timerCountDown = new Timer();
		}
		if (timerCountDown != null && timerTaskCountDown != null) {
			// No delay and a 1000 ms period, so the first tick shows 60 immediately.
			timerCountDown.schedule(timerTaskCountDown, 0, 1000);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_identification_number:
			if (checkPhoneNumber()) {
				btnGetIdentificationNumber.setBackgroundResource(R.drawable.rounded_click);
				btnGetIdentificationNumber.setTextColor(getResources().getColor(R.color.white));
				btnGetIdentificationNumber.setClickable(false);
				
				startCountDown();
				// The countdown starts before the request; a failed request does not stop it.
				btnGetIdentificationNumber();
			}
			break;
		case R.id.btn_register://注册
			checkInput();
			break;
		}
	}
	
	//加密数据
	private String encryptData(String data) {
		return DataEncrypt.encrypt(data);
	}
	
	//检验输入
	private void checkInput() {
		// The checks short-circuit in this order, so only the first failing check shows its toast.
		if (checkInputFull() && checkPhoneNumber() && checkPasswordSame() && checkIdentificationCode()) {
			handler.sendEmptyMessage(SHOW_DIALOG);
			sendInfoToServer();
		}
	}
	
	//判断输入信息是否完整
	private boolean checkInputFull() {
		// Input is not trimmed, so a field that holds only spaces counts as filled.
		if (etPhoneNumber.getText().toString().equals("") ||
				etIdentificationNumber.getText().toString().equals("") ||
				etPassword.getText().toString().equals("") ||
				etEnsurePassword.getText().toString().equals("")) {
			toastInfo("您还没有填写完整");
			return false;
		}else {
			return true;
		}
	}
	
	//检查两次输入密码是否相同
	private boolean checkPasswordSame() {
		if (etPassword.getText().toString().equals(etEnsurePassword.getText().toString())) {
			return true;
		}else {
			toastInfo("您两次输入的密码不一致");
			return false;
		}
	}
	
	//检查验证码是否为空
	private boolean checkIdentificationCode() {
		if (!etIdentificationNumber.getText().toString().equals("")) {//验证码不能为空
			return true;
		}else {
			toastInfo("请输入验证码");
			return false;
		}
	}
	
	//检验号码格式的正确性
	private boolean checkPhoneNumber() {
		// Requires exactly 11 characters that MyApplication.isNumeric1 accepts; 10 or 12
		// characters fail.
		if (MyApplication.isNumeric1(etPhoneNumber.getText().toString()) && 
				etPhoneNumber.getText().toString().length() == 11) {
			return true;
		}else {
			toastInfo("您输入的电话号码有误");
			return false;
		}
	}
	
	//关闭加载框
	private void dismissDialog() {
		// The guard makes a dismiss harmless when nothing is showing, for example after a failed
		// code request.
		if (dlgLoading.isShowing()) {
			dlgLoading.dismiss();
		}
	}
	
	//显示加载框
	private void showDialog() {
		if (!dlgLoading.isShowing()) {
			dlgLoading.show();
		}
	}
	
	//将用户信息发送到服务器
	private void sendInfoToServer() {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("tel", etPhoneNumber.getText().toString());//手机号
		// Only the password is passed through DataEncrypt; the phone number and the code are sent
		// as typed.
		requestParams.put("password", encryptData(etPassword.getText().toString()));//密码，加密
		requestParams.put("code", etIdentificationNumber.getText().toString());//验证码
		
		mRequestService.request(requestParams, "/user/resetPassword", this);
	}
	
	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, and
	 * all view changes from the timer go through it.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_COUNT_DOWN:
				// The text is set before the decrement, so 60 down to 1 appear; the text for 0 is
				// replaced by the reset branch within the same message.
				btnGetIdentificationNumber.setText(intCountDown + getString(R.string.numSeconds2Get));//设置按钮文本
				
				if (intCountDown > 0) {//继续计数
					intCountDown--;
				}else {//停止计数并刷新按钮文本、颜色、状态
					stopCountDown();
					btnGetIdentificationNumber.setBackgroundResource(R.drawable.rounded);
					btnGetIdentificationNumber.setClickable(true);
					btnGetIdentificationNumber.setText("获取验证码");
					btnGetIdentificationNumber.setTextColor(getResources().getColor(R.color.black_level2));
				}
				break;
				
			case SHOW_DIALOG://显示加载框
				showDialog();
				break;
				
			case DISMISS_DIALOG://关闭加载框
				dismissDialog();
				break;
				
			case SAVE_INFO://保存信息
				// Stores the encrypted form of the current password field in the PersonalModel
				// singleton.
				PersonalModel.getInstance().setStrPassword(encryptData(etPassword.getText().toString()));
				break;

			default:
				break;
			}
		};
	};

	private void btnGetIdentificationNumber() {
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("tel", etPhoneNumber.getText().toString());//手机号
		
		mRequestService.request(requestParams, "/user/getCode", this);
	}
	
	private void parseData(JSONObject jsonObject, String url) {
		try {
			if (url.equals("/user/getCode")) {//获取验证码
				String strStatus = jsonObject.getString("status");
				// The status is compared as a string; any value other than "1" gives the generic
				// error toast.
				if (strStatus.equals("1")) {
					toastInfo("验证码发送成功");
				}else {
					toastInfo("获取验证码错误，请重新获取");
				}
				
			}else if (url.equals("/user/resetPassword")) {//重置密码
				// The dialog is closed before the status is read, so even a reply with no status
				// key closes it.
				handler.sendEmptyMessage(DISMISS_DIALOG);
				String strStatus = jsonObject.getString("status");
				if (strStatus.equals("1")) {//重置成功
					toastInfo("修改成功");
					Intent intent = new Intent();
					intent.putExtra("phoneNumber", etPhoneNumber.getText().toString());
					// The password is returned as typed, not encrypted, along with the phone
					// number.
					intent.putExtra("password", etPassword.getText().toString());
					setResult(resultCode, intent);
					finish();
				}else if (strStatus.equals("1003")) {
					toastInfo("用户名不存在");
				}else if (strStatus.equals("3003")){
					toastInfo("该用户还未注册");
				}else if (strStatus.equals("3004")){
					toastInfo("验证码错误");
				}else {
					toastInfo("服务器错误");
				}
			}
			
		} catch (JSONException e) {
			// A missing status key ends here, with a logged trace and no toast.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSuccess(JSONObject jsonResult, String requestURL) {
		parseData(jsonResult, requestURL);
	}
	
	@Override
	public void onFailed(String requestURL) {
		// Used for both endpoints; dismissing is harmless when no dialog is open, and a running
		// countdown continues.
		handler.sendEmptyMessage(DISMISS_DIALOG);
		toastInfo("网络异常，请重试");
	}
}
