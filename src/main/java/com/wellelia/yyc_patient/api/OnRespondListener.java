package com.wellelia.yyc_patient.api;

import org.json.JSONObject;

/**
 * api respond listener
 */
public interface OnRespondListener {
	/**
     * @param obj respond json
     * @param msg message
	 */
     void onSuccess(JSONObject obj, String msg);

     /**
      * Called on failure; carries only a message, no JSON.
      */
     void onFailed(String msg);
}
