/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.wellelia.yyc_patient.util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogInfo {
    private static final String TAG = "yyc_patient";

    public static void test(String msg) {
        Log.d(TAG, msg);
    }
}
