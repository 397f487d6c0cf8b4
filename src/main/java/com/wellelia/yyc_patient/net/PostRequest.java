/*
 * Volley JSON request that always uses POST and adds the login token header. It rewrites the URL
 * to ASCII before sending, so a non-ASCII query value is percent-encoded as UTF-8.
 */
package com.wellelia.yyc_patient.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.wellelia.yyc_patient.model.PersonalModel;

import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * 以JSON形式POST请求参数，登录后在请求头"token"中带上登录时服务器返回的tokenId（PersonalModel.strToken）
 */
public class PostRequest extends JsonObjectRequest {

    public static final String HEADER_TOKEN = "token";

    public PostRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(Method.POST, url, jsonRequest, listener, errorListener);
    }

    /**
     * 像Android的HTTP栈一样，地址中的中文等非ASCII字符（如"/rongcloudToken?userName="+用户名）按UTF-8编码后再发送
     */
    @Override
    public String getUrl() {
        try {
            // toASCIIString percent-encodes non-ASCII characters as UTF-8, so "?userName=张" is
            // sent as "?userName=%E5%BC%A0".
            return new URI(super.getUrl()).toASCIIString();
        } catch (URISyntaxException e) {
            // A URL the URI parser rejects, for example one containing a raw space, is sent
            // exactly as given.
            return super.getUrl();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map each call, so the token is read when Volley sends the request, not when it
        // was built; logged-out requests carry no headers.
        Map<String, String> headers = new HashMap<String, String>();
        if (PersonalModel.isUserLogin()) {
            headers.put(HEADER_TOKEN, PersonalModel.getInstance().getStrToken());
        }
        return headers;
    }
}
