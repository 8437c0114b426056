/*
 * Robolectric tests of IntruderActivity, of the photo AdminReceiver takes on a failed unlock, and
 * of the ImageListActivity gallery with its ImagePreviewActivity. Photos live in the DCIM
 * "AntiTheft_A_Intruder" folder. photo() creates empty files with set modification times to fix
 * the listing order, and camera() registers shadow camera entries so a test controls which cameras
 * exist. Settings are read from the device-protected "sharedTrack" store.
 */
package com.alsatra.antitheft.activities;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.receiver.AdminReceiver;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Intruder screen, the failed-unlock photo, the gallery and its preview. */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", 0);
    /**
     * The folder the gallery lists. It is created only by photo() or the receiver, so other tests
     * start without it.
     */
    private final File dir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AntiTheft_A_Intruder");

    private static <T extends Activity> T build(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private File photo(String name, long time) throws Exception {
        // The files are empty, since only their names and times matter to the listing. The
        // assertion makes sure the time stuck, because the newest-first order depends on it.
        dir.mkdirs();
        File f = new File(dir, name);
        assertTrue(f.createNewFile() && f.setLastModified(time));
        return f;
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Adds to ShadowCamera's static table of camera infos, keyed by camera id.
        ShadowCamera.addCameraInfo(id, info);
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static void ok(AlertDialog d) {
        d.getButton(BUTTON_POSITIVE).performClick();
        // Running the dialog's looper afterwards lets the click's posted work, such as launches
        // and deletes, finish before the assertions.
        shadowOf(d.getContext().getMainLooper()).idle();
    }

    @Test
    public void intruderSwitchAsksForDeviceAdmin() {
        IntruderActivity a = build(IntruderActivity.class, null);
        CompoundButton on = a.findViewById(R.id.intruderActivateSwitch);
        // Checking the switch fires its listener, which starts the device-admin request for
        // AdminReceiver with code 47.
        on.setChecked(true);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(47, r.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, r.intent.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class),
                r.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // RESULT_OK stores the activated flag. RESULT_CANCELED unchecks the switch and stores
        // false.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("intruderActivated", false));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertFalse(on.isChecked() || prefs.getBoolean("intruderActivated", true));
        CompoundButton photo = a.findViewById(R.id.emailSelfieSwitch);
        CompoundButton location = a.findViewById(R.id.emailLocationSwitch);
        // The photo and location switches write their own keys independently: after the last
        // change, photo is false and location stays true.
        photo.setChecked(true);
        location.setChecked(true);
        photo.setChecked(false);
        assertFalse(prefs.getBoolean("emailPhoto", true));
        assertTrue(prefs.getBoolean("emailLocation", false));
        a.findViewById(R.id.intruder_pic_btn).performClick();
        assertEquals(ImageListActivity.class.getName(), started(a));
    }

    @Test
    public void missingPermissionsAreAskedAndADenialShowsTheSettingsDialog() {
        IntruderActivity a = build(IntruderActivity.class, null);
        // When the permissions are missing, set-up asks for CAMERA and storage together with code
        // 1.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, r.requestCode);
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
        a.onRequestPermissionsResult(1, r.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A single denial among the results is enough to show the settings dialog.
        a.onRequestPermissionsResult(1, r.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        shadowOf(a).clearNextStartedActivities();
        // Confirming opens this app's details settings and finishes the screen.
        ok(d);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // Once both permissions are held, a new screen asks for nothing.
        assertNull(shadowOf(build(IntruderActivity.class, null)).getLastRequestedPermission());
    }

    @Test
    public void failedUnlockPhotoIsListedFirst() throws Exception {
        File old = photo("old.jpg", 1000);
        // Camera 1 is the only front-facing one, so the receiver must open id 1.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The failed-password broadcast is delivered on the main looper, so it is idled before
        // checking.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setClass(app, AdminReceiver.class));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        GridView grid = build(ImageListActivity.class, null).findViewById(R.id.gv_folder);
        // The new "intruder_<digits>.jpg" is newest and comes first, and the older file, timed at
        // 1000, comes second.
        assertEquals(2, grid.getCount());
        assertTrue(((String) grid.getItemAtPosition(0)).matches(".*/intruder_\\d+\\.jpg"));
        assertEquals(old.getAbsolutePath(), grid.getItemAtPosition(1));
    }

    @Test
    public void noFrontCameraWritesNothing() {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With only a back camera, no photo is taken and the folder is never created.
        new AdminReceiver().onPasswordFailed(app, new Intent());
        assertFalse(dir.exists());
    }

    @Test
    public void galleryPreviewDeletesThePhoto() throws Exception {
        File a = photo("a.jpg", 1000), b = photo("b.jpg", 2000);
        ImageListActivity list = build(ImageListActivity.class, null);
        GridView grid = list.findViewById(R.id.gv_folder);
        // b, modified at 2000, is listed before a, modified at 1000.
        assertEquals(Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()),
                Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1)));
        // Tapping position 1, which is a, passes the index and the full path list to the preview.
        grid.performItemClick(null, 1, 1);
        Intent preview = shadowOf(list).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("imageIndex", -1));
        assertEquals(a.getAbsolutePath(), preview.getStringArrayListExtra("imageArray").get(1));
        ImagePreviewActivity p = build(ImagePreviewActivity.class, preview);
        // Deleting asks for confirmation. After OK the file is gone and the gallery is started
        // again.
        p.findViewById(R.id.deleterBtn).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.exists());
        assertEquals(ImageListActivity.class.getName(), started(p));
        grid = build(ImageListActivity.class, null).findViewById(R.id.gv_folder);
        assertEquals(1, grid.getCount());
        assertEquals(b.getAbsolutePath(), grid.getItemAtPosition(0));
    }

    @Test
    public void galleryWithoutFolderSaysSo() {
        build(ImageListActivity.class, null);
        // Without the folder, the gallery shows a toast and lists nothing.
        assertEquals("No image available", ShadowToast.getTextOfLatestToast());
    }
}
