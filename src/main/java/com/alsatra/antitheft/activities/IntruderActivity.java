/*
 * Settings screen for intruder detection. It has a switch that activates AdminReceiver as device
 * admin, two switches that choose whether a photo and a location are emailed, a button to the
 * general settings screen, and a button to the saved intruder images. Switch states are kept in
 * the "sharedTrack" preferences, which on API 24 and later are stored in device-protected storage.
 * onCreate asks for camera and storage permissions, loads a banner and an interstitial, restores
 * the switch states and attaches listeners. The admin request returns through onActivityResult
 * under code 47. Permission answers return through onRequestPermissionsResult, where a denial
 * leads to a dialog that opens the app's system settings page.
 */
package com.alsatra.antitheft.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.receiver.AdminReceiver;

import antitheft.core.AnalyticsLogger;
import antitheft.core.BannerAdHelper;

import ads.loader.AdLoader;
import ads.loader.LoadCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class IntruderActivity extends AppCompatActivity {
    /**
     * Used here only to remove the admin. Granting goes through the system add-admin screen
     * started by requestDeviceAdmin.
     */
    DevicePolicyManager devicePolicyManager;


    /**
     * Names AdminReceiver as the admin component, both when granting and when removing.
     */
    ComponentName adminComponent;
    private SwitchCompat intruderSwitch;
    private SwitchCompat emailSelfieSwitch;
    private SwitchCompat emailLocationSwitch;
    /**
     * Rebuilt on each requestPermissions call and holds only the permissions not yet granted.
     */
    private ArrayList<String> missingPermissions;
    private SharedPreferences prefs;
    /**
     * A single editor taken from prefs once in onCreate and used for every write here. Each write
     * is followed by apply, which saves asynchronously.
     */
    private SharedPreferences.Editor prefsEditor;

    private AnalyticsLogger analytics;
    /**
     * Null until loadAd succeeds and reset after dismissal. Because loadAd runs only in onCreate,
     * later taps in the same instance open the image list without an ad.
     */
    private AdLoader interstitialAd;
    private final String tag = IntruderActivity.class.getSimpleName();

    /**
     * Shows an alert with only an OK button. OK opens the app's system settings page so denied
     * permissions can be granted there, and then this screen finishes.
     */
    private void showSettingsDialog(String title, String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(IntruderActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(IntruderActivity.this);
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                        finish();

                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * One listener serves both email switches and tells them apart by view id. Checked or
     * unchecked, it writes the switch's new state under "emailPhoto" or "emailLocation" and then
     * applies. For example, turning off the location switch stores emailLocation=false.
     */
    private void setupEmailSwitch(SwitchCompat emailSwitch) {
        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (compoundButton.getId() == R.id.emailSelfieSwitch) {
                        prefsEditor.putBoolean("emailPhoto", isChecked);
                    }

                    if (compoundButton.getId() == R.id.emailLocationSwitch) {
                        prefsEditor.putBoolean("emailLocation", isChecked);
                    }
                } else {
                    if (compoundButton.getId() == R.id.emailSelfieSwitch) {
                        prefsEditor.putBoolean("emailPhoto", isChecked);
                    }
                    if (compoundButton.getId() == R.id.emailLocationSwitch) {
                        prefsEditor.putBoolean("emailLocation", isChecked);
                    }
                }

                prefsEditor.apply();

            }
        });
    }

    /**
     * Opens the system screen that asks the user to activate AdminReceiver, with the given
     * explanation text. The answer comes back in onActivityResult with request code 47.
     */
    private void requestDeviceAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Administrator permission for intruder access");
        startActivityForResult(intent, 47);
    }

    /**
     * Deactivates the admin directly. This produces no result callback, so the caller saves the
     * flag itself.
     */
    private void removeDeviceAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }

    /**
     * Checks the camera and write-storage permissions, collects the missing ones and asks for them
     * in one request with code 1. If both are granted, nothing is requested. For example, with
     * camera granted and storage not, the request contains only WRITE_EXTERNAL_STORAGE.
     */
    private void requestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        missingPermissions = new ArrayList<>();

        if (camPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        }
    }

    /**
     * With a loaded ad, the list is opened later from the ad's dismiss or failure callback;
     * otherwise it opens at once. Unlike the image screens, this activity is not finished, so it
     * stays on the back stack.
     */
    private void openIntruderImages() {

        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {

            Intent intentImgs = new Intent(getApplicationContext(), ImageListActivity.class);
            startActivity(intentImgs);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only code 47, the admin request, is handled. RESULT_OK saves intruderActivated=true and
        // logs the event. Any other result, such as the user backing out, saves false and unchecks
        // the switch. Unchecking fires the switch listener's unchecked branch, which calls
        // removeDeviceAdmin and writes false again.
        switch (requestCode) {
            case 47:
                if (resultCode == Activity.RESULT_OK) {
                    prefsEditor.putBoolean("intruderActivated", true).apply();
                    analytics.logSelection("intruder_activity_events", "acceptedAdmin", this);
                } else {
                    prefsEditor.putBoolean("intruderActivated", false).apply();
                    intruderSwitch.setChecked(false);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder);
        analytics = new AnalyticsLogger();

        Button settingsBtn = findViewById(R.id.alarm_set_btn);
        Button intruderGalBtn = findViewById(R.id.intruder_pic_btn);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, AdminReceiver.class);


        // The permission request starts as soon as the screen is created, and the answer arrives
        // in onRequestPermissionsResult.
        requestPermissions();


        BannerAdHelper adHelper = new BannerAdHelper();
        adHelper.loadBannerAd(this);

        // On API 24 and later the preferences come from device-protected storage, which can be
        // read before the user first unlocks the device after boot. Older versions use normal app
        // storage under the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        // The editor must exist before the listeners below are attached, because they all write
        // through it.
        prefsEditor = prefs.edit();
        loadAd();

        intruderSwitch = findViewById(R.id.intruderActivateSwitch);
        // The stored state is restored before the listener is attached, so setting it here does
        // not start an admin request.
        intruderSwitch.setChecked(prefs.getBoolean("intruderActivated", false));
        intruderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking only starts the admin request. The flag is saved in onActivityResult
                // once the user answers. Unchecking removes the admin and saves false immediately.
                if (isChecked) {
                    requestDeviceAdmin();
                    analytics.logSelection("intruder_activity_events", "launchIntruderActivation", IntruderActivity.this);
                } else {
                    removeDeviceAdmin();
                    prefsEditor.putBoolean("intruderActivated", false).apply();
                    analytics.logSelection("intruder_activity_events", "deactivateIntruder", IntruderActivity.this);
                }
            }
        });

        emailSelfieSwitch = findViewById(R.id.emailSelfieSwitch);
        emailLocationSwitch = findViewById(R.id.emailLocationSwitch);

        // Restored before setupEmailSwitch attaches listeners, so restoring the saved states does
        // not write them back.
        emailSelfieSwitch.setChecked(prefs.getBoolean("emailPhoto", false));
        emailLocationSwitch.setChecked(prefs.getBoolean("emailLocation", false));
        setupEmailSwitch(emailSelfieSwitch);
        setupEmailSwitch(emailLocationSwitch);

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        intruderGalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntruderImages();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String warnText = getString(R.string.dialog_permission_message);

        // Handles only code 1. It counts the granted results, and any denial shows the settings
        // dialog. For example, with two permissions asked and one granted, grantResultsCount is 1
        // and permissionsCount is 2, so the dialog appears. An empty or mismatched result, as for
        // a cancelled request, shows the dialog in the else branch. Both counts then stay 0, so
        // the later check does not show it a second time.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                int grantResultsCount = 0;
                int permissionsCount = 0;

                if (grantResults.length > 0 && permissions.length == grantResults.length) {
                    for (int i = 0; i < permissions.length; i++, permissionsCount++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            grantResultsCount++;
                        }
                    }
                } else {
                    showSettingsDialog("PERMISSIONS !", warnText);
                }

                if (grantResultsCount < permissionsCount)
                    showSettingsDialog("PERMISSIONS !", warnText);

                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Requests an interstitial. On failure it logs the message and leaves the field null. On
     * success it stores the ad and registers callbacks: dismissal opens ImageListActivity and
     * clears the field. A show failure does the same, so the gallery opens whether or not the ad
     * appears.
     */
    public void loadAd() {
        AdLoader.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new LoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(tag, loadAdError.getMessage());
                        interstitialAd = null;

                    }

                    @Override
                    public void onAdLoaded(AdLoader interstitialAds) {
                        interstitialAd = interstitialAds;
                        Log.i(tag, "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                                        @Override
                                                                        public void onAdDismissedFullScreenContent() {
                                                                            // Called when fullscreen content is dismissed.
                                                                            Intent intentImgs = new Intent(getApplicationContext(), ImageListActivity.class);
                                                                            startActivity(intentImgs);

                                                                            interstitialAd = null;
                                                                            Log.d("TAG", "The ad was dismissed.");
                                                                        }

                                                                        @Override
                                                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                                            // Called when fullscreen content failed to show: goes on as on dismiss.
                                                                            onAdDismissedFullScreenContent();
                                                                            Log.d("TAG", "The ad failed to show.");
                                                                        }

                                                                        @Override
                                                                        public void onAdShowedFullScreenContent() {
                                                                            // Called when fullscreen content is shown.
                                                                            Log.d("TAG", "The ad was shown.");
                                                                        }
                                                                    }
                        );

                    }
                });
    }


    /**
     * Opens AntiTheftSettings. The slide animation is set right after startActivity so that it
     * applies to this transition.
     */
    public void openSettings() {
        Intent settingsIntent = new Intent(this, AntiTheftSettings.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Called from the permission dialog. The NEW_TASK flag starts the settings page in its own
     * task, and finishing removes this screen from the back stack.
     */
    public void openAppSettings() {
        // opens this app's system settings page, where permissions can be granted
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
