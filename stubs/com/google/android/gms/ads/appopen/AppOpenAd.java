package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK's app open ad: loading succeeds at once with a blank ad,
 * and showing it reports it shown and then dismissed, so code waiting for the ad goes on.
 */
public class AppOpenAd {
    private FullScreenContentCallback callback;

    /** Loads an app open ad; the stand-in hands a blank one to callback.onAdLoaded at once. */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
            AppOpenAdLoadCallback callback) {
        // Always succeeds at once here, whereas the SDK loads over the network and may call
        // onAdFailedToLoad.
        callback.onAdLoaded(new AppOpenAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad: reports it shown, then dismissed. */
    public void show(Activity activity) {
        // In the SDK, dismissal is reported only when the user closes the ad, not right after it
        // is shown.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }

    /** Stand-in for the app open ad's load callback. */
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
