package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK's initialisation status: carries nothing. */
public class InitializationStatus {
}
