/*
 * Static helper with no state; ChargeService uses it so that it does not start MyService while one
 * is already running.
 */
package antitheft.core;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceChecker {
    /**
     * True when the ActivityManager lists a running service of serviceClass, matched by its fully
     * qualified class name.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; the scan stops at the first match and gives
        // false when nothing matches or the list is empty.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
