/*
 * Lets the user pick one of two map options and reports the choice through an
 * ISimpleDialogCallBack: the first option calls onNegativeCallBack and the second calls
 * onPositiveCallBack.
 */
package com.wellelia.yyc_patient.weight.myDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.ISimpleDialogCallBack;

public class ChooseMapDialog extends Dialog implements View.OnClickListener{


	private ISimpleDialogCallBack simpleDialogCallBack;


	public ChooseMapDialog(Context context,ISimpleDialogCallBack simpleDialogCallBack) {
		super(context, R.style.change_photo_dialog);
		this.simpleDialogCallBack = simpleDialogCallBack;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_map);
		findViewById(R.id.ll_baidu_map).setOnClickListener(this);
		findViewById(R.id.ll_gaode_map).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_baidu_map://百度地图
				// Each branch dismisses the dialog before calling back, so the dialog is closed
				// whatever the callback then does.
				dismiss();
				simpleDialogCallBack.onNegativeCallBack();
				break;
			case R.id.ll_gaode_map://高德地图
				dismiss();
				simpleDialogCallBack.onPositiveCallBack();
				break;
		}
	}


}
