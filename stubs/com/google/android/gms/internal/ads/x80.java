package com.google.android.gms.internal.ads;

import android.content.Context;

import ads.loader.LoadCallback;
import f3.e_2;

/** Stand-in for the Google Mobile Ads SDK's interstitial loader: succeeds at once, offline. */
public class x80 {
    public x80(Context context, String adUnitId) {
    }

    /** Loads an interstitial for request; the stand-in hands a blank one to callback.b. */
    public void f(e_2 request, LoadCallback callback) {
        callback.b(new BlankInterstitialAd());
    }
}
