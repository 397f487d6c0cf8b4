/*
 * Shows the start page layout only; it reads no data and sends no request.
 */
package com.wellelia.yyc_patient.activity;

import android.os.Bundle;

import com.wellelia.yyc_patient.R;

/**
 * 类描述：启动页面
 */
public class StartPageActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_page);
	}

}
