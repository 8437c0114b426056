/*
 * Base for Robolectric watcher tests. It gives each test the app's device-protected prefs and
 * captures the shadow of each MediaPlayer the code creates. It also drains the services the app
 * started or stopped, sends sensor events and moves the paused main looper's clock. A test must
 * call addSensor before sense, and must let the code create a player before calling playing.
 */
package com.alsatra.antitheft.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.alsatra.antitheft.TestSupport;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up for the watcher tests: prefs, media, running services, started services, sensors, time. */
@RunWith(RobolectricTestRunner.class)
public abstract class WatcherTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Device-protected storage is readable before the user first unlocks the device; mode 0 is
     * MODE_PRIVATE.
     */
    final SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0);
    ShadowMediaPlayer player;
    Sensor sensor;

    @Before
    public void media() {
        // Every data source gets a 1000 ms length and no prepare delay, so players can be prepared
        // and started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps only the last player created; player stays null, and playing() throws, until the
        // code creates one.
        ShadowMediaPlayer.setCreateListener((p, s) -> player = s);
    }

    boolean playing() {
        return player.getState() == ShadowMediaPlayer.State.STARTED;
    }

    void running(Class<?>... services) {
        TestSupport.running(services);
    }

    List<String> started() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the queue, so a later call of
        // started() returns only services started since.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The greedy pattern strips everything up to the last dot. For example,
            // com.alsatra.antitheft.service.NoiseService started with action A gives
            // "NoiseService:A", and without an action just "NoiseService".
            names.add(i.getComponent().getClassName().replaceAll(".*\\.", "") + (i.getAction() == null ? "" : ":" + i.getAction()));
        }
        return names;
    }

    String stopped() {
        // Takes one stopped service per call, oldest first, and gives null once none is left.
        Intent i = shadowOf(app).getNextStoppedService();
        return i == null ? null : i.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    void addSensor(int type, float maxRange) {
        // The sensor is kept in the field because sense sends its events from it, so only the last
        // added sensor gets events.
        sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setMaximumRange(maxRange);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
    }

    void sense(float... values) {
        // Every event carries the same timestamp, 1.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    void idle(long ms) {
        // Runs the main-looper tasks that fall due as the clock moves by ms. For example,
        // idle(999) leaves a task posted for 1000 ms still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
