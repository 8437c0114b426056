/*
 * Stops the detector services on request and then returns the user to the main screen.
 * onStartCommand loads the sharedTrack preferences and calls stopAllServices. Each detector with
 * an Auto switch is stopped only if it is running and its switch is off, and the noise and alarm
 * services are stopped whenever they run. A one-second timer then opens AntiTheft, closes the lock
 * screens and stops this service.
 */
package com.alsatra.antitheft.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.widget.Toast;

import com.alsatra.antitheft.activities.AntiTheft;
import com.alsatra.antitheft.activities.LockForAntiTheft;
import com.alsatra.antitheft.activities.PatternLockFAT;

public class StopAllService extends Service {
    /**
     * Loaded in onStartCommand before stopAllServices runs, which reads it.
     */
    private SharedPreferences prefs;

    /**
     * Finishes the lock screens on display. Each finish has its own try, so a failure on the first,
     * such as no such screen, still attempts the second.
     */
    private void finishLockActivities() {
        try {
            LockForAntiTheft.shown.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PatternLockFAT.shown.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the running services and matches on the fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }

    /**
     * Example: if SensorService is running and switchAutoMotion is true, it keeps running; with
     * the switch off it is stopped.
     */
    public void stopAllServices() {
        // --- Charger ---
        if (isServiceRunning(ChargeService.class) && !prefs.getBoolean("switchAutoCharger", false))
            stopService(new Intent(getApplicationContext(), ChargeService.class));

        // --- Motion ---
        if (isServiceRunning(SensorService.class) && !prefs.getBoolean("switchAutoMotion", false))
            stopService(new Intent(getApplicationContext(), SensorService.class));

        // --- Headset ---
        if (isServiceRunning(HeadsetService.class) && !prefs.getBoolean("switchAutoHeadset", false))
            stopService(new Intent(getApplicationContext(), HeadsetService.class));
        // --- Noise ---
        if (isServiceRunning(NoiseService.class))
            stopService(new Intent(getApplicationContext(), NoiseService.class));
        // --- Pocket ---
        if (isServiceRunning(PocketService.class) && !prefs.getBoolean("switchAutoPocket", false))
            stopService(new Intent(getApplicationContext(), PocketService.class));

        // --- Lock/Alarm ---
        if (isServiceRunning(MyService.class)) {
            stopService(new Intent(getApplicationContext(), MyService.class));
            try {
                // Clears the stored alarm-ring flag; a failure is only logged, so the delayed
                // steps below still run.
                AntiTheft.storeAlarmRing(getApplicationContext(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One-shot 1 s delay, then AntiTheft is opened, the lock screens are finished and this
        // service stops.
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // nothing
            }

            public void onFinish() {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                startActivity(new Intent(getApplicationContext(), AntiTheft.class).addFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NEW_TASK));
                finishLockActivities();
                stopSelf();
            }
        }.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A short toast is shown on every start of this service.
        Toast.makeText(this, "Stop all service", Toast.LENGTH_SHORT).show();
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE)
                : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        stopAllServices();
        return super.onStartCommand(intent, flags, startId);
    }
}
