/*
 * Binds a coupon or trial voucher by code. After creation the code field gets focus and the soft
 * keyboard opens after a short delay, and the title-bar button sends the code and shows a loading
 * dialog. parseData turns the server status into a message code; the handler closes the dialog and
 * either shows a toast for the error case or, on success, posts a coupon-count event, returns the
 * coupon name with RESULT_OK and finishes.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.net.RequestService;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;
import com.wellelia.yyc_patient.weight.myView.AutoAddEditText;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 绑定代金券的界面
 * 
 */
public class CouponBindActivity extends BaseActivity implements OnClickListener, IRequestRespond {

	/**
	 * Handler message codes, chosen in parseData from server statuses 1, 1004 and 1012, with any
	 * other status or error mapping to REQUEST_FAILED.
	 */
	private final int REQUEST_SUCCESS = 0;
	private final int REQUEST_FAILED = 1;
	private final int REQUEST_ERROR = 2;
	private final int REQUEST_REPEAT = 3;
	private RequestService mRequestService = RequestService.getInstance();
	private String strCouponName = "";
	private AutoAddEditText etCouponNumText;
	private Dialog mLoadingDialog;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed for every message, so any outcome ends the loading state.
			dismissLoadingDialog();
			switch (msg.what) {
			case REQUEST_SUCCESS:
				toastInfo("绑定成功");
				EventBus.getDefault().post(new NotifyEvent<Integer>(EventList.COUPON_NUM_ADD));
				Intent intent = new Intent();
				intent.putExtra("strCouponName", strCouponName);
				// The caller receives the bound coupon's name under the key "strCouponName" in its
				// result.
				setResult(RESULT_OK, intent);
				finish();
				break;
			case REQUEST_FAILED:
				toastInfo("请求错误");
				break;
			case REQUEST_ERROR:
				toastInfo("您输入的兑换码错误");
				break;
			case REQUEST_REPEAT:
				toastInfo("此兑换码已被绑定");
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_bind);
		initView();
		setTitleView();
		initLoadingDialog();
	}

	@Override
	public void setTitleView() {
		TextView tvTitleView = (TextView) findViewById(R.id.tv_title);
		tvTitleView.setText("绑定代金券/体验券");
		Button btnRight = (Button) findViewById(R.id.btn_title_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("绑定");
		btnRight.setOnClickListener(this);
	}

	private void initView() {
		etCouponNumText = (AutoAddEditText) findViewById(R.id.et_coupon_num);
		etCouponNumText.requestFocus();
		// A one-shot Timer opens the keyboard 100 ms later on the timer's own thread and then
		// cancels itself so that thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) etCouponNumText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(etCouponNumText, 0);
				timer.cancel();

			}
		}, 100);
	}

	/**
	 * 初始化加载框
	 */
	private void initLoadingDialog() {
		mLoadingDialog = LoadingDialog.createLoadingDialog(this);
	}

	/**
	 * 发送绑定请求到服务器
	 */
	private void bindCoupon() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Sends the field's getOrgText value as "secret".
		map.put("secret", "" + etCouponNumText.getOrgText());
		mRequestService.request(map, "/user/exchangeCoupon", this);
	}

	/**
	 * 解析请求结果
	 * 
	 * @param response
	 * @param requestUrl
	 */
	private void parseData(JSONObject response, String requestUrl) {
		if (requestUrl.equals("/user/exchangeCoupon")) {
			try {
				// optString gives "" when status is missing. Integer.parseInt("") then throws, and
				// the catch below reports it as REQUEST_FAILED.
				int intStatus = Integer.parseInt(response.optString("status"));
				switch (intStatus) {
				case 1:
					// If "data" is absent, optJSONObject returns null and the call throws; that is
					// also caught and sent as REQUEST_FAILED.
					strCouponName = response.optJSONObject("data").optString("name");
					handler.sendEmptyMessage(REQUEST_SUCCESS);
					break;
				case 1004:
					handler.sendEmptyMessage(REQUEST_ERROR);
					break;
				case 1012:
					handler.sendEmptyMessage(REQUEST_REPEAT);
					break;
				default:
					handler.sendEmptyMessage(REQUEST_FAILED);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(REQUEST_FAILED);
			}
		} else {
			// A reply for any other URL is treated as a failure.
			handler.sendEmptyMessage(REQUEST_FAILED);
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		// Every network failure shows the same generic error toast.
		handler.sendEmptyMessage(REQUEST_FAILED);
	}

	/**
	 * 隐藏加载框
	 */
	private void dismissLoadingDialog() {
		// Dismissing only when the dialog is shown lets every handler message call this safely.
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * 显示加载框
	 */
	private void showLoadingDialog() {
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_right:
			// The request is sent before the dialog is shown; the handler closes the dialog
			// whatever the result.
			bindCoupon();
			showLoadingDialog();
			break;

		default:
			break;
		}
	}
}
