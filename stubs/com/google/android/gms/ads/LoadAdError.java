package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's load error: an ad error with a message. */
public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
