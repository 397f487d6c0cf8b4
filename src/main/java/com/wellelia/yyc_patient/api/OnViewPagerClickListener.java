package com.wellelia.yyc_patient.api;

/**
 * the ViewPager onClick interface
 */
public interface OnViewPagerClickListener {
    /**
     * Receives the position of the clicked ViewPager page.
     */
    void onClick(int postion);
}
