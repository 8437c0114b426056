/*
 * Carries the four load arguments to another thread and runs the same x80 load that AdLoader.load
 * uses on its direct path. An IllegalStateException is passed to ng0 with the tag
 * "InterstitialAd.load" and does not escape run.
 */
package ads.loader;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.ng0;
import com.google.android.gms.internal.ads.x80;

public final class LoadAdRunnable implements Runnable {
    public final Context context;
    public final AdRequest adRequest;
    public final String adUnitId;
    public final LoadCallback callback;

    public LoadAdRunnable(Context context, String adUnitId, AdRequest adRequest, LoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;

        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            x80 adLoader = new x80(context, adUnitId);
            adLoader.f(adRequest.a(), callback);
        } catch (IllegalStateException e) {
            ng0.c(context).a(e, "InterstitialAd.load");
        }
    }
}
