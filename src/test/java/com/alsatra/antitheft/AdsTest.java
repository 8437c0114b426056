/*
 * Robolectric tests of the ad and analytics code, with results read from ShadowLog: the App's
 * AppOpenAdManager across a background and foreground cycle, AnalyticsLogger's log line, and
 * AdLoader.load's null checks and its choice of path. The shared callback named failing throws
 * from onAdLoaded, so a load that reaches the success callback surfaces as an
 * IllegalStateException in the test. Static state shared in the JVM is put back at the end of each
 * test.
 */
package com.alsatra.antitheft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.alsatra.antitheft.activities.FeedbackActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.internal.ads.i10;
import com.google.android.gms.internal.ads.tz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import ads.loader.AdLoader;
import ads.loader.LoadCallback;
import antitheft.core.AnalyticsLogger;
import antitheft.core.AppOpenAdManager;

/** App-open ad on foreground, analytics and the interstitial loader's argument and flag rules. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Ends with the process stopped: ProcessLifecycleOwner is one object for all tests of the JVM. */
    @Test
    public void foregroundLoadsThenShowsAppOpenAd() {
        // Installs ProcessLifecycleOwner so that app start and stop reach the ad manager, as the
        // provider would on a device.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppOpenAdManager m = ((App) app).adManager;
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
        // Setting up the activity has already loaded one ad.
        AppOpenAd first = m.appOpenAd;
        assertNotNull(first);
        c.pause().stop();
        // ProcessLifecycleOwner reports the app as stopped only after a short delay, so the clock
        // moves a second forward before the app comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        c.restart();
        assertNotNull(m.appOpenAd);
        // Coming back showed the first ad, which was then dismissed, and a new ad replaced it.
        assertNotSame(first, m.appOpenAd);
        assertFalse(m.isShowingAd);
        assertTrue(logs("AppOpenAdManager").contains("Ad dismissed fullscreen content."));
        c.stop();

        new AnalyticsLogger().logSelection("feature", "alarm", app);
        // get(0) relies on this being the first FirebaseAnalytics entry in the test.
        assertEquals("feature Bundle[{Selected=alarm}]", logs("FirebaseAnalytics").get(0));
    }

    private final AdRequest request = new AdRequest.Builder().build();
    private final LoadCallback failing = new LoadCallback() {
        @Override
        public void onAdFailedToLoad(LoadAdError error) {
        }

        @Override
        public void onAdLoaded(AdLoader ad) {
            throw new IllegalStateException();
        }
    };

    @Test
    public void loaderRefusesMissingArguments() {
        // Each row nulls one argument, in the order context, ad unit id, request, callback, and
        // gives the name the message must carry.
        Object[][] cases = {{null, "id", request, failing, "Context"}, {app, null, request, failing, "AdUnitId"},
                {app, "id", null, failing, "AdRequest"}, {app, "id", request, null, "LoadCallback"}};
        for (Object[] k : cases) {
            NullPointerException e = assertThrows(NullPointerException.class,
                    () -> AdLoader.load((Context) k[0], (String) k[1], (AdRequest) k[2], (LoadCallback) k[3]));
            assertEquals(k[4] + " cannot be null.", e.getMessage());
        }
    }

    /** Only with both flags on does the load run in LoadAdRunnable, which reports a failing load. */
    @Test
    public void loaderDefersToRunnableWhenBothFlagsOn() {
        try {
            // With the first flag alone, the load still runs directly and reaches onAdLoaded,
            // which throws.
            tz.B8.set(true);
            assertThrows(IllegalStateException.class, () -> AdLoader.load(app, "id", request, failing));
            i10.i.set(true);
            // With both set, the load is logged as InterstitialAd.load under the Ads tag and
            // nothing is thrown.
            AdLoader.load(app, "id", request, failing);
            assertEquals(List.of("InterstitialAd.load"), logs("Ads"));
            tz.B8.set(false);
            assertThrows(IllegalStateException.class, () -> AdLoader.load(app, "id", request, failing));
        } finally {
            // The flags are static, so they are turned off even when an assert fails, keeping
            // other tests on the direct path.
            i10.i.set(false);
            tz.B8.set(false);
        }
    }
}
