/*
 * A full-screen-style dialog that shows one string passed to the constructor in a text view and
 * closes when its close view is tapped.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

/**
 * 查看全文对话框: 显示病例描述的全部文字, 内容过长时可滚动。宽度由调用方设置。
 */
public class CheckAllDialog extends Dialog {

    private String strContent;

    public CheckAllDialog(Context context, String strContent) {
        // Uses the same dialog style resource as ChoosePhotoDialog.
        super(context, R.style.change_photo_dialog);
        this.strContent = strContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById here, or the lookups below return null.
        setContentView(R.layout.check_all_dialog);
        ((TextView) findViewById(R.id.tv_all_content)).setText(strContent);
        findViewById(R.id.tv_close_check_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
