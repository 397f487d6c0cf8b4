package com.wellelia.yyc_patient.api;

import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

/**
 * 滚轮改变
 * 
 *
 */

public interface IWheelChangedListener {
	/**
	 * 改变滚轮值
	 * 
	 * @param wheel
	 * @param oldValue
	 * @param newValue
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
