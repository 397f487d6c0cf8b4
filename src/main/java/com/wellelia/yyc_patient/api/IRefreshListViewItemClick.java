/*
 * Callback receiving the position of a clicked item in a refreshable list.
 */
package com.wellelia.yyc_patient.api;

/**
 * 刷新ListView item点击事件
 * 
 *
 */

public interface IRefreshListViewItemClick {
	void onRefreshListItemClick(int position);
}
