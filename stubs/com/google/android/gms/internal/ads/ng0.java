package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Google Mobile Ads SDK's error reporter: writes errors to the log. */
public class ng0 {
    private static final ng0 INSTANCE = new ng0();

    public static ng0 c(Context context) {
        return INSTANCE;
    }

    /** Reports error, raised in the named place. */
    public void a(Throwable error, String where) {
        Log.e("Ads", where, error);
    }
}
