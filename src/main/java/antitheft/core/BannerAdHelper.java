package antitheft.core;

import android.app.Activity;

import com.alsatra.antitheft.R;
import com.google.android.gms.ads.AdView;

import f3.e_2;

public class BannerAdHelper {
    /**
     * The activity's layout must contain R.id.adView. Each call builds and sends a new default
     * request.
     */
    public void loadBannerAd(Activity activity) {
        AdView mAdView = activity.findViewById(R.id.adView);
        e_2 adRequest = new e_2.a_2()
                .c();
        mAdView.b(adRequest);
    }
}
