/*
 * Builds the process-wide services once in onCreate and exposes them through static getters. Those
 * getters return null until onCreate has run, so they are only usable from components started
 * after the application object. These are the Volley queue, the OSS client, the display metrics
 * and the application context. The last step reloads saved personal info, so screens opened
 * afterwards see the stored login state.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wellelia.yyc_patient.util.PersonalInfoHandler;

import java.util.regex.Pattern;

/**
 * 应用入口：网络请求队列、OSS客户端、屏幕参数，启动时初始化图片加载器并读回本地保存的个人信息
 */
public class MyApplication extends Application {

    /** OSS 地址与密钥（bucket 在调用处给出） */
    private static final String OSS_ENDPOINT = "http://oss-cn-hangzhou.aliyuncs.com";
    /**
     * Together with the secret below, passed to the plain-text credential provider that signs
     * every OSS request from getOssInstance.
     */
    private static final String OSS_ACCESS_KEY_ID = "YOUR_OSS_ACCESS_KEY_ID";
    private static final String OSS_ACCESS_KEY_SECRET = "YOUR_OSS_ACCESS_KEY_SECRET";

    private static Context context;
    private static RequestQueue requestQueue;
    private static OSSClient ossClient;
    private static DisplayMetrics displayMetrics;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored rather than this, so the static field ties no screen
        // to the process lifetime.
        context = getApplicationContext();
        displayMetrics = getResources().getDisplayMetrics();
        requestQueue = Volley.newRequestQueue(context);
        ossClient = new OSSClient(context, OSS_ENDPOINT,
                new OSSPlainTextAKSKCredentialProvider(OSS_ACCESS_KEY_ID, OSS_ACCESS_KEY_SECRET));
        // The image loader must be initialised before any displayImage call, such as the album
        // thumbnails.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        // 读回上次保存的登录信息
        PersonalInfoHandler.readPersonalInfoFormCache(context);
    }

    public static Context getContext() {
        return context;
    }

    public static RequestQueue getQueueInstance() {
        return requestQueue;
    }

    public static OSSClient getOssInstance() {
        return ossClient;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    /**
     * 是否全为数字
     */
    public static boolean isNumeric1(String str) {
        // The pattern uses "*", so an empty string returns true, while "12a" returns false.
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }
}
