/*
 * Sends sdkutil messages to the Android log under one tag, formatting them only when arguments are
 * given.
 */
package app.sdkutil;

import android.util.Log;

/**
 * Log facade of the sdkutil helpers. A message with arguments passes through String.format; one
 * without is logged as it is.
 */
public abstract class Logger {
    private static final String TAG = "SDKUtil";

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    private static String format(String fmt, Object... args) {
        // With no arguments the text is not formatted, so a plain message such as "100%" is logged
        // as written instead of making String.format throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }
}
