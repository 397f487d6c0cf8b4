/*
 * Sends GET requests through the shared Volley queue and hands the raw response text to an
 * IStringRequestResponse. The single instance holds no state, so calls are independent. Each call
 * builds the final URL by appending URL-encoded parameters to the given address, then queues one
 * StringRequest whose two listeners map to the callback's onSuccess and onFailed.
 */
package com.wellelia.yyc_patient.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.wellelia.yyc_patient.activity.MyApplication;
import com.wellelia.yyc_patient.api.IStringRequestResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 以GET方式请求一个完整地址，返回文本内容（配置文件等）
 */
public class RequestUrl {
    private static final RequestUrl singleRequest = new RequestUrl();

    public static RequestUrl getInstance() {
        return singleRequest;
    }

    private RequestUrl() {
    }

    /**
     * @param strUrl  完整地址
     * @param params  参数，拼接在地址后面
     * @param respond 结果回调（主线程）
     */
    public void request(String strUrl, HashMap<String, String> params, final IStringRequestResponse respond) {
        StringBuilder sbUrl = new StringBuilder(strUrl);
        if (params != null && !params.isEmpty()) {
            sbUrl.append(strUrl.contains("?") ? "&" : "?");
            // HashMap iteration order is unspecified, so the parameter order in the URL may differ
            // from insertion order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    // Both key and value are form-encoded, so a space becomes "+" and "张" becomes
                    // "%E5%BC%A0".
                    sbUrl.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Drops the "&" left after the last pair; without it every URL would end in a dangling
            // "&".
            sbUrl.setLength(sbUrl.length() - 1);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, sbUrl.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        respond.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                respond.onFailed();
            }
        });
        // Volley delivers both listeners on the main thread, which is why the callback may touch
        // views.
        MyApplication.getQueueInstance().add(stringRequest);
    }
}
