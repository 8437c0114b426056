package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for Firebase Analytics: events go to the log, not to a server. */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Logs the event name and its parameters, e.g. "feature Bundle[{item=alarm}]". */
    public void logEvent(String name, Bundle params) {
        // Writes only to the log, unlike Firebase Analytics, which queues events for upload.
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
