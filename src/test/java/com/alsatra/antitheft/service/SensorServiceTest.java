/*
 * Checks the motion watcher on the accelerometer. Once the phone lies still long enough, the
 * watcher is armed, which playing() reports, and the next movement starts the alarm. The wait
 * lasts motionDelaySec seconds with Auto Motion on and 1300 ms without it. Movement during the
 * wait cancels it, and only a new flat rest starts the wait again.
 */
package com.alsatra.antitheft.service;

import static org.junit.Assert.*;

import android.hardware.Sensor;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.MotionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Motion alarm: MotionActivity and SensorService. */
public class SensorServiceTest extends WatcherTestBase {

    MotionActivity screen() {
        return Robolectric.buildActivity(MotionActivity.class).setup().get();
    }

    ServiceController<SensorService> startMotion() {
        // An accelerometer with range 20, which covers the readings used by flat() and move().
        addSensor(Sensor.TYPE_ACCELEROMETER, 20f);
        return Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
    }

    void flat() {
        // Nearly level with about one g on z, which counts as lying still.
        sense(0.5f, -0.5f, 9.81f);
    }

    void move() {
        // A push of 5 on x, far beyond the small tilt in flat(), which counts as movement.
        sense(5f, 0f, 9.81f);
    }

    @Test
    public void autoMotionArmsAfterScreenDelayThenMovementStartsAlarm() {
        MotionActivity a = screen();
        ((SeekBar) a.findViewById(R.id.motion_delay_seek)).setProgress(5);
        ((SwitchCompat) a.findViewById(R.id.autoMotionSwitch)).setChecked(true);
        // Seek bar position 5 is stored as a 5 second delay, and the auto switch starts the
        // service.
        assertEquals(5, prefs.getLong("motionDelaySec", 0));
        assertTrue(started().contains("SensorService"));
        startMotion();
        flat();
        idle(5000);
        assertTrue(playing());
        move();
        assertEquals(List.of("MyService"), started());
    }

    /** Movement before the delay ends cancels the arming; a new flat rest arms again. */
    @Test
    public void movementBeforeArmingCancelsIt() {
        prefs.edit().putBoolean("switchAutoMotion", true).putLong("motionDelaySec", 5).commit();
        startMotion();
        flat();
        // Moving at 4900 ms, just before the 5000 ms arm, cancels it; another move 1000 ms later
        // still starts nothing.
        idle(4900);
        move();
        idle(1000);
        move();
        assertEquals(List.of(), started());
        assertFalse(playing());
        flat();
        idle(5000);
        move();
        assertEquals(List.of("MyService"), started());
    }

    /** A repeated start keeps the pending arm, so movement still cancels it. */
    @Test
    public void repeatedStartKeepsTheArmThatMovementCancels() {
        prefs.edit().putBoolean("switchAutoMotion", true).putLong("motionDelaySec", 5).commit();
        ServiceController<SensorService> c = startMotion();
        flat();
        // A second start while the arm is pending must keep that arm rather than begin another;
        // otherwise the move below could not cancel it.
        c.startCommand(0, 2);
        move();
        idle(5000);
        move();
        assertEquals(List.of(), started());
    }

    /** Without Auto Motion too, movement cancels the arming; a stopped service's countdown plays nothing. */
    @Test
    public void withoutAutoMotionMovementCancelsArmingAndStopEndsIt() {
        ServiceController<SensorService> c = startMotion();
        flat();
        // Moving at 1000 ms cancels the 1300 ms arm, so nothing is playing 400 ms later.
        idle(1000);
        move();
        idle(400);
        assertFalse(playing());
        move();
        assertEquals(List.of(), started());
        flat();
        // Destroying the service during the countdown cancels it: 1300 ms later nothing plays.
        c.destroy();
        idle(1300);
        assertFalse(playing());
    }

    @Test
    public void withoutAutoMotionArmsAfter1300ms() {
        startMotion();
        flat();
        // Still unarmed at 1200 ms; the arm comes at 1300 ms.
        idle(1200);
        assertFalse(playing());
        idle(100);
        assertTrue(playing());
        move();
        assertEquals(List.of("MyService"), started());
    }

    @Test
    public void switchesStartAndStopSensorService() {
        MotionActivity a = screen();
        SwitchCompat master = a.findViewById(R.id.MOTION_TURN_ON_OFF_SWITCH);
        SwitchCompat auto = a.findViewById(R.id.autoMotionSwitch);
        ((SeekBar) a.findViewById(R.id.motion_delay_seek)).setProgress(0);
        // Position 0 is stored as one second, the shortest delay.
        assertEquals(1, prefs.getLong("motionDelaySec", 0));
        master.setChecked(true);
        assertEquals(List.of("SensorService"), started());
        running(SensorService.class);
        master.setChecked(false);
        assertEquals("SensorService", stopped());
        master.setChecked(true);
        auto.setChecked(true);
        assertEquals(List.of(), started());
        // With auto on, the master switch stays checked and a toast gives the reason.
        master.setChecked(false);
        assertTrue(master.isChecked());
        assertEquals(app.getString(R.string.turn_off_auto_motion_detection), ShadowToast.getTextOfLatestToast());
        auto.setChecked(false);
        assertFalse(prefs.getBoolean("switchAutoMotion", true));
        assertFalse(master.isChecked());
        assertEquals("SensorService", stopped());
    }
}
