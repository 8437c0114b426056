/*
 * Reports whether a mobile or Wi-Fi network is connected, using the per-type NetworkInfo queries.
 */
package antitheft.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service leaves the result false.
        if (connectivityManager != null) {
            NetworkInfo mobileNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Either type being connected gives true; other transports are not checked.
            connected = (mobileNwInfo != null && mobileNwInfo.isConnected())
                    || (wifiNwInfo != null && wifiNwInfo.isConnected());
        }
        return connected;
    }
}
