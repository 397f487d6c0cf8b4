/*
 * Settings screen that opens four detail pages and shows and clears the app cache. onCreate sets
 * the layout before setTitleView and initView, because both look up views in it. The cache size is
 * read once, in initView; after that the button label changes only when clearMemory writes a fixed
 * "0K" once the cache is cleared.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.DataCleanManager;
import com.wellelia.yyc_patient.util.PageJumpingManager;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{

	private Button btnClearMemory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_set);
		setTitleView();
		
		initView();
	}

	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("设置");
	}
	
	/**
	 * 初始化控件
	 */
	public void initView(){
		
		findViewById(R.id.rl_about_yyc).setOnClickListener(this);
		findViewById(R.id.rl_message_remember).setOnClickListener(this);
		findViewById(R.id.rl_feedback).setOnClickListener(this);
		findViewById(R.id.rl_user_agreement).setOnClickListener(this);
		btnClearMemory = (Button) findViewById(R.id.btn_clear_memory);
		// The label is the fixed prefix plus the size string, or "0K" when the size could not be
		// read.
		btnClearMemory.setText("清除缓存 "+getTotalCacheMemorySize());
		btnClearMemory.setOnClickListener(this);
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_message_remember:
			//跳转至消息推送
			PageJumpingManager.jumpAnyWay(this, SettingDetailActivity.class);
			break;
		case R.id.rl_feedback:
			//意见反馈
			PageJumpingManager.jumpByJudgeLoginState(this, OpinionFeedbackActivity.class);
			break;
		case R.id.rl_about_yyc:
			//关于页面
			PageJumpingManager.jumpAnyWay(this, AboutYYCActivity.class);
			break;
		case R.id.rl_user_agreement:
			//用户协议
			PageJumpingManager.jumpAnyWay(this, UserAgreement.class);
			break;
		case R.id.btn_clear_memory:
			//清除缓存
			clearMemory();
			break;
		}
	}
	
	/**
	 * 清除缓存
	 */
	public void clearMemory(){
		DataCleanManager.clearAllCache(getApplicationContext());
		// The label is set directly instead of reading the size again after clearing.
		btnClearMemory.setText("清除缓存 0K");
		toastInfo("缓存已清除");
	}
	
	/**
	 * 获取缓存大小
	 */
	private String getTotalCacheMemorySize(){
		String size = "";
		try {
			size = DataCleanManager.getTotalCacheSize(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Covers both an exception from the size lookup and an empty result, so the label does not
		// end with a blank size.
		if(size.equals("")){
			size = "0K"; 
		}
		return size;
	}
}
