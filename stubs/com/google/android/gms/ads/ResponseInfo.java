package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's response info of a loaded ad: holds nothing. */
public class ResponseInfo {
}
