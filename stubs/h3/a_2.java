package h3;

import android.app.Activity;
import android.content.Context;

import f3.e_2;
import f3.i_2;
import f3.j_2;

/**
 * Stand-in for the Google Mobile Ads SDK's app open ad: loading succeeds at once with a blank ad,
 * and showing it reports it shown and then dismissed, so code waiting for the ad goes on.
 */
public class a_2 {
    private i_2 callback;

    /** Loads an app open ad; the stand-in hands a blank one to callback.b at once. */
    public static void b(Context context, String adUnitId, e_2 request, int orientation,
            a_3 callback) {
        callback.b(new a_2());
    }

    /** Sets the full-screen content callback. */
    public void c(i_2 callback) {
        this.callback = callback;
    }

    /** Shows the ad: reports it shown, then dismissed. */
    public void d(Activity activity) {
        if (callback != null) {
            callback.e();
            callback.b();
        }
    }

    /** Stand-in for the app open ad's load callback. */
    public abstract static class a_3 {
        /** The ad loaded. */
        public void b(a_2 ad) {
        }

        /** The ad failed to load. */
        public void a(j_2 loadAdError) {
        }
    }
}
