package com.google.android.gms.internal.ads;

import android.content.Context;

import ads.loader.LoadCallback;
import com.google.android.gms.ads.AdRequest;

/** Stand-in for the Google Mobile Ads SDK's interstitial loader: succeeds at once, offline. */
public class x80 {
    public x80(Context context, String adUnitId) {
    }

    /** Loads an interstitial for request; the stand-in hands a blank one to callback.onAdLoaded. */
    public void f(AdRequest request, LoadCallback callback) {
        callback.onAdLoaded(new BlankInterstitialAd());
    }
}
