/*
 * Callback reporting which category position the user chose.
 */
package com.wellelia.yyc_patient.api;

/**
 * 强求百科分类接口
 * 
 *
 */

public interface ISenseCategoryChoose {
	void onItemChoose(int position);
}
