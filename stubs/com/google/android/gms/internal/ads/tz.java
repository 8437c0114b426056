package com.google.android.gms.internal.ads;

import android.content.Context;

/** Stand-in for the Google Mobile Ads SDK's flag registry. */
public class tz {
    /** Whether an interstitial load is deferred to the background executor. */
    public static final AdFlag B8 = new AdFlag();

    /** Initialises the flags for context; the stand-in's flags need nothing. */
    public static void c(Context context) {
    }
}
