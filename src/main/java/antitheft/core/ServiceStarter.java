/*
 * Starts each monitoring service whose auto switch is on in the "sharedTrack" preferences: pocket,
 * charger, headset and motion, in that order. On API 26 and above it uses startForegroundService,
 * so each service must call startForeground promptly; older versions use startService.
 */
package antitheft.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;

public class ServiceStarter {
    public void startEnabledServices(Context context) {
        SharedPreferences preferences;
        // On API 24 and above, the file is read from device-protected storage, which can be read
        // before the user unlocks; values written to the credential-protected file of the same
        // name are not seen here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
            preferences = deviceProtectedContext.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            preferences = context.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }

        // A missing key reads false, so that service is not started.
        if (preferences.getBoolean("switchAutoPocket", false)) {
            // The intent targets the application context while the start call goes through the
            // given context.
            Context appContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(appContext, PocketService.class));
            } else {
                context.startService(new Intent(appContext, PocketService.class));
            }
        }

        if (preferences.getBoolean("switchAutoCharger", false)) {
            Context appContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(appContext, ChargeService.class));
            } else {
                context.startService(new Intent(appContext, ChargeService.class));
            }
        }

        if (preferences.getBoolean("switchAutoHeadset", false)) {
            Context appContext = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(appContext, HeadsetService.class));
            } else {
                context.startService(new Intent(appContext, HeadsetService.class));
            }
        }

        if (preferences.getBoolean("switchAutoMotion", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context appContext = context.getApplicationContext();
                context.startForegroundService(new Intent(appContext, SensorService.class));
            } else {
                Context appContext = context.getApplicationContext();
                context.startService(new Intent(appContext, SensorService.class));
            }
        }
    }
}
