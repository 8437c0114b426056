/*
 * Serves as the entry screen. It first starts each monitoring service whose auto switch is on and
 * that is not already running. If the alarm service MyService is running it opens the lock screen;
 * if the pattern option is set it hands over to PatternLock; otherwise it shows a password form.
 * With no saved password the form asks for a new one twice and saves it; with one saved it accepts
 * it through the button, by typing, or by a fingerprint scan through FingerprintHandler. The
 * password is saved in the same "sharedTrack" file that LockForAntiTheft reads.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alsatra.antitheft.R;
import com.alsatra.antitheft.service.ChargeService;
import com.alsatra.antitheft.service.HeadsetService;
import com.alsatra.antitheft.service.MyService;
import com.alsatra.antitheft.service.PocketService;
import com.alsatra.antitheft.service.SensorService;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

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

public class MainActivity extends AppCompatActivity {

    private TextView passTextView;
    private EditText passwordInput;
    private EditText secondPassword;
    private Button enterButton;
    /**
     * Assigned only when the form is built; it stays null when onCreate opened the lock screen or
     * returned early, and onResume catches the resulting NullPointerException.
     */
    private String password;
    private SharedPreferences prefs;
    /**
     * Used only by checkPassword to save a new password.
     */
    private SharedPreferences.Editor prefsEditor;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Null until every fingerprint check in initFingerprint has passed.
     */
    private FingerprintHandler fingerprintHandler;
    private TextView errorText;
    private LinearLayout headerLayout;

    /**
     * Runs the same chain of checks as the lock screen, but uses its own key alias "benCorp2" and
     * a FingerprintHandler built with 1 and two nulls. Any exception is printed and ignored, so
     * password entry still works.
     */
    private void initFingerprint() {
        try{
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            errorText = findViewById(R.id.errorText);

            if (!fingerprintManager.isHardwareDetected()) {
                    headerLayout.setVisibility(View.GONE);
                } else  {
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
                                    if (fingerprintHandler != null) fingerprintHandler.cancelAuthentication();
                                    fingerprintHandler = new FingerprintHandler(
                                            this, 1, null, null);
                                    fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
                                }
                            }
                        }
                    }
            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Uses the given context's ActivityManager and matches each running service by its fully
     * qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context con) {
        ActivityManager manager = (ActivityManager) con.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)){
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true; }}
        return false;
    }

    /**
     * Finishing this screen keeps it out of the back stack behind AntiTheft.
     */
    public void openAntiTheft(){
            startActivity(new Intent(this, AntiTheft.class));
            finish();
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of closing this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later this uses device-protected storage, so the password and switches can
            // be read before the first unlock after a reboot.
            prefs = createDeviceProtectedStorageContext().
                    getSharedPreferences("sharedTrack", Context.MODE_PRIVATE); }
        else prefs = getSharedPreferences("sharedTrack", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The completion callback is empty; nothing here waits for the SDK to finish starting.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });

        // Each auto switch starts its service only when the service is not already running, so
        // opening this screen twice does not start duplicates. On O and later the services are
        // started with startForegroundService, and each must then call startForeground quickly.
        if (prefs.getBoolean("switchAutoPocket", false)
                && !(isServiceRunning(PocketService.class,
                getApplicationContext()))){
            Context con = (getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(con, PocketService.class);
                startForegroundService(intent); }
            else startService(new Intent(con, PocketService.class));
        }
        if (prefs.getBoolean("switchAutoCharger", false)
                &&!(isServiceRunning(ChargeService.class,
                getApplicationContext()))){
            Context con = (getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(con, ChargeService.class);
                startForegroundService(intent); }
            else startService(new Intent(con, ChargeService.class));
        }
        if (prefs.getBoolean("switchAutoHeadset", false)
                && !(isServiceRunning(HeadsetService.class,
                getApplicationContext()))){
            Context con = (getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(con, HeadsetService.class);
                startForegroundService(intent); }
            else startService(new Intent(con, HeadsetService.class));
        }
        if (prefs.getBoolean("switchAutoMotion", false)
                && !(isServiceRunning(SensorService.class,
                getApplicationContext()))){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context con = (getApplicationContext());
                Intent intent = new Intent(con, SensorService.class);
                startForegroundService(intent); }
            else {
                Context con = (getApplicationContext());
                startService(new Intent(con, SensorService.class));}
        }

        // In this branch none of the form's views are looked up and this activity is not finished;
        // the lock screen starts as a new task on top.
        if(isServiceRunning(MyService.class, getApplicationContext())){
            openLockScreen(); }
        else {
            // The early return skips all form setup, which is why password stays null in this
            // path.
            if (prefs.getBoolean("checkPattern", false)) {
                Context con = getApplicationContext();
                startActivity(new Intent(con, PatternLock.class));
                finish();
                return;
            }
                getSupportActionBar().hide();
                passTextView = findViewById(R.id.passTextView);
                passwordInput = findViewById(R.id.enteredPass);
                secondPassword = findViewById(R.id.secondPassword);
                enterButton = findViewById(R.id.enterBtn);
                headerLayout = findViewById(R.id.headerLayout);

                password = prefs.getString("password", "");
                // No saved password switches the form into set-up mode: a second field, a Save
                // button and no fingerprint header.
                if (password.isEmpty()) {
                    passTextView.setText(R.string.set_password);
                    passwordInput.setHint("new Password");
                    secondPassword.setVisibility(View.VISIBLE);
                    enterButton.setText(R.string.save);
                    headerLayout.setVisibility(View.GONE);
                }else {
                    // Always true here, because the outer if has already handled the empty case.
                    if (!password.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        initFingerprint(); }
                        else headerLayout.setVisibility(View.VISIBLE);
                    }
                    enterButton.setText(R.string.enter);
                }
                // Dims the button from full opacity to 80% on each click.
                final AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);
                enterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(buttonAnimation);
                        checkPassword();
                    }
                });
                addPasswordWatcher(passwordInput);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintHandler.cancelAuthentication();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        try {
            // Re-arms the fingerprint scan after a pause, but only when a password exists, because
            // set-up mode hides the fingerprint UI.
            if (!(password.isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                initFingerprint();
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            fingerprintHandler.cancelAuthentication(); }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the lock screen's initCipher, but with the "benCorp2" key. It returns false only
     * when the key has been permanently invalidated; other failures throw a RuntimeException.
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
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("benCorp2", null);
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
     * Works only when a password is saved, so typing in set-up mode never triggers it. On a match
     * it stops MyService if running and opens AntiTheft; unlike the lock screen it plays no sound
     * and leaves the stored alarm flag alone.
     */
    public void addPasswordWatcher(EditText edt) {
        edt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!password.isEmpty() && passwordInput.getText().
                        toString().equals(password)) {
                    if(isServiceRunning(MyService.class, getApplicationContext())){
                        Intent lock_service = new Intent(getApplicationContext(), MyService.class);
                        stopService(lock_service);
                    }
                    openAntiTheft();
                }
            }
        });
    }

    /**
     * Generates a new AES CBC/PKCS7 key under "benCorp2" on every call; because it requires user
     * authentication, the cipher is only usable after a fingerprint match.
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
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("benCorp2",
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
     * Chooses PatternLockFAT when the pattern option is set and LockForAntiTheft otherwise.
     * FLAG_ACTIVITY_NEW_TASK starts it in a new task.
     */
    public void openLockScreen(){
        Intent intent;
        if (prefs.getBoolean("checkPattern", false)) {
            intent = new Intent(MainActivity.this, PatternLockFAT.class);
        }else intent = new Intent(MainActivity.this, LockForAntiTheft.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reads the saved password from prefs again instead of using the field, so a password saved
     * earlier in this session counts. In set-up mode: "abc" is too short, so the first field is
     * cleared; "1234" with a second entry of "1235" clears only the second field; "1234" entered
     * twice is saved and AntiTheft opens.
     */
    public void checkPassword() {
        String userPassword = prefs.getString("password", "");
        String test_password = passwordInput.getText().toString();
        String second_pass = secondPassword.getText().toString();
        if(TextUtils.isEmpty(userPassword)) {
            if (test_password.length() >= 4) {
                if (test_password.equals(second_pass)) {
                    prefsEditor.putString("password", test_password);
                    prefsEditor.apply();
                    openAntiTheft();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.second_pass_wrong, Toast.LENGTH_SHORT).show();
                    secondPassword.setText("");
                }
            } else{
                Toast.makeText(getApplicationContext(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
                passwordInput.setText("");
            }
        }else {
                if (test_password.equals(userPassword)) {
                    openAntiTheft();
                }else {
                    passTextView.setText(R.string.wrong_password);
                    passTextView.setTextColor(getResources().getColor(R.color.red));
                    passwordInput.setText("");
                }
        }
    }
}
