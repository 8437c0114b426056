/*
 * Listens for loud noise and starts the alarm. Each onStartCommand posts a check after
 * "noiseDelay" seconds. The first check reloads the threshold, starts the NoiseMeter and begins a
 * loop that reads the level every 300 ms. A reading above the threshold starts MyService unless it
 * is already running. onDestroy cancels the pending check, ends the loop and stops the meter. The
 * widget icon is orange while the service runs and green after it stops.
 */
package com.alsatra.antitheft.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.alsatra.antitheft.R;

import antitheft.core.NoiseMeter;
import antitheft.core.NotificationHelper;
import antitheft.core.WidgetUpdater;

public class NoiseService extends Service {
    private SharedPreferences prefs;
    /**
     * Runs the one delayed checkRunnable. The 300 ms loop uses monitorHandler so the two can be
     * removed separately.
     */
    private Handler handler ;
    private Runnable checkRunnable ;
    private long delayMillis ;
    private Runnable noiseRunnable;
    private Handler monitorHandler;
    private Runnable sampleRunnable;
    private int threshold; // noise level threshold
    /**
     * Guards against a second sampling loop when several delayed checks fire. stopMonitoring
     * clears it.
     */
    private boolean monitoring = false;
    private NoiseMeter noiseMeter;
    private WidgetUpdater widget;


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void scheduleCheck(long delayMillis) {
        try {
            handler.postDelayed(checkRunnable , delayMillis);
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onCreate() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // On O and later the service keeps itself in the foreground with notification id 3.
         startForeground(3, new NotificationHelper(this).buildNotification(getString(R.string.app_name),"Running"));
         }
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE)
                : getSharedPreferences("sharedTrack", MODE_PRIVATE);
        handler = new Handler();
        monitorHandler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                startMonitoring();
            }
        };


        // Seconds to milliseconds: a stored 10 waits 10000 ms before listening begins.
        long delay = prefs.getLong("noiseDelay", 0);
        delayMillis = delay * 1000;
        noiseMeter = new NoiseMeter();

        sampleRunnable = new Runnable() {
            @Override
            public void run() {
                sampleNoise();
            }
        };
        try {
            // Reads the level, starts the alarm if it is over the threshold, then posts itself
            // again 300 ms later. The loop goes on until stopMonitoring removes it, and
            // MyService's onStartCommand stops this service when the alarm starts.
            noiseRunnable = new Runnable() {
                @Override
                public void run() {
                    double decibels = noiseMeter.getDecibels();

                    if (decibels > threshold) {
                        // start AntiTheft !
                        if (!isServiceRunning(MyService.class, getApplicationContext())) {
                            startMyService();
                        }
                    }
                    monitorHandler.postDelayed(noiseRunnable, 300);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "ERROR !", Toast.LENGTH_SHORT).show();
        }
        widget = new WidgetUpdater();
        widget.init(this);
        widget.setImage(R.id.iv_noise_widget, R.drawable.noise_orange);


         super.onCreate();

   }

    /**
     * Defaults to 1. "isHight" gives -28 and wins over "isLow", which gives 10. The value is
     * compared unchanged with NoiseMeter's decibel reading.
     */
    private void updateThreshold() {
        threshold = 1;
        if( prefs.getBoolean("isHight", false))
            threshold = -28;
        else if( prefs.getBoolean("isLow", false))
            threshold = 10;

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
    private void startMyService(){
        Intent intent = new Intent(getApplicationContext(), MyService.class);
        // Uses startService, not startForegroundService, on every version.
        startService(intent);
    }

    private void startMonitoring() {
        try {
            // The threshold is reloaded on each delayed check, so a changed setting takes effect
            // on the next start.
            updateThreshold();
            if (!monitoring) {
                monitoring = true;
                sampleNoise();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "ERROR !", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The meter is started once per loop. Later readings come from noiseRunnable posting itself,
     * not from another call here.
     */
    private void sampleNoise() {
        // Start the noise meter
        noiseMeter.start();
        // Check the noise level after 300 ms
        monitorHandler.postDelayed(noiseRunnable, 300);
    }

    /**
     * Removes any pending loop step and stops the meter. Clearing the flag lets a later
     * startMonitoring begin again.
     */
    private void stopMonitoring() {
        Log.d("Noise", "==== Stop Noise Monitoring===");
        monitorHandler.removeCallbacks(sampleRunnable);
        monitorHandler.removeCallbacks(noiseRunnable);
        noiseMeter.stop();
        monitoring = false;
    }
    @Override
    public void onDestroy() {

        try {
            // Without this, a check still waiting out the delay would start listening after the
            // service is destroyed.
            handler.removeCallbacks(checkRunnable);}catch (Exception e){e.printStackTrace();}
        try {
            stopMonitoring();
            widget.setImage(R.id.iv_noise_widget, R.drawable.noise_green);

        }catch (Exception e){e.printStackTrace();}
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start posts a fresh delayed check. The monitoring flag keeps extra checks from
        // starting a second loop.
        scheduleCheck(delayMillis);
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
}
