/*
 * Exercises the pattern screens. The drawn pattern is kept in Paper's default book under
 * "pattern_code", and the on/off state in the "checkPattern" preference. PatternLock opened with
 * the "checkPattern" extra shows the set-pattern view with Save and Cancel. Opened without that
 * extra, and PatternLockFAT always, compares a drawn pattern with the stored one. Outcomes are
 * read through next(), stopped() and the latest toast.
 */
package com.alsatra.antitheft.activities;

import static com.alsatra.antitheft.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.MyService;
import com.alsatra.antitheft.service.SensorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

/** The pattern lock: switching it on in settings, drawing and saving one, unlocking with it. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    /**
     * Runs before and after every test, so each test starts with no stored pattern and leaves none
     * for the next.
     */
    @Before
    @After
    public void emptyPaper() {
        Paper.init(app());
        Paper.book().destroy();
    }

    private PatternLock setScreen() {
        // The boolean extra selects set-pattern mode; without it the screen tries to unlock
        // instead.
        Intent i = new Intent(app(), PatternLock.class).putExtra("checkPattern", true);
        return Robolectric.buildActivity(PatternLock.class, i).setup().get();
    }

    @Test
    public void drawnPatternReachesListenerAndSaveStoresIt() {
        PatternLock p = setScreen();
        View save = p.findViewById(R.id.saveBtn);
        // Save and Cancel appear only once a pattern has been drawn on the set view.
        assertEquals(View.GONE, save.getVisibility());
        draw(p.findViewById(R.id.setPttView), "0124");
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.cancelBtn).getVisibility());
        save.performClick();
        assertEquals("0124", Paper.book().read("pattern_code"));
        assertTrue(prefs().getBoolean("checkPattern", false));
        assertTrue(p.isFinishing());
    }

    @Test
    public void cancelClearsCheckPattern() {
        prefs().edit().putBoolean("checkPattern", true).commit();
        PatternLock p = setScreen();
        draw(p.findViewById(R.id.setPttView), "678");
        p.findViewById(R.id.cancelBtn).performClick();
        assertFalse(prefs().getBoolean("checkPattern", true));
        assertNull(Paper.book().read("pattern_code"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void settingsSwitchAsksForPatternUntilOneIsSaved() {
        AntiTheftSettings s = Robolectric.buildActivity(AntiTheftSettings.class).setup().get();
        // Drops activities started while the settings screen was set up, so the next check sees
        // only what the switch opens.
        shadowOf(app()).clearNextStartedActivities();
        SwitchCompat sw = s.findViewById(R.id.pattern_check);
        sw.setChecked(true);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(PatternLock.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("checkPattern", false));
        // With no stored pattern, turning the switch on only opens the set screen. The preference
        // stays false until a pattern is saved there.
        assertFalse(prefs().getBoolean("checkPattern", false));
        Paper.book().write("pattern_code", "012");
        // Switching off and on again repeats the check now that a pattern exists. This time the
        // preference is stored and the edit button is shown.
        sw.setChecked(false);
        sw.setChecked(true);
        assertTrue(prefs().getBoolean("checkPattern", false));
        assertEquals(View.VISIBLE, s.findViewById(R.id.editPattern).getVisibility());
        sw.setChecked(false);
        assertFalse(prefs().getBoolean("checkPattern", true));
        assertNull(next());
    }

    @Test
    public void savedPatternOpensAntiTheftAndStopsAlarmOtherPatternIsRefused() {
        Paper.book().write("pattern_code", "012");
        prefs().edit().putBoolean("alarmRing", true).commit();
        running(MyService.class);
        PatternLock p = Robolectric.buildActivity(PatternLock.class).setup().get();
        View view = p.findViewById(R.id.pattern_lock_view_edit);
        draw(view, "345");
        // A wrong pattern leaves the screen open and the alarm running, so the user can draw
        // again.
        assertEquals("incorrect pattern", ShadowToast.getTextOfLatestToast());
        assertNull(next());
        assertFalse(p.isFinishing());
        draw(view, "012");
        assertEquals("[MyService]", stopped());
        assertFalse(prefs().getBoolean("alarmRing", true));
        assertEquals("AntiTheft", next());
        assertTrue(p.isFinishing());
    }

    @Test
    public void patternLockWithoutSavedPatternFallsBackToPassword() {
        Robolectric.buildActivity(PatternLock.class).setup();
        assertEquals("MainActivity", next());
    }

    @Test
    public void patternLockScreenStopsAlarmButKeepsAutoWatchers() {
        Paper.book().write("pattern_code", "012");
        prefs().edit().putBoolean("alarmRing", true).putBoolean("switchAutoCharger", true).commit();
        // switchAutoCharger is on, so ChargeService must be left running while the motion watcher
        // and the alarm are stopped.
        running(ChargeService.class, SensorService.class, MyService.class);
        PatternLockFAT f = Robolectric.buildActivity(PatternLockFAT.class).setup().get();
        View view = f.findViewById(R.id.pattern_lock_view_edit);
        draw(view, "210");
        assertEquals("incorrect pattern", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", stopped());
        draw(view, "012");
        assertEquals("[SensorService, MyService]", stopped());
        assertFalse(prefs().getBoolean("alarmRing", true));
        // AntiTheft opens 1000 ms after the correct pattern: nothing has started at 999 ms, and it
        // appears one millisecond later.
        idle(999);
        assertNull(next());
        idle(1);
        assertEquals("AntiTheft", next());
        assertTrue(f.isFinishing());
    }
}
