/*
 * Shows a full-screen lock over the keyguard that can only be left by typing the saved password or
 * by a fingerprint match. The password is compared on every keystroke and on each press of the
 * enter button. Either match plays the unlock sound, unless switchSoundEffect is off, and then
 * calls stopServicesAndUnlock, which stops the monitoring services and opens AntiTheft one second
 * later. onCreate sets up a fingerprint scan and every onResume sets it up again, each time with a
 * freshly generated keystore key and cipher. onPause and onStop cancel the pending scan.
 */
package com.alsatra.antitheft.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.MyService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import antitheft.core.FingerprintHandler;
import antitheft.core.SoundPlayer;

@SuppressWarnings("deprecation")
public class LockForAntiTheft extends AppCompatActivity {

    /**
     * Fingerprint section of the layout; hidden when there is no fingerprint hardware or the
     * device is below Android M.
     */
    private LinearLayout headerLayout;
    EditText passwordInput;
    Button enterButton;
    /**
     * Saved password, read once in onCreate; both unlock paths compare the typed text against it.
     */
    String password;
    /**
     * Replaced on every initFingerprint call, after the previous handler's scan has been
     * cancelled.
     */
    FingerprintHandler fingerprintAuth;
    private KeyStore keyStore;
    private Cipher cipher;
    TextView passTextView;
    /**
     * Opens the same "sharedTrack" file as trackPrefs; this one supplies the password and the
     * sound switch, trackPrefs the auto switches and the volume.
     */
    SharedPreferences savedPrefs;
    /**
     * Fades the enter button from full opacity to 30% each time it is clicked.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0.3F);
    ActivityManager activityManager;
    SoundPlayer soundPlayer;
    /**
     * Volume that volume-down restores: the stored "volume" value, or the music stream maximum
     * when that value is 0.
     */
    private int volume;
    private SharedPreferences trackPrefs;
    /** The lock screen on display, which StopAllService finishes; null when none is. */
    public static LockForAntiTheft shown;

    /**
     * Checks hardware, then permission, then enrolled fingerprints, then a secure keyguard, and
     * stops at the first check that fails. It hides the header when there is no hardware; for the
     * other failed checks it shows a message in errorText. Only when all checks pass does it
     * create the key, init the cipher and start a FingerprintHandler built with 2, trackPrefs and
     * activityManager. Any exception is printed and swallowed, so password entry keeps working.
     */
    private void initFingerprint() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            TextView errorText = findViewById(R.id.errorText_l_fat);

            if (!fingerprintManager.isHardwareDetected()) {
                headerLayout.setVisibility(View.GONE);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    errorText.setText(R.string.fingerprint_auth_error);
                } else {
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                            errorText.setText(R.string.register_fingerprint);
                    } else {
                        if (!keyguardManager.isKeyguardSecure()) {
                                errorText.setText(R.string.lock_not_enable_settings);
                        } else {
                            createKey();
                            if (initCipher()) {
                                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                // onResume runs this method again after onCreate, so the old scan
                                // is cancelled before a second one starts.
                                if (fingerprintAuth != null) fingerprintAuth.cancelAuthentication();
                                fingerprintAuth = new FingerprintHandler(this, 2, trackPrefs, activityManager);
                                fingerprintAuth.authenticate(fingerprintManager, cryptoObject);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Matches a service by its fully qualified class name against every entry getRunningServices
     * returns.
     */
    private boolean isServiceRunning(Class<?> serviceClass){
        for (ActivityManager.RunningServiceInfo service :
                activityManager.getRunningServices(Integer.MAX_VALUE)){
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A monitoring service is stopped only if it is running and its auto switch is off, so
     * auto-started services keep watching after an unlock. NoiseService has no switch and is
     * always stopped when running. When MyService is stopped, the stored alarm flag is cleared
     * through AntiTheft.storeAlarmRing(false), and a failure there is only printed.
     */
    public void stopServicesAndUnlock() {
        if (isServiceRunning(ChargeService.class) && !(trackPrefs.getBoolean("switchAutoCharger", false))){
            stopService(new Intent(getApplicationContext(), ChargeService.class));}
        if (isServiceRunning(SensorService.class) && !(trackPrefs.getBoolean("switchAutoMotion", false))){
            stopService(new Intent(getApplicationContext(), SensorService.class));}
        if (isServiceRunning(HeadsetService.class) && !(trackPrefs.getBoolean("switchAutoHeadset", false))){
            stopService(new Intent(getApplicationContext(), HeadsetService.class));}
        if (isServiceRunning(NoiseService.class)){
            stopService(new Intent(getApplicationContext(), NoiseService.class));}
        if (isServiceRunning(PocketService.class) && !(trackPrefs.getBoolean("switchAutoPocket", false))){
            stopService(new Intent(getApplicationContext(), PocketService.class));}
        if (isServiceRunning(MyService.class)) {
            stopService(new Intent(getApplicationContext(), MyService.class));
            try {
                AntiTheft.storeAlarmRing(getApplicationContext(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A single 1000 ms interval: onTick does nothing and onFinish runs once, opening AntiTheft
        // with a slide transition and finishing this screen.
        CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                Intent intent = new Intent(getApplicationContext(), AntiTheft.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
                finish();
            }
        };
        countDownTimer.start();
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher and inits it for encryption with the "benCorp1" key that
     * createKey put in keyStore, so createKey must run first. It returns false when the key has
     * been permanently invalidated, for example after new fingerprints are enrolled, and
     * initFingerprint then skips the scan. Any other failure throws a RuntimeException, which
     * initFingerprint's catch absorbs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            // The Android keystore must be loaded before getKey can read from it.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("benCorp1", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Back does nothing, so the back key cannot dismiss the lock.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature only takes effect before setContentView, which is why it comes
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
        setContentView(R.layout.activity_lock_for_anti_theft);
        // Published here and cleared in onDestroy.
        shown = this;

        // On N and later the preferences live in device-protected storage, so they can be read
        // before the user first unlocks the device after a reboot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            trackPrefs = createDeviceProtectedStorageContext().getSharedPreferences("sharedTrack", Context.MODE_PRIVATE); }
        else trackPrefs = getSharedPreferences("sharedTrack", MODE_PRIVATE);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        getSupportActionBar().hide();

        soundPlayer = new SoundPlayer();
        soundPlayer.setup(LockForAntiTheft.this, R.raw.unlock_sound);

        volume = trackPrefs.getInt("volume", 0);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // For example, if the stored value is 0 and the device's music maximum is 15, volume
        // becomes 15.
        if (volume == 0){ volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);}

        headerLayout = findViewById(R.id.headerLayout_l_fat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
           initFingerprint(); }
        else {headerLayout.setVisibility(View.GONE);}

        Window window = this.getWindow();
        // These flags let the lock appear on top of the keyguard and wake the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            savedPrefs = createDeviceProtectedStorageContext().getSharedPreferences
                    ("sharedTrack", Context.MODE_PRIVATE);
        }else savedPrefs = getApplicationContext().getSharedPreferences
                ("sharedTrack", Context.MODE_PRIVATE);

        password = savedPrefs.getString("password", "");
        passTextView = findViewById(R.id.passTextView);
        passwordInput = findViewById(R.id.enteredPass);
        enterButton = findViewById(R.id.enterBtn);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                securityVerification(v);
            }
        });

        addPasswordWatcher(passwordInput);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points to this instance, so a newer lock screen that was
        // already published keeps its reference.
        if (shown == this) shown = null;
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    // Volume-down restores the alarm volume instead of lowering it
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so all key presses are consumed here. If MyService's static
        // player or audio manager is unavailable, the exception is only printed.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                MyService.alarmPlayer.setVolume(volume, volume);
                MyService.audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, volume, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Unlike onKeyDown, only a long press of volume-down is consumed; other keys return false.
        super.onKeyLongPress(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                MyService.alarmPlayer.setVolume(volume, volume);
                MyService.audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, volume, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // fingerprintAuth stays null when any fingerprint check failed; the resulting
                // exception is caught here.
                fingerprintAuth.cancelAuthentication();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so each return to the front gets a new key, cipher and
        // handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initFingerprint();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintAuth.cancelAuthentication();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlocks as soon as the text equals the password, without the enter button. Clearing the
     * field calls this watcher again with empty text.
     */
    public void addPasswordWatcher(EditText edt) {
        edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(passwordInput.getText().toString().equals(password)) {
                    passwordInput.setText("");
                    if (savedPrefs.getBoolean("switchSoundEffect", true)) {
                        if (soundPlayer != null){
                            soundPlayer.play();
                        }
                    }
                    stopServicesAndUnlock();
                }
            }
        });
    }

    /**
     * Gets the AndroidKeyStore and generates an AES encrypt/decrypt key under the alias
     * "benCorp1", using CBC and PKCS7 to match initCipher. The key requires user authentication,
     * so the cipher can only be used after a fingerprint match. Each call generates a new key
     * under the same alias. If getInstance fails, keyStore stays null and the load call throws.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }catch (Exception e){e.printStackTrace();}
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("benCorp1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Does the same as the watcher on a match. On a mismatch it shows wrong_password, spins the
     * label 360° on both axes over 200 ms and colours it red; the typed text is left in place.
     */
    public void securityVerification(View v){
        v.startAnimation(fadeAnimation);
        if(passwordInput.getText().toString().equals(password)) {
            passwordInput.setText("");
            if (savedPrefs.getBoolean("switchSoundEffect", true)) {
                if (soundPlayer != null){
                soundPlayer.play();}
            }
            stopServicesAndUnlock();
        }else {
            passTextView.setText(R.string.wrong_password);
            passTextView.animate().rotationXBy(360F).rotationYBy(360F).setDuration(200);
            passTextView.setTextColor(getResources().getColor(R.color.red));
        }
   }
}
