// Stand-in for RongCloud's RongIMClientWrapper (not served by any registry): keeps the connection status listener so a test can report a status.
package io.rong.imkit;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

public class RongIMClientWrapper {

    private static RongIMClient.ConnectionStatusListener mConnectionStatusListener;

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        mConnectionStatusListener = listener;
    }

    /**
     * 报告连接状态 (如 KICKED_OFFLINE_BY_OTHER_CLIENT: 账号在别处登录), 只有连上时状态为 CONNECTED
     */
    public static void reportConnectionStatus(ConnectionStatus status) {
        if (status != ConnectionStatus.CONNECTED) {
            RongIM.strConnectedUserId = null;
        }
        if (mConnectionStatusListener != null) {
            mConnectionStatusListener.onChanged(status);
        }
    }
}
