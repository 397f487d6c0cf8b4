// Stand-in for JPush's JPushInterface (not served by any registry): push state kept in memory, no push service.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.UUID;

/**
 * init makes a random registration ID locally and at once, whereas JPush gets one from its server;
 * setDebugMode is ignored.
 */
public class JPushInterface {

    private static boolean booPushStopped = false;
    private static String strRegistrationId = "";

    public static void setDebugMode(boolean debug) {
    }

    /**
     * 初始化时注册本机, 得到注册ID
     */
    public static void init(Context context) {
        if (strRegistrationId.equals("")) {
            strRegistrationId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * 未初始化时为空串
     */
    public static String getRegistrationID(Context context) {
        return strRegistrationId;
    }

    public static void stopPush(Context context) {
        booPushStopped = true;
    }

    public static void resumePush(Context context) {
        booPushStopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return booPushStopped;
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
