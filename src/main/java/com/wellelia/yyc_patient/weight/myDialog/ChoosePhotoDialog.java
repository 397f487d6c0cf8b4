/*
 * A three-option dialog for picking a photo source. All three views send taps to onClick, which
 * calls the matching method of the callback passed in at construction and then dismisses. Cancel
 * only dismisses.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;

/**
 * 选择头像来源: 相册(onPositiveCallBack)或拍照(onNegativeCallBack)。
 * 先回调再关闭, 调用方会在回调中检查 isShowing()。取消只关闭对话框。
 */
public class ChoosePhotoDialog extends Dialog implements View.OnClickListener {

    private ISimpleDialogCallBack simpleDialogCallBack;

    public ChoosePhotoDialog(Context context, ISimpleDialogCallBack simpleDialogCallBack) {
        super(context, R.style.change_photo_dialog);
        this.simpleDialogCallBack = simpleDialogCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_photo_dialog);
        // The dialog is its own click listener, so every option goes through the single switch in
        // onClick.
        findViewById(R.id.tv_take_photo).setOnClickListener(this);
        findViewById(R.id.tv_choose_album).setOnClickListener(this);
        findViewById(R.id.tv_cancel_choose).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart only by id. A view with any other id falls through the switch and
        // leaves the dialog open.
        switch (v.getId()) {
            case R.id.tv_choose_album:// 从相册选择
                // The dialog is still showing while the callback runs, because dismiss() comes
                // after it.
                simpleDialogCallBack.onPositiveCallBack();
                dismiss();
                break;
            case R.id.tv_take_photo:// 拍照
                simpleDialogCallBack.onNegativeCallBack();
                dismiss();
                break;
            case R.id.tv_cancel_choose:
                dismiss();
                break;
        }
    }
}
