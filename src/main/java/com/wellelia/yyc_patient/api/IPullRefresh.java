/*
 * Adds pull-down refresh and load-more callbacks to OnRefreshListener.
 */
package com.wellelia.yyc_patient.api;

/**
 * 下拉刷新数据
 * 
 *
 */

public interface IPullRefresh extends OnRefreshListener {
	void onDownPullRefresh();

	void onLoadingMore();
}
