/*
 * Offers three payment buttons and reports the one clicked to the IPayDialog callback as a numeric
 * code.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IPayDialog;

public class PayDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be non-null, because onClick calls it without a check.
     */
    IPayDialog onPayClickListener;

    public PayDialog(Context context, IPayDialog onPayClickListener) {
        super(context, R.style.dialog);
        this.onPayClickListener = onPayClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_dialog_layout);
        findViewById(R.id.payByWx).setOnClickListener(this);
        findViewById(R.id.payByAlipay).setOnClickListener(this);
        findViewById(R.id.payByCMBBC).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each button passes a fixed code to payBy (2, 3 or 4). The dialog stays open afterwards
        // unless the callback dismisses it.
        switch (view.getId()) {
            case R.id.payByWx:
                onPayClickListener.payBy(2);
                break;
            case R.id.payByAlipay:
                onPayClickListener.payBy(3);
                break;
            case R.id.payByCMBBC:
                onPayClickListener.payBy(4);
                break;
        }
    }
}
