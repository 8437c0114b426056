/*
 * Runs MyService, the alarm itself, and reads its effects from Robolectric shadows. Sound comes
 * through the static MyService.alarmPlayer. The tests also check the vibrator, the started
 * activity or posted notification, and the stopped services. Settings are seeded in the
 * device-protected "sharedTrack" preferences before each start. The main looper is then idled past
 * the delay before the sound is checked.
 */
package com.alsatra.antitheft.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import com.alsatra.antitheft.R;
import com.alsatra.antitheft.TestSupport;
import com.alsatra.antitheft.activities.LockForAntiTheft;
import com.alsatra.antitheft.activities.PatternLockFAT;
import java.io.IOException;
import java.time.Duration;
import antitheft.core.CameraFlashTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The alarm: delayed looping sound, vibration, flash, lock screen, stopping the watchers. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Device-protected storage, unlike the plain application preferences used for hasGrant below.
     */
    SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0);
    AudioManager audio = app.getSystemService(AudioManager.class);
    Uri song = Uri.parse("content://media/song");

    @Before
    public void setUp() { ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0)); }

    ServiceController<MyService> start() { return Robolectric.buildService(MyService.class).create().startCommand(0, 1); }

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Class name of the next activity the service started. This throws a NullPointerException when
     * none was started.
     */
    String startedActivity() { return shadowOf(app).getNextStartedActivity().getComponent().getClassName(); }

    @Test
    public void ringsAfterDelayVibratesAndLocksUntilDestroyed() {
        // The delay is in seconds: with 3, the sound is silent at 2900 ms and playing by 3100 ms.
        // The stored volume 4 is applied to the music stream.
        prefs.edit().putLong("delay", 3).putInt("volume", 4).putBoolean("checkVibror", true).commit();
        ServiceController<MyService> c = start();
        assertEquals(LockForAntiTheft.class.getName(), startedActivity());
        assertTrue(prefs.getBoolean("alarmRing", false));
        MediaPlayer p = MyService.alarmPlayer;
        idle(2900);
        assertFalse(p.isPlaying());
        idle(200);
        assertTrue(p.isPlaying() && p.isLooping());
        assertEquals(R.raw.police, shadowOf(p).getSourceResId());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        // Vibration pattern: no initial wait, 1000 ms on, then 250 ms off.
        assertArrayEquals(new long[] {0, 1000, 250}, shadowOf(v).getPattern());
        c.destroy();
        // Destroying the service releases the player and stops the vibration.
        assertEquals(State.END, shadowOf(p).getState());
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test
    public void chosenSoundAtMaxVolumePatternLockAndFlash() throws Exception {
        // No volume is stored here, so the music stream is expected at its maximum.
        prefs.edit().putString("audioPath", song.toString()).putBoolean("checkPattern", true).putBoolean("checkFlash", true).commit();
        ServiceController<MyService> c = start();
        assertEquals(PatternLockFAT.class.getName(), startedActivity());
        idle(10);
        assertEquals(song, shadowOf(MyService.alarmPlayer).getSourceUri());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The flash runs on its own thread, read by reflection. Joining it for up to 5000 ms lets
        // the stop request be checked after the thread has run.
        Thread flash = ReflectionHelpers.getField(c.get(), "flashThread");
        flash.join(5000);
        c.destroy();
        assertTrue(CameraFlashTask.getInstance().stopRequested);
        // CameraFlashTask is a single shared instance, so the flag is reset to keep it from
        // carrying over to later tests.
        CameraFlashTask.getInstance().stopRequested = false;
    }

    @Test
    public void unreadableSoundFallsBackToBundledOne() {
        // Loading the chosen sound now fails with an IOException, and the service must play the
        // bundled police sound instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, song), new IOException());
        prefs.edit().putString("audioPath", song.toString()).commit();
        start();
        idle(10);
        assertEquals(R.raw.police, shadowOf(MyService.alarmPlayer).getSourceResId());
        assertTrue(MyService.alarmPlayer.isPlaying());
    }

    /** From Q with overlay granted the lock screen comes by a full-screen notification; watchers stop. */
    @Test
    public void grantedOverlayUsesFullScreenNotificationAndStopsWatchers() {
        // hasGrant is read from the application's plain preferences, not from the device-protected
        // store.
        app.getSharedPreferences("sharedTrack", 0).edit().putBoolean("hasGrant", true).commit();
        prefs.edit().putBoolean("switchAutoPocket", true).commit();
        TestSupport.running(PocketService.class, SensorService.class, NoiseService.class);
        start();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Notification id 2 carries the lock screen as a full-screen intent, replacing a direct
        // activity start.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals(LockForAntiTheft.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertNotEquals("Android 12+ needs a mutability flag", 0, shadowOf(n.fullScreenIntent).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        assertNotEquals("ongoing", 0, n.flags & Notification.FLAG_ONGOING_EVENT);
        // Only SensorService and NoiseService are stopped; PocketService, whose auto switch is on,
        // is left running.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NoiseService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
