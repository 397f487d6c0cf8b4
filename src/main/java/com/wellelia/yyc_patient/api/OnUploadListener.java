/*
 * Callback reporting only whether an upload succeeded or failed.
 */
package com.wellelia.yyc_patient.api;

public interface OnUploadListener {
	void uploadSuccess();
	void uploadFailed();
}
