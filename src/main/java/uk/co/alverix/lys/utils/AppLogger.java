package uk.co.alverix.lys.utils;

import io.tpa.tpalib.crash.LogManager;

/**
 * Logging used throughout the app. Each call logs one line at its level through the report
 * library's LogManager, which writes it to the Android log, sends it with the log session, or both.
 */
public class AppLogger {

    public static void logDebug(String tag, String message) {
        LogManager.debug(tag, message);
    }

    public static void logInfo(String tag, String message) {
        LogManager.info(tag, message);
    }

    public static void logWarning(String tag, String message) {
        LogManager.warning(tag, message);
    }

    public static void logError(String tag, String message) {
        LogManager.error(tag, message);
    }
}
