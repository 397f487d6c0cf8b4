// Stand-in for RongCloud's RongIM (not served by any registry): connects from the token, records chat calls in static fields, no chat UI.
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    private static RongIM mInstance = new RongIM();
    private static RongIMClientWrapper mClientWrapper = new RongIMClientWrapper();
    private static RongIMClient.OnReceiveMessageListener mReceiveMessageListener;

    /** 连接成功后的用户id, 未连接时为null */
    public static String strConnectedUserId;
    /** 最近一次 setUserInfoProvider 给的用户信息提供者 */
    public static UserInfoProvider mUserInfoProvider;
    /** 最近一次 startPrivateChat 的参数 */
    public static Context mPrivateChatContext;
    public static String strPrivateChatTargetId;
    public static String strPrivateChatTitle;
    /** 最近一次 startConversationList 的参数 */
    public static Context mConversationListContext;

    public static RongIM getInstance() {
        return mInstance;
    }

    /**
     * Empty here, whereas RongCloud's init sets the SDK up before any connect.
     */
    public static void init(Context context) {
    }

    /**
     * 稍后在主线程回调: token非空则连接成功, 用户id取token本身; 空token回调onTokenIncorrect
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.trim().equals("")) {
                    strConnectedUserId = null;
                    callback.onTokenIncorrect();
                } else {
                    // The token itself becomes the user id with no server check, unlike RongCloud,
                    // which validates the token remotely.
                    strConnectedUserId = token.trim();
                    callback.onSuccess(strConnectedUserId);
                }
            }
        });
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        mReceiveMessageListener = listener;
    }

    /**
     * 收到一条消息 (代替融云服务器推送), 返回监听器的结果
     */
    public static boolean receiveMessage(Message message, int left) {
        return mReceiveMessageListener != null && mReceiveMessageListener.onReceived(message, left);
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        mUserInfoProvider = provider;
    }

    public RongIMClientWrapper getRongIMClient() {
        return mClientWrapper;
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        // Only records the arguments, whereas RongCloud opens the chat screen.
        mPrivateChatContext = context;
        strPrivateChatTargetId = targetUserId;
        strPrivateChatTitle = title;
    }

    public void startConversationList(Context context) {
        mConversationListContext = context;
    }
}
