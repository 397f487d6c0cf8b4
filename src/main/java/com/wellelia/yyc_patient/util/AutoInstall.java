/*
 * Launches the system package installer for an APK file whose path was stored earlier. setUrl must
 * run before install, because install reads only the static path left by the latest setUrl call.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装下载好的安装包
 */
public class AutoInstall {
    private static String strUrl = "";

    /**
     * @param url 安装包的本地路径
     */
    public static void setUrl(String url) {
        strUrl = url;
    }

    public static void install(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(strUrl)), "application/vnd.android.package-archive");
        // NEW_TASK is required when the context passed in is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
