/*
 * Robolectric tests of LockForAntiTheft while the alarm rings. The @Before step gives every
 * MediaPlayer a playable 1000 ms source and collects each created player, so players.get(0) is the
 * unlock-sound player. It also stores password "1234", the ringing flag, the charger auto switch
 * and volume 5, and marks all six services as running. The prefs, running, stopped, idle, next and
 * app helpers come from TestSupport.
 */
package com.alsatra.antitheft.activities;

import static com.alsatra.antitheft.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.MyService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import antitheft.core.FingerprintHandler;

/** LockForAntiTheft, shown while the alarm rings: password, fingerprint (mode 2) and volume-down. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * ChargeService is absent from this list, in line with "switchAutoCharger" being stored true
     * in ringing().
     */
    private static final String STOPPED = "[SensorService, HeadsetService, NoiseService, PocketService, MyService]";
    private final List<MediaPlayer> players = new ArrayList<>();
    private LockForAntiTheft a;

    @Before
    public void ringing() {
        // Any data source reports 1000 ms with no preparation delay, so players can be prepared
        // and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        prefs().edit().putString("password", "1234").putBoolean("alarmRing", true)
                .putBoolean("switchAutoCharger", true).putInt("volume", 5).commit();
        running(ChargeService.class, SensorService.class, HeadsetService.class, PocketService.class,
                NoiseService.class, MyService.class);
    }

    private void start() {
        a = Robolectric.buildActivity(LockForAntiTheft.class).setup().get();
    }

    @Test
    public void typedPasswordPlaysSoundStopsAlarmAndReturnsAfterOneSecond() {
        start();
        ((EditText) a.findViewById(R.id.enteredPass)).setText("1234");
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(STOPPED, stopped());
        assertFalse(prefs().getBoolean("alarmRing", true));
        // The return to AntiTheft is delayed by exactly one second: nothing at 999 ms, then
        // launched at 1000 ms.
        idle(999);
        assertNull(next());
        idle(1);
        assertEquals("AntiTheft", next());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPasswordShowsRedErrorAndSoundEffectSwitchSilencesUnlock() {
        // With the sound-effect switch off, the unlock sound is only prepared and never started.
        prefs().edit().putBoolean("switchSoundEffect", false).commit();
        start();
        EditText input = a.findViewById(R.id.enteredPass);
        input.setText("0000");
        // A wrong password turns the title into the red error and stops nothing.
        a.findViewById(R.id.enterBtn).performClick();
        TextView title = a.findViewById(R.id.passTextView);
        assertEquals(a.getString(R.string.wrong_password), title.getText().toString());
        assertEquals(a.getResources().getColor(R.color.red), title.getCurrentTextColor());
        assertEquals("[]", stopped());
        input.setText("1234");
        assertEquals(STOPPED, stopped());
        assertEquals(State.PREPARED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void fingerprintOnLockScreenStopsWatchersWhoseAutoSwitchIsOff() {
        start();
        // Mode 2 with the activity's activityManager. A failure only shows a toast, while success
        // stops the same services and returns to AntiTheft.
        FingerprintHandler handler = new FingerprintHandler(a, 2, prefs(), a.activityManager);
        handler.onAuthenticationFailed();
        assertEquals(a.getString(R.string.fingerprint_auth_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", stopped());
        handler.onAuthenticationSucceeded(null);
        assertEquals(STOPPED, stopped());
        assertEquals("AntiTheft", next());
        assertTrue(a.isFinishing());
    }

    @Test
    public void volumeDownPutsAlarmBackToSetVolume() {
        // The static fields are set before start so the activity finds them, and cleared in
        // finally so no other test sees them.
        MyService.alarmPlayer = new MediaPlayer();
        MyService.audioManager = app().getSystemService(AudioManager.class);
        try {
            start();
            MyService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            // Volume-down sets the music stream back from 1 to the stored 5, and the alarm
            // player's volume to 5 as well.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertEquals(5, MyService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(5f, shadowOf(MyService.alarmPlayer).getLeftVolume(), 0);
        } finally {
            MyService.alarmPlayer = null;
            MyService.audioManager = null;
        }
    }
}
