package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

/** Stand-in for the Google Mobile Ads SDK's background executor: runs each task at once. */
public class dn0 {
    public static final Executor b = Runnable::run;
}
