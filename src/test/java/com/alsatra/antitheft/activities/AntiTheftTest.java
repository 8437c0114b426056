/*
 * Robolectric tests of the main AntiTheft screen and the HowItWorkActivity guide. They read the
 * default "sharedTrack" preferences through the application context. The main() helper presets the
 * guide-seen and overlay-granted flags so that set-up skips the first-run flow, which only
 * firstRunOpensGuideAndOverlayDialogStoresGrant exercises. Helpers advance the main looper so
 * posted dialogs and drawer work run, then take started intents one at a time from the
 * application's queue. TestSupport.running marks services as running, and the switches reflect
 * that on resume.
 */
package com.alsatra.antitheft.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.TestSupport;
import com.alsatra.antitheft.receiver.AdminReceiver;
import com.alsatra.antitheft.service.*;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import antitheft.core.RatingDialogFragment;

/** Main screen (AntiTheft), its interstitial-gated features and the guide (HowItWorkActivity). */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Unlike the settings tests, this is the application's own preferences file, not the
     * device-protected one.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("sharedTrack", 0);
    }

    /** AntiTheft once the guide was seen and overlays granted. */
    private AntiTheft main() {
        // Both flags are committed before the build so onCreate reads them. Without them the guide
        // is launched and the overlay dialog appears.
        prefs().edit().putBoolean("howItWork", true).putBoolean("hasGrant", true).commit();
        return Robolectric.buildActivity(AntiTheft.class).setup().get();
    }

    private void idle() {
        // Runs every task posted to the main looper within one second of its clock, such as
        // fragment commits and the rating dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent assertOpened(Class<?> screen) {
        // Removes one intent per call. The drawer test reads them newest first, so calls must
        // follow reverse launch order.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private void assertShared() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT is the ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    private void assertRating(AntiTheft a, String action) {
        // The dialog fragment is committed asynchronously, so the looper must run before the
        // lookup by tag. The static RatingDialogFragment.action records which trigger opened it.
        idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("RatingDialog");
        assertTrue(f.getDialog().isShowing());
        assertEquals(action, RatingDialogFragment.action);
    }

    @Test
    public void switchesFollowRunningServicesAndAdmin() {
        Class<?>[] svc = {ChargeService.class, PocketService.class, SensorService.class, NoiseService.class};
        int[] ids = {R.id.charger_switch, R.id.pocket_switch, R.id.motion_switch, R.id.noise_switch};
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        ActivityController<AntiTheft> c = Robolectric.buildActivity(AntiTheft.class).setup();
        // A sliding pair of running services: s=0 runs charge and pocket, s=1 pocket and motion,
        // s=2 motion and noise. The admin is active only at s=1, so the intruder switch must
        // follow the admin state alone.
        for (int s = 0; s < 3; s++) {
            List<Class<?>> on = Arrays.asList(svc[s], svc[s + 1]);
            TestSupport.running(on.toArray(new Class<?>[0]));
            if (s == 1) shadowOf(dpm).setActiveAdmin(admin); else dpm.removeActiveAdmin(admin);
            // Switch states are refreshed on resume, so pause and resume pick up the new running
            // set and admin state.
            c.pause().resume();
            for (int i = 0; i < 4; i++) {
                assertEquals(on.contains(svc[i]), ((SwitchCompat) c.get().findViewById(ids[i])).isChecked());
            }
            assertEquals(s == 1, ((SwitchCompat) c.get().findViewById(R.id.intruder_switch)).isChecked());
        }
    }

    @Test
    public void firstRunOpensGuideAndOverlayDialogStoresGrant() {
        // With neither flag stored, set-up launches the guide and shows the overlay dialog.
        AntiTheft a = Robolectric.buildActivity(AntiTheft.class).setup().get();
        assertOpened(HowItWorkActivity.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
        assertEquals(AntiTheft.OVERLAY_PERMISSION_REQUEST, r.requestCode);
        // The result code is ignored. The grant is stored only when the screen can draw overlays,
        // so the first result stores nothing and the second, after setCanDrawOverlays(true),
        // stores true.
        shadowOf(a).receiveResult(r.intent, 0, null);
        assertFalse(prefs().getBoolean("hasGrant", false));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(r.intent, 0, null);
        assertTrue(prefs().getBoolean("hasGrant", false));
        // With "hasGrant" now stored, a new main screen shows no dialog, so the latest one is
        // still the first.
        Robolectric.buildActivity(AntiTheft.class).setup();
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Drawing the window runs the drawer's closing animation. */
    @Test
    public void menuAndDrawerItemsOpenTheirScreens() {
        AntiTheft a = main();
        shadowOf(a).clickMenuItem(R.id.item1);
        assertShared();
        shadowOf(a).clickMenuItem(R.id.item2);
        assertOpened(FeedbackActivity.class);
        shadowOf(a).clickMenuItem(R.id.item_rate);
        assertRating(a, "simple");

        // A fresh screen, so the drawer and fragment state from the menu checks do not carry over.
        a = main();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        Menu nav = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[] {R.id.nav_help, R.id.nav_hiw, R.id.nav_settings, R.id.nav_share, R.id.nav_rate}) {
            // Opened without animation so each item starts from an open drawer. Selecting an item
            // must leave it closed once the frame is drawn and the looper has run.
            drawer.openDrawer(GravityCompat.START, false);
            nav.performIdentifierAction(id, 0);
            idle();
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
            idle();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // Launch order was help, how-it-works, settings, share, so reading newest first gives
        // share, settings, then the guide twice. Rate opens the dialog instead.
        assertShared();
        assertOpened(AntiTheftSettings.class);
        assertOpened(HowItWorkActivity.class);
        assertOpened(HowItWorkActivity.class);
        assertRating(a, "simple");
    }

    @Test
    public void backAsksForRatingUntilRated() {
        AntiTheft a = main();
        // Before any rating, Back shows the rating dialog tagged "exit" and keeps the screen open.
        a.onBackPressed();
        assertRating(a, "exit");
        assertFalse(a.isFinishing());
        prefs().edit().putBoolean("hasRated", true).commit();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // "hadRated" on its own also lets Back finish a new screen.
        prefs().edit().remove("hasRated").putBoolean("hadRated", true).commit();
        a = main();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void featuresOpenAfterInterstitialThenAtOnceWithToast() {
        int[] tiles = {R.id.chage_layout, R.id.headset_layout, R.id.intruder_layout, R.id.motion_layout,
                R.id.pocket_layout, R.id.noise_layout};
        Class<?>[] screens = {ChargerHeadsetActivity.class, ChargerHeadsetActivity.class, IntruderActivity.class,
                MotionActivity.class, PocketActivity.class, NoiseDetectorActivity.class};
        String[] extras = {"charging", "headset", "intruder", "motion", "pocket", "noise"};
        // Granting RECORD_AUDIO up front keeps the noise tile from stopping at the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (int i = 0; i < 6; i++) {
            View tile = main().findViewById(tiles[i]);
            // On a fresh screen, the first tap opens the feature with its boolean extra and shows
            // no toast. The count equals i, one toast left from each earlier round; at i=2 that is
            // two.
            tile.performClick();
            assertTrue(assertOpened(screens[i]).getBooleanExtra(extras[i], false));
            assertEquals(i, ShadowToast.shownToastCount());
            // The second tap on the same screen opens the feature at once and shows "Ad did not
            // load", which adds the round's one toast.
            tile.performClick();
            assertTrue(assertOpened(screens[i]).getBooleanExtra(extras[i], false));
            assertEquals("Ad did not load", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void noiseAsksForRecordPermission() {
        AntiTheft a = main();
        // Without RECORD_AUDIO the tap asks for it with code 15.
        a.findViewById(R.id.noise_layout).performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(15, r.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, r.requestedPermissions);
        // Earlier launches are cleared so the null check below sees only what the denied results
        // start.
        shadowOf(app).clearNextStartedActivities();
        // A denial (-1) and an empty result each give the please-grant toast and start nothing,
        // which makes two toasts.
        a.onRequestPermissionsResult(15, r.requestedPermissions, new int[] {-1});
        a.onRequestPermissionsResult(15, r.requestedPermissions, new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.please_grant_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A granted result (0) opens the noise screen with the "noise" extra.
        a.onRequestPermissionsResult(15, r.requestedPermissions, new int[] {0});
        assertTrue(assertOpened(NoiseDetectorActivity.class).getBooleanExtra("noise", false));
    }

    @Test
    public void guideShowsSixPagesAndFinishesOnTheLast() {
        HowItWorkActivity g = Robolectric.buildActivity(HowItWorkActivity.class).setup().get();
        ViewPager pager = g.findViewById(R.id.view_pager);
        ViewGroup dots = g.findViewById(R.id.dots_layout);
        View finish = g.findViewById(R.id.finish_slide_btn);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        assertNotEquals(View.VISIBLE, finish.getVisibility());
        // On the last page the finish button appears. The dots are rebuilt but stay at six, with
        // the current one white.
        pager.setCurrentItem(5);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertEquals(6, dots.getChildCount());
        assertEquals(g.getColor(R.color.white), ((TextView) dots.getChildAt(5)).getCurrentTextColor());
        // Leaving the last page makes the button INVISIBLE, not GONE.
        pager.setCurrentItem(4);
        assertEquals(View.INVISIBLE, finish.getVisibility());
        pager.setCurrentItem(5);
        // Finishing stores "howItWork" and closes the guide.
        finish.performClick();
        assertTrue(prefs().getBoolean("howItWork", false));
        assertTrue(g.isFinishing());
        // With "howItWork" stored, a new main screen starts no activity, so the guide is not
        // opened again.
        Robolectric.buildActivity(AntiTheft.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
