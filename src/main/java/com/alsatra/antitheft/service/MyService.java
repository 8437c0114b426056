/*
 * Raises the alarm once another service starts it. onCreate reads the stored settings (delay in
 * seconds, volume, custom sound path, flash) and builds the player. It also passes true to
 * AntiTheft.storeAlarmRing. Each onStartCommand posts startAlarm after the delay and brings up a
 * lock screen, either through a full-screen notification or directly. It also stops the noise
 * watcher and, unless their auto switches are on, the motion and pocket watchers. startAlarm plays
 * a looping sound and adds vibration and camera flash as set. onDestroy releases the player,
 * cancels vibration and any pending start, and asks the flash task to stop. alarmPlayer and
 * audioManager are static and shared.
 */
package com.alsatra.antitheft.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.AntiTheft;
import com.alsatra.antitheft.activities.LockForAntiTheft;
import com.alsatra.antitheft.activities.PatternLockFAT;
import com.google.firebase.analytics.FirebaseAnalytics;

import antitheft.core.CameraFlashTask;
import antitheft.core.NotificationHelper;

public class MyService extends Service {

    /**
     *
     * THE ALARM!!
     *
     */
    private NotificationHelper notificationHelper;
    /**
     * Created and started by startAlarm only when checkFlash is on. It is stopped through
     * flashController.stopRequested.
     */
    private Thread flashThread;
    /**
     * Singleton from CameraFlashTask.getInstance, set only in onCreate when checkFlash is on.
     */
    private CameraFlashTask flashController;

    /**
     * Set in onCreate, used by startAlarm to raise the music stream, and set back to null in
     * onDestroy.
     */
    public static AudioManager audioManager;
    private Handler handler;
    private Runnable alarmRunnable;
    /**
     * Read from the "volume" setting and defaults to the music stream's maximum. The same value
     * goes to the player and to the stream.
     */
    private int volume; // volume of MediaPlayer
    /**
     * The "delay" setting in seconds times 1000. A stored 5 becomes 5000 ms before the sound
     * starts.
     */
    private long delayMillis;
    private Camera camera;
    /**
     * Stays null unless "audioPath" holds a non-empty string that parses.
     */
    private Uri audioUri = null;
    public static MediaPlayer alarmPlayer;
    Vibrator vibrator;
    /**
     * With repeat index 0 the pattern loops: no wait, 1000 ms on, 250 ms off, until
     * vibrator.cancel in onDestroy.
     */
    long[] vibratePattern = {0, 1000, 250};// vibration timings in ms: delay, on, off
    SharedPreferences prefs;
    private FirebaseAnalytics analytics;



    /**
     * Posts on the handler made in onCreate. Because onDestroy removes this runnable, stopping the
     * service during the delay keeps the sound from ever starting.
     */
    private void scheduleAlarm(long delayMillis) {
        try {
            handler.postDelayed(alarmRunnable, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    private void startAlarm() {
        // Start playing alarm sound at the specified volume level
        try {
            // MediaPlayer.create returns null when it cannot load a source. The call then throws
            // and the catch rebuilds the player from the bundled police sound, logging an
            // analytics event for the fallback.
            alarmPlayer.setVolume(volume, volume);
            alarmPlayer.start();
        } catch (Exception e) {
            // Use default alarm sound if custom alarm sound is not set or invalid
            alarmPlayer = MediaPlayer.create(this, R.raw.police);
            alarmPlayer.setVolume(volume, volume);
            alarmPlayer.start();
            Bundle bundle = new Bundle();
            bundle.putString("Selected", "alarm_song");
            analytics.logEvent("alarm_song_features", bundle);
        }

        try {
            // Caught so that vibration and flash still start when the system refuses the volume
            // change.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Applied after start; looping can be switched on while the player is playing.
        alarmPlayer.setLooping(true);// Loop alarm sound
        // Start vibrating if enabled


        if (prefs.getBoolean("checkVibror", false)) {
            vibrator.vibrate(vibratePattern, 0);// repeat adjust to 0
        }

        // Start camera flash thread if enabled
        if (prefs.getBoolean("checkFlash", false)) {
            // Each call makes a new thread running the shared flash task.
            try {
                flashThread = new Thread(flashController);
                flashThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a notification that the alarm has gone off Tapping the
     * notification wakes the device and displays the lock screen
     */
    private void showAlarmNotification() {

        // "Wake" notification is for 10 and above if granted the permission by user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, activity starts from the background are restricted. With "hasGrant"
            // set, a full-screen intent notification opens the lock screen. Without it, or below
            // Q, the activity is started directly.
            // AntiTheft stores "hasGrant" in the credential-protected "sharedTrack", not in prefs.
            if (getSharedPreferences("sharedTrack", MODE_PRIVATE).getBoolean("hasGrant", false)) {
                // The channel is created only when missing. Later calls reuse the existing one,
                // whose importance the app cannot raise afterwards.
                String CHANNEL_ID = "com.alsatra.antitheft".concat("_notification_id");
                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    String channelName = "com.alsatra.antitheft".concat("_notification_name");
                    int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level

                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setSmallIcon(R.drawable.small_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.app_name))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory("call")
                        .setFullScreenIntent(createLockPendingIntent(2), true)
                        .setAutoCancel(true) // Hide the notification after its selected
                        .setOngoing(true);

                // Uses the same id that createLockPendingIntent puts in the lock intent.
                notificationManager.notify(2, builder.build());
            } else launchLockScreen();

        } else {
            launchLockScreen();
        }
    }
    /**
     * Chooses the pattern lock or the other lock screen by "checkPattern" and passes the
     * notification id under key "122". Request code 0 with FLAG_UPDATE_CURRENT makes each call
     * refresh the extras of the same PendingIntent. FLAG_IMMUTABLE keeps the system from filling
     * in the intent.
     */
    private PendingIntent createLockPendingIntent(int notificationId) {

        Intent lockIntent = prefs.getBoolean("checkPattern", false) ? new Intent(this, PatternLockFAT.class) : new Intent(this, LockForAntiTheft.class);
        lockIntent.putExtra("122", notificationId);
        return PendingIntent.getActivity(this, 0, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    // Launch the lock screen
    public void launchLockScreen() {
        Intent lockIntent = prefs.getBoolean("checkPattern", false) ? new Intent(this, PatternLockFAT.class) : new Intent(this, LockForAntiTheft.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lockIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();

         // On O and later the service must enter the foreground soon after a
         // startForegroundService call. It uses notification id 6.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notificationHelper = new NotificationHelper(this);
          startForeground(6, notificationHelper.buildNotification(getString(R.string.app_name),getString(R.string.app_name)));
         }
        // Uses the same device-protected "sharedTrack" store as the other services, so the
        // settings can be read before the first unlock.
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE)
                : getSharedPreferences("sharedTrack", MODE_PRIVATE);

        analytics = FirebaseAnalytics.getInstance(this);
        // Bound to the looper of the thread running onCreate, so startAlarm runs on the main
        // thread.
        handler = new Handler();
        alarmRunnable = new Runnable() {
            @Override
            public void run() {
                startAlarm();
            }
        };
        long delay = prefs.getLong("delay", 0);
        delayMillis = delay * 1000;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        volume = prefs.getInt("volume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        try {
            // A missing or empty path leaves audioUri null. A path that Uri.parse rejects is
            // logged and also leaves it null.
            if ((prefs.getString("audioPath", null) != null) && (!prefs.getString("audioPath", null).equals(""))) {
                audioUri = Uri.parse(prefs.getString("audioPath", null));
                Toast.makeText(this,prefs.getString("audioPath", null),Toast.LENGTH_SHORT).show();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Falls back to the bundled police sound when there is no custom path or creating the
        // player throws.
        if (audioUri != null) {
            try {
                alarmPlayer = MediaPlayer.create(this, audioUri);
            } catch (Exception e) {
                e.printStackTrace();
                alarmPlayer = MediaPlayer.create(this, R.raw.police);
            }
        } else {
            alarmPlayer = MediaPlayer.create(this, R.raw.police);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Failures are logged so that the rest of setup still runs.
        try {
            AntiTheft.storeAlarmRing(getApplicationContext(), true);
        }catch (Exception e){
            e.printStackTrace();

        }

        if(prefs.getBoolean("checkFlash", false)) {
             flashController = CameraFlashTask.getInstance();
            // When the flash task is idle, the camera is opened and released at once only to test
            // that it can be reached. Camera.open throws a RuntimeException when the camera is in
            // use, which shows the error toast.
            if (!flashController.running)
                try {
                    camera = Camera.open();
                    if (camera == null) {
                        return;
                    }
                    camera.release();
                } catch (RuntimeException e) {
                    Toast.makeText(getApplicationContext(), "Error connecting to camera flash.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }



    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stop alarm sound
        try {
            // Released also when stopped during the delay, before the sound started.
            if ( alarmPlayer != null) {
                if (alarmPlayer.isPlaying()) {
                    alarmPlayer.pause();
                    alarmPlayer.stop();
                }
                alarmPlayer.release();
                alarmPlayer = null;
            }
            if (audioManager != null)
                audioManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stop vibrating if vibrating
        try {vibrator.cancel();}catch (Exception e){e.printStackTrace();}
        // Clear runnables/callbacks for alarm
        try { handler.removeCallbacks(alarmRunnable);} catch (Exception e){e.printStackTrace();}

        try {
            // stop camera flash if enabled
            if (prefs.getBoolean("checkFlash", false)) {
                // Sets the stop request on the shared flash task. This applies only when
                // checkFlash is on, the case in which onCreate set flashController.
                flashController.stopRequested=true;
            }
        }catch (Exception e){e.printStackTrace();}

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Each start posts one more startAlarm run. removeCallbacks in onDestroy clears every
        // pending post of this runnable.
        scheduleAlarm(delayMillis);
        showAlarmNotification();
        // stop other services !!
        if (isServiceRunning(SensorService.class, getApplicationContext()) && !prefs.getBoolean("switchAutoMotion", false))
            stopService(new Intent(getApplicationContext(), SensorService.class));
        if (isServiceRunning(PocketService.class, getApplicationContext()) && !prefs.getBoolean("switchAutoPocket", false))
            stopService(new Intent(getApplicationContext(), PocketService.class));

        if (isServiceRunning(NoiseService.class, getApplicationContext()))
             stopService(new Intent(getApplicationContext(), NoiseService.class));

        // START_STICKY lets the system recreate the service after it is killed. The intent is not
        // read.
        return START_STICKY;
    }
}
