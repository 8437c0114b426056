package com.google.android.gms.internal.ads;

/** Stand-in for the Google Mobile Ads SDK's holder of the background-load flag. */
public class i10 {
    public static final AdFlag i = new AdFlag();
}
