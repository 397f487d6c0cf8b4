/*
 * Push-notification toggle screen backed by JPush. onCreate paints the toggle from JPush's stopped
 * state. A click posts a runnable to the handler; the runnable flips JPush, records the new state
 * in booIsJPushEnable and sends show-dialog, change-status and dismiss-dialog messages. The
 * handler belongs to the main thread, so the runnable runs there and its messages are handled in
 * send order only after it returns.
 */
package com.wellelia.yyc_patient.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.weight.myDialog.LoadingDialog;

/**
 * 消息推送设置
 *
 */
public class SettingDetailActivity extends BaseActivity implements View.OnClickListener{
	private static final int CHANGE_STATUS = 0;
	private final int SHOW_DIALOG = 1;
	private final int DISMISS_DIALOG = 2;
	private Dialog mdlgLoadingDialog;
	private ImageButton ibPushButton;
	/**
	 * Written by the runnable and read by the CHANGE_STATUS case; onCreate does not use it and
	 * asks JPush directly.
	 */
	private boolean booIsJPushEnable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_detail);
		setTitleView();
		initDialog();
		
		ibPushButton = (ImageButton) findViewById(R.id.ib_push);
		// Stopped push shows the unchecked image, and running push shows the checked one.
		if(JPushInterface.isPushStopped(getApplicationContext())){
			setPushChecked(false);
		}else{
			setPushChecked(true);
		}
		ibPushButton.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGE_STATUS:
				setPushChecked(booIsJPushEnable);
				toastInfo("设置成功");
				break;
			case SHOW_DIALOG:
				showDialog();
				break;
			case DISMISS_DIALOG:
				dismissDialog();
				break;
			}
		};
	};
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(SHOW_DIALOG);
			if(JPushInterface.isPushStopped(getApplicationContext())){
				JPushInterface.resumePush(getApplicationContext());
				booIsJPushEnable = true;
			}else if(!JPushInterface.isPushStopped(getApplicationContext())){
				JPushInterface.stopPush(getApplicationContext());
				booIsJPushEnable = false;
			}
			handler.sendEmptyMessage(CHANGE_STATUS);
			handler.sendEmptyMessage(DISMISS_DIALOG);
		}
	};
	
	
	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("设置");
	}
	
	private void initDialog(){
		mdlgLoadingDialog = LoadingDialog.createLoadingDialog(this);
	}
	
	/**
	 * 是否允许推送
	 * @param isChecked
	 */
	private void setPushChecked(boolean isChecked){
		if(isChecked){
			ibPushButton.setImageResource(R.drawable.toggle_btn_checked);
		}else{
			ibPushButton.setImageResource(R.drawable.toggle_btn_unchecked);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_push:
			changeJPushStatus();
			break;
		}
	}
	
	/**
	 * 修改推送状态
	 */
	private void changeJPushStatus(){
		// Queues the runnable on the handler's thread instead of running it inline within onClick.
		handler.post(runnable);
	}
	
	/**
	 * 取消等待框
	 */
	private void dismissDialog(){
		// The isShowing checks make show and dismiss harmless if either message is handled more
		// than once.
		if(mdlgLoadingDialog.isShowing()){
			mdlgLoadingDialog.dismiss();
		}
	}
	
	/**
	 * 显示等待框
	 */
	private void showDialog(){
		if(!mdlgLoadingDialog.isShowing()){
			mdlgLoadingDialog.show();
		}
	}
}
