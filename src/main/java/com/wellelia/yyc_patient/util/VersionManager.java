/*
 * Reads the installed app's version name from the package manager, returning "" when this package
 * cannot be found.
 */
package com.wellelia.yyc_patient.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 版本信息
 */
public class VersionManager {

    /**
     * 获取当前版本名（AndroidManifest的versionName，如"1.0.0"）
     */
    public static String getVersion(Context context) {
        try {
            // Flag 0 asks only for the basic package info, which already includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
