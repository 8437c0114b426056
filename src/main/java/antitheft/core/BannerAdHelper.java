/*
 * Loads a default ad request into the activity's adView banner. The current layout must contain
 * that view, or loadAd is called on null.
 */
package antitheft.core;

import android.app.Activity;

import com.alsatra.antitheft.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdHelper {
    public void loadBannerAd(Activity activity) {
        AdView mAdView = activity.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }
}
