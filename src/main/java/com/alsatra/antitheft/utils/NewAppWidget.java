/*
 * Builds the home-screen widget so its buttons start the detector services. updateWidget rereads
 * the preferences and password on each call and creates a plain and, on API 26+, a foreground
 * PendingIntent for each of the five services. A button is bound only when a password is stored
 * and its service is not running, and the noise button also needs RECORD_AUDIO granted. onUpdate
 * runs this for every widget id.
 */
package com.alsatra.antitheft.utils;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;

public class NewAppWidget extends AppWidgetProvider {
    /**
     * Static and overwritten on each updateWidget call, so all widget instances share the latest
     * value.
     */
    private static SharedPreferences prefs;
    private static String password;

    /**
     * Scans the running services and matches on the fully qualified class name.
     */
    private static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        return false;
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE)
                : context.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        password = prefs.getString("password", "");

        Intent svcCharger = new Intent(context, ChargeService.class);
        Intent svcHeadset = new Intent(context, HeadsetService.class);
        Intent svcPocket = new Intent(context, PocketService.class);
        Intent svcNoise = new Intent(context, NoiseService.class);
        Intent svcSensor = new Intent(context, SensorService.class);

        PendingIntent chargerPending;
        PendingIntent headsetPending;
        PendingIntent pocketPending;
        PendingIntent noisePending;
        PendingIntent motionPending;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 31 the plain set uses FLAG_MUTABLE; from API 23 to 30 it uses
            // FLAG_IMMUTABLE.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
            // Request codes 1 to 5 give each service its own code, and the foreground set below
            // uses the same numbers.
            chargerPending = PendingIntent.getService(context, 1, svcCharger, flag);
            headsetPending = PendingIntent.getService(context, 2, svcHeadset, flag);
            pocketPending = PendingIntent.getService(context, 3, svcPocket, flag);
            noisePending = PendingIntent.getService(context, 4, svcNoise, flag);
            motionPending = PendingIntent.getService(context, 5, svcSensor, flag);
        } else {
            // Below API 23 no mutability flag exists, so 0 is passed.
            chargerPending = PendingIntent.getService(context, 1, svcCharger, 0);
            headsetPending = PendingIntent.getService(context, 2, svcHeadset, 0);
            pocketPending = PendingIntent.getService(context, 3, svcPocket, 0);
            noisePending = PendingIntent.getService(context, 4, svcNoise, 0);
            motionPending = PendingIntent.getService(context, 5, svcSensor, 0);
        }

        // API 26+ foreground versions
        PendingIntent chargerPendingFG = null;
        PendingIntent headsetPendingFG = null;
        PendingIntent pocketPendingFG = null;
        PendingIntent noisePendingFG = null;
        PendingIntent motionPendingFG = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 31 a mutability flag is mandatory
            int fgFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
            chargerPendingFG = PendingIntent.getForegroundService(context, 1, svcCharger, fgFlag);
            headsetPendingFG = PendingIntent.getForegroundService(context, 2, svcHeadset, fgFlag);
            pocketPendingFG = PendingIntent.getForegroundService(context, 3, svcPocket, fgFlag);
            noisePendingFG = PendingIntent.getForegroundService(context, 4, svcNoise, fgFlag);
            motionPendingFG = PendingIntent.getForegroundService(context, 5, svcSensor, fgFlag);
        }

        // Build the RemoteViews and bind a PendingIntent to each button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);

        // Charger
        if (!isServiceRunning(ChargeService.class, context) && !password.isEmpty()) {
            // Like the other buttons, charger is bound only while its service is stopped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.iv_charger_widget, chargerPendingFG);
            else
                views.setOnClickPendingIntent(R.id.iv_charger_widget, chargerPending);
        }

        // Noise (with a microphone permission check)
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED &&
                !isServiceRunning(NoiseService.class, context) && !password.isEmpty()) {
            // The foreground intent is chosen on API 26+ and the plain one below that.
            views.setOnClickPendingIntent(R.id.iv_noise_widget,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? noisePendingFG : noisePending);
        }

        // Pocket
        if (!isServiceRunning(PocketService.class, context) && !password.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.iv_pocket_widget, pocketPendingFG);
            else
                views.setOnClickPendingIntent(R.id.iv_pocket_widget, pocketPending);
        }

        // Motion
        if (!isServiceRunning(SensorService.class, context) && !password.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.iv_motion_widget, motionPendingFG);
            else
                views.setOnClickPendingIntent(R.id.iv_motion_widget, motionPending);
        }

        // updateAppWidget replaces the whole widget view, so a button skipped above has no click
        // action until the next update.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One rebuild per widget id; an empty array changes nothing.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        /* no-op */
    }
    @Override
    public void onDisabled(Context context) {
        /* no-op */
    }
}
