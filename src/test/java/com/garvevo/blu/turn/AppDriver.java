/*
 * A JUnit rule that runs the app's activities on Robolectric the way the system would, keeping
 * them on a stack of controllers whose top is the screen the tests look at. before() clears the
 * statics a previous test leaves behind, launch() pushes the first activity, and after() tears
 * down whatever is still on the stack. Time moves only through run(), which idles the main looper
 * in 10 ms steps and calls follow() after each, where started activities are built and pushed and
 * finished ones popped. view() and click() always act on the top activity, so they follow whatever
 * run() last changed.
 */
package com.garvevo.blu.turn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleManager;
import common.util.AppManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Runs the app as Android would: the activities that it starts are launched, the ones it
 * finishes are closed, and the one below comes back.
 */
public class AppDriver extends ExternalResource {
    public Application app;
    /**
     * Controllers with the newest on top; top() reads only this deque.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive a test under Robolectric.
        BleManager.instance = null;
        // AppManager keeps its activity list in a private field, reached by reflection and emptied
        // so that activities from earlier tests are not in it.
        Field activities = AppManager.class.getDeclaredField("activities");
        activities.setAccessible(true);
        ((List<?>) activities.get(AppManager.getInstance())).clear();
    }

    @Override
    protected void after() {
        while (!stack.isEmpty()) {
            // Newest first, each one paused, stopped and destroyed, as the system would do.
            stack.pop().pause().stop().destroy();
        }
    }

    /**
     * Bluetooth on, permissions granted, and the app started.
     */
    public NewActivity launchReady() {
        Phone.bluetoothOn(app);
        Phone.grantPermissions(app);
        return launch();
    }

    public NewActivity launch() {
        // setup() creates, starts and resumes the activity; run(0) then follows anything it
        // started at once.
        stack.push(Robolectric.buildActivity(NewActivity.class).setup());
        run(0);
        return (NewActivity) top();
    }

    /**
     * Opens the scan screen, taps the first turntable found, and lets the operate screen ask
     * for its ranges.
     */
    public void connectFirstFound() {
        click(R.id.layoutCurDevice);
        run(1000);
        ((RecyclerView) view(R.id.rvScanedDevice)).getChildAt(0).performClick();
        run(2000);
    }

    public Activity top() {
        // Throws if nothing has been launched yet.
        return stack.peek().get();
    }

    public <T extends View> T view(int id) {
        // Null if the top activity has no view with that id; T is only inferred, so a wrong type
        // fails at the caller.
        return top().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        // Idles the looper without moving the clock, so work posted by the click runs and any
        // activity it starts or finishes is followed.
        run(0);
    }

    /**
     * Runs the main looper for that long, following the activities that start and finish.
     */
    public void run(long millis) {
        // Example: run(25) idles 10, 10 and 5 ms and follows after each step; run(0) skips the
        // loop. Short steps mean an activity started partway through is built within 10 ms, so its
        // own delayed work falls inside the same run.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
            follow();
        }
        // One more pass, so that run(0) also follows and idles.
        follow();
    }

    private void follow() {
        boolean changed = true;
        // Repeats until a pass changes nothing, since building or resuming an activity can start
        // or finish another.
        while (changed) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // The system's permission prompt: the test answers it.
                changed = true;
            } else if (next != null) {
                ActivityController<? extends Activity> below = stack.peek();
                // The order matches Android: the one below pauses, the new one is created and
                // resumed, and only then does the one below stop.
                below.pause();
                stack.push(Robolectric.buildActivity(activityClass(next), next).setup());
                below.stop();
                changed = true;
            } else if (stack.size() > 1 && top().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.pop();
                finished.pause();
                // The one below restarts and resumes before the finished one is stopped and
                // destroyed.
                stack.peek().restart().resume();
                finished.stop().destroy();
                changed = true;
            }
            // Runs what the lifecycle calls posted, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The text of each row that a list shows: its name and MAC.
     */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, not rows scrolled off the list; each row must
        // have both tvName and tvMac.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + " " + ((TextView) row.findViewById(R.id.tvMac)).getText());
        }
        return rows;
    }

    /**
     * The dialog shown last, whether or not it still shows.
     */
    public static Dialog dialog() {
        // Null if no dialog has been shown in the test.
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Loads the activity class named in the intent's component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
