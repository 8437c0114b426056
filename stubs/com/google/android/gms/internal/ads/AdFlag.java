package com.google.android.gms.internal.ads;

/** Stand-in for a Google Mobile Ads SDK feature flag: a boolean, false unless set. */
public class AdFlag {
    private volatile boolean value;

    public void set(boolean value) {
        this.value = value;
    }

    /** The flag's value, as a Boolean. */
    public Object e() {
        return value;
    }
}
