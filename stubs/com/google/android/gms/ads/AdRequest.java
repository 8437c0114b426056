package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's ad request: holds no targeting. */
public class AdRequest {
    /** The form the SDK's loader (x80.f) takes; the stand-in request is its own. */
    public AdRequest a() {
        return this;
    }

    /** Stand-in for the ad request builder. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
