/*
 * Callback for a sign-in dialog: confirm with an integral value, or cancel.
 */
package com.wellelia.yyc_patient.api;

public interface OnSignInDialogClickListener {

	void sure(int integral);
	
	void cancel();
}
