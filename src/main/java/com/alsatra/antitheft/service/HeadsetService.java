/*
 * Watches wired headset plug broadcasts and starts the alarm when a plugged headset is pulled out.
 * onStartCommand sets up the sound player and registers HeadsetReceiver once. A plug event plays
 * the lock sound and arms the service, and a later unplug starts MyService unless it is already
 * running. onDestroy restarts the enabled services and, if the auto headset switch is on, asks for
 * its own restart before releasing the receiver and player.
 */
package com.alsatra.antitheft.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.alsatra.antitheft.R;

import antitheft.core.NotificationHelper;
import antitheft.core.ServiceStarter;
import antitheft.core.SoundPlayer;

public class HeadsetService extends Service {
    /**
     * This service is to listen wired headset plugging
     */
    boolean headsetPlugged = false;
    /**
     * Null until the first onStartCommand, which also uses it to tell whether setup has already
     * run.
     */
    HeadsetReceiver headsetReceiver;
    IntentFilter headsetFilter;
    int headsetState;
    public SoundPlayer soundPlayer;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {

                // The platform sends 1 for plugged and 0 for unplugged. A missing extra gives -1,
                // which matches neither branch.
                headsetState = intent.getIntExtra("state", -1);
                if (headsetState == 1) { //headset plugged
                    headsetPlugged = true;
                    soundPlayer.play();
                }
                // Only an unplug that follows a plug starts the alarm. HEADSET_PLUG is a sticky
                // broadcast, so registering with no headset in delivers state 0 at once, which
                // reaches the else branch and shows the plug-in hint.
                if (headsetPlugged) {
                    if (headsetState == 0) { // headset unplugged

                        headsetPlugged = false;
                        // Skips the start when the alarm is already running, so a second unplug
                        // sends MyService no further start command.
                        if (!isServiceRunning(MyService.class, getApplicationContext())) {
                            Intent alarm = new Intent(getApplicationContext(), MyService.class).putExtra("service", true);
                            alarm.setAction("charge");
                            // From O, a start from the background must use startForegroundService.
                            // MyService then calls startForeground in its onCreate on those
                            // versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(alarm);
                            } else context.startService(alarm);
                        }
                    }
                } else Toast.makeText(getApplicationContext(), getString(R.string.plug_your_earphone), Toast.LENGTH_SHORT).show();
            }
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
    @Override
    public void onCreate() {

        super.onCreate();
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           startForeground(2, new NotificationHelper(this).buildNotification(getString(R.string.app_name),getString(R.string.automatic_headset_detection_ativated)));
         }
    }

    @Override
    public void onDestroy() {

        // Each cleanup step has its own try, so one failure does not skip the rest. The restart
        // steps run before the receiver and player are released.
        try {
            (new ServiceStarter()).startEnabledServices(getApplicationContext());
        }catch (Exception e) {e.printStackTrace();}
        restartHeadsetIfEnabled();
        try{ unregisterReceiver(headsetReceiver);}catch(Exception e){e.printStackTrace();}
        try {soundPlayer.stop();} catch (Exception e) { e.printStackTrace();}
        super.onDestroy();
    }

    private void restartHeadsetIfEnabled(){
        try {
            // On N and later the settings come from device-protected storage, which can be read
            // before the first unlock.
            SharedPreferences settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", MODE_PRIVATE)
                    : getSharedPreferences("sharedTrack", MODE_PRIVATE);
            if (settings.getBoolean("switchAutoHeadset", false))
                sendBroadcast(new Intent("ben.benbaz.com.RestartHeadset"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // A repeated start keeps the receiver and player that are already registered.
        if (headsetReceiver != null) return START_STICKY;

        // The player must exist before the receiver is registered, because the first plug event
        // calls play on it.
        soundPlayer = new SoundPlayer();
        soundPlayer.setup(this,R.raw.lock_sound);
        //---------------register headset broadcast
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.addAction("android.intent.action.ACTION_HEADSET_PLUG");
        headsetReceiver = new HeadsetReceiver();
        registerReceiver(headsetReceiver, headsetFilter);
        return START_STICKY;
    }

    /**
     * Unregisters the headset receiver whenever any component callback is removed. A later
     * unregister in onDestroy then throws and is caught there.
     */
    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        unregisterReceiver(headsetReceiver);
        super.unregisterComponentCallbacks(callback);
    }

}
