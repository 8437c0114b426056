/*
 * Static helpers shared by the Robolectric tests, all acting on the one Application and its
 * shadows. The queue readers consume what they return, and touch drawing follows the digit layout
 * of PatternUtils. No helper keeps state of its own.
 */
package com.alsatra.antitheft;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps: prefs, running services, started/stopped components, time, patterns drawn by touch. */
public final class TestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Device-protected storage, so these prefs are separate from those of
        // app().getSharedPreferences("sharedTrack", 0).
        return app().createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0);
    }

    public static void running(Class<?>... services) {
        List<RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : services) {
            RunningServiceInfo info = new RunningServiceInfo();
            info.service = new ComponentName(app(), c);
            list.add(info);
        }
        // Replaces the whole list, so ServiceChecker.isServiceRunning sees exactly these classes;
        // no arguments means none are running.
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(list);
    }

    public static String stopped() {
        List<String> names = new ArrayList<>();
        // Drains the stopped-service queue, so a second call lists only newer stops; the result
        // looks like [ChargeService, MyService].
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) {
            names.add(simple(i));
        }
        return names.toString();
    }

    public static String next() {
        // Takes one entry from the started-activity queue.
        Intent i = shadowOf(app()).getNextStartedActivity();
        return i == null ? null : simple(i);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void draw(View view, String dots) {
        if (view.getWidth() == 0) {
            view.layout(0, 0, 300, 300);
        }
        // With the 300 by 300 fallback each cell is 100 square; digit 5 (row 1, column 2, as
        // PatternUtils numbers it) lands at x 250, y 150.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f, x = 0, y = 0;
        // Runs one step past the last digit: DOWN on the first dot, MOVE on each later one, then
        // UP at the last dot's point; an empty string sends only a DOWN at 0,0.
        for (int k = 0; k <= dots.length(); k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == dots.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (k < dots.length()) {
                int d = dots.charAt(k) - '0';
                x = (d % 3 + .5f) * w;
                y = (d / 3 + .5f) * h;
            }
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    private static String simple(Intent i) {
        String name = i.getComponent().getClassName();
        // Keeps the text after the last dot, so a nested class keeps its $ part.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
