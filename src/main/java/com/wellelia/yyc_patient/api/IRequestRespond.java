/*
 * Request callback: success carries parsed JSON plus a message, failure only a message.
 */
package com.wellelia.yyc_patient.api;

import org.json.JSONObject;

public interface IRequestRespond {

	void onSuccess(JSONObject json, String message);

	void onFailed(String message);
}
