/*
 * Offers two share targets and calls the matching IShareWay method when one is clicked.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.IShareWay;

public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be non-null, because the click handler calls it without a check.
     */
    IShareWay onShareClickListener;

    public ShareDialog(Context context, IShareWay onShareClickListener) {
        super(context, R.style.dialog);
        this.onShareClickListener = onShareClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_layout);
        findViewById(R.id.share2People).setOnClickListener(this);
        findViewById(R.id.share2Circle).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog stays open after either click, and clicks on any other view are ignored.
        switch (view.getId()) {
            case R.id.share2People:
                onShareClickListener.share2friends();
                break;
            case R.id.share2Circle:
                onShareClickListener.share2circle();
                break;
        }
    }
}
