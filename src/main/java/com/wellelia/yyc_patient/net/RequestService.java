/*
 * Sends a POST request whose JSON body is built from a string map, to the base URL plus an action
 * path, through the app-wide Volley queue. It then routes the reply. A reply with status "403"
 * posts a kicked-offline event on EventBus and does not call the listener. Any other reply goes to
 * onSuccess, and a network error goes to onFailed. getInstance hands out one shared instance.
 */
package com.wellelia.yyc_patient.net;

import com.wellelia.yyc_patient.activity.MyApplication;
import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestService {
    private static final RequestService singleQueue = new RequestService();

    public static RequestService getInstance() {
        return singleQueue;
    }

    private RequestService() {
    }

    /**
     * A null map sends a null body rather than an empty JSON object. Both callbacks receive
     * actionUrl so one listener can tell several requests apart.
     */
    public void request(HashMap<String, String> params, final String actionUrl, final IRequestRespond respondListener) {
        final JSONObject jsonparams;
        if (params != null) {
            jsonparams = new JSONObject();
            Set<String> sets = params.keySet();
            final Iterator<String> keyIterator = sets.iterator();
            while (keyIterator.hasNext()) {
                final String key = keyIterator.next();
                try {
                    // If put fails, the stack trace is printed and that key is left out of the
                    // body while the other keys are still sent.
                    jsonparams.put(key, params.get(key));
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        } else
            jsonparams = null;
        final PostRequest jsonObjectRequest = new PostRequest(
                Url.getBaseUrl() + actionUrl, jsonparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        // optString yields an empty string when "status" is absent, so a reply
                        // without a status counts as success.
                        if (!response.optString("status").equals("403")) {
                            respondListener.onSuccess(response, actionUrl);
                        } else {
                            EventBus.getDefault().post(new NotifyEvent<>(EventList.KICKED_OFFLINE_BY_OTHERS));
                            // For the home page path the 403 case also asks for a home page
                            // refresh, besides the kicked-offline event.
                            if (actionUrl.equals("/user/showHomePage")) {
                                EventBus.getDefault().post(new NotifyEvent<>(EventList.REFRESH_HOMEPAGE));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The error is only printed here, and the listener learns just which path failed.
                respondListener.onFailed(actionUrl);
            }
        }
        );
        MyApplication.getQueueInstance().add(jsonObjectRequest);
    }
}
