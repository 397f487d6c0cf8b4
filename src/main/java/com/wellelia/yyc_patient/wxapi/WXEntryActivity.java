/*
 * Receives WeChat SDK callbacks after a share and, for a logged-in user whose share-reward flag is
 * 1, asks the server for 500 points. onCreate and onNewIntent pass the launching intent to the
 * SDK, which calls onResp; a success there sends the request, whose reply returns through
 * onSuccess or onFailed into parseData. Every path ends in a handler message: SUCCESS shows a
 * toast, adds 500 to the cached score, posts an INTEGRAL_CHANGED event and finishes, while FAILED
 * only finishes the activity.
 */
package com.wellelia.yyc_patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.wellelia.yyc_patient.api.IRequestRespond;
import com.wellelia.yyc_patient.event.EventList;
import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.model.PersonalModel;
import com.wellelia.yyc_patient.net.RequestService;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理微信回调的类
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler, IRequestRespond {

    private IWXAPI api;

    private RequestService requestService = RequestService.getInstance();

    private static final int FAILED = 0;
    private static final int SUCCESS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false);
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");

        // handleIntent reads the SDK result from the intent and calls onReq or onResp on this
        // activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Denied, cancelled and every unlisted code just close the activity.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                handler.sendEmptyMessage(FAILED);
                break;
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
                // The success toast shows before this check, so a share without a reward still
                // reports success but closes without a request.
                if (!PersonalModel.isUserLogin() ||
                        PersonalModel.getInstance().getIntShareGetScore() != 1) {
                    handler.sendEmptyMessage(FAILED);
                    break;
                }
                getScore();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            default:
                handler.sendEmptyMessage(FAILED);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reused instance gets later results here, so the new intent is stored and handed to the
        // SDK again.
        api.handleIntent(intent, this);
    }

    /**
     * 获取积分
     */
    private void getScore() {
        HashMap<String, String> map = new HashMap<>();
        map.put("integral", "500");
        // The reply arrives through this object's onSuccess or onFailed.
        requestService.request(map, "/user/addFirstIntegral", this);
    }

    /**
     * 处理数据
     *
     * @param response
     * @param requestUrl
     */
    private void parseData(JSONObject response, String requestUrl) {
        try {
            // status is read as a string and parsed; 1 means the points were granted, while any
            // other number or a missing key closes the activity without touching the score.
            int intStatus = Integer.parseInt(response.getString("status"));
            switch (intStatus) {
                case 1:
                    handler.sendEmptyMessage(SUCCESS);
                    break;
                default:
                    handler.sendEmptyMessage(FAILED);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(FAILED);
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        handler.sendEmptyMessage(FAILED);
    }

    /**
     * Built with no Looper argument while the activity is constructed, so its messages run on that
     * thread's looper, the main thread, whichever thread delivered the server reply.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FAILED:
                    finish();
                    break;
                case SUCCESS:
                    Toast.makeText(getApplicationContext(), "恭喜您获得500积分", Toast.LENGTH_SHORT).show();
                    int orgScore = PersonalModel.getInstance().getIntScore();
                    // The score is raised from the cached value instead of being reloaded, and the
                    // event tells subscribers it changed.
                    PersonalModel.getInstance().setIntScore(orgScore + 500);//更新积分
                    EventBus.getDefault().post(new NotifyEvent<>(EventList.INTEGRAL_CHANGED));
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
