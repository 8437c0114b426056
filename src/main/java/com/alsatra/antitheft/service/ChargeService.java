/*
 * Registers one receiver for plug and unplug broadcasts once the service is started. A plug marks
 * the phone as charging and plays lock_sound; an unplug while marked clears the mark and, when
 * ServiceChecker finds no MyService running, starts MyService with action "charge" and extra
 * service=true. onStartCommand first sets the mark from the current battery state, so unplugging a
 * phone that was already charging at start also raises the alarm.
 */
package com.alsatra.antitheft.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import com.alsatra.antitheft.R;

import antitheft.core.NotificationHelper;
import antitheft.core.ServiceChecker;
import antitheft.core.ServiceStarter;
import antitheft.core.SoundPlayer;

/**
 * Foreground service that watches the charger. An unplug that follows a charge seen by this
 * instance starts MyService with the "charge" action.
 */
public class ChargeService extends Service {
    /**
     * Shared by onStartCommand and the receiver; both run on the main thread.
     */
    boolean charging = false;
    ChargerReceiver chargerReceiver;
    public SoundPlayer soundPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class ChargerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                charging = true;
                soundPlayer.play();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()) && charging) {
                // Cleared first, so a repeated unplug cannot start the alarm again before a new plug.
                charging = false;
                if (!ServiceChecker.isServiceRunning(MyService.class, getApplicationContext())) {
                    Intent alarm = new Intent(getApplicationContext(), MyService.class).putExtra("service", true);
                    alarm.setAction("charge");
                    // From O on, a service started in the background must be started with
                    // startForegroundService, and it then has to call startForeground shortly
                    // after.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(alarm);
                    } else startService(alarm);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new NotificationHelper(this).buildNotification(getString(R.string.app_name), getString(R.string.automatic_charger_detection_activated)));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The sticky battery broadcast tells whether the phone is already charging.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and non-zero for any power source; a missing sticky
        // broadcast counts as not charging.
        charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Repeated start commands reach here too; the null check keeps one receiver and one
        // SoundPlayer, while the charging mark is refreshed on every start.
        if (chargerReceiver == null) {
            soundPlayer = new SoundPlayer();
            soundPlayer.setup(this, R.raw.lock_sound);
            chargerReceiver = new ChargerReceiver();
            registerReceiver(chargerReceiver, filter);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own catch so one failure does not skip the rest; soundPlayer
        // and chargerReceiver are still null if onStartCommand never ran.
        try {
            (new ServiceStarter()).startEnabledServices(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try { unregisterReceiver(chargerReceiver); } catch (Exception e) { e.printStackTrace(); }
        try { soundPlayer.stop(); } catch (Exception e) { e.printStackTrace(); }
        super.onDestroy();
    }
}
