/*
 * Drives MainActivity under Robolectric and checks where it sends the user: prefs() gives the
 * stored password, and next() names the activity started next. Each test seeds preferences first
 * and then calls start(). start() builds a fresh activity and keeps it in the field that field()
 * and enter() read, so the helpers always act on the latest screen.
 */
package com.alsatra.antitheft.activities;

import static com.alsatra.antitheft.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import antitheft.core.FingerprintHandler;

/** MainActivity: first-run password, unlock by password or fingerprint, and routing to the lock screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only start() sets this, so start() must run before field() or enter() is used.
     */
    private MainActivity a;

    private MainActivity start() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private EditText field(int id) {
        return a.findViewById(id);
    }

    /**
     * Fills both password fields before the click because the first-run check compares them. Once
     * a password is saved, the second field is passed empty.
     */
    private void enter(String first, String second) {
        field(R.id.enteredPass).setText(first);
        field(R.id.secondPassword).setText(second);
        a.findViewById(R.id.enterBtn).performClick();
    }

    @Test
    public void firstRunSavesPasswordTypedTwiceAndOpensAntiTheft() {
        start();
        enter("abcd", "abcd");
        assertEquals("abcd", prefs().getString("password", null));
        assertEquals("AntiTheft", next());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstRunRefusesShortOrMismatchedPassword() {
        start();
        // Three characters are refused, while "abcd" is saved in the first test, so the shortest
        // accepted password has four characters.
        enter("abc", "abc");
        assertEquals(a.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        // A refused entry clears the field at fault: the first field for a short password, the
        // second for a mismatch.
        assertEquals("", field(R.id.enteredPass).getText().toString());
        enter("abcd", "abce");
        assertEquals(a.getString(R.string.second_pass_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", field(R.id.secondPassword).getText().toString());
        assertFalse(prefs().contains("password"));
        assertNull(next());
        assertFalse(a.isFinishing());
    }

    @Test
    public void typingSavedPasswordOpensAntiTheftAndWrongOneShowsRedError() {
        prefs().edit().putString("password", "1234").commit();
        start();
        enter("9999", "");
        TextView title = a.findViewById(R.id.passTextView);
        assertEquals(a.getString(R.string.wrong_password), title.getText().toString());
        assertEquals(a.getResources().getColor(R.color.red), title.getCurrentTextColor());
        assertNull(next());
        // Only the text is set and no button is clicked, so the saved password must be accepted as
        // soon as it is typed.
        field(R.id.enteredPass).setText("1234");
        assertEquals("AntiTheft", next());
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensPatternLockOrTheLockScreenWhileAlarmRuns() {
        prefs().edit().putString("password", "1234").putBoolean("checkPattern", true).commit();
        start();
        assertEquals("PatternLock", next());
        assertTrue(a.isFinishing());
        // From here the alarm service counts as running. With a stored pattern this leads to
        // PatternLockFAT, and with the pattern switched off to LockForAntiTheft.
        running(MyService.class);
        start();
        assertEquals("PatternLockFAT", next());
        prefs().edit().putBoolean("checkPattern", false).commit();
        start();
        assertEquals("LockForAntiTheft", next());
    }

    @Test
    public void recognisedFingerprintOpensAntiTheft() {
        prefs().edit().putString("password", "1234").commit();
        start();
        // Calls the success callback directly, so no fingerprint hardware or authentication result
        // is involved.
        new FingerprintHandler(a, 1, null, null).onAuthenticationSucceeded(null);
        assertEquals("AntiTheft", next());
        assertTrue(a.isFinishing());
    }
}
