/*
 * Tests the noise watcher with two custom shadows. Mic lets a test set the microphone's amplitude
 * and make prepare() fail. Widgets passes provider-wide widget updates on to each placed widget,
 * so its picture can be read. NoiseService reads its sensitivity and delay from the
 * device-protected "sharedTrack" preferences. It samples the amplitude while the main looper is
 * idled and starts MyService once the level passes the chosen threshold.
 */
package com.alsatra.antitheft.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import androidx.appcompat.widget.SwitchCompat;
import com.alsatra.antitheft.R;
import com.alsatra.antitheft.TestSupport;
import com.alsatra.antitheft.activities.NoiseDetectorActivity;
import com.alsatra.antitheft.utils.NewAppWidget;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Noise alarm: the screen's settings, the service's delay and thresholds, the widget picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NoiseServiceTest.Mic.class, NoiseServiceTest.Widgets.class})
public class NoiseServiceTest {
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * The value every getMaxAmplitude() call returns.
         */
        static int amplitude;
        static boolean busy;
        /**
         * The last recorder prepared, kept so a test can check its state afterwards.
         */
        static Mic last;
        @Implementation protected int getMaxAmplitude() { return amplitude; }
        @Implementation protected void prepare() {
            // Recorded before the throw, so a recorder whose prepare() failed can still be
            // inspected.
            last = this;
            if (busy) throw new IllegalStateException("busy");
            super.prepare();
        }
    }

    /** Forwards provider-wide updates to the provider's widgets, as the system does. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        /**
         * Sends an update addressed to the provider to all of that provider's widget ids, so
         * getViewFor(id) sees it.
         */
        @Implementation protected void updateAppWidget(ComponentName c, RemoteViews v) { updateAppWidget(getAppWidgetIds(c), v); }
    }

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0);

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void screenStoresSettingsAndSwitchStartsService() {
        NoiseDetectorActivity a = Robolectric.buildActivity(NoiseDetectorActivity.class).setup().get();
        // The radio buttons store exclusive flags: choosing one clears the flag of the one chosen
        // before.
        a.findViewById(R.id.hight_radio).performClick();
        assertTrue(prefs.getBoolean("isHight", false));
        a.findViewById(R.id.low_radio).performClick();
        assertTrue(prefs.getBoolean("isLow", false) && !prefs.getBoolean("isHight", true));
        a.findViewById(R.id.medium_radio).performClick();
        assertTrue(prefs.getBoolean("isMedium", false) && !prefs.getBoolean("isLow", true));
        ((SeekBar) a.findViewById(R.id.noise_delay)).setProgress(7);
        // The seek bar position is stored unchanged as the noise delay.
        assertEquals(7, prefs.getLong("noiseDelay", 0));
        ((SwitchCompat) a.findViewById(R.id.NOISE_TURN_ON_OFF_SWITCH)).setChecked(true);
        assertEquals(NoiseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loudNoiseAfterDelayStartsAlarmOnceAndWidgetTurnsOrangeThenGreen() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewAppWidget.class, R.layout.new_app_widget);
        prefs.edit().putLong("noiseDelay", 2).commit();
        Mic.amplitude = 3100;
        // Two start commands still yield only one alarm start below.
        ServiceController<NoiseService> c = Robolectric.buildService(NoiseService.class).create().startCommand(0, 1).startCommand(0, 2);
        // The widget turns orange as soon as the service starts.
        assertEquals(R.drawable.noise_orange, noisePicture(id));
        // With noiseDelay 2 and a loud microphone, nothing has started at 2200 ms and the alarm
        // has started by 2400 ms.
        idle(2200);
        assertNull(shadowOf(app).getNextStartedService());
        idle(200);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        TestSupport.running(MyService.class);
        // While MyService runs, the still loud microphone starts nothing further.
        idle(900);
        assertNull(shadowOf(app).getNextStartedService());
        c.destroy();
        // Destroying the service turns the widget picture green.
        assertEquals(R.drawable.noise_green, noisePicture(id));
    }

    /** A busy microphone: the recorder is released, the failure shown, and no alarm starts. */
    @Test
    public void busyMicIsReleasedAndStartsNoAlarm() {
        Mic.busy = true;
        Mic.amplitude = 30000;
        ServiceController<NoiseService> c = Robolectric.buildService(NoiseService.class).create().startCommand(0, 1);
        idle(1000);
        // Cleared before the assertions, so a failing assertion cannot leave later tests with a
        // busy microphone.
        Mic.busy = false;
        assertEquals("ERROR !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // Release is checked on the recorder whose prepare() threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
        c.destroy();
    }

    int noisePicture(int id) {
        ImageView v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.iv_noise_widget);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** level = 20*log10(amp/2700): high -28 dB, medium 1 dB, low 10 dB. */
    @Test
    public void eachSensitivityTriggersOnlyAboveItsThreshold() {
        // Worked values for the high threshold of -28 dB: 100 gives about -28.6 dB and 120 about
        // -27.0 dB. For medium at 1 dB: 2700 gives 0 dB and 3100 about 1.2 dB. For low at 10 dB:
        // 8000 gives about 9.4 dB and 9000 about 10.5 dB.
        assertThreshold("isHight", 100, 120);
        assertThreshold("isMedium", 2700, 3100);
        assertThreshold("isLow", 8000, 9000);
    }

    void assertThreshold(String key, int below, int above) {
        // Clears every setting, so only the chosen sensitivity flag is set and no delay is stored.
        prefs.edit().clear().putBoolean(key, true).commit();
        Mic.amplitude = below;
        ServiceController<NoiseService> c = Robolectric.buildService(NoiseService.class).create().startCommand(0, 1);
        // 400 ms at the quiet amplitude must start nothing; after the switch to the loud one, 300
        // ms is enough for a start.
        idle(400);
        assertNull(key, shadowOf(app).getNextStartedService());
        Mic.amplitude = above;
        idle(300);
        assertNotNull(key, shadowOf(app).getNextStartedService());
        c.destroy();
    }
}
