/*
 * Runs the sign-up screen: it checks the phone, code and password fields, asks the server to text
 * a verification code, and submits the registration. Both requests send their replies through
 * onSuccess or onFailed, and parseData picks the branch by comparing the request path. A loading
 * dialog is shown before each request and dismissed when its reply or failure arrives. After a
 * code is sent, a Timer ticks each second into the main-thread handler, which counts the code
 * button down from 60 and then re-enables it. A successful registration hands the phone number and
 * password back to the caller through setResult.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.util.DataEncrypt;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, IRequestRespond {
	/**
	 * 电话号码编辑框
	 */
	private EditText etPhoneNumber;
	/**
	 * 获取验证码Button
	 */
	private Button btnGetIdentificationCode;
	/**
	 * 验证码编辑框
	 */
	private EditText etIdentificationNumber;
	/**
	 * 输入密码
	 */
	private EditText etPassword;
	/**
	 * 再次输入密码
	 */
	private EditText etEnsurePassword;
	/**
	 * 注册按钮
	 */
	private Button btnRegister;
	/**
	 * 获取验证码的倒计时计时器
	 */
	private Timer timerCountDown;
	/**
	 * 获取验证码的计时器任务
	 */
	private TimerTask timerTaskCountDown;
	/**
	 * 倒计时秒数
	 */
	private final int COUNT_DOWN = 60;
	/**
	 * 倒计时开始的时候传给Handler的值
	 */
	private final int START_COUNT_DOWN = 0;
	/**
	 * 倒计时，开始是60秒
	 */
	private int intCountDown = 60;
	/**
	 * 网络请求服务
	 */
	private RequestService mRequestService;
	/**
	 * LoadingDialog
	 */
	private Dialog mdlgLoadingDialog;

	public RegisterActivity() {
		// The service is fetched once here, so every request from this activity goes through the
		// same object.
		mRequestService = RequestService.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setTitleView();
		initView();
		// The dialog must exist before any click, since showLoadingDialog and dismissLoadingDialog
		// use mdlgLoadingDialog without a null check.
		initDialog();
	}

	@Override
	public void setTitleView() {
		((TextView) findViewById(R.id.tv_title)).setText("注册");
		findViewById(R.id.iv_title_left).setVisibility(View.GONE);

		Button btnTitleLeft = (Button) findViewById(R.id.btn_title_left);
		btnTitleLeft.setText("取消");
		btnTitleLeft.setVisibility(View.VISIBLE);
		// Cancel finishes without calling setResult, so the caller gets RESULT_CANCELED and no
		// extras.
		btnTitleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
		etIdentificationNumber = (EditText) findViewById(R.id.et_identification_code);
		etPassword = (EditText) findViewById(R.id.et_password);
		etEnsurePassword = (EditText) findViewById(R.id.et_ensure_password);

		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);

		btnGetIdentificationCode = (Button) findViewById(R.id.btn_get_identification_number);
		btnGetIdentificationCode.setOnClickListener(this);
	}

	private void initDialog() {
		mdlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
	}

	/**
	 * 停止倒计时
	 */
	private void stopCountDown() {
		// A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped here and
		// startCountDown builds new ones; the counter goes back to 60 for the next round.
		if (timerCountDown != null) {
			timerCountDown.cancel();
			timerCountDown = null;
		}
		if (timerTaskCountDown != null) {
			timerTaskCountDown.cancel();
			timerTaskCountDown = null;
		}
		intCountDown = COUNT_DOWN;
	}
	
	/**
	 * 开始倒计时
	 */
	private void startCountDown() {
		// Scheduling a task that is already scheduled throws IllegalStateException; parseData
		// makes the button unclickable before calling this, so a second start cannot come from the
		// button while a countdown runs.
		if (timerTaskCountDown == null) {
			timerTaskCountDown = new TimerTask() {
				@Override
				public void run() {
					// run() executes on the Timer's background thread, so it only posts a message
					// and the handler changes the button on the main thread.
					handler.sendEmptyMessage(START_COUNT_DOWN);
				}
			};
		}
		
		if (timerCountDown == null) {
			timerCountDown = new Timer();
		}
		
		// A delay of 0 makes the first tick fire at once, so the button shows 60 right away and
		// not after one second.
		if (timerCountDown!=null&&timerTaskCountDown!=null) {
			//每1秒执行一次
			timerCountDown.schedule(timerTaskCountDown, 0, 1000);
		} 
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_get_identification_number:
			// The dialog is shown only when the phone check passes; parseData or onFailed
			// dismisses it.
			if (checkPhoneNumber()) {
				showLoadingDialog();
				getIdentificationNumber();
			}
			break;
		case R.id.btn_register:
			register();
			break;

		}

	}

	/**
	 * 注册账号
	 */
	private void register() {
		// && stops at the first failing check, so the user sees one toast at a time, in this
		// order.
		if (registerFull()&&checkPhoneNumber()&&checkPasswordSame()&&checkIdentificationCode()&&checkPassword()) {
			showLoadingDialog();
			registerInServiceInService();
		} 
	}
	
	/**
	 * 检查注册信息是否填写完全
	 * 
	 * @return true代表填写完整，否则为填写不完整
	 */
	private boolean registerFull() {
		boolean isFull = true;
		// Only an exactly empty string counts as missing, so a field holding only spaces passes.
		if (etPhoneNumber.getText().toString().equals("")||etIdentificationNumber.getText().toString().equals("")||etPassword.getText().toString().equals("")||etEnsurePassword.getText().toString().equals("")) {
			isFull = false;
			toastInfo("您还没有填写完整");
		} else {
			isFull = true;
		}
		return isFull;
	}

	/**
	 * 判断密码是否相同
	 * 
	 * @return true代表两次密码输入一致，false代表两次密码输入不一致
	 */
	private boolean checkPasswordSame() {
		boolean isSame = false;
		// The two passwords are compared exactly, including case and spaces.
		if (etPassword.getText().toString().equals(etEnsurePassword.getText().toString())) {
			isSame = true;
		} else {
			isSame = false;
			toastInfo("您两次输入的密码不一致");
		}
		return isSame;
	}

	/**
	 * 检查验证码编辑框是否为空
	 * 
	 * @return {@code false}验证码为空
	 */
	private boolean checkIdentificationCode() {
		boolean isIdentification = false;
		if (!etIdentificationNumber.getText().toString().equals("")) {
			isIdentification = true;
		} else {
			isIdentification = false;
			toastInfo("请输入验证码");
		}
		return isIdentification;
	}

	/**
	 * 检验用户名是否有误，长度为11位，和必须为数字
	 * 
	 * @return true是正确，false为错误
	 */
	private boolean checkPhoneNumber() {
		boolean isTrue = false;
		// The number must pass MyApplication.isNumeric1 and be exactly 11 characters long; a
		// 10-character entry such as "1380013800" is rejected.
		if (MyApplication.isNumeric1(etPhoneNumber.getText().toString()) && etPhoneNumber.getText().toString().length() == 11) {
			isTrue = true;
		} else {
			isTrue = false;
			toastInfo("您输入的电话号码有误");
		}
		return isTrue;
	}

	/**
	 * 判断密码的格式是否正确，密码的长度至少为6位
	 * 
	 * @return true为密码格式正确，false为密码格式不正确
	 */
	private boolean checkPassword() {
		boolean isTrue = true;
		// The raw text length is used, so "12345" fails and "123456" passes.
		if (etPassword.getText().length() < 6) {
			isTrue = false;
			toastInfo("密码长度最少为6位");
		} else {
			isTrue = true;
		}
		return isTrue;
	}

	/**
	 * 关闭LoadingDialog对话框
	 */
	private void dismissLoadingDialog() {
		// The isShowing guards make repeated show or dismiss calls do nothing.
		if (mdlgLoadingDialog.isShowing()) {
			mdlgLoadingDialog.dismiss();
		}
	}

	/**
	 * 显示LoadingDialog
	 */
	private void showLoadingDialog() {
		if (!mdlgLoadingDialog.isShowing()) {
			mdlgLoadingDialog.show();
		}
	}
	
	
	/**
	 * 发送注册请求
	 */
	private void registerInServiceInService() {
		// The password is sent through DataEncrypt.encrypt, while the phone number and code go as
		// typed; platformType is always "1".
		HashMap<String, String> hmParams = new HashMap<String, String>();
		
		//手机号码
		hmParams.put("tel", etPhoneNumber.getText().toString());
		
		//密码
		hmParams.put("password", DataEncrypt.encrypt(etPassword.getText().toString()));
		
		//设备类型
		hmParams.put("platformType", "1");
		
		//极光推送ID
		hmParams.put("jpushId", JPushInterface.getRegistrationID(getApplicationContext()));
		
		//验证码
		hmParams.put("code", etIdentificationNumber.getText().toString());
		
		// parseData recognises the reply by comparing the request URL with this same path.
		mRequestService.request(hmParams, "/user/signUp", this);
	}

	/**
	 * 向服务器提交获取验证码请求
	 */
	private void getIdentificationNumber() {
		HashMap<String, String> hmParams = new HashMap<String, String>();
		//电话号码
		hmParams.put("tel", etPhoneNumber.getText().toString());
		
		//向服务器发送请求
		mRequestService.request(hmParams, "/user/getCode", this);
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			//倒计时开始
			case START_COUNT_DOWN:
				
				//每一秒执行一次
				btnGetIdentificationCode.setText(intCountDown + "后重新获取");
				if (intCountDown > 0) {
					intCountDown--;
				} else {
					//倒计时完成后，停止计时
					stopCountDown();
					
					//倒计时完成时，回复按钮可继续点击的状态
					btnGetIdentificationCode.setBackgroundResource(R.drawable.rounded);
					btnGetIdentificationCode.setClickable(true);
					btnGetIdentificationCode.setText("获取验证码");
					btnGetIdentificationCode.setTextColor(getResources().getColor(R.color.black_level2));
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * 解析服务器返回的JSON
	 * 
	 * @param job {@code JSONObject}
	 * @param strAction 网络请求的Action
	 */
	private void parseData(JSONObject job, String strAction) {
		//获取验证码请求
		if (strAction.equals("/user/getCode")) {
			dismissLoadingDialog();
			// Status 1 means the code was sent; any other value leaves the button clickable and
			// starts no countdown.
			int intStatus = Integer.parseInt(job.optString("status"));
			switch (intStatus) {
			
			//发送成功
			case 1:
				toastInfo("验证码发送成功");
				
				//设置按钮点击后会不可用状态
				btnGetIdentificationCode.setBackgroundResource(R.drawable.rounded_click);
				btnGetIdentificationCode.setTextColor(getResources().getColor(R.color.white));
				btnGetIdentificationCode.setClickable(false);
				
				//设置倒计时
				startCountDown();
				break;
				
			//其他情况
			default:
				toastInfo("获取验证码错误，请重新获取");
			}
			
		//点击注册
		} else if (strAction.equals("/user/signUp")) {
			dismissLoadingDialog();
			int intStatus = Integer.parseInt(job.optString("status"));
			// 3001 and 3004 get their own messages; every other non-1 status shows a generic
			// error.
			switch (intStatus) {
			case 1:
				toastInfo("注册成功");
				
				//注册成功后关闭该页面，将用户名和密码传递回到登陆页面
				Intent intent = new Intent();
				intent.putExtra("phoneNumber", etPhoneNumber.getText().toString());
				// The password goes back as typed, not in its encrypted form.
				intent.putExtra("password", etPassword.getText().toString());
				// setResult must come before finish so the caller receives RESULT_OK together with
				// these extras.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 3001:
				toastInfo("用户名已经存在");
				break;
				
			//验证码错误
			case 3004:
				toastInfo("验证码错误");
				break;
				
			default:
				toastInfo("请求错误");
			}
		}

	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// A failure of either request only dismisses the dialog; the button state is not changed,
		// so the user can try again.
		toastInfo("网络异常，请重试");
		dismissLoadingDialog();
	}

	@Override
	protected void onDestroy() {
		// The timer is stopped first so no new ticks arrive, and then ticks already queued are
		// removed, so the handler does not touch the button after destruction.
		stopCountDown();
		handler.removeMessages(START_COUNT_DOWN);
		super.onDestroy();
	}

}
