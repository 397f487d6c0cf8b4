// Stand-in for RongCloud's RongIMClient (not served by any registry): the callback and listener types the app implements.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    public enum ErrorCode {
        // 替身连接不会出错: 空token回调onTokenIncorrect
    }

    public interface ConnectCallback {
        void onTokenIncorrect();

        void onSuccess(String userId);

        void onError(ErrorCode errorCode);
    }

    public interface ConnectionStatusListener {

        enum ConnectionStatus {
            CONNECTED,
            DISCONNECTED,
            KICKED_OFFLINE_BY_OTHER_CLIENT
        }

        void onChanged(ConnectionStatus connectionStatus);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }
}
