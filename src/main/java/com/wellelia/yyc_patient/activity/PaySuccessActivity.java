/*
 * Shows the order number and paid amount passed in by PayRevisitActivity, with a fixed success
 * message. The home button delegates to TaskManager.returnHomepage, while the order-detail button
 * only closes this screen.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.TaskManager;

/**
 * 支付成功
 */
public class PaySuccessActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvOrderId, tvConsumePrice;
    /**
     * Both default to 0 and are replaced in getBundle from the intent.
     */
    private int intOrderId = 0, intConsumePrice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_success);
        setTitleView();
        getBundle();
        initView();
    }

    /**
     * 设置标题栏界面
     */
    @Override
    public void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("支付成功");
    }

    private void getBundle() {
        Intent mIntent = getIntent();
        // The keys match the extras put by PayRevisitActivity on PAY_SUCCESS; a missing extra
        // shows as 0.
        intOrderId = mIntent.getIntExtra("intOrderId", 0);
        intConsumePrice = mIntent.getIntExtra("intConsumePrice", 0);
    }


    /**
     * 初始化界面
     */
    private void initView() {
        tvOrderId = (TextView) findViewById(R.id.tv_order_number);
        tvConsumePrice = (TextView) findViewById(R.id.tv_consume_price);
        tvOrderId.setText("订单号：" + intOrderId);
        tvConsumePrice.setText("支付金额：" + intConsumePrice);
        ((TextView) findViewById(R.id.tv_description)).setText("恭喜!支付成功!");
        findViewById(R.id.btn_return_homepage).setOnClickListener(this);
        findViewById(R.id.btn_check_order_detail).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return_homepage:
                returnHomepage();
                break;
            case R.id.btn_check_order_detail:
                // Checking the order detail only finishes this activity, revealing whatever screen
                // is below it.
                finish();
                break;
        }
    }


    /**
     * 返回首页
     */
    private void returnHomepage() {
        TaskManager.returnHomepage();
    }
}
