/*
 * Resets a password using a phone number and a verification code. Asking for a code on an 11-digit
 * number calls /user/getCode. On status "1" the code button is disabled, and a Timer posts a tick
 * to the handler every second, which counts the seconds down and restores the button after 60.
 * Submitting checks all four fields and then posts /user/resetPassword with the phone, the
 * encrypted password and the code. The activity finishes on status "1" and toasts a message for
 * any other status, and the loading dialog is dismissed on every response or failure.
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
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener, IRequestRespond{

	public static final int resultCode = 99;

	/**
	 * COUNT_DOWN is the countdown length in seconds. The remaining constants are handler message
	 * codes and must stay distinct from one another.
	 */
	private final int COUNT_DOWN = 60, START_COUNT_DOWN = 0, SHOW_DIALOG = 1, DISMISS_DIALOG = 2, SAVE_INFO = 3;

	private EditText etPhoneNumber, etIdentificationNumber, etPassword, etEnsurePassword;
	private Button btnRegisterButton, btnGetIdentificationNumber;
	private TimerTask timerTaskCountDown;
	private Timer timerCountDown;
	private Dialog dlgLoading;

	/**
	 * Seconds left. stopCountDown resets it to COUNT_DOWN, so the next code request starts again
	 * from 60.
	 */
	private int intCountDown = COUNT_DOWN;
	private RequestService mRequestService = RequestService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		setTitleView();
		initView();
		initDialog();
	}

	@Override
	protected void onDestroy(){
		// Cancelling the timer stops new ticks, and removeCallbacksAndMessages(null) drops those
		// already queued, so the handler never touches views after destruction.
		stopCountDown();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void setTitleView(){
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.resetPassword));
		findViewById(R.id.iv_title_left).setVisibility(View.GONE);
		Button leftButton = (Button) findViewById(R.id.btn_title_left);
		leftButton.setText("取消");
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				finish();
			}
		});
	}

	private void initView(){
		etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
		etIdentificationNumber = (EditText) findViewById(R.id.et_identification_number);
		etPassword = (EditText) findViewById(R.id.et_password);
		etEnsurePassword = (EditText) findViewById(R.id.et_ensure_password);
		etEnsurePassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
				// The search action or the Enter key submits the form. When a key event is
				// present, only ACTION_DOWN calls checkInput, so one press submits once, yet the
				// up event is still consumed by returning true.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						checkInput();
					}
					return true;
				}
				return false;
			}
		});
		btnRegisterButton = (Button) findViewById(R.id.btn_register);
		btnRegisterButton.setOnClickListener(this);
		btnGetIdentificationNumber = (Button) findViewById(R.id.btn_get_identification_number);
		btnGetIdentificationNumber.setOnClickListener(this);
	}

	private void initDialog(){
		dlgLoading = LoadingDialog.createLoadingDialog(this);
	}

	private void stopCountDown(){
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

	private void startCountDown(){
		// Both the timer and the task are created only when absent. A cancelled Timer or TimerTask
		// cannot be scheduled again, which is why stopCountDown sets both to null.
		if (timerTaskCountDown == null) {
			timerTaskCountDown = new TimerTask() {
				@Override
				public void run(){
					handler.sendEmptyMessage(START_COUNT_DOWN);
				}
			};
		}
		if (timerCountDown == null) {
			timerCountDown = new Timer();
		}
		if (timerCountDown != null && timerTaskCountDown != null) {
			// The first tick fires at once and then every 1000 ms on the Timer's own thread. Each
			// tick only posts a message, so the button changes happen in the handler.
			timerCountDown.schedule(timerTaskCountDown, 0, 1000);
		}
	}

	@SuppressLint("NewApi")
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.btn_get_identification_number:
				// A code request only needs a valid phone number. The other fields are checked on
				// submit.
				if (checkPhoneNumber()) {
					showLoadingDialog();
					btnGetIdentificationNumber();
				}
				break;
			case R.id.btn_register:
				checkInput();
				break;
			default:
				break;
		}
	}

	private String encryptData(String data){
		return DataEncrypt.encrypt(data);
	}

	private void checkInput(){
		// The checks short-circuit, so the first one that fails shows its toast and stops the
		// rest. For example, an empty code field fails checkInputFull, and checkIdentificationCode
		// is never reached.
		if (checkInputFull() && checkPhoneNumber() && checkPasswordSame() && checkIdentificationCode()) {
			// The dialog is shown through the message queue, so it appears on a later main-loop
			// pass after the request has been handed off.
			handler.sendEmptyMessage(SHOW_DIALOG);
			sendInfoToServer();
		}
	}

	private boolean checkInputFull(){
		boolean check;
		// Fields are compared with the empty string, so a field holding only spaces counts as
		// filled.
		if (etPhoneNumber.getText().toString().equals("") || etIdentificationNumber.getText().toString().equals("") || etPassword.getText().toString().equals("") || etEnsurePassword.getText().toString().equals("")) {
			check = false;
			toastInfo("您还没有填写完整");
		} else {
			check = true;
		}
		return check;
	}

	private boolean checkPasswordSame(){
		boolean check;
		if (etPassword.getText().toString().equals(etEnsurePassword.getText().toString())) {
			check = true;
		} else {
			toastInfo("您两次输入的密码不一致");
			check = false;
		}
		return check;
	}

	private boolean checkIdentificationCode(){
		boolean check;
		if (!etIdentificationNumber.getText().toString().equals("")) {
			check = true;
		} else {
			toastInfo("请您输入验证码");
			check = false;
		}
		return check;
	}

	private boolean checkPhoneNumber(){
		boolean check;
		// Accepts exactly 11 characters that MyApplication.isNumeric1 also accepts. A 10-digit
		// number, for example, is rejected here.
		if (MyApplication.isNumeric1(etPhoneNumber.getText().toString()) && etPhoneNumber.getText().toString().length() == 11) {
			check = true;
		} else {
			toastInfo("您输入的电话号码有误");
			check = false;
		}
		return check;
	}

	private void dismissLoadingDialog(){
		if (dlgLoading.isShowing()) {
			dlgLoading.dismiss();
		}
	}

	private void showLoadingDialog(){
		if (!dlgLoading.isShowing()) {
			dlgLoading.show();
		}
	}

	private void sendInfoToServer(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tel", etPhoneNumber.getText().toString());
		// Only the password is passed through DataEncrypt. The phone number and the code are sent
		// as typed.
		map.put("password", encryptData(etPassword.getText().toString()));
		map.put("code", etIdentificationNumber.getText().toString());

		mRequestService.request(map, "/user/resetPassword", this);
	}

	private void btnGetIdentificationNumber(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tel", etPhoneNumber.getText().toString());

		mRequestService.request(map, "/user/getCode", this);
	}

	private void parseData(JSONObject response, String requestUrl){
		// Dismissed first, so every response, including one whose JSON cannot be read, closes the
		// dialog.
		dismissLoadingDialog();
		try {
			if (requestUrl.equals("/user/getCode")) {

				if (response.getString("status").equals("1")) {
					toastInfo("验证码发送成功");
					btnGetIdentificationNumber.setBackgroundResource(R.drawable.rounded_click);
					btnGetIdentificationNumber.setTextColor(getResources().getColor(R.color.white));
					// The button stays unclickable until the handler's countdown reaches zero.
					btnGetIdentificationNumber.setClickable(false);
					startCountDown();
				} else {
					toastInfo("获取验证码错误，请重新获取");
				}
			} else if (requestUrl.equals("/user/resetPassword")) {
				handler.sendEmptyMessage(DISMISS_DIALOG);
				// The status is compared as a string, and any code not listed below is reported as
				// a server error.
				String statusCode = response.getString("status");

				if (statusCode.equals("1")) {
					toastInfo("重置成功");
					finish();
				} else if (statusCode.equals("1003")) {
					toastInfo("用户名不存在");
				} else if (statusCode.equals("3003")) {
					toastInfo("该用户还未注册");
				} else if (statusCode.equals("3004")) {
					toastInfo("验证码错误");
				} else {
					toastInfo("服务器错误");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl){
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl){
		// Both requests share this toast. The code button stays clickable because no countdown has
		// started.
		toastInfo("网络异常，请重试");
		dismissLoadingDialog();
	}

	@SuppressLint("NewApi")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case START_COUNT_DOWN:
					// The value is shown before it is decremented, so the labels run from 60 down
					// to 1 over 60 ticks. On the 61st tick, when the value is 0, the button is
					// restored and stopCountDown resets the counter to 60.
					btnGetIdentificationNumber.setText(intCountDown + getString(R.string.numSeconds2Get));
					if (intCountDown > 0) {
						intCountDown--;
					} else {
						stopCountDown();
						btnGetIdentificationNumber.setBackgroundResource(R.drawable.rounded);
						btnGetIdentificationNumber.setClickable(true);
						btnGetIdentificationNumber.setText("获取验证码");
						btnGetIdentificationNumber.setTextColor(getResources().getColor(R.color.black_level2));
					}
					break;
				case SHOW_DIALOG:
					showLoadingDialog();
					break;
				case DISMISS_DIALOG:
					dismissLoadingDialog();
					break;
				case SAVE_INFO:
					PersonalModel.getInstance().setStrPassword(encryptData(etPassword.getText().toString()));
					break;
			}
		}

	};

}
