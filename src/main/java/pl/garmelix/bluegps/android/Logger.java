/*
 * Sends app log lines to the Android log under one tag, and formats times for log text.
 */
package pl.garmelix.bluegps.android;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private static final String TAG = "BlueGPS";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warning(String message) {
        // Same as warn.
        warn(message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Exception e) {
        // String.valueOf turns a null message into "null". The stack trace is logged with it.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Exception e) {
        // Same as error(Exception).
        error(e);
    }

    public static String formatTime(long millis) {
        // A new SimpleDateFormat is made on each call, because instances are not thread-safe. The
        // pattern uses the default time zone and US digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
