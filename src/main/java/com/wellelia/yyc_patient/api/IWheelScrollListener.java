package com.wellelia.yyc_patient.api;

import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

/**
 * 滚轮转动监听器
 * 
 *
 */

public interface IWheelScrollListener {
	/**
	 * 开始滑动
	 * 
	 * @param wheel
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 结束滑动
	 * 
	 * @param wheel
	 */
	void onScrollingFinished(WheelView wheel);
}
