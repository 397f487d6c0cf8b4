/*
 * Callback reporting a payment choice, identified by an integer type.
 */
package com.wellelia.yyc_patient.api;

public interface OnPayClickListener {
	void payBy(int type);
}
