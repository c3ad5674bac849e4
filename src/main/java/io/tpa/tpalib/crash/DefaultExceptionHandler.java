package io.tpa.tpalib.crash;

import android.util.Log;

import io.tpa.tpalib.StackTraceStore;
import io.tpa.tpalib.TpaConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.UUID;

/**
 * Writes the stack trace of an uncaught exception into a new StackTraceStore file, then hands
 * the exception on to the handler that was installed before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File file = new File(CONSTANTS.DIR, UUID.randomUUID().toString() + StackTraceStore.SUFFIX);
        try {
            PrintWriter writer = new PrintWriter(new FileOutputStream(file));
            throwable.printStackTrace(writer);
            writer.close();
            if (TpaConfig.isVerbose())
                Log.d(CONSTANTS.LOG_TAG, "Stack trace written to " + file);
        } catch (Exception e) {
            // The app is going down anyway; a trace that cannot be written is lost.
            Log.e(CONSTANTS.LOG_TAG, "Could not write stack trace", e);
        }

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
