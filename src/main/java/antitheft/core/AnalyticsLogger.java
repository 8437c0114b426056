/*
 * Logs one analytics event named by action, with a single "Selected" string parameter.
 */
package antitheft.core;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    private FirebaseAnalytics firebaseAnalytics;

    public void logSelection(String action, String selected, Context context) {
        // The instance is fetched again on every call, so the field only keeps the last one.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("Selected", selected);
        firebaseAnalytics.logEvent(action, bundle);
    }
}
