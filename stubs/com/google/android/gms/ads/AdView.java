/*
 * loadAd does nothing here, unlike the SDK's AdView, which fetches and shows a banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the Google Mobile Ads SDK's banner view: a blank view that never loads an ad. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the banner for request; the stand-in loads and shows nothing. */
    public void loadAd(AdRequest request) {
    }
}
