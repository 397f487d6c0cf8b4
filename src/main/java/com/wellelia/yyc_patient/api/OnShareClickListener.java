/*
 * Callback with one method per share target: friends or circle.
 */
package com.wellelia.yyc_patient.api;

public interface OnShareClickListener {

	void share2friends();
	
	void share2circle();
}
