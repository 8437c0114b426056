/*
 * Shows a full-screen lock that must be answered before the alarm and detection services are
 * stopped. onCreate reads the saved pattern from the Paper store. Only when one exists does it
 * show the pattern view and, from API 23, start fingerprint listening through setupFingerprint,
 * which builds a keystore AES key with createKey and an encrypting cipher with initCipher before
 * handing both to FingerprintHandler. A matching pattern plays the unlock sound if that is enabled
 * and calls stopServices. stopServices stops the running services whose auto switch is off and,
 * after a one-second timer, opens AntiTheft and finishes. The static shown field tracks the
 * activity on display.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.MyService;
import com.alsatra.antitheft.service.NoiseService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;

import antitheft.core.FingerprintHandler;
import antitheft.core.SoundPlayer;

import io.paperdb.Paper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import patternlock.PatternListener;
import patternutils.PatternUtils;

public class PatternLockFAT extends AppCompatActivity  {

    PatternLockView mPatternLockView;
    ActivityManager activityManager;
    private SharedPreferences prefs;
    /**
     * Volume reapplied to the alarm whenever volume down is pressed; it comes from the "volume"
     * preference, where 0 means the music stream's maximum is used.
     */
    private int volume;
    private SoundPlayer soundPlayer;
    /**
     * Paper book key under which the saved pattern string is read in onCreate.
     */
    String patternCodeKey = "pattern_code";
    String enteredPattern = "";
    private LinearLayout headerLayout;
    /**
     * AndroidKeyStore instance obtained by createKey and loaded again by initCipher, so createKey
     * has to run before initCipher.
     */
    private KeyStore keyStore;
    FingerprintHandler fingerprintHandler;
    /**
     * AES/CBC/PKCS7 cipher set up for encryption by initCipher and wrapped in the CryptoObject
     * passed to fingerprint authentication.
     */
    private Cipher cipher;
    /** The lock screen on display, which StopAllService finishes; null when none is. */
    public static PatternLockFAT shown;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any other setup so code holding the static reference can finish this
        // screen.
        shown = this;
        try {
            // requestWindowFeature has to come before setContentView; a BadTokenException here is
            // only logged, so the lock still opens.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

        } catch(WindowManager.BadTokenException e) {
            e.printStackTrace();
        }

        // From API 24 the preferences come from device-protected storage, which can be read before
        // the first unlock after a reboot; older devices use normal storage under the same file
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = this.createDeviceProtectedStorageContext();
            prefs = context.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        soundPlayer = new SoundPlayer();
        soundPlayer.setup(PatternLockFAT.this, R.raw.unlock_sound);
        volume = prefs.getInt("volume",0);
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A stored 0 means no volume was chosen, so the music stream maximum is used instead; for
        // example, a maximum of 15 makes volume 15.
        if(volume == 0) {
            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        getSupportActionBar().hide();
        // Lets this window appear over the keyguard and turn the display on.
        setWindowFlags();
        Paper.init(this);
        final String savedPattern = Paper.book().read(patternCodeKey);
        // Both null and the literal text "null" count as no saved pattern; then no layout is set,
        // so neither pattern nor fingerprint input is shown.
        if(savedPattern != null && !savedPattern.equals("null")){
            setContentView(R.layout.activity_pattern_lock_fat);
            headerLayout = findViewById(R.id.headerLayout_fat);
            // Fingerprint APIs exist only from API 23; below that the header holding the
            // fingerprint prompt is hidden.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                setupFingerprint();
            } else {
                headerLayout.setVisibility(View.INVISIBLE);
            }

            mPatternLockView = findViewById(R.id.pattern_lock_view_edit);
            mPatternLockView.setDrawingCacheEnabled(false);
            if (prefs.getBoolean("checkHidePattern", false)) {
                mPatternLockView.setInStealthMode(true);
            }
            mPatternLockView.addPatternLockListener(new PatternListener() {
                @Override
                public void onComplete(List<PatternLockView.Dot> pattern) {
                    // The drawn dots are turned into a string and compared as a string with the
                    // saved value.
                    enteredPattern = PatternUtils.patternToString(mPatternLockView, pattern);
                    if (enteredPattern.equals(savedPattern)) {

                        if(prefs.getBoolean("switchSoundEffect", true)) {
                            soundPlayer.play();
                        }
                        stopServices();

                    } else {
                        Toast.makeText(getApplicationContext(), "incorrect pattern", Toast.LENGTH_SHORT).show();
                        // Clearing the wrong pattern lets the user draw again straight away.
                        mPatternLockView.clearPattern();
                    }

                }

                @Override
                public void onProgress(List<PatternLockView.Dot> pattern) {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onCleared() {

                }
            });

        }

    }

    /**
     * Left empty so Back cannot dismiss the lock screen.
     */
    @Override
    public void onBackPressed() {

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears shown only if it still points here, so a newer lock screen created before this
        // one is destroyed keeps its reference.
        if (shown == this) shown = null;
        soundPlayer.stop();
    }

    /**
     * Always returns true, so every key press is consumed here. Volume down also sets the alarm
     * player and the music stream back to the saved volume, which undoes the press. Any exception,
     * such as MyService's static fields not being set, is only logged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            try {
                MyService.alarmPlayer.setVolume(volume,volume);
                MyService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }


        //No.true - to hid operation system hot keys
        return true;
    }

    /**
     * Long-pressing volume down also reapplies the saved volume and is consumed; other keys return
     * false so their default long-press handling still applies.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        super.onKeyLongPress(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            try {
                MyService.alarmPlayer.setVolume(volume, volume);
                MyService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }catch (Exception e1){
                e1.printStackTrace();
            }
            return true;
        }

        return false;
    }

    /**
     * Stops fingerprint listening while the screen is not in the foreground; if fingerprintHandler
     * was never created, the resulting NullPointerException is caught and logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintHandler.cancelAuthentication();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the fingerprint listening that onPause cancelled, where onCreate set it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && headerLayout != null) {
            setupFingerprint();
        }
    }

    /**
     * Cancels fingerprint listening again when the activity stops, with the same caught-and-logged
     * handling as onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintHandler.cancelAuthentication();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans the running services and compares fully qualified class names. From API 26
     * getRunningServices reports only the caller's own services, which covers every service
     * checked here because all of them are in this app's package.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the keystore, fetches the key under the alias createKey used and initialises the
     * cipher for encryption. It returns false only when the key was permanently invalidated, for
     * example after enrolled fingerprints or the screen lock change. Other keystore or cipher
     * failures become RuntimeExceptions, which setupFingerprint catches and logs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("benCorp4", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * The checks run in order and the first one that fails decides the outcome. With no sensor the
     * header is hidden. A missing permission, no enrolled fingerprint or no secure lock screen
     * each put a message in errorText, and no listening starts. Only when every check passes is a
     * fresh key made and the cipher initialised. Any earlier handler is cancelled before a new one
     * is created, so the calls from onCreate and onResume leave a single listener.
     */
    private void setupFingerprint() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            TextView errorText = findViewById(R.id.errorText_fat);

            if(!fingerprintManager.isHardwareDetected()){

                headerLayout.setVisibility(View.INVISIBLE);

            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

                errorText.setText(R.string.fingerprint_auth_error);

            } else if (!fingerprintManager.hasEnrolledFingerprints()) {

                errorText.setText(R.string.register_fingerprint);

            } else if (!keyguardManager.isKeyguardSecure()) {

                errorText.setText(R.string.lock_not_enable_settings);

            } else {

                createKey();
                if(initCipher()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    if (fingerprintHandler != null) fingerprintHandler.cancelAuthentication();
                    fingerprintHandler = new FingerprintHandler(this, 2, prefs, activityManager);
                    fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
                }

            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates an AES key in AndroidKeyStore under a fixed alias on every call, so a new key
     * replaces the stored one. The key is limited to CBC with PKCS7 padding and requires user
     * authentication, so the cipher can only be used after a fingerprint match. A failure to get
     * the keystore is only logged.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {

        try {

            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("benCorp4",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }

    }
    /**
     * Each detection service is stopped only if it is running and its auto preference is off, so
     * services in auto mode keep running after unlock. NoiseService has no such switch and is
     * stopped whenever it runs. Stopping MyService ends the alarm, and AntiTheft.storeAlarmRing
     * then records that it no longer rings.
     */
    public void stopServices(){
        if (isServiceRunning(ChargeService.class)) {
            if(!prefs.getBoolean("switchAutoCharger", false)) {
                Intent iCharger = new Intent(getApplicationContext(), ChargeService.class);
                stopService(iCharger);
            }
        }
        if (isServiceRunning(SensorService.class)) {
            if(!prefs.getBoolean("switchAutoMotion", false)) {
                Intent iSensor = new Intent(getApplicationContext(), SensorService.class);
                stopService(iSensor);
            }
        }
        if (isServiceRunning(HeadsetService.class)) {

            if(!prefs.getBoolean("switchAutoHeadset", false)) {
                Intent iHeadset = new Intent(getApplicationContext(), HeadsetService.class);
                stopService(iHeadset);
            }
        }
        if (isServiceRunning(NoiseService.class)) {
            Intent iNoise = new Intent(getApplicationContext(), NoiseService.class);
            stopService(iNoise);
        }
        if (isServiceRunning(PocketService.class)) {
            if(!prefs.getBoolean("switchAutoPocket", false)) {
                Intent iPocket = new Intent(getApplicationContext(), PocketService.class);
                stopService(iPocket);
            }
        }

        if (isServiceRunning(MyService.class)) {
            Intent iAlarm = new Intent(getApplicationContext(), MyService.class);
            stopService(iAlarm);
            try {
                AntiTheft.storeAlarmRing(getApplicationContext(), false);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // One one-second CountDownTimer delays opening AntiTheft and finishing this activity;
        // onTick does nothing.
        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Intent intent = new Intent(getApplicationContext(), AntiTheft.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_down_in,R.anim.slide_up_out);
                finish();
            }

        }.start();

    }

    public void setWindowFlags() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

}
