/*
 * Startup screen that fetches the server base address as plain text, stores it with
 * Url.setBaseUrl, and then opens either the new-features screen or the main screen before
 * finishing itself. The fetch is scheduled in onStart through the handler and cancelled in onStop.
 * A failed fetch shows a network-error dialog, whose reConnect retries the fetch and whose
 * exitProgram closes the screen. Launch state is kept in SharedPreferences named after the
 * package, under app_flag and version.
 */
package com.wellelia.yyc_patient.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.InstrumentedActivity;

import com.wellelia.yyc_patient.R;
import com.wellelia.yyc_patient.api.INetworkError;
import com.wellelia.yyc_patient.api.IStringRequestResponse;
import com.wellelia.yyc_patient.config.Url;
import com.wellelia.yyc_patient.net.RequestUrl;
import com.wellelia.yyc_patient.util.PageJumpingManager;
import com.wellelia.yyc_patient.util.VersionManager;
import com.wellelia.yyc_patient.weight.myDialog.NetworkErrorDialog;

import java.util.HashMap;

public class EntranceActivity extends InstrumentedActivity implements INetworkError,
        IStringRequestResponse {
    /**
     * Sends the address request; the result returns through onSuccess(String) or onFailed.
     */
    private RequestUrl mRequestUrl = RequestUrl.getInstance();
    private NetworkErrorDialog dlgNetworkErrorDialog;
    private static final int GET_URL_FAILED = 0;
    /**
     * Turns GET_URL_FAILED into showing the network-error dialog from the handler's thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case GET_URL_FAILED:
                    dlgNetworkErrorDialog.show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_page);
    }

    @Override
    public void onStart() {
        super.onStart();
        initNetworkErrorDialog();
        // The post is delayed 1000 ms and the runnable then sleeps another 1000 ms, so the fetch
        // starts about two seconds after onStart.
        handler.postDelayed(queryUrlThread, 1000);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null drops the pending fetch runnable and any queued failure message, so nothing
        // fires while the screen is stopped; onStart rebuilds the dialog and schedules the fetch
        // again.
        handler.removeCallbacksAndMessages(null);
        if (dlgNetworkErrorDialog != null && dlgNetworkErrorDialog.isShowing()) {
            dlgNetworkErrorDialog.dismiss();
        }
    }

    private void initNetworkErrorDialog() {
        // Stretches the dialog to full screen width, with its height fitting its content.
        dlgNetworkErrorDialog = new NetworkErrorDialog(this, this);
        Window dialogWindow = dlgNetworkErrorDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Runs on the handler's thread after the posted delay, then starts the request.
     */
    Runnable queryUrlThread = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            queryUrl();
        }
    } ;

    private void queryUrl(){
        HashMap<String, String> map = new HashMap<>();
            // Sent with an empty parameter map.
            mRequestUrl.request("http://appconfig.example/formalServer.txt", map, this);
    }

    /**
     * enterProgram:(进入程序). <br/>
     */
    private void enterProgram() {
        // 获取SharedPreferences对象
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);
        // 存入数据
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 判断程序是否第一次运行
        int flag = sharedPreferences.getInt("app_flag", 0);

        // 判断是否是新版本
        String version = VersionManager.getVersion(getApplicationContext());
        // versionOld is "" when no version has been stored yet. Example: stored "1.0" with current
        // "1.1" opens new features and stores "1.1"; a first run (app_flag 0) sets both app_flag
        // and version.
        String versionOld = sharedPreferences.getString("version", "");
        // 第一次运行,进入新特性界面
        if (flag == 0) {
            // 直接进入新特性界面
            PageJumpingManager.jumpAnyWay(this, NewFeaturesActivity.class);
            // 将程序标志置为非第一次运行
            editor.putInt("app_flag", 1);
            // Storing the version on a first run stops the next launch from being treated as a
            // version change.
            editor.putString("version", version);
            editor.commit();
        }// 再次，判断是否是新版本
        else if (!version.equals(versionOld)) {
            // The version changed since the last stored launch, so the new-features screen is
            // shown again.
            PageJumpingManager.jumpAnyWay(this, NewFeaturesActivity.class);
            editor.putString("version", version);
            editor.commit();
        } else {// 直接进入主界面
            // Same version as before, so it goes straight to the main screen and writes nothing to
            // the preferences.
            PageJumpingManager.jumpAnyWay(this, MainActivity.class);
        }
        // 将入口界面从任务栈中移除。
        EntranceActivity.this.finish();
    }

    /**
     * The base address is stored before navigating, so screens opened afterwards build their
     * requests on it.
     */
    @Override
    public void onSuccess(String response) {
       // 设置url
        Url.setBaseUrl(response);
        // 进入程序
        enterProgram();
    }

    /**
     * The failure is posted to the handler, which shows the error dialog.
     */
    @Override
    public void onFailed() {
        // post 失败消息
        handler.sendEmptyMessage(GET_URL_FAILED);
    }

    /**
     * Called from the network-error dialog to retry right away, without the startup delay.
     */
    @Override
    public void reConnect() {
        // 重新请求网址
        queryUrl();
    }

    /**
     * Called from the network-error dialog; finishing the entrance screen closes it without
     * opening any other screen.
     */
    @Override
    public void exitProgram() {
        // 退出
        EntranceActivity.this.finish();
    }

}
