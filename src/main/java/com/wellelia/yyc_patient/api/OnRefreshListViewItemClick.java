package com.wellelia.yyc_patient.api;

/**
 * refresh listview item click interface
 */
public interface OnRefreshListViewItemClick {
	/**
	 * RefreshListView passes the raw ListView position, which counts its header row.
	 */
	void onItemClick(int position);
}
