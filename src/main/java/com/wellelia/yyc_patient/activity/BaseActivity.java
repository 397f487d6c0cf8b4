/*
 * Base for the app's screens: on creation each instance is added to TaskManager and registered on
 * the default EventBus, and on destruction both are undone in reverse order before the framework
 * teardown. Subclasses call setContentView and then their own setTitleView, and override
 * onEventMainThread to react to NotifyEvent posts.
 */
package com.wellelia.yyc_patient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.wellelia.yyc_patient.event.NotifyEvent;
import com.wellelia.yyc_patient.util.TaskManager;

import de.greenrobot.event.EventBus;

/**
 * 所有页面的基类：登记到TaskManager（供returnHomepage关闭），注册EventBus，提供toast、findView等公共方法
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskManager.registerContext(this);
        // The empty onEventMainThread below gives every subclass at least one subscriber method,
        // which EventBus 2 requires for register to succeed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy means TaskManager no longer holds this instance
        // once the framework tears it down.
        TaskManager.unRegisterContext(this);
        // 子类可能已自行注销
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * 设置标题栏，由子类覆盖
     */
    void setTitleView() {
    }

    /**
     * 接收事件，由需要的子类覆盖
     */
    public void onEventMainThread(NotifyEvent event) {
    }

    /**
     * 标题栏返回（布局中 android:onClick="finish"）
     */
    public void finish(View view) {
        // Layouts can name "finish" in android:onClick only because this overload is public and
        // takes a single View.
        finish();
    }

    public void toastInfo(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is assigned, not here.
        return (T) findViewById(id);
    }
}
