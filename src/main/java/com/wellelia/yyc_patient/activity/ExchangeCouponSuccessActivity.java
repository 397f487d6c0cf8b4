/*
 * Shows a fixed coupon-claimed confirmation layout and sets its title text to "领取成功", with no
 * other behaviour.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

public class ExchangeCouponSuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_coupon_success);
        setTitleView();
    }

    @Override
    public void setTitleView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("领取成功");
    }


}
