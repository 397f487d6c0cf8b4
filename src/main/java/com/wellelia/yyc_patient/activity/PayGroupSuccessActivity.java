/*
 * Shows the result after a group booking, with two choices: browse more group offers, or open the
 * order detail for intOrderId taken from the intent (0 if absent). Only the order detail jump goes
 * through the login-state check. Leaving through finish(View) also calls
 * TaskManager.returnHomepage.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.TaskManager;

public class PayGroupSuccessActivity extends BaseActivity implements View.OnClickListener{

    private int intOrderId = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_group_success);
        initView();
        setTitleView();
        getBundle();
    }

    @Override
    void setTitleView() {
        ((TextView) findViewById(R.id.tv_title)).setText("预约成功");
    }


    private void getBundle() {
        intOrderId = getIntent().getIntExtra("intOrderId", 0);
    }

    private void initView() {
        findView(R.id.btn_check_more).setOnClickListener(this);
        findView(R.id.btn_check_order_detail).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_more:// 查看更多拼团
                PageJumpingManager.jumpAnyWay(this, GroupBuyingListActivity.class);
                break;
            case R.id.btn_check_order_detail:// 查看拼团进展
                Intent intent = new Intent();
                intent.putExtra("id", intOrderId);
                // The order id travels under the extra key "id".
                PageJumpingManager.jumpByJudgeLoginState(this, OrderDetailActivity.class, intent);
                break;
        }
    }

    @Override
    public void finish(View view) {
        super.finish(view);
        TaskManager.returnHomepage();
    }
}
