/*
 * Checks the pocket watcher, which uses the proximity sensor. Covering the sensor for 1400 ms arms
 * the watcher, and uncovering it afterwards starts the alarm. Also checks the pocket screen's
 * switches and rating dialog. Finally, it checks that a watcher which ends restarts the watchers
 * whose auto switch is on.
 */
package com.alsatra.antitheft.service;

import static org.junit.Assert.*;

import android.hardware.Sensor;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.PocketActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Pocket alarm (PocketActivity, PocketService) and the restart of enabled watchers when one ends. */
public class PocketServiceTest extends WatcherTestBase {

    void startPocket() {
        // A proximity sensor with range 5, so sense(0f) reads as covered and sense(5f) as
        // uncovered.
        addSensor(Sensor.TYPE_PROXIMITY, 5f);
        Robolectric.buildService(PocketService.class).create().startCommand(0, 1);
    }

    @Test
    public void coveredFor1400msThenUncoveredStartsAlarm() {
        startPocket();
        sense(0f);
        idle(1400);
        assertTrue(playing());
        sense(5f);
        assertEquals(List.of("MyService"), started());
    }

    @Test
    public void uncoveredBefore1400msStartsNothing() {
        startPocket();
        sense(0f);
        // Uncovering at 1300 ms, before arming, cancels the pending timer, so no later arm or
        // alarm follows.
        idle(1300);
        sense(5f);
        assertEquals(List.of(), started());
        idle(200);
        assertFalse(playing());
        sense(5f);
        assertEquals(List.of(), started());
    }

    @Test
    public void pocketScreenAsksForARatingUntilRated() {
        PocketActivity a = Robolectric.buildActivity(PocketActivity.class).setup().get();
        // Runs queued main-looper work so the dialog is in place before it is looked up.
        idle(0);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
        // hadRated is stored in the application's plain preferences, not in the device-protected
        // store.
        app.getSharedPreferences("sharedTrack", 0).edit().putBoolean("hadRated", true).commit();
        a = Robolectric.buildActivity(PocketActivity.class).setup().get();
        idle(0);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("RatingDialog"));
    }

    @Test
    public void switchesStartServiceAndAutoKeepsItOn() {
        PocketActivity a = Robolectric.buildActivity(PocketActivity.class).setup().get();
        SwitchCompat master = a.findViewById(R.id.POCKET_TURN_ON_OFF_SWITCH);
        SwitchCompat auto = a.findViewById(R.id.autoPocketSwitch);
        master.setChecked(true);
        assertEquals(List.of("PocketService"), started());
        running(PocketService.class);
        auto.setChecked(true);
        assertTrue(prefs.getBoolean("switchAutoPocket", false));
        // With auto on, the master switch refuses to turn off and a toast gives the reason.
        master.setChecked(false);
        assertTrue(master.isChecked());
        assertEquals(app.getString(R.string.turn_off_auto_pocket_detection), ShadowToast.getTextOfLatestToast());
        auto.setChecked(false);
        assertFalse(prefs.getBoolean("switchAutoPocket", true));
        assertFalse(master.isChecked());
        assertEquals("PocketService", stopped());
    }

    /** ServiceStarter: an ending watcher starts each watcher whose auto switch is on, and only those. */
    @Test
    public void endingWatcherRestartsEnabledWatchers() {
        prefs.edit().putBoolean("switchAutoPocket", true).putBoolean("switchAutoMotion", true).commit();
        Robolectric.buildService(PocketService.class).create().startCommand(0, 1).destroy();
        // Order matters here: PocketService starts first, then SensorService for the motion
        // switch.
        assertEquals(List.of("PocketService", "SensorService"), started());
        // Clears the pocket and motion flags, so only the charger and headset watchers should come
        // back.
        prefs.edit().clear().putBoolean("switchAutoCharger", true).putBoolean("switchAutoHeadset", true).commit();
        Robolectric.buildService(ChargeService.class).create().startCommand(0, 1).destroy();
        assertEquals(List.of("ChargeService", "HeadsetService"), started());
    }
}
