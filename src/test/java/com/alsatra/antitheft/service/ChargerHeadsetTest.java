/*
 * Checks the charger and headset watchers end to end. The screen's switches start a service or
 * refuse to stop it. Broadcasts sent through the application reach the receivers those services
 * register. Plugging in arms a watcher, which playing() reports, and the next unplug starts the
 * alarm, which started() records as "MyService:charge".
 */
package com.alsatra.antitheft.service;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.ChargerHeadsetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Charger and headset alarms: ChargerHeadsetActivity, ChargeService, HeadsetService. */
public class ChargerHeadsetTest extends WatcherTestBase {

    /**
     * The boolean extra picks which watcher the shared screen controls; the tests pass "charging"
     * or "headset".
     */
    ChargerHeadsetActivity screen(String extra) {
        return Robolectric.buildActivity(ChargerHeadsetActivity.class,
                new Intent(app, ChargerHeadsetActivity.class).putExtra(extra, true)).setup().get();
    }

    ServiceController<ChargeService> charge() {
        // Creates the service and sends one start command with flags 0 and start id 1.
        return Robolectric.buildService(ChargeService.class).create().startCommand(0, 1);
    }

    void power(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcast delivery is queued on the main looper. Idling for zero time runs it before the
        // test checks the result.
        idle(0);
    }

    void headset(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle(0);
    }

    @Test
    public void chargerSwitchOnThenPlugAndUnplugStartsAlarm() {
        ((SwitchCompat) screen("charging").findViewById(R.id.TURN_ON_OFF_SWITCH)).setChecked(true);
        assertEquals(List.of("ChargeService"), started());
        charge();
        power(Intent.ACTION_POWER_CONNECTED);
        assertTrue(playing());
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(List.of("MyService:charge"), started());
    }

    /** Unplug needs a charge seen (plug or sticky battery state), counts once, and not while the alarm runs. */
    @Test
    public void unplugCountsOnlyAfterChargeSeen() {
        // This first service has seen no charge, neither a plug event nor a sticky battery state,
        // so its unplug is ignored.
        ServiceController<ChargeService> first = charge();
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(List.of(), started());
        first.destroy();
        // A sticky battery broadcast reporting AC power lets the next service learn at creation
        // that the phone is charging, without any plug event.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        charge();
        power(Intent.ACTION_POWER_DISCONNECTED);
        // Two unplugs give a single alarm start, so one seen charge is used up by the first
        // unplug.
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(List.of("MyService:charge"), started());
        // With the alarm marked as running, a fresh plug and unplug start nothing more.
        running(MyService.class);
        power(Intent.ACTION_POWER_CONNECTED);
        power(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(List.of(), started());
    }

    @Test
    public void chargerMasterSwitchStopsServiceUnlessAutoOn() {
        ChargerHeadsetActivity a = screen("charging");
        SwitchCompat master = a.findViewById(R.id.TURN_ON_OFF_SWITCH);
        master.setChecked(true);
        running(ChargeService.class);
        master.setChecked(false);
        assertEquals("ChargeService", stopped());
        master.setChecked(true);
        assertEquals(List.of("ChargeService"), started());
        ((SwitchCompat) a.findViewById(R.id.autoChargerSwitch)).setChecked(true);
        assertTrue(prefs.getBoolean("switchAutoCharger", false));
        master.setChecked(false);
        assertTrue(master.isChecked());
        assertEquals(app.getString(R.string.turn_off_auto_headset_detection), ShadowToast.getTextOfLatestToast());
        assertNull(stopped());
    }

    @Test
    public void headsetPlugThenUnplugStartsAlarm() {
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1);
        headset(1);
        assertTrue(playing());
        headset(0);
        assertEquals(List.of("MyService:charge"), started());
    }

    @Test
    public void repeatedHeadsetStartLeavesNoReceiverAfterStop() {
        // Two starts followed by a destroy must leave no receiver registered; otherwise the plug
        // and unplug below would still start an alarm.
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        // Drains the starts recorded so far, so the final check counts only what the broadcasts
        // cause.
        started();
        headset(1);
        headset(0);
        assertEquals(List.of(), started());
    }

    @Test
    public void headsetUnplugWithoutPlugOnlyToasts() {
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1);
        // An unplug with no earlier plug raises no alarm; the service only asks for the earphone
        // to be plugged in.
        headset(0);
        assertEquals(List.of(), started());
        assertEquals(app.getString(R.string.plug_your_earphone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headsetAutoSwitchStoresFlagAndKeepsMasterOn() {
        ChargerHeadsetActivity a = screen("headset");
        SwitchCompat master = a.findViewById(R.id.TURN_ON_OFF_SWITCH);
        SwitchCompat auto = a.findViewById(R.id.autoHeadsetSwitch);
        auto.setChecked(true);
        assertTrue(prefs.getBoolean("switchAutoHeadset", false));
        assertTrue(master.isChecked());
        assertEquals("HeadsetService", started().get(0));
        running(HeadsetService.class);
        master.setChecked(false);
        assertTrue(master.isChecked());
        assertEquals(app.getString(R.string.turn_off_auto_headset_detection), ShadowToast.getTextOfLatestToast());
        // Turning auto off also turns the master switch off and stops the service.
        auto.setChecked(false);
        assertFalse(prefs.getBoolean("switchAutoHeadset", true));
        assertFalse(master.isChecked());
        assertEquals("HeadsetService", stopped());
    }
}
