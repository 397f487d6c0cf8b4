package com.wellelia.yyc_patient.api;

import android.view.View;
import android.view.animation.Animation;

/**
 * 下拉拉伸布局接口
 * 
 *
 */

public interface IPullDownElastic {

	/**
	 * These four state codes must stay distinct; DONE is 3, not 0.
	 */
	int DONE = 3;

	/**
	 * Zero means release-to-refresh, so an unset int field reads as that state.
	 */
	int RELEASE_To_REFRESH = 0;
	int PULL_To_REFRESH = 1;
	int REFRESHING = 2;

	View getElasticLayout();

	/**
	 * 获得弹力布局真实高度
	 */
	int getElasticHeight();

	/**
	 * 清除动画
	 */
	void clearAnimation();

	void startAnimation(Animation animation);

	/**
	 * 设置弹力布局刷新提示语
	 * 
	 * @param tips
	 */
	void setTips(String tips);

	/**
	 * 设置弹力布局最后一次刷新提示语
	 */
	void setLastUpdateText(String string);

	/**
	 * 设置弹力布局箭头显示状态
	 * 
	 * @param visibility
	 */
	void showArrow(int visibility);

	/**
	 * 设置弹力布局进度条显示状态
	 * 
	 * @param visibility
	 */
	void showProgressBar(int visibility);

	/**
	 * 设置弹力布局最后刷新时间显示状态
	 * 
	 * @param visibility
	 */
	void showLastUpdate(int visibility);

	/**
	 * 改变弹力布状态
	 * 
	 * @param direction
	 * @param isBack
	 */
	void changeElasticState(int direction, boolean isBack);
}
