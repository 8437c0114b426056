package ads.loader;

import f3.j_2;

/**
 * Told by AdLoader.load how the load ended: a(error) when it failed, b(ad) with the loaded ad.
 */
public abstract class LoadCallback {

    public abstract void a(j_2 loadAdError);

    public abstract void b(AdLoader ad);
}
