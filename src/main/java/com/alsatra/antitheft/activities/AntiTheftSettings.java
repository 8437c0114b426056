/*
 * Edits the anti-theft alarm settings and saves them to the "sharedTrack" preferences, which live
 * in device-protected storage on Android N and later. onCreate finds the widgets, assigns the
 * shared editor, binds each listener, and then calls loadSettings, so listeners already exist when
 * stored values are pushed into the widgets. Every listener writes its key straight through the
 * editor with apply. The frequency bar rescales the on/off durations held by the CameraFlashTask
 * singleton while keeping their proportion. Permission request codes 2 (storage) and 12 (camera)
 * and activity result code 4 (audio picker) link the asynchronous callbacks back to the buttons
 * that started them.
 */
package com.alsatra.antitheft.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.alsatra.antitheft.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.paperdb.Paper;

import java.text.MessageFormat;

import antitheft.core.BannerAdHelper;
import antitheft.core.CameraFlashTask;

public class AntiTheftSettings extends AppCompatActivity {

    /**
     * Static and assigned only in onCreate; every listener and callback writes through it, so none
     * of them may run before onCreate reaches that point.
     */
    public static SharedPreferences.Editor editor;
    private  SwitchCompat soundEffectSwitch;
    private Button editPatternButton;
    private SharedPreferences preferences;
    private TextView audioPathText, delayText, volumeText, frequencyText;
    private CheckBox flashCheckBox;
    private SwitchCompat hidePatternSwitch, vibrorSwitch, patternSwitch;
    /**
     * Set only when the audio picker returns a result; the saved copy is the string under
     * "audioPath".
     */
    public Uri audioUri = null; // uri to the audio file
    public Button browseAudioButton, resetButton;
    private String patternCode;
    /**
     * Shared singleton whose onDuration and offDuration, in milliseconds, define one flash period;
     * this screen reads and rewrites them.
     */
    private CameraFlashTask alarmEngine;
    private FirebaseAnalytics analytics;
    /**
     * Flash rate in Hz, derived either from the engine durations or from the frequency bar
     * position.
     */
    private double frequency;




    EditText passwordInput;

    /**
     * Used by the reset button and when a picked file cannot be stored; the label goes back to its
     * prompt and the key is removed.
     */
    private void resetAudioPath() {
        audioPathText.setText(getString(R.string.choose_an_audio_file_for_your_alarm));
        editor.remove("audioPath");
        editor.apply();
    }

    /**
     * Maps bar positions 0..9 to 0.1 + progress/10 Hz and positions 10..109 to 1 + (progress - 10)
     * Hz. Worked values: 0 gives 0.1, 9 gives 1.0, 10 also gives 1.0, 11 gives 2.0 and 109 gives
     * 100.0. Negative input is treated as 0.
     */
    private double progressToFrequency(int progress) {
        if (progress < 0) progress = 0;
        double base = 1.0;
        double add = progress - 10;
        if (progress <= 9) {
            base = 0.1;
            add = progress / 10.0;
        }

        return base + add;
    }

    private void openAudioPicker() {
        // The action is replaced by ACTION_OPEN_DOCUMENT two lines below, which is what allows the
        // persistable permission taken in onActivityResult.
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        in.setAction(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("audio/*");
        startActivityForResult(in, 4); // Request code for audio file
    }

    /**
     * Changes the period to 1000/frequency ms but keeps each duration's share of the period. A
     * non-positive onDuration is first set to 1 so the ratio below never divides by zero.
     */
    private void applyFrequencyProgress(int progress) {

        frequency = progressToFrequency(progress);
        // Written as a negated comparison so that NaN also falls back to 1 Hz.
        if (!(frequency > 0)) {
            frequency = 1;
        }
        if (alarmEngine.onDuration <= 0.0) {
            alarmEngine.onDuration = 1.0;
        }
        showFrequency(frequency);

        // Turns off/on into off's share of the period. Example: off 300 and on 100 give 3, then
        // 3/4 = 0.75; at 2 Hz the 500 ms period becomes 375 ms off and 125 ms on.
        double switchRatio = alarmEngine.offDuration / alarmEngine.onDuration;
        switchRatio = switchRatio / (switchRatio + 1.0);
        double periodMs = 1000.0 / frequency;
        alarmEngine.offDuration = periodMs * switchRatio;
        alarmEngine.onDuration = periodMs * (1.0 - switchRatio);

        // Saved as a float, although onCreate reads the displayed frequency back from the engine
        // durations and never from this key.
        editor.putFloat("freq", (float) frequency);
        editor.apply();
    }

    /**
     * Shows the value with three decimals, so 2 Hz appears as "2.000 Hz" after the label.
     */
    private void showFrequency(double hz) {
        frequencyText.setText(
                getResources().getString(R.string.frequency) + String.format(": %.3f Hz", hz)
        );
    }

    /**
     * Stores the switch state under "switchSoundEffect"; loadSettings treats a missing key as
     * true.
     */
    private void setupSoundEffectSwitch(@NonNull SwitchCompat switchSoundEffect) {
        switchSoundEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putBoolean("switchSoundEffect", true);
                } else {
                    editor.putBoolean("switchSoundEffect" , false);
                }
                editor.apply();
            }
        });

    }


    /**
     * If read access is already granted, the picker opens at once; otherwise the picker opens from
     * onRequestPermissionsResult under code 2.
     */
    private void requestAudioFilePermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        } else {
            openAudioPicker();
        }
    }




    /**
     * Both arguments are in milliseconds. Example: 375 + 125 = 500 ms gives 2 Hz. A zero or
     * negative period returns 0 instead of dividing.
     */
    private double computeFrequency(double off, double on) {
        double periodMs = off + on;
        if (periodMs <= 0.0) {
            return 0.0;
        }
        return 1000.0 / periodMs;
    }

    /**
     * Rough inverse of progressToFrequency. From about 1 Hz upward, round(hz) + 9 lands on the
     * matching position, e.g. 2.0 Hz gives 11. Values up to 0.94 give round(hz) * 10, so 0.3 gives
     * 0 and 0.6 gives 10. The result is clamped to the bar range 0..109.
     */
    private int frequencyToProgress(double hz) {
        int progress = (int) Math.round(hz);
        if (hz <= 0.94) {
            progress *= 10;
        } else {
            progress += 9;
        }
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 109) {
            progress = 109;
        }
        return progress;
    }

    /**
     * A missing key counts as unchecked, except the sound effect. The listeners are already bound
     * when this runs, so any widget whose state changes here triggers its listener. That rewrites
     * the stored value, and for the pattern or flash controls it can also start the pattern screen
     * or a camera permission request.
     */
    public void loadSettings() {

        passwordInput.setText(preferences.getString("password", ""));
        patternSwitch.setChecked(preferences.getBoolean("checkPattern", false));
        hidePatternSwitch.setChecked(preferences.getBoolean("checkHidePattern", false));
        vibrorSwitch.setChecked(preferences.getBoolean("checkVibror", false));
        hidePatternSwitch.setChecked(preferences.getBoolean("checkHidePattern", false));
        flashCheckBox.setChecked(preferences.getBoolean("checkFlash", false));
        soundEffectSwitch.setChecked(preferences.getBoolean("switchSoundEffect", true));
    }

    /**
     * Saves the password only when it has at least four characters; a shorter entry shows a toast
     * and leaves the stored value unchanged.
     */
    public void savePassword() {
        Toast text;
        if (passwordInput.getText().toString().length() < 4) {
            text = Toast.makeText(getApplicationContext(), getString(R.string.password_too_short), Toast.LENGTH_SHORT);

        } else {
            String pw = passwordInput.getText().toString();
            editor.putString("password", pw);
            editor.apply();
            text = Toast.makeText(getApplication(), R.string.saved, Toast.LENGTH_SHORT);
        }
        text.show();
    }

    /**
     * Created when the activity is constructed, so it posts to that thread's looper; running
     * toastRunnable shows any message the engine has left.
     */
    public final Handler handler = new Handler();
    public final Runnable toastRunnable = new Runnable() {
        @Override
        public void run() {
            showPendingMessage();
        }
    };

    /**
     * Reads and then clears the engine's message, so each message is shown once; an empty message
     * shows nothing.
     */
    public void showPendingMessage() {
        String message = alarmEngine.errorMessage;
        alarmEngine.errorMessage = "";
        if (!message.equals("")) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Code 4 is the audio picker started by openAudioPicker.
        if (reqCode == 4) { // Request code for audio file
            if (resultCode == Activity.RESULT_OK) {
                try {
                    audioUri = data.getData();

                    String name = audioUri.getLastPathSegment();
                    // Taking the persistable read permission lets the stored URI still be opened
                    // after this activity ends. Any exception in this block shows an error toast
                    // and clears the saved path.
                    grantUriPermission(getPackageName(), audioUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    final int takeFlags = data.getFlags();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        getContentResolver().takePersistableUriPermission(audioUri, takeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    audioPathText.setText(String.format("%s %s", getString(R.string.selected_file), name));
                    editor.putString("audioPath", audioUri.toString());
                    editor.apply();

                    Toast.makeText(getApplicationContext(), getString(R.string.save), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_saving_the_audio_file), Toast.LENGTH_LONG).show();
                    resetAudioPath();
                }

            } else {
                Toast.makeText(getApplicationContext(), "ERROR ! ", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft_settings);

        //Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);


        BannerAdHelper bannerHelper = new BannerAdHelper();
        bannerHelper.loadBannerAd(this);

        // Device-protected storage can be read before the user unlocks the device, so settings
        // written here are available early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = createDeviceProtectedStorageContext();
            preferences = directBootContext.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            preferences = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);


        // Every listener bound below uses this editor.
        editor = preferences.edit();

        Button savePasswordButton = findViewById(R.id.sv_num_email_btn);

        passwordInput = findViewById(R.id.pwd);

        //Draw Gesture
        editPatternButton = findViewById(R.id.editPattern);

        audioPathText = findViewById(R.id.audioPath);
        browseAudioButton = findViewById(R.id.browseAudio);
        resetButton = findViewById(R.id.reset);

        soundEffectSwitch = findViewById(R.id.soundEffectSwitch);
        setupSoundEffectSwitch(soundEffectSwitch);


        // Delay
        SeekBar delaySeekBar = findViewById(R.id.delay);
        delayText = findViewById(R.id.delayTv);

        // The label keeps its layout text while the stored delay is 0. Otherwise it shows
        // two-digit seconds, e.g. 5 becomes " 05 s".
        if (preferences.getLong("delay", 0) != 0) {
            delayText.setText(MessageFormat.format("{0}{1}", getString(R.string.delay), String.format(" %02d s", preferences.getLong("delay", 0))));
        }
        delaySeekBar.setProgress((int) preferences.getLong("delay", 0));
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                delayText.setText(MessageFormat.format("{0}{1}", getResources().getString(R.string.delay), String.format(" %02d s", progress)));
                // Saved on every change, including programmatic ones such as the setProgress call
                // above.
                editor.putLong("delay", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Draw Gesture
        patternSwitch = findViewById(R.id.pattern_check);
        hidePatternSwitch = findViewById(R.id.pattern_draw_hide_check);

        vibrorSwitch = findViewById(R.id.vibror_check);

        flashCheckBox = findViewById(R.id.flash_check);


        bindFlashCheckBox(flashCheckBox, "checkFlash");
        bindPatternPref(hidePatternSwitch, "checkHidePattern");
        bindPatternPref(patternSwitch, "checkPattern");
        bindPatternPref(vibrorSwitch, "checkVibror");


        //Draw Gesture
        if (preferences.getBoolean("checkPattern", false)) {
            editPatternButton.setVisibility(View.VISIBLE);
        }

        //Animation Effect
        final AlphaAnimation clickAnimation = new AlphaAnimation(1, 0.3f);

        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                savePassword();
            }

        });
        //Draw Gesture
        editPatternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                startActivity(new Intent(getApplicationContext(), PatternLock.class).putExtra("checkPattern", true));
            }
        });

        browseAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                Bundle bundle = new Bundle();
                bundle.putString("SelectAudio", "tryToChangeAudio");

                analytics.logEvent("Change_alarm_song", bundle);
                requestAudioFilePermission();
            }

        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                resetAudioPath();
            }
        });



        AudioManager audioManager;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        SeekBar volumeSeekBar = findViewById(R.id.volumeSeekBar);
        volumeText = findViewById(R.id.volumeTextView);
        // With no stored value, defaults to the maximum volume of the music stream.
        int currentVolume = preferences.getInt("volume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeText.setText(String.valueOf(currentVolume));
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int vol = progress;
                // A progress of 0 is shown and stored as 1, so the saved volume is never below 1.
                if (progress < 1) {
                    vol = 1;
                }
                volumeText.setText(String.valueOf(vol));
                editor.putInt("volume", vol);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        SeekBar frequencySeekBar = findViewById(R.id.SeekBarFreq);
        frequencyText = findViewById(R.id.textViewFreq);
        try {
            // The field set below links the engine back to this activity; a VerifyError only
            // prints its trace.
            alarmEngine = CameraFlashTask.getInstance();

            alarmEngine.settings = this;
        } catch (VerifyError ve) {

            ve.printStackTrace();
        }


        // With flash enabled and the engine idle, opening and releasing the camera checks that it
        // can be used. A failure only shows a toast; the settings and the frequency bar are still
        // set up.
        if (preferences.getBoolean("checkFlash", false)) {

            try {
                if (!alarmEngine.running) {
                    try {
                        Camera mCamera = Camera.open();
                        if (mCamera != null) {
                            mCamera.release();
                        }
                    } catch (RuntimeException e) {
                        Toast.makeText(getApplicationContext(), "Error connecting to camera flash.", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after all bindings, so restored states fire the listeners described at
        // loadSettings.
        loadSettings();
        // Setup Frequency SeekBar
        final int freqMax = 109;
        frequencySeekBar.setMax(freqMax);

        frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves change the durations; the setProgress call at the end of
                // onCreate leaves the engine untouched.
                if (fromUser) {
                    applyFrequencyProgress(progress);
                }
            }
        });

        // The initial display comes from the engine's current durations, not from the stored
        // "freq" value.
        frequency = computeFrequency((float) alarmEngine.offDuration, (float) alarmEngine.onDuration);
        showFrequency(frequency);
        frequencySeekBar.setProgress(frequencyToProgress(frequency));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow navigates up and also starts AntiTheft, with a slide animation; in that
        // case the method returns false.
        if (item.getItemId() == android.R.id.home) {

            NavUtils.navigateUpFromSameTask(this);
            startActivity(new Intent(getApplicationContext(), AntiTheft.class));
            // animation for the back button
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        } else {

            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 comes from requestAudioFilePermission; when read access is refused only a toast
        // is shown.
        if (requestCode == 2 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openAudioPicker();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.read_external_toast), Toast.LENGTH_LONG).show();
            }
        }
        // Code 12 comes from bindFlashCheckBox. Granting saves true and checks the box; refusing
        // saves false and unchecks it. Without permission, the box listener ignores an uncheck.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                editor.putBoolean("checkFlash", true);
                editor.apply();
                flashCheckBox.setChecked(true);
            } else {
                editor.putBoolean("checkFlash", false);
                editor.apply();
                flashCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void onResume() {
        // Re-reads the stored pattern flag every time the screen returns to the front. The edit
        // button is shown when the flag is true, but this method never hides it.
        if (preferences.getBoolean("checkPattern", false)) {
            patternSwitch.setChecked(true);
            editPatternButton.setVisibility(View.VISIBLE);
        } else {
            patternSwitch.setChecked(false);
        }
        super.onResume();
    }

    /**
     * For "checkPattern", a stored pattern code is required. If it is null or the text "null", the
     * switch change opens PatternLock instead of saving anything. Other keys store the new state
     * directly.
     */
    public void bindPatternPref(SwitchCompat switchCompat, String key) {
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                switch (key) {
                    case "checkPattern":
                        // Paper must be initialised with a context before book() is read.
                        Paper.init(AntiTheftSettings.this);

                        patternCode = Paper.book().read("pattern_code");
                        if (patternCode == null || patternCode.equals("null")) {
                            startActivity(new Intent(getApplicationContext(), PatternLock.class).putExtra(key, true));

                        } else {

                            if (isChecked) {
                                editor.putBoolean(key, switchCompat.isChecked());
                                editor.apply();

                                // The edit button is visible only while the pattern option is
                                // saved as on.
                                editPatternButton.setVisibility(View.VISIBLE);
                            } else {
                                editPatternButton.setVisibility(View.GONE);
                                editor.putBoolean(key, false);
                                editor.apply();
                            }
                        }
                        break;
                    default:
                        if (isChecked) {
                            editor.putBoolean(key, switchCompat.isChecked());
                        } else {
                            editor.putBoolean(key, false);
                        }
                        editor.apply();
                        break;
                }
            }
        });
    }

    /**
     * Without camera permission nothing is saved here. Checking the box requests the permission,
     * and the request result under code 12 sets "checkFlash" instead.
     */
    public void bindFlashCheckBox(CheckBox checkBox, String key) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (ContextCompat.checkSelfPermission(AntiTheftSettings.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    if (isChecked) {
                        editor.putBoolean(key, checkBox.isChecked());
                    } else {
                        editor.putBoolean(key, false);
                    }
                    editor.apply();
                } else if (isChecked) {
                    //request permission
                    ActivityCompat.requestPermissions(AntiTheftSettings.this, new String[]{Manifest.permission.CAMERA}, 12);
                }
            }
        });
    }
}
