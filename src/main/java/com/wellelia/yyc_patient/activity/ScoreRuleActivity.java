/*
 * Shows a fixed score-rules page. onCreate sets the layout and the title, then initView writes
 * four constant texts into their TextViews and sets the banner image.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

/**
 * 积分规则
 */
public class ScoreRuleActivity extends BaseActivity{

	//---------------------------------初始化---------------------------------
	
	/* 常量 */
	private static final String WHAT = "积分是用户通过优益齿平台预约就诊或参与平台活动给予的奖励，用户初始积分为0。";
	private static final String REMEMBER = "优益齿用户可使用积分兑换京豆、代金券、体验券或实物";
	/**
	 * The \n separators put each numbered rule on its own line when the TextView shows it.
	 */
	private static final String HOW = "（1）用户通过优益齿平台预约服务并成功就诊，将获得实际消费金额等值的积分奖励。\n（2）新用户首次分享朋友圈将获得500积分奖励。\n（3）每日签到将获得10积分奖励，连续7日签到额外获得100积分，连续14天签到额外获得300积分，连续21日签到将额外获得700积分，连续30日签到将获得1000积分奖励。\n（4）参加本平台组织的其他相关活动。";
	private static final String USE = "温馨提示：优益齿积分兑换京豆，600积分起兑，200积分兑换100京豆，兑换成功后，相应京豆已存入绑定的京东账户，可在京东商城直接查看和使用。兑换的代金券或体验券请在有效期内使用，代金券或体验券兑换后积分不予返还。实物从兑换日起，3个工作日（周末除外）内处理发货，发货后，通常会在3个工作日左右送达（根据物流实际情况）。采用非正常手段获利的用户将被列入黑名单，黑名单用户将无法参加一切积分相关活动，涉及犯罪的行为将被移送司法机关追究法律责任。";

	/* 内容控件 */
	private TextView tvContentWhat;
	private TextView tvContentRemember;
	private TextView tvContentHow;
	private TextView tvContentUse;
	private ImageView ivBanner;

	//--------------------------------Override Methods--------------------------------
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run after this call, because its view lookups search this layout.
		setContentView(R.layout.mine_score_rule);
		setTitleView();
		initView();
	}
	
	/**
	 * 设置标题
	 */
	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("积分规则");
	}

	//--------------------------------绘制页面--------------------------------
	
	/**
	 * 绘制界面
	 */
	private void initView() {
		// Each id must exist in the mine_score_rule layout. A missing one leaves the field null,
		// and the later setText call then throws NullPointerException.
		tvContentWhat = (TextView) findViewById(R.id.tv_content_what);
		tvContentRemember = (TextView) findViewById(R.id.tv_content_remember);
		tvContentHow = (TextView) findViewById(R.id.tv_content_how);
		tvContentUse = (TextView) findViewById(R.id.tv_content_use);

		tvContentWhat.setText(WHAT);
		tvContentRemember.setText(REMEMBER);
		tvContentUse.setText(USE);
		tvContentHow.setText(HOW);

		ivBanner = (ImageView) findViewById(R.id.iv_banner);

		ivBanner.setImageResource(R.drawable.mine_score_rule_banner);

	}
}
