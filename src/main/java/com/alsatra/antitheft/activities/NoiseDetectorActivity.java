/*
 * Controls noise detection: a switch starts or stops NoiseService, a seek bar stores the noise
 * delay and a radio group stores the sensitivity, all in the "sharedTrack" preferences.
 * Sensitivity is saved as three booleans, "isHight", "isMedium" and "isLow", and the radio
 * listener keeps exactly one of them true. onCreate restores the seek bar and the radio selection
 * from preferences, and onResume sets the switch from whether NoiseService is running.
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
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.utils.TypeWriterTextView;

import antitheft.core.BannerAdHelper;
import antitheft.core.ServiceChecker;

public class NoiseDetectorActivity extends AppCompatActivity {

    private RadioGroup sensibilityGroup;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private SwitchCompat noiseSwitch;

    /**
     * Restores and edits "noiseDelay", which defaults to 0. The label is only rewritten when the
     * stored value is non-zero, so a zero delay leaves the text from the layout. setProgress runs
     * before the listener is attached and so does not save the value back.
     */
    private void setupNoiseDelay() {
        SeekBar seekBar = findViewById(R.id.noise_delay);
        TextView delayTv = findViewById(R.id.noiseDelayTv);

        try {
            if (prefs.getLong("noiseDelay", 0) != 0) {
                // %02d pads to two digits; for example, 5 becomes "05 s".
                delayTv.setText(getString(R.string.delay) + String.format(" %02d s", prefs.getLong("noiseDelay", 0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        seekBar.setProgress((int) prefs.getLong("noiseDelay", 0));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the motion delay, zero is accepted and stored as it is.
                delayTv.setText(getResources().getString(R.string.delay) + String.format(" %02d s", progress));
                prefsEditor.putLong("noiseDelay", progress);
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

    public void openSettings() {
        Intent intent = new Intent(this, AntiTheftSettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise_detector);
        BannerAdHelper bannerAdHelper = new BannerAdHelper();
        bannerAdHelper.loadBannerAd(this);

        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext()
                .getSharedPreferences("sharedTrack", Context.MODE_PRIVATE) : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        final TypeWriterTextView writerTextView = findViewById(R.id.noise_dsc_textView);

        writerTextView.setText("");
        writerTextView.setCharacterDelay(20);

        noiseSwitch = findViewById(R.id.NOISE_TURN_ON_OFF_SWITCH);
        writerTextView.startTyping(getResources().getString(R.string.dscNoiseD));

        // Each branch checks the running state first. The update from onResume moves the switch to
        // match the service, so that update starts or stops nothing.
        noiseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    boolean isRunning = ServiceChecker.isServiceRunning(NoiseService.class, getApplicationContext());
                    if (!isRunning) {
                        Intent i = new Intent(getApplicationContext(), NoiseService.class);
                        startService(i);
                    }

                } else {
                    boolean isRunning = ServiceChecker.isServiceRunning(NoiseService.class, getApplicationContext());
                    if (isRunning) {
                        Intent i = new Intent(getApplicationContext(), NoiseService.class);
                        stopService(i);
                    }
                }
            }
        });

        setupNoiseDelay();

        sensibilityGroup = findViewById(R.id.sensibility);

        // Any checked id other than the high and low buttons counts as medium.
        sensibilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.hight_radio) {
                    prefsEditor.putBoolean("isHight", true);
                    prefsEditor.putBoolean("isMedium", false);
                    prefsEditor.putBoolean("isLow", false);
                } else if (checkedId == R.id.low_radio) {
                    prefsEditor.putBoolean("isLow", true);
                    prefsEditor.putBoolean("isMedium", false);
                    prefsEditor.putBoolean("isHight", false);
                } else {
                    prefsEditor.putBoolean("isMedium", true);
                    prefsEditor.putBoolean("isHight", false);
                    prefsEditor.putBoolean("isLow", false);
                }
                prefsEditor.apply();
            }
        });

        // The listener is already attached, so check() also writes the restored choice back. With
        // nothing stored, medium is selected and "isMedium" is saved as true. "isHight" takes
        // precedence over "isLow" if both are true.
        if (prefs.getBoolean("isHight", false)) {
            sensibilityGroup.check(R.id.hight_radio);
        } else if (prefs.getBoolean("isLow", false)) {
            sensibilityGroup.check(R.id.low_radio);
        } else {
            sensibilityGroup.check(R.id.medium_radio);
        }

        Button openAlarmSetting = findViewById(R.id.alarm_set_btn);
        openAlarmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // setChecked only fires the listener when the state changes.
        noiseSwitch.setChecked(ServiceChecker.isServiceRunning(NoiseService.class, getApplicationContext()));
        super.onResume();
    }
}
