package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK's callback for the end of initialisation. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
