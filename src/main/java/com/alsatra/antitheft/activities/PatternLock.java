/*
 * Shows one of two pattern screens, chosen by the "checkPattern" intent extra. With the extra, the
 * user draws and saves a new pattern. Without it, the user must redraw the stored pattern or pass
 * fingerprint authentication to unlock. Patterns are turned into strings by
 * PatternUtils.patternToString, stored in the Paper book under "pattern_code" and compared as
 * strings. On unlock, finishUnlock stops MyService if it is running and opens AntiTheft. The
 * fingerprint path creates a Keystore AES key, initialises a cipher with it and hands the cipher
 * to FingerprintHandler; onPause and onStop cancel that authentication and onResume starts it
 * again.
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
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.MyService;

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

import antitheft.core.FingerprintHandler;
import patternlock.PatternListener;
import patternutils.PatternUtils;

public class PatternLock extends AppCompatActivity {

    /**
     * The latest drawn pattern as a string; it stays empty until the first pattern is completed.
     */
    String pattern;
    /**
     * The stored pattern, read in onCreate; it is static, so it is shared by all instances of this
     * activity.
     */
    public static String savedPattern;
    PatternLockView patternLockView;

    Button saveButton;
    Button cancelButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintHandler fingerprintHelper;
    private LinearLayout headerLayout;
    private TextView errorText;

    public PatternLock() {
        this.pattern = "";
    }

    /**
     * Runs its checks in order and stops at the first failure, showing that failure's message in
     * errorText: hardware, the fingerprint permission, at least one enrolled fingerprint, then a
     * secure lock screen. Only when all of them pass does it create the key, initialise the cipher
     * and start authentication; without hardware the header is hidden. Exceptions, including the
     * RuntimeExceptions thrown by createKey and initCipher, are caught here and only printed,
     * which leaves the screen with the pattern alone.
     */
    private void setupFingerprint() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            errorText = findViewById(R.id.errorText_pl);

            if (!fingerprintManager.isHardwareDetected()) {
                headerLayout.setVisibility(View.INVISIBLE);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    errorText.setText(R.string.fingerprint_auth_error);
                } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    errorText.setText(R.string.register_fingerprint);
                } else if (!keyguardManager.isKeyguardSecure()) {
                    errorText.setText(R.string.lock_not_enable_settings);
                } else {
                    createKey();
                    if (initCipher()) {
                        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        // On first start, onCreate and then onResume both get here, so the earlier
                        // helper has its authentication cancelled before it is replaced.
                        if (fingerprintHelper != null) fingerprintHelper.cancelAuthentication();
                        fingerprintHelper = new FingerprintHandler(this, 1, null, null);
                        fingerprintHelper.authenticate(fingerprintManager, cryptoObject);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by class name among the services that ActivityManager reports; on newer Android
     * versions that list only includes the app's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs keyStore to have been set by createKey. Returns false when the key is reported
     * permanently invalidated, and then setupFingerprint does not start authentication; any other
     * failure throws.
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
            // Uses the same alias that createKey generates under.
            SecretKey key = (SecretKey) keyStore.getKey("benCorp3",
                    null);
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
     * Generates an AES/CBC/PKCS7 key in Android Keystore under the alias "benCorp3", replacing any
     * key with that alias, each time setupFingerprint runs. Because user authentication is
     * required, a cipher initialised with this key can only be used after a successful fingerprint
     * check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {

        try {
            // If this fails, keyStore stays null and the load below throws; setupFingerprint's
            // catch absorbs that exception.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("benCorp3",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * The end of a successful unlock, called by the pattern listener below. If MyService is
     * running, AntiTheft.storeAlarmRing is called with false and the service is stopped; a failure
     * in storeAlarmRing is printed and does not prevent the stop. AntiTheft is then opened and
     * this screen finished.
     */
    public void finishUnlock() {
        if (isServiceRunning(MyService.class, getApplicationContext())) {
            try {
                AntiTheft.storeAlarmRing(getApplicationContext(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent i = new Intent(getApplicationContext(), MyService.class);
            stopService(i);
        }

        Intent i = new Intent(getApplicationContext(), AntiTheft.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In unlock mode, Back sends the user to the home screen and finishes this activity
        // instead of returning to the previous one; in set-pattern mode, Back behaves normally.
        if (!getIntent().hasExtra("checkPattern")) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // This must be the same storage choice the other screens make, so that "checkHidePattern"
        // and "checkPattern" are read from the same file.
        prefs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext()
                .getSharedPreferences("sharedTrack", Context.MODE_PRIVATE) : getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Paper must be initialised before the book is read.
        Paper.init(this);
        // This is null when no pattern has been saved yet.
        savedPattern = Paper.book().read("pattern_code");

        // The "checkPattern" extra opens the screen for setting a new pattern; otherwise it unlocks
        if (getIntent().hasExtra("checkPattern")) {
            setContentView(R.layout.activity_pattern_lock);
            saveButton = findViewById(R.id.saveBtn);
            cancelButton = findViewById(R.id.cancelBtn);
            patternLockView = findViewById(R.id.setPttView);

            patternLockView.addPatternLockListener(new PatternListener() {
                @Override
                public void onComplete(List<PatternLockView.Dot> list) {
                    // Each completed drawing replaces the pattern, so Save stores the latest one.
                    pattern = PatternUtils.patternToString(patternLockView, list);
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                }

                public void onProgress(List<PatternLockView.Dot> list) {

                }

                public void onStarted() {

                }

                public void onCleared() {

                }
            });

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving sets the "checkPattern" preference to true; Cancel sets it to false
                    // and leaves the stored pattern unchanged.
                    Paper.book().write("pattern_code", pattern);
                    Toast.makeText(getApplicationContext(), "Pattern save", Toast.LENGTH_SHORT).show();
                    prefsEditor.putBoolean("checkPattern", true);
                    prefsEditor.apply();
                    finish();

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefsEditor.putBoolean("checkPattern", false);
                    prefsEditor.apply();
                    finish();
                }
            });
        } else if (savedPattern != null && !savedPattern.equals("null")) {

            // Unlock mode, reached only when a pattern is stored and it is not the literal string
            // "null".
            setContentView(R.layout.pattern_screen);
            patternLockView = findViewById(R.id.pattern_lock_view_edit);
            headerLayout = findViewById(R.id.headerLayout_pl);

            // The fingerprint APIs need API 23, so below that the fingerprint header is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setupFingerprint();
            } else {
                headerLayout.setVisibility(View.INVISIBLE);
            }

            patternLockView.setDrawingCacheEnabled(false);

            // With "checkHidePattern" set, the drawn path is not shown.
            if (prefs.getBoolean("checkHidePattern", false)) {
                patternLockView.setInStealthMode(true);
            }

            patternLockView.addPatternLockListener(new PatternListener() {
                @Override
                public void onComplete(List<PatternLockView.Dot> list) {
                    pattern = PatternUtils.patternToString(patternLockView, list);
                    // An exact string match against the stored pattern; on a mismatch the drawing
                    // is cleared and a toast is shown.
                    if (pattern.equals(savedPattern)) {
                        patternLockView.clearPattern();
                        finishUnlock();

                    } else {
                        Toast.makeText(getApplicationContext(), "incorrect pattern", Toast.LENGTH_SHORT).show();
                        patternLockView.clearPattern();
                    }

                }

                public void onProgress(List<PatternLockView.Dot> list) {

                }

                public void onStarted() {

                }

                public void onCleared() {

                }
            });
        } else {
            // With no stored pattern, MainActivity is opened instead.
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }

    }

    /**
     * fingerprintHelper is null when authentication never started, as in set-pattern mode; the
     * resulting exception is caught and printed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fingerprintHelper.cancelAuthentication();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the fingerprint listening that onPause cancelled, where onCreate set it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && headerLayout != null) {
            // headerLayout is only set in unlock mode, so set-pattern mode never starts
            // fingerprint listening here.
            setupFingerprint();
        }
    }

    /**
     * Cancels authentication again on stop and handles the same null case as onPause.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                fingerprintHelper.cancelAuthentication();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
