// Stand-in for the Ping++ SDK's PaymentActivity (not served by any registry): no UI; sets the payment's result ("cancel", i.e. unpaid, unless a test asked for "success") and finishes.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    static final String EXTRA_PAID = "com.pingplusplus.android.PaymentActivity.PAID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", getIntent().getBooleanExtra(EXTRA_PAID, false) ? "success" : "cancel");
        setResult(RESULT_OK, data);
        finish();
    }
}
