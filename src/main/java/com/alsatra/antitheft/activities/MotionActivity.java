/*
 * Lets the user turn motion detection on and off by starting or stopping SensorService, with a
 * second switch for automatic motion detection and a seek bar for the motion delay. Both switches
 * and the seek bar write to the "sharedTrack" preferences, which the other screens read too. The
 * two switches are coupled: the motion switch will not turn off while the "switchAutoMotion" flag
 * is set, and the auto switch starts or stops the service itself and moves the motion switch with
 * it. onResume brings both switches back in line with whether the service is actually running.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.SensorService;
import com.alsatra.antitheft.utils.TypeWriterTextView;

import antitheft.core.BannerAdHelper;
import antitheft.core.ServiceChecker;

public class MotionActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private SeekBar delaySeekBar;
    private TextView delayText;
    private SwitchCompat motionSwitch;
    private SwitchCompat autoMotionSwitch;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Shows and edits the delay stored under "motionDelaySec", which defaults to 30 when nothing
     * is stored. The stored value is applied with setProgress before the listener is attached, so
     * restoring it does not write it back to preferences.
     */
    private void setupDelaySeekBar() {
        delaySeekBar = findViewById(R.id.motion_delay_seek);
        delayText = findViewById(R.id.motion_delay_tv);
        TextView descTextView = findViewById(R.id.auto_motion_description_tv);

        // %03d pads to three digits, so the default 30 shows as "030 s".
        delayText.setText(getString(R.string.delay) + String.format(" %03d s", prefs.getLong("motionDelaySec", 30)));
        delaySeekBar.setProgress((int) prefs.getLong("motionDelaySec", 30));

        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A delay of zero is never stored: dragging to 0 shows "001 s" and saves 1.
                if (progress <= 0) {
                    progress = 1;
                }
                delayText.setText(getResources().getString(R.string.delay) + String.format(" %03d s", progress));
                prefsEditor.putLong("motionDelaySec", progress);
                prefsEditor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion);
        BannerAdHelper bannerAdHelper = new BannerAdHelper();
        bannerAdHelper.loadBannerAd(this);
        // On API 24 and above the preferences live in device-protected storage, so they can be
        // read before the user first unlocks after a reboot; every screen must make the same
        // choice to see the same values.
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext()
                .getSharedPreferences("sharedTrack", Context.MODE_PRIVATE) : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);

        getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        TypeWriterTextView writerTextView = findViewById(R.id.motion_dsc_textView);

        writerTextView.setText("");
        writerTextView.setCharacterDelay(20);

        motionSwitch = findViewById(R.id.MOTION_TURN_ON_OFF_SWITCH);
        writerTextView.startTyping(getResources().getString(R.string.dscMotion));

        // Turning the switch off while "switchAutoMotion" is true snaps it back on and shows a
        // toast, so the service keeps running. That setChecked(true) re-enters this listener in
        // the checked branch, which does nothing because the service is already running.
        motionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    try {
                        // Start is skipped when the service already runs, so the re-entrant calls
                        // caused by setChecked here and in onResume do not start it again.
                        boolean isRunning = ServiceChecker.isServiceRunning(SensorService.class, getApplicationContext());
                        if (!isRunning) {
                            motionSwitch.setChecked(isChecked);
                            Intent i = new Intent(getApplicationContext(), SensorService.class);
                            startService(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    boolean isRunning = ServiceChecker.isServiceRunning(SensorService.class, getApplicationContext());
                    if (isRunning) {
                        if (!prefs.getBoolean("switchAutoMotion", false)) {
                            motionSwitch.setChecked(isChecked);
                            Intent i = new Intent(getApplicationContext(), SensorService.class);
                            stopService(i);
                        } else {
                            motionSwitch.setChecked(true);
                            Toast.makeText(MotionActivity.this, R.string.turn_off_auto_motion_detection, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        autoMotionSwitch = findViewById(R.id.autoMotionSwitch);

        autoMotionSwitch.setChecked(prefs.getBoolean("switchAutoMotion", false));

        // The flag is written before the motion switch is moved. apply() updates the in-memory
        // preferences at once, so when unchecking the motion switch runs that switch's listener,
        // the listener already reads "switchAutoMotion" as false and lets the service stop instead
        // of snapping back on.
        autoMotionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        prefsEditor.putBoolean("switchAutoMotion", true);
                        prefsEditor.apply();
                        if (!ServiceChecker.isServiceRunning(SensorService.class, getApplicationContext())) {
                            motionSwitch.setChecked(true);
                            startService(new Intent(MotionActivity.this, SensorService.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    prefsEditor.putBoolean("switchAutoMotion", false);
                    prefsEditor.apply();
                    if (ServiceChecker.isServiceRunning(SensorService.class, getApplicationContext())) {
                        motionSwitch.setChecked(false);
                        stopService(new Intent(MotionActivity.this, SensorService.class));
                    }
                }
            }
        });

        Button openAlarmSetting = findViewById(R.id.alarm_set_btn);
        openAlarmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

        setupDelaySeekBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the switches from the real service state. setChecked only fires a listener when the
     * state changes, and the motion listener checks the running state first, so moving the motion
     * switch here starts or stops nothing.
     */
    @Override
    protected void onResume() {
        if (!ServiceChecker.isServiceRunning(SensorService.class, getApplicationContext())) {
            autoMotionSwitch.setChecked(prefs.getBoolean("switchAutoMotion", false));
            motionSwitch.setChecked(false);
        } else {
            motionSwitch.setChecked(true);
            autoMotionSwitch.setChecked(prefs.getBoolean("switchAutoMotion", false));
        }
        super.onResume();
    }

    /**
     * Opens the alarm settings screen with a slide transition.
     */
    public void openSettings() {
        Intent intent = new Intent(this, AntiTheftSettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }
}
