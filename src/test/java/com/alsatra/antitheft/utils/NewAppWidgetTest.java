/*
 * Robolectric tests of NewAppWidget. Each round writes a password to prefs and marks services as
 * running, then creates a fresh widget and clicks its four buttons, noting which watcher each
 * click starts. With RECORD_AUDIO granted and a password set, every stopped watcher starts. A
 * running watcher, a missing permission for the noise button, or an empty password leaves a button
 * starting nothing.
 */
package com.alsatra.antitheft.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import com.alsatra.antitheft.R;
import com.alsatra.antitheft.TestSupport;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget binds each button to its watcher only under its code's conditions. */
@RunWith(RobolectricTestRunner.class)
public class NewAppWidgetTest {
    Application app = RuntimeEnvironment.getApplication();

    void setUp(String password, Class<?>... running) {
        // commit writes at once, so the value is in place before clicks creates the widget.
        app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0).edit().putString("password", password).commit();
        TestSupport.running(running);
    }

    /** Clicks each button of a fresh widget; the service each starts, "-" for none. */
    String clicks() {
        // A new widget on each call, so its buttons reflect the prefs and running services set
        // just before.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NewAppWidget.class, R.layout.new_app_widget);
        StringBuilder s = new StringBuilder();
        for (int b : new int[] {R.id.iv_pocket_widget, R.id.iv_motion_widget, R.id.iv_noise_widget, R.id.iv_charger_widget}) {
            // A button bound to no service starts nothing, so the next call of
            // getNextStartedService gives null and "-" is recorded.
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(b).performClick();
            Intent i = shadowOf(app).getNextStartedService();
            // getShortClassName gives the name relative to the package, such as
            // ".service.PocketService".
            s.append(i == null ? "-" : i.getComponent().getShortClassName()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void buttonsStartTheirStoppedWatchers() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setUp("1234");
        // Buttons are clicked in the order pocket, motion, noise, charger, so the motion button
        // maps to SensorService.
        assertEquals(".service.PocketService .service.SensorService .service.NoiseService .service.ChargeService", clicks());
    }

    @Test
    public void bindingFollowsRunningServicesPermissionAndPassword() {
        setUp("1234", PocketService.class, SensorService.class, NoiseService.class, ChargeService.class);
        assertEquals("- - - -", clicks());
        setUp("1234");
        // RECORD_AUDIO is not yet granted in this test, so only the noise button is left unbound.
        assertEquals(".service.PocketService .service.SensorService - .service.ChargeService", clicks());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With an empty password no button starts anything, even though RECORD_AUDIO is now
        // granted.
        setUp("", ChargeService.class);
        assertEquals("- - - -", clicks());
    }
}
