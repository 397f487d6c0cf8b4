/*
 * Launches the app under Robolectric against a freshly started StubServer and follows it screen by
 * screen, printing each screen's visible text. For up to 30 seconds it idles the main looper in
 * 100 ms steps. Each activity the current one starts is built from its intent, printed, and has
 * btn_enter_main clicked when that button exists. The loop ends once ll_expert_layout holds any
 * child. print walks the decor view through collect, which recurses depth first and gathers every
 * non-empty TextView in layout order.
 */
package com.wellelia.yyc_patient;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_patient.activity.EntranceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric is the host. It starts the stand-in server, launches
 * EntranceActivity and follows each screen the app opens until the homepage is filled from the
 * server, printing each screen's text. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        Activity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        print(activity);
        // Wall-clock deadline: a run that never reaches a filled homepage stops after 30 s instead
        // of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Reading the next started intent consumes it, so each started screen is built once.
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The class name comes from the intent's component, and the intent itself is
                // passed on so the new screen sees its extras.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                print(activity);
                View start = activity.findViewById(R.id.btn_enter_main);
                if (start != null) {
                    start.performClick();
                }
            }
            LinearLayout experts = (LinearLayout) activity.findViewById(R.id.ll_expert_layout);
            if (experts != null && experts.getChildCount() > 0) {
                // A screen opened in this same step was already printed, so it is printed again
                // only when the experts arrived later.
                if (next == null) {
                    print(activity);
                }
                break;
            }
        }
        server.stop();
    }

    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so no descendant of it is visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
