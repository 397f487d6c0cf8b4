/*
 * Confirmation screen shown after an appointment is booked. It shows fixed messages and wires two
 * buttons: one returns to the home page through TaskManager, and the other opens OrderListActivity
 * through PageJumpingManager.jumpByJudgeLoginState.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.TaskManager;

/**
 * 预约成功
 *
 */

public class OrderSuccessActivity extends BaseActivity implements View.OnClickListener{

	//接收的数据
	private int intOrderId = 0;
	private int intConsumePrice = 0;
	
	private TextView tvOrderId,tvConsumePrice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_success);
		setTitleView();
		getBundle();
		initView();
	}
	
	@Override
	public void setTitleView(){
		((TextView)findViewById(R.id.tv_title)).setText("预约成功");
	}
	
	private void getBundle(){
		Intent mIntent = getIntent();
		// Both extras default to 0 when the intent lacks them.
		intOrderId = mIntent.getIntExtra("intOrderId", 0);
		intConsumePrice = mIntent.getIntExtra("intConsumePrice", 0);
	}
	
	private void initView(){
		
		
		tvOrderId = (TextView) findViewById(R.id.tv_order_number);
		tvConsumePrice = (TextView) findViewById(R.id.tv_consume_price);
		tvOrderId.setText("诊所会尽快处理并回复");
		tvConsumePrice.setText("具体到诊时间以诊所确认时间为准");
		
		((TextView) findViewById(R.id.tv_description)).setText("恭喜!预约成功!");
		
		
		
		findViewById(R.id.btn_return_homepage).setOnClickListener(this);
		findViewById(R.id.btn_check_order_detail).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the two buttons registered in initView reach this listener.
		switch(view.getId()){
			case R.id.btn_return_homepage:					
				returnHomepage();
				break;
			case R.id.btn_check_order_detail:					
				checkOrderDetail();
				break;
			default:
				break;
		}
	}
	
	//退回主页
	private void returnHomepage(){
		TaskManager.returnHomepage();
	}
	
	//查询订单详情
	private void checkOrderDetail(){
		PageJumpingManager.jumpByJudgeLoginState(this, OrderListActivity.class);
	}
}
