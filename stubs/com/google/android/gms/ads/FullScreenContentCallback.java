package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's full-screen content callback: no-ops to override. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
