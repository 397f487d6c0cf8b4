/*
 * Shows a titled dialog with an optional second prompt and two labelled buttons, and reports the
 * pressed button through an ISimpleDialogCallBack before closing. All texts are fixed at
 * construction. The constructor only stores them, and onCreate inflates the layout and has
 * initView apply them, so this class offers no way to change them afterwards.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;

public class ConfirmDialog extends Dialog implements View.OnClickListener {


    private ISimpleDialogCallBack simpleDialogCallBack;
    private String strBtnLeft;
    private String strBtnRight;
    private String strSuspend;
    private String strTitle;
    private Button btnRight;
    private Button btnLeft;
    private TextView tvTitle;
    private TextView tvSuspend;

    /**
     * @param context           上下文
     * @param simpleDialogCallBack       回调
     * @param strTitle          提示语
     * @param strSuspend        悬浮提示语
     * @param strBtnLeft        按钮左边
     * @param strBtnRight       按钮右边
     */
    public ConfirmDialog(Context context, ISimpleDialogCallBack simpleDialogCallBack, String strTitle, String strSuspend,
                         String strBtnLeft, String strBtnRight) {
        super(context, R.style.change_photo_dialog);
        this.simpleDialogCallBack = simpleDialogCallBack;
        this.strBtnLeft = strBtnLeft;
        this.strBtnRight = strBtnRight;
        this.strSuspend = strSuspend;
        this.strTitle = strTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        initView();
    }

    private void initView() {
        btnRight = (Button) findViewById(R.id.btn_right);
        btnLeft = (Button) findViewById(R.id.btn_left);
        btnRight.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSuspend = (TextView) findViewById(R.id.tv_suspend);
        tvTitle.setText(strTitle);
        // Without a non-empty second prompt the text view keeps whatever visibility the layout
        // gives it.
        if (strSuspend != null && !strSuspend.equals("")) {
            tvSuspend.setText(strSuspend);
            tvSuspend.setVisibility(View.VISIBLE);
        }
        btnLeft.setText(strBtnLeft);
        btnRight.setText(strBtnRight);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left://左边按钮
                // Left maps to onNegativeCallBack and right to onPositiveCallBack; in both cases
                // the callback runs first and the dialog is dismissed afterwards.
                simpleDialogCallBack.onNegativeCallBack();
                dismiss();
                break;
            case R.id.btn_right:// 右边按钮
                simpleDialogCallBack.onPositiveCallBack();
                dismiss();
                break;

        }
    }

}
