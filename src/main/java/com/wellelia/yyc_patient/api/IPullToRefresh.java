/*
 * Single callback fired when a pull-to-refresh view triggers a refresh.
 */
package com.wellelia.yyc_patient.api;

/**
 * 下拉刷新view事件
 * 
 *
 */

public interface IPullToRefresh {
	void onPullRefresh();
}
