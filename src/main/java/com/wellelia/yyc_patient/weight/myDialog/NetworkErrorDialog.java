/*
 * Offers two choices after a network error, reconnect or exit, and forwards the one clicked to the
 * INetworkError callback given to the constructor. Touches outside the dialog do not close it.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.INetworkError;

public class NetworkErrorDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be non-null, because onClick calls it without a check.
     */
    INetworkError onNetworkErrorDialogClickListener;

    public NetworkErrorDialog(Context context, INetworkError onNetworkErrorDialogClickListener) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(false);
        this.onNetworkErrorDialogClickListener = onNetworkErrorDialogClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_error_layout);
        findViewById(R.id.reConnect).setOnClickListener(this);
        findViewById(R.id.exitProgram).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the callback runs, so anything the callback shows or does
        // happens with this dialog already closed.
        switch (view.getId()) {
            case R.id.reConnect:
                dismiss();
                onNetworkErrorDialogClickListener.reConnect();
                break;
            case R.id.exitProgram:
                dismiss();
                onNetworkErrorDialogClickListener.exitProgram();
                break;
        }
    }
}
