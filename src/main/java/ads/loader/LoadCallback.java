/*
 * Abstract, so an anonymous subclass must supply both outcomes, as AdsTest does.
 */
package ads.loader;

import com.google.android.gms.ads.LoadAdError;

/**
 * Told by AdLoader.load how the load ended: onAdFailedToLoad(error) when it failed, onAdLoaded(ad)
 * with the loaded ad.
 */
public abstract class LoadCallback {

    public abstract void onAdFailedToLoad(LoadAdError loadAdError);

    public abstract void onAdLoaded(AdLoader ad);
}
