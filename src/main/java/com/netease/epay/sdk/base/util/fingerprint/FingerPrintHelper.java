/*
 * Runs one fingerprint scan through the platform FingerprintManager and, when a finger is
 * recognised, hands the callback a 32-character hex key kept in a private preferences file. Call
 * setPurpose and setCallback before authenticate. For PURPOSE_OPEN a recognised finger replaces
 * the stored key with a new one; for PURPOSE_VERIFY it returns the stored key. authenticate passes
 * no CryptoObject, so success only triggers the reading or writing of the stored string;
 * stopAuthenticate cancels a running scan.
 */
package com.netease.epay.sdk.base.util.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.security.SecureRandom;

/**
 * The device's fingerprint sensor. A recognised finger unlocks this device's fingerprint key,
 * which the server learns when fingerprint pay is opened (purpose {@link #PURPOSE_OPEN}: a new
 * key) and checks afterwards (purpose {@link #PURPOSE_VERIFY}: the kept key).
 */
@SuppressWarnings("deprecation")
public class FingerPrintHelper {
    public static final int PURPOSE_OPEN = 1;
    public static final int PURPOSE_VERIFY = 2;
    private static final String PREFS = "epaysdk_fingerprint";
    private static final String KEY = "fingerKey";

    private final Context context;
    /**
     * Verify is the default, which also makes authenticate refuse when no key is stored.
     */
    private int purpose = PURPOSE_VERIFY;
    /**
     * Read when each event arrives, so a later setCallback applies to a scan already running; when
     * it is null, events are dropped.
     */
    private SimpleAuthenticationCallback callback;
    /**
     * Set for each scan started and cleared by stopAuthenticate.
     */
    private CancellationSignal cancel;

    public interface SimpleAuthenticationCallback {
        /** fatal: the sensor gave up (locked out, cancelled); otherwise the finger was not recognised. */
        void onAuthenticationFail(boolean fatal, ErrorInfo info);

        void onAuthenticationSucceeded(String cipher);
    }

    public static class ErrorInfo {
        public final int code;
        public final String msg;

        /**
         * Failed-finger events use code -1 and a null message.
         */
        ErrorInfo(int code, CharSequence msg) {
            this.code = code;
            this.msg = msg != null ? msg.toString() : null;
        }
    }

    public FingerPrintHelper(Context context) {
        this.context = context;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public void setCallback(SimpleAuthenticationCallback callback) {
        this.callback = callback;
    }

    /** Whether the sensor has started listening: it needs a sensor, an enrolled finger and, to verify, the key. */
    public boolean authenticate() {
        // FingerprintManager exists only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()
                || purpose == PURPOSE_VERIFY && prefs().getString(KEY, null) == null) {
            return false;
        }
        // Overwrites any earlier signal, so stopAuthenticate then cancels only the newest scan.
        cancel = new CancellationSignal();
        fm.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (callback != null) {
                    // An error ends the scan for good, hence fatal is true; lockout after too many
                    // tries and a cancel from stopAuthenticate both arrive here.
                    callback.onAuthenticationFail(true, new ErrorInfo(errorCode, errString));
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (callback != null) {
                    // An unrecognised finger leaves the sensor listening, so this may come several
                    // times before success or an error.
                    callback.onAuthenticationFail(false, new ErrorInfo(-1, null));
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (callback != null) {
                    // key() runs only here, so an open-purpose scan changes the stored key only
                    // once a finger is recognised.
                    callback.onAuthenticationSucceeded(key());
                }
            }
        }, null);
        return true;
    }

    public void stopAuthenticate() {
        if (cancel != null) {
            cancel.cancel();
            // Clearing the field makes a second stop call do nothing.
            cancel = null;
        }
    }

    private String key() {
        String key = prefs().getString(KEY, null);
        // PURPOSE_OPEN always makes a new key and replaces the stored one; verify returns the
        // stored key and makes one only when none exists.
        if (purpose == PURPOSE_OPEN || key == null) {
            byte[] b = new byte[16];
            // 16 random bytes, two hex digits each, give a 32-character key.
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x));
            }
            key = sb.toString();
            // apply writes to disk later, but the next prefs() read already sees the new key.
            prefs().edit().putString(KEY, key).apply();
        }
        return key;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
