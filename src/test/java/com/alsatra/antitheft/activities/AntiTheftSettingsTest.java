/*
 * Robolectric tests drive the AntiTheftSettings screen through its views and check what ends up in
 * the "sharedTrack" preferences, the toasts, the permission requests and the activities it starts.
 * JUnit creates a new instance for each test, so each test gets a fresh activity from the field
 * initialiser. The prefs field reads the same store the screen writes. CameraFlashTask is a shared
 * singleton whose durations one test changes, so they are reset after every test. The BusyCamera
 * shadow makes Camera.open fail only in the test that names it in @Config.
 */
package com.alsatra.antitheft.activities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import antitheft.core.CameraFlashTask;
import com.alsatra.antitheft.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The settings screen stores its choices in the device-protected "sharedTrack" preferences. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened through the device-protected storage context, which is a separate store from the
     * application's default preferences, so these assertions hold only because the screen writes
     * there too.
     */
    private final SharedPreferences prefs =
            app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0);
    /**
     * setup() takes the activity through create, start and resume, so every listener is attached
     * before a test touches a view.
     */
    private final AntiTheftSettings a = Robolectric.buildActivity(AntiTheftSettings.class).setup().get();

    /**
     * The cast is inferred from the caller's target type; asking for the wrong view type fails
     * with a ClassCastException at the call site.
     */
    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Replaces the static Camera.open so that it always throws, which stands for a camera held
     * elsewhere.
     */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation protected static Camera open() { throw new RuntimeException("busy"); }
    }

    @After
    public void restoreEngine() {
        // The engine is a single shared instance whose durations
        // userDragOfFrequencyKeepsTheOnOffRatio overwrites. Setting both back to 40 after every
        // test keeps that change out of later tests.
        CameraFlashTask.getInstance().onDuration = CameraFlashTask.getInstance().offDuration = 40;
    }

    @Test
    public void savesPasswordOfFourCharactersAtLeast() {
        ((EditText) v(R.id.pwd)).setText("abcd");
        // Four characters are accepted and written to the preferences on the button click.
        v(R.id.sv_num_email_btn).performClick();
        assertEquals("abcd", prefs.getString("password", null));
        ((EditText) v(R.id.pwd)).setText("abc");
        // Three characters are rejected with a toast, and the check on the next line shows the
        // earlier value "abcd" is not overwritten.
        v(R.id.sv_num_email_btn).performClick();
        assertEquals(a.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals("abcd", prefs.getString("password", null));
    }

    @Test
    public void switchesStoreTheirKeys() {
        int[] ids = {R.id.pattern_draw_hide_check, R.id.vibror_check, R.id.soundEffectSwitch};
        String[] keys = {"checkHidePattern", "checkVibror", "switchSoundEffect"};
        for (int i = 0; i < ids.length; i++) {
            CompoundButton s = v(ids[i]);
            for (int k = 0; k < 2; k++) {
                s.toggle();
                // The default passed to getBoolean is the opposite of the expected value, so a
                // missing key fails the assertion instead of passing by chance. The two toggles
                // check that both true and false get written.
                assertEquals(keys[i], s.isChecked(), prefs.getBoolean(keys[i], !s.isChecked()));
            }
        }
    }

    @Test
    public void flashNeedsTheCameraPermission() {
        CompoundButton flash = v(R.id.flash_check);
        // Without the camera permission, a tap only asks for CAMERA with request code 12 and
        // writes no "checkFlash" yet.
        flash.performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(12, r.requestCode);
        assertArrayEquals(new String[] {CAMERA}, r.requestedPermissions);
        assertFalse(prefs.contains("checkFlash"));
        // On a denied result the switch is turned back off and false is stored. The default of
        // true makes a missing key fail.
        a.onRequestPermissionsResult(12, r.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertFalse(flash.isChecked() || prefs.getBoolean("checkFlash", true));
        // The permission is granted in the shadow application as well as in the result array, so
        // the screen sees the same state however it checks.
        shadowOf(app).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(12, r.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertTrue(flash.isChecked() && prefs.getBoolean("checkFlash", false));
        // A second tap turns the flash off and stores false.
        flash.performClick();
        assertFalse(prefs.getBoolean("checkFlash", true));
    }

    /** A busy camera only shows a toast: the stored settings and the frequency bar are still set up. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraStillShowsTheSettings() {
        // commit() writes at once, so the new activity's onCreate reads the flash flag and the
        // password.
        prefs.edit().putBoolean("checkFlash", true).putString("password", "abcd").commit();
        AntiTheftSettings b = Robolectric.buildActivity(AntiTheftSettings.class).setup().get();
        // The toast comes from the failed Camera.open. The next two checks show that set-up still
        // went on: the password field is filled from the preferences and the frequency bar has its
        // listener.
        assertEquals("Error connecting to camera flash.", ShadowToast.getTextOfLatestToast());
        assertEquals("abcd", ((EditText) b.findViewById(R.id.pwd)).getText().toString());
        assertNotNull(shadowOf((SeekBar) b.findViewById(R.id.SeekBarFreq)).getOnSeekBarChangeListener());
    }

    @Test
    public void upArrowOpensTheMainScreen() {
        // android.R.id.home is the item the action bar's Up arrow sends.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(AntiTheft.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void delayAndVolumeBarsStoreTheirValues() {
        ((SeekBar) v(R.id.delay)).setProgress(7);
        // The delay is stored as a long, and the label pads it to two digits, so progress 7 reads
        // "Delay 07 s".
        assertEquals(7L, prefs.getLong("delay", 0));
        assertEquals("Delay 07 s", text(R.id.delayTv));
        SeekBar volume = v(R.id.volumeSeekBar);
        // Progress 0 is stored as 1, so the lowest stored volume is 1, while 3 is stored
        // unchanged.
        volume.setProgress(0);
        assertEquals(1, prefs.getInt("volume", 0));
        volume.setProgress(3);
        assertEquals(3, prefs.getInt("volume", 0));
        // A newly built screen reads the stored delay back into its bar.
        AntiTheftSettings again = Robolectric.buildActivity(AntiTheftSettings.class).setup().get();
        assertEquals(7, ((SeekBar) again.findViewById(R.id.delay)).getProgress());
    }

    /** Progress 0..9 maps to 0.1..1 Hz, 10.. to 1 Hz upwards; the off share of a period stays. */
    @Test
    public void userDragOfFrequencyKeepsTheOnOffRatio() {
        CameraFlashTask engine = CameraFlashTask.getInstance();
        // With off 300 ms and on 100 ms, the period is 400 ms and the off share is 0.75.
        engine.offDuration = 300;
        engine.onDuration = 100;
        SeekBar bar = v(R.id.SeekBarFreq);
        // A change made in code reaches the listener with fromUser false, and nothing is stored.
        bar.setProgress(12);
        assertFalse(prefs.contains("freq"));
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Calling the listener with fromUser true stands for a drag. Progress 12 gives 3 Hz, so
        // the period is 1000/3 ≈ 333.33 ms. Keeping the 0.75 off share gives off 250 ms and on
        // 83.33 ms, and the label shows three decimals.
        l.onProgressChanged(bar, 12, true);
        assertEquals(3f, prefs.getFloat("freq", 0), 0);
        assertEquals(250, engine.offDuration, 0.01);
        assertEquals(83.33, engine.onDuration, 0.01);
        assertEquals("Flash frequency: 3.000 Hz", text(R.id.textViewFreq));
        // Progress 5 gives 0.6 Hz, a period of about 1666.67 ms. The off share is taken from the
        // current durations (250 and 83.33, still 0.75), which gives 1250 ms.
        l.onProgressChanged(bar, 5, true);
        assertEquals(0.6f, prefs.getFloat("freq", 0), 1e-6);
        assertEquals(1250, engine.offDuration, 0.01);
    }

    @Test
    public void picksAndResetsTheAlarmSound() {
        // Without storage permission, the first tap only asks for it with code 2 and opens no
        // picker.
        v(R.id.browseAudio).performClick();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        v(R.id.browseAudio).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4, r.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        assertEquals("audio/*", r.intent.getType());
        Uri uri = Uri.parse("content://media/audio/song.mp3");
        // The result carries the chosen URI with a read grant. The full URI string is stored, and
        // the label shows only its last path segment, "song.mp3".
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(uri.toString(), prefs.getString("audioPath", null));
        assertEquals("Selected file: song.mp3", text(R.id.audioPath));
        // A result with no data clears the stored path and shows the error toast instead.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertFalse(prefs.contains("audioPath"));
        assertEquals(a.getString(R.string.error_saving_the_audio_file), ShadowToast.getTextOfLatestToast());
        prefs.edit().putString("audioPath", "x").commit();
        // The reset button removes the stored path, here the "x" written just before.
        v(R.id.reset).performClick();
        assertFalse(prefs.contains("audioPath"));
    }
}
