/*
 * Sends every app log line under one tag, errors with their stack trace.
 */
package app.core.util;

import android.util.Log;

/** Writes caught errors and debug lines to the device log. */
public class ErrorLogger {
    private static final String TAG = "App";

    public static void log(Throwable ex) {
        // Falls back to toString when the exception has no message, so the line still names the
        // exception type.
        Log.e(TAG, ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
