/*
 * Callbacks signalling that a view switched to its big or small size.
 */
package com.wellelia.yyc_patient.api;

/**
 * 视图大小改变
 * 
 *
 */

public interface IViewSizeChange {
	void toBig();

	void toSmall();
}
