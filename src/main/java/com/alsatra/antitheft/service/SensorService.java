/*
 * Watches the accelerometer to arm a motion alarm and then fire it. onStartCommand does the
 * one-time setup of preferences, the sensor listener, the lock sound, the widget icon and a
 * Handler, and onSensorChanged then tracks a smoothed change in acceleration magnitude. When the
 * device lies flat, arming is requested either through motionTimeoutTask after motionDelaySec
 * seconds (Auto Motion on) or through a 1.3 s countdown, and movement before that completes
 * cancels the request. Once armed, the next movement starts MyService if it is not running and
 * clears the armed state. onDestroy releases the listener, the sound and the pending task, and may
 * broadcast a restart request.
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
import android.os.Handler;
import android.os.IBinder;

import com.alsatra.antitheft.R;

import antitheft.core.NotificationHelper;
import antitheft.core.ServiceStarter;
import antitheft.core.SoundPlayer;
import antitheft.core.WidgetUpdater;

public class SensorService extends Service implements SensorEventListener {
    /**
     * Decaying sum of changes in acceleration magnitude: each reading keeps 90% of the old value
     * and adds the new change, and a value above 0.4 counts as movement.
     */
    private float motionLevel;
    private SharedPreferences prefs;
    SensorManager sensorManager;
    private float currentAcceleration;
    private float previousAcceleration;
    /**
     * True once arming has completed; while true, movement starts the alarm service instead of
     * cancelling the arm request.
     */
    private boolean motionTimedOut = false;
    /**
     * 1 while an arm request is waiting, 0 otherwise; the timer callbacks only play the lock sound
     * while it is still 1.
     */
    private int pendingState = 0;
    private Handler handler;
    /**
     * Posted on handler with the Auto Motion delay and removed whenever movement cancels arming.
     */
    private Runnable motionTimeoutTask;
    private SoundPlayer soundPlayer;
    private WidgetUpdater widgetUpdater;

    /**
     * The one-second ticks do nothing; only onFinish matters, after duration milliseconds.
     */
    private void startCountdown(long duration) {
        CountDownTimer timer = new CountDownTimer(duration, 1000) {
            public void onFinish() {
                // The countdown marks the detector armed, with the lock sound when
                // switchSoundEffect is on, unless movement cancelled the arm request meanwhile.
                if (pendingState == 1) {
                    motionTimedOut = true;
                    if (prefs.getBoolean("switchSoundEffect", true)) soundPlayer.play();
                    pendingState = 0;
                }
            }

            public void onTick(long millisUntilFinished) {
            }
        };
        timer.start();
    }

    /**
     * Scans every running service reported by ActivityManager and compares fully qualified class
     * names, returning true on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }

    private void sendRestartBroadcast() {
        // Ask for a restart of motion detection only while Auto Motion is enabled
        try {
            // Device-protected storage is used on API 24+ so the same preferences are readable
            // before the user unlocks the device.
            SharedPreferences sp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE)
                    : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
            boolean autoMotionOn = sp.getBoolean("switchAutoMotion", false);
            if (autoMotionOn) {
                sendBroadcast(new Intent("ben.benbaz.com.RestartMotion"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the service promotes itself to the foreground with notification id 5, as
            // a service started through startForegroundService must.
            startForeground(5, new NotificationHelper(this).buildNotification(
                    getString(R.string.app_name),
                    getString(R.string.automatic_motion_detection)));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Each cleanup step has its own try, so a failure here, such as null fields when
            // onStartCommand never ran, does not skip the later steps.
            widgetUpdater.setImage(R.id.iv_motion_widget, R.drawable.ic_motion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            new ServiceStarter().startEnabledServices(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                // Clearing the field keeps a second pass from unregistering again.
                sensorManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            soundPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            handler.removeCallbacks(motionTimeoutTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendRestartBroadcast();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied because the framework may reuse the event's array for later
            // readings.
            float[] values = event.values.clone();
            float x = values[0], y = values[1], z = values[2];
            previousAcceleration = currentAcceleration;
            // Example: the magnitude rises from 9.81 to 10.81, so delta is 1.0 and motionLevel
            // goes from 0 to 1.0, which counts as movement; an unchanged next reading lowers it to
            // 0.9.
            currentAcceleration = (float)Math.sqrt(x * x + y * y + z * z);
            float delta = currentAcceleration - previousAcceleration;
            motionLevel = motionLevel * 0.9F + delta;
            float motionX = values[0];
            float motionY = values[1];
            // Device lying flat and no alarm running -> start delayed arming
            if (motionX > -1.0F && motionX < 1.0F && motionY > -1.0F && motionY < 1.0F) {
                if (!motionTimedOut) {
                    Context context = this.getApplicationContext();
                    // Arming is only requested while the alarm service is not already running.
                    if (!isServiceRunning(MyService.class, context)) {
                        pendingState = 1;
                        if (prefs.getBoolean("switchAutoMotion", false)) {
                            long motionDelaySec = prefs.getLong("motionDelaySec", 30L);
                            // Example: 30 seconds becomes a 30000 ms delay. Each flat reading
                            // posts the task again, and removeCallbacks drops every pending copy
                            // at once.
                            handler.postDelayed(motionTimeoutTask, motionDelaySec * 1000L);
                        } else {
                            // A new 1300 ms countdown starts on each flat reading until arming
                            // completes.
                            startCountdown(1300L);
                        }
                    }
                }
            }
            // Movement means motionLevel above 0.4 or x or y beyond ±3; before arming it cancels
            // the pending task and the request.
            if ((motionLevel > 0.4F || motionX < -3.0F || motionX > 3.0F || motionY < -3.0F || motionY > 3.0F) && (!motionTimedOut)) {
                handler.removeCallbacks(motionTimeoutTask);
                pendingState = 0;
            }
            if (motionTimedOut && (motionLevel > 0.4F || motionX < -3.0F || motionX > 3.0F || motionY < -3.0F || motionY > 3.0F)) {
                Context context = this.getApplicationContext();
                if (!isServiceRunning(MyService.class, context)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26+ the alarm service is started as a foreground service, as
                        // background starts of plain services are restricted there.
                        startForegroundService(new Intent(context, MyService.class));
                    } else {
                        startService(new Intent(context, MyService.class));
                    }
                    // Clearing both flags makes the detector go through flat-then-delay arming
                    // again before it can fire once more.
                    pendingState = 0;
                    motionTimedOut = false;
                    handler.removeCallbacks(motionTimeoutTask);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A repeated start keeps the listener, handler and pending arm already set up.
        if (handler != null) return START_STICKY;
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE)
                : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        prefs.getLong("motionDelaySec", 30L);
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        motionLevel = 0;
        // Seeding both values with gravity makes the first reading at rest give a change near zero
        // instead of a 9.8 jump.
        currentAcceleration = SensorManager.GRAVITY_EARTH;
        previousAcceleration = SensorManager.GRAVITY_EARTH;
        soundPlayer = new SoundPlayer();
        soundPlayer.setup(this, R.raw.lock_sound);
        widgetUpdater = new WidgetUpdater();
        widgetUpdater.init(this);
        widgetUpdater.setImage(R.id.iv_motion_widget, R.drawable.ic_motion);
        // Created in onStartCommand, which runs on the main thread, so the tasks posted here run
        // on the main looper.
        handler = new Handler();
        motionTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // Unlike the countdown, this marks the detector armed even without a pending
                // request, but it only runs if movement has not removed it.
                motionTimedOut = true;
                if (pendingState == 1) {
                    boolean soundEnabled = prefs.getBoolean("switchSoundEffect", true);
                    if (soundEnabled) soundPlayer.play();
                    pendingState = 0;
                }
            }
        };
        new CountDownTimer(prefs.getLong("motionDelaySec", 30L) * 1000L + 100L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // no-op
            }
            @Override
            public void onFinish() {
                motionTimedOut = true;
                if (pendingState == 1) {
                    soundPlayer.play();
                    pendingState = 0;
                }
            }
        };
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
