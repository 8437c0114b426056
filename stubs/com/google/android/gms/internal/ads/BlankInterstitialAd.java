package com.google.android.gms.internal.ads;

import android.app.Activity;

import ads.loader.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;

/** Stand-in for the Google Mobile Ads SDK's loaded interstitial: showing it reports shown, then dismissed. */
public class BlankInterstitialAd extends AdLoader {
    private FullScreenContentCallback callback;

    @Override
    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    @Override
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setImmersiveMode(boolean immersiveMode) {
    }

    @Override
    public void show(Activity activity) {
        // Reports shown and then dismissed at once, whereas the SDK's interstitial is dismissed
        // only when the user closes it.
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
