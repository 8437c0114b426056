package antitheft.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alsatra.antitheft.App;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Holds at most one app open ad. Only one load runs at a time, and an ad is shown only while it is
 * under four hours old.
 */
public class AppOpenAdManager {
    public AppOpenAd appOpenAd = null;
    public boolean isLoading = false;
    public boolean isShowingAd = false;
    private long loadTime = 0;

    private void loadAd(final Context context) {
        // Skips when a request is in flight or a fresh ad is held, so overlapping calls never send
        // a second request.
        if (isLoading || isAdAvailable()) {
            return;
        }
        isLoading = true;
        // Request an app open ad.
        AppOpenAd.load(
                context, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(), 1,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        Log.d("AppOpenAdManager", "Ad was loaded.");
                        appOpenAd = ad;
                        isLoading = false;
                        // Starts the ad's age; isAdAvailable measures four hours from this stamp.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        Log.d("AppOpenAdManager", loadAdError.getMessage());
                        isLoading = false;
                    }
                });
    }

    public void showAdIfAvailable(final Activity activity, final App.ForegroundCallback onDone) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            Log.d("AppOpenAdManager", "The app open ad is already showing.");
            return;
        }
        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!isAdAvailable()) {
            Log.d("AppOpenAdManager", "The app open ad is not ready yet.");
            // The caller continues right away instead of waiting for the network; the load only
            // prepares a later showing.
            onDone.onFinished();
            loadAd(activity);
            return;
        }

        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Set the reference to null so isAdAvailable() returns false.
                        Log.d("AppOpenAdManager", "Ad dismissed fullscreen content.");
                        appOpenAd = null;
                        isShowingAd = false;
                        onDone.onFinished();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Set the reference to null so isAdAvailable() returns false.
                        Log.d("AppOpenAdManager", adError.getMessage());
                        appOpenAd = null;
                        isShowingAd = false;
                        onDone.onFinished();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("AppOpenAdManager", "Ad showed fullscreen content.");
                    }
                });
        // Set before showing so a call arriving during display returns early. The dismiss and
        // failure callbacks both clear it and start the next load.
        isShowingAd = true;
        appOpenAd.show(activity);
    }

    public boolean isAdAvailable() {
        // A held ad older than four hours counts as unavailable, so loadAd no longer skips and
        // replaces it.
        return appOpenAd != null && isLoadTimeValid(4L);
    }

    private boolean isLoadTimeValid(long hours) {
        // Example: loaded 3.5 h ago gives 12,600,000 ms, below 4 × 3,600,000 = 14,400,000, so
        // still valid. With loadTime 0 the gap is the whole epoch time and fails.
        long dateDifference = (new Date()).getTime() - loadTime;
        long millisecondsPerHour = 3600000;
        return dateDifference < (millisecondsPerHour * hours);
    }
}
