/*
 * Confirms a finished exchange. It reads the goods id, type, price, image and name from the launch
 * intent. The description text depends on the goods type, and the points line uses the price plus
 * the current score held by the PersonalModel singleton. "Continue" just closes the screen; "check
 * detail" opens ExchangeDetailActivity with the id, type and image, then closes this one.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.util.PageJumpingManager;

/**
 * 兑换成功
 */
public class ExchangeSuccessActivity extends BaseActivity implements View.OnClickListener{
	
	private int intExchangeId = 0;
	/**
	 * These defaults match the fallback values used in getBundle, so an absent extra leaves type 1
	 * and zeros.
	 */
	private int intGoodsType = 1;
	private int intGoodsPrice = 0;
	private String strGoodsImg = "";
	private String strGoodsName = "";
	
	private TextView tvScoreDetail;
	private TextView tvExchangeDescription;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_goods_success);
		setTitleView();
		getBundle();
		initView();
	}
	
	@Override
	public void setTitleView() {
		((TextView)findViewById(R.id.tv_title)).setText("积分商城");
	}
	
	/**
	 * 获取信息
	 */
	private void getBundle() {
		Intent mIntent = getIntent();
		intExchangeId = mIntent.getIntExtra("intExchangeId", 0);
		intGoodsType = mIntent.getIntExtra("intGoodsType", 1);
		intGoodsPrice = mIntent.getIntExtra("intGoodsPrice", 0);
		strGoodsImg = mIntent.getStringExtra("strGoodsImg");
		strGoodsName = mIntent.getStringExtra("strGoodsName");
	}
	
	/**
	 * 界面初始化
	 */
	private void initView() {
		tvScoreDetail = (TextView) findViewById(R.id.tv_exchange_score);
		tvExchangeDescription = (TextView) findViewById(R.id.tv_exchange_description);
		// Type 0 is a coupon, and its text includes the goods name; type 1 is a physical gift. Any
		// other type leaves the layout's own text.
		switch (intGoodsType) {
		case 0://优惠券
			tvExchangeDescription.setText(strGoodsName+"已存入您的账户，可在\n「我的」-「我的优惠齿券」中查看");
			break;
		case 1://实物
			tvExchangeDescription.setText("礼品我们会尽快发出，请注意查收");
			break;
		}
		// The remaining score is read from PersonalModel, not computed here; e.g. price 30 and a
		// score of 120 show "本次使用30分,还剩120分".
		tvScoreDetail.setText("本次使用"+intGoodsPrice+"分,还剩"+PersonalModel.getInstance().getIntScore()+"分");
		findViewById(R.id.btn_continue_exchange).setOnClickListener(this);
		findViewById(R.id.btn_check_exchange_detail).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_continue_exchange:
			finish();
			break;
			
		case R.id.btn_check_exchange_detail:
			Intent mIntent = new Intent();
			mIntent.putExtra("intExchangeId", intExchangeId);
			mIntent.putExtra("intGoodsType", intGoodsType);
			mIntent.putExtra("strGoodsImg", strGoodsImg);
			PageJumpingManager.jumpByJudgeLoginState(this, ExchangeDetailActivity.class, mIntent);
			// Finishing after starting the detail screen means Back from there does not return to
			// this confirmation.
			finish();
			break;
		}
	}
	
	
}
