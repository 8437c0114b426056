/*
 * Screen for pocket detection. One switch starts or stops PocketService directly, and a second
 * switch stores the switchAutoPocket preference and drives the first. While auto mode is on, the
 * main switch refuses to stop the service, and onResume sets the main switch to match whether the
 * service is really running. onCreate also loads a banner ad, shows the rating dialog until
 * hadRated is set, types out a description and wires a button to AntiTheftSettings.
 */
package com.alsatra.antitheft.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.utils.TypeWriterTextView;

import antitheft.core.BannerAdHelper;
import antitheft.core.RatingDialogFragment;
import antitheft.core.ServiceChecker;

public class PocketActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Always opened from credential-protected storage, so on API 24 and above hadRated is read
     * from a different store than prefs.
     */
    private SharedPreferences ratingPrefs;
    private SwitchCompat pocketSwitch;
    private SwitchCompat autoPocketSwitch;

    /**
     * Editor shared by the auto switch listener; each put is followed by apply.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pocket);

        Button alarmSetBtn = findViewById(R.id.alarm_set_btn);
        BannerAdHelper bannerAdHelper = new BannerAdHelper();
        bannerAdHelper.loadBannerAd(this);
        // Same storage choice as the lock screen, so both screens read the same switchAutoPocket
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = this.createDeviceProtectedStorageContext();
            prefs = context.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        ratingPrefs = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        boolean isRated = ratingPrefs.getBoolean("hadRated", false);

        // The rating dialog is shown every time this screen is created until hadRated becomes
        // true.
        if(!isRated) {
            RatingDialogFragment.action = "force";
            RatingDialogFragment ratingDialogFragment = new RatingDialogFragment();
            ratingDialogFragment.show(getSupportFragmentManager(), "RatingDialog");
        }

        editor  = prefs.edit();
        TypeWriterTextView textView = findViewById(R.id.pocket_dsc_textView);
        // The text is cleared before typing starts, and each character is then added after a delay
        // of 20.
        textView.setText("");
        textView.setCharacterDelay(20);
        pocketSwitch = findViewById(R.id.POCKET_TURN_ON_OFF_SWITCH);
        textView.startTyping(getResources().getString(R.string.dscPocket));
        // setChecked with the value the switch already holds does not notify the listener again,
        // so the setChecked calls inside this listener do not loop.
        pocketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    try {

                        // Starts the service only when it is not already running, so
                        // setChecked(true) from onResume or the auto switch does not start it
                        // again.
                        if (!ServiceChecker.isServiceRunning(PocketService.class, getApplicationContext())) {
                            pocketSwitch.setChecked(isChecked);
                            final Intent i = new Intent(getApplicationContext(), PocketService.class);
                            startService(i);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    // Turning the switch off while auto mode is on snaps it back on and shows a
                    // toast; turning it off when the service is not running does nothing.
                    if(ServiceChecker.isServiceRunning(PocketService.class,getApplicationContext())) {
                        if (!prefs.getBoolean("switchAutoPocket",false)) {
                            pocketSwitch.setChecked(isChecked);
                            final Intent i = new Intent(getApplicationContext(), PocketService.class);
                            stopService(i);
                        } else {
                            // Re-checking fires this listener again with true, which finds the
                            // service running and starts nothing.
                            pocketSwitch.setChecked(true);
                            Toast.makeText(PocketActivity.this, R.string.turn_off_auto_pocket_detection, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }


        });

        autoPocketSwitch = findViewById(R.id.autoPocketSwitch);
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes the preference nor starts or stops the service.
        autoPocketSwitch.setChecked(prefs.getBoolean("switchAutoPocket", false));
        setupAutoPocketListener(autoPocketSwitch);

        alarmSetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Mirrors the real service state; any listener call this causes finds the state already
        // matching and does nothing.
        if (!ServiceChecker.isServiceRunning(PocketService.class, getApplicationContext())) {
            pocketSwitch.setChecked(false);

        } else {
            pocketSwitch.setChecked(true);
        }


        super.onResume();
    }

    /**
     * Turning auto on saves the preference and, if PocketService is not running, checks the main
     * switch and starts the service. Turning auto off saves false before unchecking the main
     * switch, so that switch's listener already reads auto as off and does not snap back on.
     */
    private void setupAutoPocketListener(SwitchCompat autoPocketSwitch)
    {
        autoPocketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    try {
                        editor.putBoolean("switchAutoPocket", true);
                        editor.apply();
                        if (!ServiceChecker.isServiceRunning(PocketService.class, getApplicationContext())) {
                            pocketSwitch.setChecked(true);
                            final Intent i = new Intent(getApplicationContext(), PocketService.class);
                            startService(i);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    editor.putBoolean("switchAutoPocket", false);
                    editor.apply();
                    if (ServiceChecker.isServiceRunning(PocketService.class, getApplicationContext())) {
                        pocketSwitch.setChecked(false);
                        final Intent i = new Intent(getApplicationContext(), PocketService.class);
                        stopService(i);
                    }
                }
            }

        });
    }

    /**
     * Opens AntiTheftSettings with a right-to-left slide; this activity stays on the back stack.
     */
    public void openSettings() {
            Intent settingsIntent = new Intent(PocketActivity.this, AntiTheftSettings.class);
            startActivity(settingsIntent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

    }


}
