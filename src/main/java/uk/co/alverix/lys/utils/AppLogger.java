package uk.co.alverix.lys.utils;

import android.util.Log;

/**
 * Logging used throughout the app. Each call writes one line to the Android log at its level.
 */
public class AppLogger {

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
