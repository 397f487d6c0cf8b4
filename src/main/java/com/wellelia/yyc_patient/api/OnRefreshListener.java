/*
 * Callbacks for pull-down refresh and load-more, both fired by RefreshListView.
 */
package com.wellelia.yyc_patient.api;

/**
 * refresh listener
 *
 */
public interface OnRefreshListener {
    void onDownPullRefresh();

    void onLoadingMore();
}
