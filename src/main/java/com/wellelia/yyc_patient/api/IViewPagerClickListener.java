/*
 * Callback that receives the position of the clicked page in a view pager.
 */
package com.wellelia.yyc_patient.api;

/**
 * viewPager监听器
 * 
 *
 */

public interface IViewPagerClickListener {
	void onClick(int position);
}
