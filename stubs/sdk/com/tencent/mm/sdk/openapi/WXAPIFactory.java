// Stand-in for the WeChat SDK's WXAPIFactory (not served by any registry): hands out an IWXAPI that records what it is asked to send.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    /** 手机上是否装了微信 */
    public static boolean booWXAppInstalled = true;

    /** 发给微信的请求, 按发送的顺序 */
    public static final List<BaseReq> listSentReqs = new ArrayList<>();

    /** 微信回到应用时 intent 中带的应答字段 */
    public static final String EXTRA_ERR_CODE = "errCode";
    public static final String EXTRA_ERR_STR = "errStr";
    public static final String EXTRA_TRANSACTION = "transaction";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                // A static flag that tests set, unlike the WeChat SDK, which checks the phone.
                return booWXAppInstalled;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!booWXAppInstalled) {
                    return false;
                }
                // Only records the request, unlike the WeChat SDK, which hands it to the WeChat
                // app.
                listSentReqs.add(req);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** 最后一次发给微信的请求, 没有时为null */
    public static BaseReq getLastReq() {
        return listSentReqs.isEmpty() ? null : listSentReqs.get(listSentReqs.size() - 1);
    }
}
