/*
 * Shows a sign-in confirmation with two buttons that forward to an ISimpleDialogCallBack without
 * dismissing the dialog, so the callback decides what happens next. setDescriptionText writes the
 * earned points into the text view that onCreate looks up, so it only works once the dialog has
 * been created.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;

public class SignSuccessDialog extends Dialog implements View.OnClickListener {
    private TextView tvSignDescription;
    private ISimpleDialogCallBack simpleDialogCallBack;

    public SignSuccessDialog(Context context, ISimpleDialogCallBack simpleDialogCallBack) {
        super(context, R.style.dialog);
        this.simpleDialogCallBack = simpleDialogCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_success_dialog);
        // The description text lives in the view with id tv_suspend, and this field is null until
        // onCreate has run.
        tvSignDescription = (TextView) findViewById(R.id.tv_suspend);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // btn_left maps to the negative callback and btn_right to the positive one; other ids fall
        // through and do nothing.
        switch (view.getId()) {
            case R.id.btn_left:
                simpleDialogCallBack.onNegativeCallBack();
                break;
            case R.id.btn_right:
                simpleDialogCallBack.onPositiveCallBack();
                break;
        }
    }

    /**
     * The score is concatenated into a fixed message, so a score of 5 yields the sentence with "5"
     * embedded.
     */
    public void setDescriptionText(int intGetScore) {
        tvSignDescription.setText("签到获得" + intGetScore + "积分，连续签到积分翻倍\n积分可兑换京豆");
    }
}
