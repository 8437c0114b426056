package com.alsatra.antitheft;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import antitheft.core.AppOpenAdManager;

/** Application class that initializes ads and shows an app open ad when the app comes to the foreground. */
public class App extends Application
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Last activity started while no ad was showing. It is null until the first start and is
     * handed to the ad manager as host.
     */
    private Activity currentActivity;
    AppOpenAdManager adManager;

    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    public interface ForegroundCallback {
        void onFinished();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onActivityStarted and onMoveToForeground both read adManager, so it must be assigned
        // before any activity starts.
        try {
            registerActivityLifecycleCallbacks(this);
            // The completion callback is empty, so nothing here waits for initialization to
            // finish.
            MobileAds.initialize(
                    this,
                    new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                        }
                    });
            // Registers this object so the ON_START method onMoveToForeground below gets called.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            adManager = new AppOpenAdManager();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only track the started activity while no ad is showing, so it is not the ad's own activity.
        if (!adManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        adManager.showAdIfAvailable(
                currentActivity,
                new ForegroundCallback() {
                    // Nothing follows the ad here; the callback exists only because the call
                    // requires one.
                    @Override
                    public void onFinished() {
                    }
                });
    }
}
