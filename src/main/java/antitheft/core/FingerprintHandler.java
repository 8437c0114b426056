/*
 * Receives fingerprint results and, on success, opens AntiTheft and finishes the calling context,
 * which must be an AppCompatActivity. Mode 1 only opens the screen; mode 2 first stops monitoring
 * services that the saved auto switches do not keep on. authenticate starts a scan with a fresh
 * CancellationSignal, which cancelAuthentication cancels. Failed and help events show toasts, and
 * errors are ignored.
 */
package antitheft.core;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.AntiTheft;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.MyService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;
    private SharedPreferences preferences;
    private ActivityManager activityManager;

    /**
     * 1 opens AntiTheft, 2 also stops services; any other value only finishes the activity.
     */
    private int mode = 1;


    public FingerprintHandler(Context context, int mode, SharedPreferences preferences, ActivityManager activityManager) {
        this.context = context;
        this.mode = mode;
        this.preferences = preferences;
        this.activityManager = activityManager;
    }

    /**
     * Matches by fully qualified class name against the list of running services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopServicesIfNeeded() {
        // Without preferences or an activity manager, no service is stopped.
        if (preferences == null || activityManager == null) {
            return;
        }

        // A service is stopped only when it is running and its auto switch is off; a missing key
        // reads false, so that service is stopped.
        if (isServiceRunning(ChargeService.class) && !preferences.getBoolean("switchAutoCharger", false)) {
            context.stopService(new Intent(context, ChargeService.class));
        }

        if (isServiceRunning(SensorService.class) && !preferences.getBoolean("switchAutoMotion", false)) {
            context.stopService(new Intent(context, SensorService.class));
        }

        if (isServiceRunning(HeadsetService.class) && !preferences.getBoolean("switchAutoHeadset", false)) {
            context.stopService(new Intent(context, HeadsetService.class));
        }

        // NoiseService and MyService have no switch, so each is stopped whenever it is running.
        if (isServiceRunning(NoiseService.class)) {
            context.stopService(new Intent(context, NoiseService.class));
        }

        if (isServiceRunning(PocketService.class) && !preferences.getBoolean("switchAutoPocket", false)) {
            context.stopService(new Intent(context, PocketService.class));
        }

        if (isServiceRunning(MyService.class)) {
            context.stopService(new Intent(context, MyService.class));
        }
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // The signal is set before the permission check, so cancelAuthentication has something to
        // cancel even when no scan starts.
        cancellationSignal = new CancellationSignal();


        // Without the permission it returns silently and no callback ever fires.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }


    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, R.string.fingerprint_auth_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Fingerprint Authentication help:" + helpString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        // Whatever the mode, the context is then cast and finished, so a context that is not an
        // AppCompatActivity throws ClassCastException.
        if(mode==1){
            context.startActivity(new Intent(context, AntiTheft.class));
        }
        if(mode==2){
            stopServicesIfNeeded();
            context.startActivity(new Intent(context, AntiTheft.class));
        }




        ((androidx.appcompat.app.AppCompatActivity) context).finish();
    }


}
