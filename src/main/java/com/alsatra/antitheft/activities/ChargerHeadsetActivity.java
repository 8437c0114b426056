/*
 * Lets the user turn one of two monitoring services, ChargeService or HeadsetService, on and off,
 * choosing which by whether the launching intent carries a "charging" or "headset" extra. A master
 * switch starts or stops the chosen service. An auto switch stores its state as a boolean in the
 * "sharedTrack" preferences and also starts or stops that service. While that auto preference is
 * true, the master switch will not stop the charger service and puts itself back on. onResume
 * re-aligns the master switch with whether the service is actually running, as reported by
 * ServiceChecker.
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

import antitheft.core.BannerAdHelper;
import antitheft.core.ServiceChecker;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.utils.TypeWriterTextView;

public class ChargerHeadsetActivity extends AppCompatActivity {

    /**
     * Read by the master-switch listeners to decide whether stopping is allowed; written only
     * through prefsEditor in bindAutoSwitch.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Shared by both mode branches, bindAutoSwitch and onResume, so its checked state is changed
     * from several places.
     */
    private SwitchCompat masterSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cherger_headset);
        new BannerAdHelper().loadBannerAd(this);
        // From Android N the preferences live in device-protected storage, which can be read
        // before the user first unlocks after boot; older versions use normal app storage.
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE)
                : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        // One editor is kept and reused for every write in bindAutoSwitch.
        prefsEditor = prefs.edit();
        TypeWriterTextView dsc = findViewById(R.id.dsc_textView);
        // Cleared so that startTyping, called in the chosen mode branch, types the matching
        // description from empty.
        dsc.setText("");
        dsc.setCharacterDelay(20);
        masterSwitch = findViewById(R.id.TURN_ON_OFF_SWITCH);

        // Each branch sets a new listener on masterSwitch and a view keeps only one, so if both
        // extras were present the headset branch's listener would replace this one.
        if (getIntent().hasExtra("charging")) {
            // This running-state value is soon replaced, because the master switch is set again
            // from the stored auto preference a few lines below.
            if (ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext()))
                masterSwitch.setChecked(true);

            SwitchCompat switchAutoCharger = findViewById(R.id.autoChargerSwitch);
            // The listener is attached before the stored value is applied, so a stored true fires
            // it: it writes true again and starts ChargeService if it is not already running.
            bindAutoSwitch(switchAutoCharger, "switchAutoCharger");
            switchAutoCharger.setVisibility(View.VISIBLE);
            switchAutoCharger.setChecked(prefs.getBoolean("switchAutoCharger", false));
            // The master switch gets its state here before its own listener is set, so this call
            // starts or stops nothing.
            masterSwitch.setChecked(prefs.getBoolean("switchAutoCharger", false));
            dsc.startTyping(getResources().getString(R.string.dscBatt));

            masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Running state is queried on every toggle rather than cached, since the auto
                    // switch can also start or stop the service.
                    boolean isAutoChargerRunning = ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext());
                    if (isChecked) {
                        if (!isAutoChargerRunning) {
                            masterSwitch.setChecked(isChecked);
                            // From Android O the service is started with startForegroundService,
                            // which on those versions expects the service to call startForeground
                            // soon after it starts.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(getApplicationContext(), ChargeService.class));
                            } else {
                                startService(new Intent(getApplicationContext(), ChargeService.class));
                            }
                        }
                    } else {
                        if (isAutoChargerRunning) {
                            // Stopping is allowed only when the auto preference is false;
                            // otherwise the switch is put back on and a toast explains why.
                            if (!prefs.getBoolean("switchAutoCharger", false)) {
                                masterSwitch.setChecked(isChecked);
                                Intent intent = new Intent(getApplicationContext(), ChargeService.class);
                                stopService(intent);
                            } else {
                                masterSwitch.setChecked(true);
                                Toast.makeText(ChargerHeadsetActivity.this, R.string.turn_off_auto_headset_detection, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
            });
        }

        if (getIntent().hasExtra("headset")) {
            if (ServiceChecker.isServiceRunning(HeadsetService.class, getApplicationContext()))
                masterSwitch.setChecked(true);

            final SwitchCompat switchAutoHeadset = findViewById(R.id.autoHeadsetSwitch);
            switchAutoHeadset.setVisibility(View.VISIBLE);
            bindAutoSwitch(switchAutoHeadset, "switchAutoHeadset");
            switchAutoHeadset.setChecked(prefs.getBoolean("switchAutoHeadset", false));
            masterSwitch.setChecked(prefs.getBoolean("switchAutoHeadset", false));
            dsc.startTyping(getResources().getString(R.string.dscHeadset));

            masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same flow as the charger listener, applied to HeadsetService and the
                    // "switchAutoHeadset" preference.
                    boolean isAutoHeadsetRunning = ServiceChecker.isServiceRunning(HeadsetService.class, getApplicationContext());
                    if (isChecked) {
                        if (!isAutoHeadsetRunning) {
                            masterSwitch.setChecked(isChecked);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(new Intent(getApplicationContext(), HeadsetService.class));
                            } else {
                                startService(new Intent(getApplicationContext(), HeadsetService.class));
                            }
                        }
                    } else {
                        if (isAutoHeadsetRunning) {
                            // Here the switch is set off before the preference check; when the
                            // auto preference is true it is set back on just below.
                            masterSwitch.setChecked(isChecked);
                            if (!prefs.getBoolean("switchAutoHeadset", false)) {
                                Intent intent = new Intent(getApplicationContext(), HeadsetService.class);
                                stopService(intent);
                            } else {
                                masterSwitch.setChecked(true);
                                Toast.makeText(ChargerHeadsetActivity.this, R.string.turn_off_auto_headset_detection, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }

        Button btnAntiTheftSettings = findViewById(R.id.alarm_set_btn);
        btnAntiTheftSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

    }

    /**
     * Binds a switch to its corresponding preference key.
     * Starts or stops the correct service and updates the master switch.
     */
    private void bindAutoSwitch(final SwitchCompat sw, final String pref) {
        // The preference is written before masterSwitch is changed, because changing masterSwitch
        // fires its listener, and on unchecking that listener stops the service only if it reads
        // the auto preference as false; apply updates the in-memory values at once, so that read
        // already sees the new value.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefsEditor.putBoolean(pref, true);
                    prefsEditor.apply();
                    // The key selects the service: "switchAutoCharger" controls ChargeService,
                    // "switchAutoHeadset" controls HeadsetService, and any other key only stores
                    // the boolean.
                    if (pref.equals("switchAutoCharger") && !ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext())) {
                        masterSwitch.setChecked(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(getApplicationContext(), ChargeService.class));
                        } else {
                            startService(new Intent(getApplicationContext(), ChargeService.class));
                        }
                    }
                    if (pref.equals("switchAutoHeadset") && !ServiceChecker.isServiceRunning(HeadsetService.class, getApplicationContext())) {
                        masterSwitch.setChecked(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(getApplicationContext(), HeadsetService.class));
                        } else {
                            startService(new Intent(getApplicationContext(), HeadsetService.class));
                        }
                    }
                } else {
                    prefsEditor.putBoolean(pref, false);
                    prefsEditor.apply();
                    // Example: unchecking the charger auto switch while ChargeService runs writes
                    // false, then masterSwitch going from on to off runs its listener, which now
                    // reads false and calls stopService, and the stopService here follows.
                    if (pref.equals("switchAutoCharger") && ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext())) {
                        masterSwitch.setChecked(false);
                        Intent chargerIntent = new Intent(getApplicationContext(), ChargeService.class);
                        stopService(chargerIntent);
                    }
                    if (pref.equals("switchAutoHeadset") && ServiceChecker.isServiceRunning(HeadsetService.class, getApplicationContext())) {
                        masterSwitch.setChecked(false);
                        Intent headsetIntent = new Intent(getApplicationContext(), HeadsetService.class);
                        stopService(headsetIntent);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs each time the activity comes back to the foreground, so a service started or
        // stopped while away is reflected; the master listener then finds the service already in
        // the matching state and takes no action.
        if (getIntent().hasExtra("charging")) {
            if (!ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext())) {
                masterSwitch.setChecked(false);
            } else if (ServiceChecker.isServiceRunning(ChargeService.class, getApplicationContext())) {
                masterSwitch.setChecked(true);
            }
        }
        if (getIntent().hasExtra("headset")) {
            if (!ServiceChecker.isServiceRunning(HeadsetService.class, getApplicationContext())) {
                masterSwitch.setChecked(false);
            } else if (ServiceChecker.isServiceRunning(HeadsetService.class, getApplicationContext())) {
                masterSwitch.setChecked(true);
            }
        }
        super.onResume();
    }

    /**
     * overridePendingTransition comes right after startActivity so that the slide animation
     * applies to that launch.
     */
    public void openSettings() {
        startActivity(new Intent(this, AntiTheftSettings.class));
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }
}
