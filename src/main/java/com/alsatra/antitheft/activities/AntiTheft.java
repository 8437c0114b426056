package com.alsatra.antitheft.activities;

import android.Manifest;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.receiver.AdminReceiver;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import ads.loader.AdLoader;
import ads.loader.LoadCallback;

import antitheft.core.RatingDialogFragment;
import antitheft.core.ServiceChecker;

/**
 * Main screen. Each switch mirrors a running alarm service, and tapping a feature opens its screen
 * after an interstitial ad, or at once when none is loaded.
 */
public class AntiTheft extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Matched in onActivityResult; must stay distinct from 15, the record audio request code.
     */
    public static int OVERLAY_PERMISSION_REQUEST = 2323;
    // Logging tag
    private final String tag = AntiTheft.class.getSimpleName();

    // Ads, analytics & rating dialog
    private AdLoader adLoader;
    private FirebaseAnalytics analytics;
    private RatingDialogFragment ratingDialog;

    // Switches to set the buttons
    private SwitchCompat chargerSwitch;
    private SwitchCompat pocketSwitch;
    private SwitchCompat intruderSwitch;
    private SwitchCompat noiseSwitch;
    private SwitchCompat motionSwitch;

    // Shared preferences
    private SharedPreferences prefs;
    /**
     * Kept for the activity's lifetime; writes go to the same "sharedTrack" file that prefs reads.
     */
    private SharedPreferences.Editor prefsEditor;

    // An animation to show on clicks when buttons are tapped
    private AlphaAnimation clickAnimation = new AlphaAnimation(1.0f, 0.3f);

    // String to hold which feature was chosen
    public String selectedOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the activity fullscreen
        try {
            // Window features must be requested before setContentView below, or the call throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }

        setContentView(R.layout.activity_anti_theft);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize the drawer layout
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Set navigation view to the nav drawer
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Drawer toggle button
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Handle clicks on the navigation view items
        navigationView.setNavigationItemSelectedListener(this);

        // Get Firebase analytics instance
        analytics = FirebaseAnalytics.getInstance(this);

        // Initialize AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });

        // Preload interstitial ads
        loadInterstitialAd();

        // Image views on the main page
        ImageView chargerImage = findViewById(R.id.charger_iv);
        ImageView pocketImage = findViewById(R.id.pocket_iv);
        ImageView motionImage = findViewById(R.id.motion_iv);

        // Switches
        chargerSwitch = findViewById(R.id.charger_switch);
        pocketSwitch = findViewById(R.id.pocket_switch);
        motionSwitch = findViewById(R.id.motion_switch);
        intruderSwitch = findViewById(R.id.intruder_switch);
        noiseSwitch = findViewById(R.id.noise_switch);

        // Initialize shared preferences and its editor
        prefs = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Start how it work activity if this is the first time
        if (!prefs.getBoolean("howItWork", false)) {
            // This class never sets "howItWork", so the guide opens whenever that flag is still
            // false.
            Intent intent = new Intent(getApplicationContext(), HowItWorkActivity.class);
            startActivity(intent);
        }

        // Ask for overlay permission if not granted yet in api 29 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // "hasGrant" is set only after onActivityResult confirms the grant, so Cancel or a
            // denial brings the dialog back on the next launch.
            if (!prefs.getBoolean("hasGrant", false)) {
                showOverlayPermissionDialog();
            }
        }

        // Reset the flag telling whether the alarm is ringing
        try {
            // Must go through storeAlarmRing: on API 24+ the flag lives in device protected
            // storage, not in prefs above.
            storeAlarmRing(AntiTheft.this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Show dialog to ask user to grant overlay permission to the app. */
    private void showOverlayPermissionDialog() {

        // Show a dialog before proceeding
        String title = getString(R.string.windows_permission_dialog_title);
        String message = getString(R.string.window_permission_dialogdescription);
        AlertDialog.Builder builder;

        // Check api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Show a dialog to give a purpose to the user for granting permission
            builder = new AlertDialog.Builder(AntiTheft.this, android.R.style.Theme_Material_Dialog_Alert);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Start the intent to request permission
                            requestOverlayPermission();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            builder = new AlertDialog.Builder(AntiTheft.this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Start the intent to request permission
                            requestOverlayPermission();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Opens the noise screen directly, skipping the ad, with name set as a true boolean extra.
     */
    private void openNoiseDetector(String name) {
        Intent intent = new Intent(getApplicationContext(), NoiseDetectorActivity.class);
        intent.putExtra(name, true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /** Request permission from user on devices above api 23 to show windows on top of other apps. */
    private void requestOverlayPermission() {
        // The overlay settings screen exists from API 23; below that nothing is started and no
        // result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
        }
    }

    /** Handles the result of the overlay permission request. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not used; the grant is checked directly with canDrawOverlays instead.
        if (requestCode == OVERLAY_PERMISSION_REQUEST) {
            // Check if the user has granted the permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    // Add state to shared prefs declaring overlay permission has granted by the user
                    prefsEditor.putBoolean("hasGrant", true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /** Log event to Firebase analytics. */
    private void logFeature(String feature) {
        Bundle bundle = new Bundle();
        // Every event uses the "Selected" key with the feature's display name as value.
        bundle.putString("Selected", feature);
        analytics.logEvent("antitheft_features", bundle);
    }

    /** Save whether the alarm is ringing. */
    public static void storeAlarmRing(Context context, boolean ringing) {
        // From API 24 the flag goes to device protected storage so it can be read before the user
        // unlocks. That file is separate from the "sharedTrack" prefs opened in onCreate.
        Context directBootContext;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            directBootContext = context.createDeviceProtectedStorageContext();
        } else {
            directBootContext = context;
        }

        // Get shared preferences
        SharedPreferences sharedPreferences =
                directBootContext.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("alarmRing", ringing);
        // apply saves in the background; readers in this process see the new value at once.
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // Either rating flag lets back exit; otherwise the rating dialog is shown and the activity
        // stays open.
        if (prefs.getBoolean("hasRated", false) || prefs.getBoolean("hadRated", false)) {
            super.onBackPressed();
        } else {
            try {
                // Show rating dialog to the user before exiting
                RatingDialogFragment.action = "exit";
                // action is static, so it is set before each new dialog: "exit" here, "simple"
                // from the menus.
                ratingDialog = new RatingDialogFragment();
                showRatingDialog();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Check which item the user has selected and act upon them
        switch (id) {
            // Item where the user can share this app to others
            case R.id.item1:
                shareApp();
                break;

            // Item where the user can provide feedback
            case R.id.item2:
                Intent sendFeedback = new Intent(getApplicationContext(), FeedbackActivity.class);
                startActivity(sendFeedback);
                overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
                break;

            // Item where the user can rate the application
            case R.id.item_rate:
                // Start rating dialog box
                RatingDialogFragment.action = "simple";
                ratingDialog = new RatingDialogFragment();
                showRatingDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /** Share app to others. */
    private void shareApp() {
        // Add a message that share user to another user or group
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody =
                "Anti Theft: https://play.google.com/store/apps/details?id=com.antitheftapp.trackmyphone";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    /** Click actions when the user choose any of the features. */
    public void chooseOption(View v) {
        // Fade the tapped view
        v.startAnimation(clickAnimation);
        // Each case sets selectedOption first because, with an ad loaded, the screen opens later
        // from the ad's dismiss callback, which reads it.
        switch (v.getId()) {

            // Charger option
            case R.id.chage_layout:

                // Set the charger option to selectedOption string to be called on the after showing an
                // advertisement
                selectedOption = "charging";

                // Show ad before starting the activity
                showAdOrOpen();

                // Send log to Firebase analytics
                logFeature("Charger alarm");
                break;

            // Headset alarm option
            case R.id.headset_layout:
                selectedOption = "headset";
                logFeature("Headset alarm");
                showAdOrOpen();
                break;

            // Intruder alarm option
            case R.id.intruder_layout:
                selectedOption = "intruder";
                logFeature("Intruder alarm");
                showAdOrOpen();
                break;

            // Motion alarm option
            case R.id.motion_layout:
                selectedOption = "motion";
                logFeature("Motion alarm");
                showAdOrOpen();
                break;

            case R.id.pocket_layout:
                selectedOption = "pocket";
                logFeature("Pocket alarm");
                showAdOrOpen();
                break;

            // Noise alarm option
            case R.id.noise_layout:
                // Without RECORD_AUDIO a request with code 15 is made; onRequestPermissionsResult
                // then opens the noise screen without an ad.
                if (ContextCompat.checkSelfPermission(AntiTheft.this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    logFeature("Noise alarm");
                    selectedOption = "noise";
                    showAdOrOpen();
                } else {
                    // Request for permission only if the option is not granted
                    ActivityCompat.requestPermissions(
                            AntiTheft.this, new String[] {Manifest.permission.RECORD_AUDIO}, 15);
                }
                break;
        }
    }

    /**
     * Show ads to the user before opening the activity assosiated w/ the selected option.
     */
    private void showAdOrOpen() {
        // With an ad loaded, the selected screen opens from the ad's dismiss callback, not here.
        if (adLoader != null) {
            adLoader.show(AntiTheft.this);
        } else {
            // Display a toast that ad did not load
            Toast.makeText(AntiTheft.this, "Ad did not load", Toast.LENGTH_SHORT).show();
            openSelectedActivity();
        }
    }

    /** Open the activity user selected previously. */
    private void openSelectedActivity() {

        // Checking which option the user selected and opens the assosiated activity
        Intent intent = null;

        // selectedOption must be non-null here; switching on a null String throws
        // NullPointerException.
        switch (selectedOption) {
            case "headset":
            // "headset" shares the charger screen; the extra's key tells that screen which mode
            // was chosen.
            case "charging":

                // Intent to open charger/headset activity
                intent = new Intent(getApplicationContext(), ChargerHeadsetActivity.class);

                // Add a boolean to intent to see, which option is called
                intent.putExtra(selectedOption, true);
                break;

            case "intruder":
                // Intent to open intruder activity
                intent = new Intent(getApplicationContext(), IntruderActivity.class);

                // Add a boolean to intent to see, which option is called
                intent.putExtra(selectedOption, true);
                break;

            case "pocket":
                // Pocket option
                intent = new Intent(getApplicationContext(), PocketActivity.class);
                intent.putExtra(selectedOption, true);
                break;

            case "motion":
                // Motion option
                intent = new Intent(getApplicationContext(), MotionActivity.class);
                intent.putExtra(selectedOption, true);
                break;

            case "noise":
                // Noise option
                intent = new Intent(getApplicationContext(), NoiseDetectorActivity.class);
                intent.putExtra(selectedOption, true);
                break;
        }

        startActivity(intent);
    }

    /**
     * Handles drawer item clicks. It always closes the drawer and returns true, which shows the
     * item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent startIntent;

        int id = item.getItemId();
        // nav_help and nav_hiw open the same guide screen.
        if (id == R.id.nav_help) {
            // Show them how the app works and how to use the app
            startIntent = new Intent(getApplicationContext(), HowItWorkActivity.class);
            startActivity(startIntent);
        } else if (id == R.id.nav_settings) {
            // Open settings
            openSettings();
        } else if (id == R.id.nav_hiw) {
            // How it Works
            startIntent = new Intent(getApplicationContext(), HowItWorkActivity.class);
            startActivity(startIntent);
        } else if (id == R.id.nav_rate) {
            // Start rating dialog box
            RatingDialogFragment.action = "simple";
            ratingDialog = new RatingDialogFragment();
            showRatingDialog();
        } else if (id == R.id.nav_share) {
            // Share app menu item
            shareApp();
        }

        // Close the drawer after selecting any of the items above
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /** Opens the noise detector once the record audio permission has been granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Record audio permission
        if (requestCode == 15) {

            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectedOption = "noise";
                // The grant path skips showAdOrOpen and opens the noise screen directly.
                openNoiseDetector(selectedOption);
            } else {
                // Permission denied
                Toast.makeText(getApplicationContext(), getString(R.string.please_grant_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Refreshed on every resume, since services and the admin state can change while other screens
     * are open.
     */
    @Override
    protected void onResume() {
        // Refresh the switch states
        updateSwitches();
        super.onResume();
    }

    /** Reflect the running services and the device admin state in the switches. */
    private void updateSwitches() {
        // Switches mirror whether each service is running, not any stored preference.
        if (ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext())) {
            chargerSwitch.setChecked(true);
        } else {
            chargerSwitch.setChecked(false);
        }

        if (ServiceChecker.isServiceRunning(PocketService.class, getApplicationContext())) {
            pocketSwitch.setChecked(true);
        } else {
            pocketSwitch.setChecked(false);
        }

        if (ServiceChecker.isServiceRunning(SensorService.class, getApplicationContext())) {
            motionSwitch.setChecked(true);
        } else {
            motionSwitch.setChecked(false);
        }

        if (ServiceChecker.isServiceRunning(NoiseService.class, getApplicationContext())) {
            noiseSwitch.setChecked(true);
        } else {
            noiseSwitch.setChecked(false);
        }

        // If the policy lookup throws, the intruder switch keeps its previous state.
        try {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Intruder has no service of its own; its switch follows whether AdminReceiver is an
            // active device admin.
            if (devicePolicyManager.isAdminActive(new ComponentName(this, AdminReceiver.class))) {
                intruderSwitch.setChecked(true);
            } else {
                intruderSwitch.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Advertisements
    // ---

    /** Load interstial ad in background before a user selects any of the options. */
    public void loadInterstitialAd() {
        // This class calls this only from onCreate, so once adLoader is cleared, later choices
        // show the toast and open directly.
        AdLoader.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(),
                new LoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i(tag, adError.getMessage());
                        // A failed load leaves adLoader null, so showAdOrOpen opens the screen
                        // directly.
                        adLoader = null;
                    }

                    @Override
                    public void onAdLoaded(AdLoader ad) {
                        // The dismiss callback attached below is what opens the selected screen
                        // after the ad.
                        adLoader = ad;
                        Log.i(tag, "onAdLoaded");
                        adLoader.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.

                                        // Start intent
                                        openSelectedActivity();

                                        // Set the ad to null, else it will open everytime
                                        adLoader = null;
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
                                });
                    }
                });
    }

    // Rating Dialog methods
    // ---

    /** Show the rating dialog box on the screen. */
    public void showRatingDialog() {
        ratingDialog.show(getSupportFragmentManager(), "RatingDialog");
    }

    // App Settings methods
    // ---

    /** Open settings page. */
    public void openSettings() {
        Intent settings = new Intent(AntiTheft.this, AntiTheftSettings.class);
        startActivity(settings);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }
}
