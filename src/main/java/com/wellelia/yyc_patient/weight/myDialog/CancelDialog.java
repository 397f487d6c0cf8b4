/*
 * Shows a two-button dialog with a settable description line and reports which button was pressed
 * through the ISimpleDialogCallBack given at construction. onCreate inflates the layout and wires
 * both buttons to onClick. onClick sends cancel to onNegativeCallBack and sure to
 * onPositiveCallBack, and neither button dismisses the dialog here.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;

public class CancelDialog extends Dialog implements View.OnClickListener{

    private TextView textView;
    ISimpleDialogCallBack simpleDialogCallBack ;
    public CancelDialog(Context context,  ISimpleDialogCallBack simpleDialogCallBack ) {
        super(context, R.style.dialog);
        this.simpleDialogCallBack = simpleDialogCallBack ;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_dialog);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.sure).setOnClickListener(this);
        // textView is assigned only here, so setDescription works only after onCreate has run,
        // which happens when the dialog is first shown; before that the field is null.
        textView = (TextView)findViewById(R.id.description);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.cancel :
                simpleDialogCallBack.onNegativeCallBack();
                break;
            case R.id.sure:
                simpleDialogCallBack.onPositiveCallBack();
                break;
        }
    }

    public void setDescription(String description){
        textView.setText(description);
    }
}
