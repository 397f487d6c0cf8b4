/*
 * Base click listener that forwards a click to onEffectiveClick only when more than one second has
 * passed since the last forwarded click.
 */
package com.wellelia.yyc_patient.api;

import android.view.View;

/**
 * 限制高频率的点击事件
 * 
 *
 */

public abstract class OnEffectiveClickListener implements
		View.OnClickListener {

	private long lastClickTime = 0;
	public static final int MIN_CLICK_DELAY_TIME = 1000;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// The strict > rejects a click exactly 1000 ms later, and rejected clicks leave
		// lastClickTime untouched.
		if ((currentTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onEffectiveClick(v);
		}
	}

	protected abstract void onEffectiveClick(View v);

}
