package com.google.android.gms.internal.ads;

import android.app.Activity;

import ads.loader.AdLoader;
import f3.i_2;
import f3.q_2;

/** Stand-in for the Google Mobile Ads SDK's loaded interstitial: showing it reports shown, then dismissed. */
public class BlankInterstitialAd extends AdLoader {
    private i_2 callback;

    @Override
    public q_2 getDelegate() {
        return new q_2();
    }

    @Override
    public void setFullScreenContentCallback(i_2 callback) {
        this.callback = callback;
    }

    @Override
    public void setImmersiveMode(boolean immersiveMode) {
    }

    @Override
    public void show(Activity activity) {
        if (callback != null) {
            callback.e();
            callback.b();
        }
    }
}
