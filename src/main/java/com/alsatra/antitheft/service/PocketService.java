/*
 * Detects a phone taken out of a pocket using the proximity sensor. A covered reading marks the
 * phone as in the pocket and starts a 1.4 s timer. When the timer finishes, the service is armed
 * and plays the lock sound if the sound switch allows it. While armed, an uncovered reading starts
 * MyService unless it is already running. onStartCommand sets everything up once. onDestroy resets
 * the widget, restarts the enabled services, asks for its own restart when the auto pocket switch
 * is on, and releases the listener and player.
 */
package com.alsatra.antitheft.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.alsatra.antitheft.R;

import antitheft.core.NotificationHelper;
import antitheft.core.ServiceStarter;
import antitheft.core.SoundPlayer;
import antitheft.core.WidgetUpdater;

public class PocketService extends Service implements SensorEventListener {
    /**
     * PocketService using Proximity Sensor
     * -Register the proximity sensor
     */
    private SensorManager sensorManager;
    /**
     * Read in onSensorChanged only for its maximum range.
     */
    private Sensor proximitySensor ;
    /**
     * Set by a covered reading. Cleared by the armed trigger, by the sound in onFinish, or by
     * uncovering before the timer ends.
     */
    private boolean inPocket  = false;
    private NotificationHelper notificationHelper;
    private WidgetUpdater widget;
    private SoundPlayer soundPlayer;
    /**
     * Loaded in onStartCommand and read when the timer finishes.
     */
    SharedPreferences prefs ;




    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          notificationHelper = new NotificationHelper(this);
            // On O and later the service keeps itself in the foreground with notification id 4.
            startForeground(4, notificationHelper.buildNotification(getString(R.string.app_name),getString(R.string.automatic_pocket_detection_activated)));
        }
    }
    @Override
    public void onDestroy() {


        try{ widget.setImage(R.id.iv_pocket_widget, R.drawable.ic_pickpocket);}catch (Exception e){e.printStackTrace();}
        try {
            (new ServiceStarter()).startEnabledServices(getApplicationContext());
        }catch (Exception e){e.printStackTrace();}
       restartPocketIfEnabled();
        try{if (sensorManager != null){sensorManager.unregisterListener(this);sensorManager = null;}
            soundPlayer.stop();}catch (Exception e){e.printStackTrace();}
        super.onDestroy();
    }
    private void restartPocketIfEnabled(){
        try {
            SharedPreferences settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE)
                    : getSharedPreferences("sharedTrack", MODE_PRIVATE);
            // The restart request goes out as a broadcast only when the auto pocket switch is on.
            if (settings.getBoolean("switchAutoPocket", false))
                sendBroadcast(new Intent("ben.benbaz.com.RestartPocket"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the listener and player that are already set up.
        if (soundPlayer != null) return START_STICKY;
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE)
                : getSharedPreferences("sharedTrack", MODE_PRIVATE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // register sensor
        if(sensorManager != null){
            // SENSOR_DELAY_NORMAL is a rate hint. The listener still receives only changed values,
            // which is enough to tell near from far.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // SENSOR_DELAY_NORMAL is 200ms batching
            sensorManager.registerListener(this,proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        }

        soundPlayer = new SoundPlayer();
        soundPlayer.setup(this,R.raw.lock_sound);
        widget = new WidgetUpdater();
        widget.init(this);
        widget.setImage(R.id.iv_pocket_widget, R.drawable.ic_pickpocket);
        // The base call comes after setup. START_STICKY lets the system recreate the service after
        // it is killed.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    // used to check the timer elapsed
    private boolean timerElapsed = false;
    private CountDownTimer pocketTimer;


        private void startPocketTimer() {
            // A 1400 ms run with a 1000 ms interval calls onFinish once, 1.4 s after start. Each
            // covered reading builds a new timer, and pocketTimer keeps only the latest one for
            // cancelling.
            pocketTimer = new CountDownTimer(1400,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }
            @Override
            public void onFinish() {
                // timer has elapsed, meaning the phone
                // has been in the pocket for enough time to trigger
                timerElapsed = true;
                // "switchSoundEffect" defaults to true. The service is armed above whether or not
                // the sound plays.
                if (prefs.getBoolean("switchSoundEffect", true))
                if (!isServiceRunning(MyService.class, getApplicationContext()) && inPocket == true) {
                    soundPlayer.play();
                    inPocket = false;
                }
            }
        };
        pocketTimer.start();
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
    @Override
    public void onSensorChanged(SensorEvent event) {
            // Readings at or above the maximum range count as uncovered. With a 5 cm range, a
            // reading of 5 is far and 0 is near.
            float maxRange = proximitySensor.getMaximumRange();
            if ( timerElapsed ) {
            if ( maxRange <= event.values[0] ) {
                // Disarms before starting the alarm, so a further uncovered reading needs a new
                // covered period first.
                timerElapsed = false;
                inPocket  = false;

                if (!isServiceRunning(MyService.class, getApplicationContext()))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // From O, a start from the background must use startForegroundService.
                        // MyService calls startForeground in its onCreate on those versions.
                        startForegroundService(new Intent(getApplicationContext(), MyService.class));

                    } else startService(new Intent(getApplicationContext(), MyService.class));
            }



        } else {
                // Not armed. A covered reading marks the phone as in the pocket and starts the
                // arming timer, unless the alarm is already running. Uncovering before the timer
                // ends clears the pocket state and cancels the timer.
                if ( event.values[0] < maxRange ) {
                    inPocket = true;
                    if (!isServiceRunning(MyService.class, getApplicationContext())) startPocketTimer();
                } else if (pocketTimer != null) {
                    inPocket = false;
                    pocketTimer.cancel();
                }
            }
    }

    /**
     * Required by SensorEventListener. Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
