/*
 * Shows a free diagnosis result. It reads the tooth positions, the detail text and the tooth type
 * from the launching Intent. The text goes into a TextView, and each listed position is marked on
 * a ToothPositionPic. getBundle must run before initView and parseToothBitmap, because both read
 * the fields it fills.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.weight.myView.ToothPositionPic;

public class FreeDiagnosisDetailActivity extends BaseActivity {

	private String strToothBitmap="";
	private String strDiagnosisDetail="";
	private int intToothType=0;
	private TextView tvDiagnosisDetail;
	private ToothPositionPic vToothPositionPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_diagnosis_detail);
		setTitleView();
		getBundle();
		initView();
		parseToothBitmap();
	}

	@Override
	void setTitleView() {
		((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.freeDiagnosisDetail));
	}
	private void initView(){
		 tvDiagnosisDetail=(TextView)findView(R.id.tv_diagnosis_detail);
		tvDiagnosisDetail.setText(strDiagnosisDetail);
		vToothPositionPic=(ToothPositionPic)findView(R.id.v_tooth_bitmap);
	}
	private void getBundle(){

		Intent intent = getIntent();
		strToothBitmap=intent.getStringExtra("strToothBitmap");
		strDiagnosisDetail=intent.getStringExtra("strDiagnosisDetail");
		intToothType=intent.getIntExtra("intToothType", 0);

	}

	private void parseToothBitmap(){

		vToothPositionPic.setIntToothBitmapType(intToothType);

		int pos;
		String[] arrTooth;

		// The positions are comma-separated integers, and empty pieces are skipped. For example,
		// "11,12,,21" adds 11, 12 and 21. A non-numeric piece throws NumberFormatException.
		arrTooth=strToothBitmap.split(",");

		for (String string : arrTooth) {
			if(string==null || string.length()==0)continue;
			pos=Integer.parseInt(string);
			vToothPositionPic.addPos(pos);

		}


		// invalidate makes the view redraw with the positions just added.
		vToothPositionPic.invalidate();

	}

}
