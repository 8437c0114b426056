/*
 * Drives RatingDialogFragment through its buttons on a real AntiTheft activity and checks the
 * outcome in four places: the next started activity, the latest toast, the hasRated and hadRated
 * flags in sharedTrack, and whether the host is finishing. rate() resets state for each case, sets
 * the static RatingDialogFragment.action, shows the dialog and clicks a button. online() sets what
 * the ConnectivityManager reports.
 */
package antitheft.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.RatingBar;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.activities.AntiTheft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The rating dialog on the main screen: store page, thanks, offline toast and cancel per action. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sharedTrack", 0);
    private AntiTheft host;

    private void online(boolean on) {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Mobile is always removed, so wifi alone decides whether the device looks online.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Shows the dialog with action on a fresh AntiTheft, sets the stars and clicks button. */
    private RatingDialogFragment rate(String action, float stars, int button) {
        // Cleared before each host is built, so flags from an earlier case never carry over;
        // howItWork and hasGrant are preset true for every case.
        prefs.edit().clear().putBoolean("howItWork", true).putBoolean("hasGrant", true).commit();
        host = Robolectric.buildActivity(AntiTheft.class).setup().get();
        // A static field, so it is set before each show and carries over between cases.
        RatingDialogFragment.action = action;
        RatingDialogFragment f = new RatingDialogFragment();
        f.show(host.getSupportFragmentManager(), "r");
        // Runs the pending fragment transaction so that requireView has a view.
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) f.requireView().findViewById(R.id.rating_bar_form_rating)).setRating(stars);
        f.requireView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every button path must close the dialog.
        assertFalse(f.isAdded());
        return f;
    }

    private void assertRated(String key) {
        // Passing null expects both flags false; a key name expects only that flag to be true.
        assertEquals("hasRated".equals(key), prefs.getBoolean("hasRated", false));
        assertEquals("hadRated".equals(key), prefs.getBoolean("hadRated", false));
    }

    @Test
    public void fourStarsOnlineOpenTheStoreOrItsWebPage() {
        online(true);
        // Each row is an action and the flag it should set; "simple" sets none, and only "exit"
        // finishes the host.
        for (String[] c : new String[][] {{"force", "hadRated"}, {"exit", "hasRated"}, {"simple", null}}) {
            rate(c[0], 4, R.id.rating_form_button);
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("market://details?id=com.example.antitheft", i.getDataString());
            assertRated(c[1]);
            assertEquals(c[0].equals("exit"), host.isFinishing());
        }
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.antitheft"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With activity checking on, an intent with no resolving activity cannot start; only the
        // web intent is registered, so the store intent fails and the web page opens instead.
        shadowOf(app).checkActivities(true);
        rate("simple", 5, R.id.rating_form_button);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void offlineToastsAndFewerStarsThank() {
        online(false);
        rate("simple", 5, R.id.rating_form_button);
        assertEquals(app.getString(R.string.no_internet_connexion), ShadowToast.getTextOfLatestToast());
        assertRated(null);
        assertFalse(host.isFinishing());
        rate("exit", 5, R.id.rating_form_button);
        // Both offline cases showed the no-connection toast, two in all; "exit" still records
        // hasRated and finishes the host.
        assertEquals(2, ShadowToast.shownToastCount());
        assertRated("hasRated");
        assertTrue(host.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        online(true);
        // Three stars lead to the thanks toast, not the store, yet still mark hasRated and finish
        // the host even for "simple".
        rate("simple", 3, R.id.rating_form_button);
        assertEquals(app.getString(R.string.thank_rating), ShadowToast.getTextOfLatestToast());
        assertRated("hasRated");
        assertTrue(host.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelClosesAndExitAlsoFinishes() {
        rate("simple", 5, R.id.rating_form_cancel);
        assertFalse(host.isFinishing());
        // Cancel never sets a flag or opens a page; with "exit" it also finishes the host.
        rate("exit", 5, R.id.rating_form_cancel);
        assertTrue(host.isFinishing());
        assertRated(null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
