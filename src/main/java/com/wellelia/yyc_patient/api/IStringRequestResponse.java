/*
 * Request callback: success gives the response text, and failure carries nothing.
 */
package com.wellelia.yyc_patient.api;

public interface IStringRequestResponse {

	void onSuccess(String message);

	void onFailed();
}
