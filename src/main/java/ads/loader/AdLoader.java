/*
 * Validates the context, ad unit id, request and callback on the main thread, then runs an x80
 * load either on the dn0.b executor through LoadAdRunnable or directly on the calling thread.
 * Subclasses supply the operations used on a loaded ad: response info, full-screen callback,
 * immersive mode and show.
 */
package ads.loader;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.dn0;
import com.google.android.gms.internal.ads.i10;
import com.google.android.gms.internal.ads.tz;
import com.google.android.gms.internal.ads.x80;

public abstract class AdLoader {

    public static void load(Context context, String adUnitId, AdRequest adRequest, LoadCallback callback) {
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(adUnitId, "AdUnitId cannot be null.");
        Preconditions.checkNotNull(adRequest, "AdRequest cannot be null.");
        Preconditions.checkNotNull(callback, "LoadCallback cannot be null.");

        // The null checks run first, so a null argument fails before the thread check does.
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        tz.c(context);
        // The executor path is taken only when both flags read true; otherwise control falls
        // through to the direct load below.
        if ((Boolean) i10.i.e()) {
            if (((Boolean) n3.h_2.c().b(tz.B8)).booleanValue()) {
                dn0.b.execute(new LoadAdRunnable(context, adUnitId, adRequest, callback));
                // Returning here keeps the direct load from issuing a second request for the same
                // call.
                return;
            }
        }

        x80 adLoader = new x80(context, adUnitId);
        adLoader.f(adRequest.a(), callback);
    }

    public abstract ResponseInfo getResponseInfo();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void setImmersiveMode(boolean immersiveMode);

    public abstract void show(Activity activity);
}
