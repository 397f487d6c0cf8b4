/*
 * Sends JSON requests through a shared Volley queue and reports each outcome to an
 * OnRespondListener. One eagerly built instance comes from getInstance; request turns the string
 * map into a JSON body, prefixes the path with a fixed host and adds it to MyApplication's queue,
 * so callbacks arrive asynchronously.
 */
package com.wellelia.yyc_patient.requestModel;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.wellelia.yyc_patient.activity.MyApplication;
import com.wellelia.yyc_patient.api.OnRespondListener;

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

    /* 一个请求接口，此方法用来请求后台数据，请求响应后的回调为OnRespondListener，
    * 此接口有2个回调函数，成功回调，失败回调。
    */
    public void request(HashMap<String, String> params, String url, final OnRespondListener onRespondListener) {
        JSONObject paramsObject = null;
        // Null params leave the body null, which makes JsonObjectRequest send a GET; any non-null
        // body, even empty, makes it a POST.
        if(params!=null){
            paramsObject = new JSONObject();
            Set<String> keySet = params.keySet();
            Iterator<String> key = keySet.iterator();
            while(key.hasNext()){
                String keyValue = key.next();
                try {
                    paramsObject.put(keyValue, params.get(keyValue));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        final String requestUrl = url;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://203.0.113.10"+requestUrl, paramsObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both callbacks receive the relative path rather than the full URL, so one
                // listener can tell several requests apart.
                onRespondListener.onSuccess(response, requestUrl);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRespondListener.onFailed(requestUrl);
            }
        });

        MyApplication.getQueueInstance().add(jsonObjectRequest);
    }

}
