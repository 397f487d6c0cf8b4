package com.wellelia.yyc_patient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellelia.yyc_patient.activity.MyApplication;
import com.wellelia.yyc_patient.util.TaskManager;
import com.wellelia.yyc_patient.weight.myDialog.OrderDateDialog;
import com.wellelia.yyc_patient.weight.myView.wheelView.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric against the stand-in server: each test gets a fresh server and
 * reaches its screens as the app does, from EntranceActivity on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    private HttpServer troubled;

    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /** screens left open stop listening on the shared event bus, requests still waiting are dropped */
    @After
    public void stopServer() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (Activity activity : new ArrayList<Activity>(TaskManager.getListRunningContenx())) {
            TaskManager.unRegisterContext(activity);
        }
        MyApplication.getQueueInstance().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        server.stop();
        if (troubled != null) {
            troubled.stop(0);
        }
    }

    /** from now on every address answers with this JSON, as a server in trouble does */
    protected void answerEverythingWith(final String json) throws IOException {
        troubled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        troubled.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = json.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        troubled.start();
        System.setProperty("http.proxyPort", String.valueOf(troubled.getAddress().getPort()));
    }

    /** the addresses of the requests whose answers the app has been handed from now on */
    protected List<String> answered() {
        final List<String> urls = new ArrayList<String>();
        MyApplication.getQueueInstance().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                urls.add(request.getUrl());
            }
        });
        return urls;
    }

    /** the saved profile of the seeded user, as a login leaves it (MyApplication reads it back on start) */
    protected void saveSeededLogin() throws Exception {
        JSONObject user = server.store.find("users", "uid", 1);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.wellelia.yyc_patient", Context.MODE_PRIVATE).edit()
                .putString("token", user.getString("token")).putInt("uid", 1)
                .putString("phoneNumber", user.getString("tel")).putString("rongToken", user.getString("rongToken"))
                .putString("personName", user.getString("name")).putInt("score", user.getInt("integral"))
                .commit();
        skipFirstRun();
        com.wellelia.yyc_patient.util.PersonalInfoHandler.readPersonalInfoFormCache(RuntimeEnvironment.getApplication());
    }

    /** a second launch: the first-run pages were seen */
    protected void skipFirstRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.wellelia.yyc_patient", Context.MODE_PRIVATE).edit()
                .putInt("app_flag", 1).putString("version", "1.0").commit();
    }

    /** runs the main looper until the condition holds: the server answers on Volley's threads */
    protected void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** the activity that the given one started last, created and shown */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** launches the app as the launcher does and follows it to the main screen */
    protected Activity launch() throws Exception {
        final Activity entrance = Robolectric.buildActivity(com.wellelia.yyc_patient.activity.EntranceActivity.class).setup().get();
        waitUntil(new Condition() {
            public boolean holds() {
                return entrance.isFinishing();
            }
        });
        return next(entrance);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** the homepage, once the server's experts are in it */
    protected void waitForHomepage(final Activity main) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                LinearLayout experts = (LinearLayout) main.findViewById(R.id.ll_expert_layout);
                return experts != null && experts.getChildCount() == 3;
            }
        });
    }

    /** the dialog of that class, once it shows */
    protected Dialog waitForDialog(final Class<? extends Dialog> cls) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return cls.isInstance(dialog) && dialog.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** the second day the time dialog offers (tomorrow, or the day after late in the day), its first hour */
    protected void chooseTomorrowsFirstHour(Activity submit) throws Exception {
        click(submit, R.id.rl_choose_visit_time);
        Dialog dates = waitForDialog(OrderDateDialog.class);
        ((WheelView) dates.findViewById(R.id.wv_day)).setCurrentItem(1);
        dates.findViewById(R.id.btn_confirm_btn).performClick();
    }

    /** the control showing the text (controls bound by android:onClick have no id) */
    protected View button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        return null;
    }

    /** the simple name of the screen an intent opens */
    protected static String name(Intent intent) {
        String cls = intent.getComponent().getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
