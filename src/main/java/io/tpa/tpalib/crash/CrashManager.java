/*
 * Coordinates crash handling through static state. initialize runs once: it points StackTraceStore
 * at the app's files directory, installs an uncaught exception handler unless the prompt mode is
 * DISABLED, and may register activity lifecycle callbacks. It also sets the log target and adds a
 * listener to AppLifecycle. On each resume, that listener records the activity and checks for
 * stored traces in the background. If any exist, processPendingCrash either asks in a dialog
 * (ALWAYS_ASK), sends them (SILENT) or deletes them (DISABLED). The shared currentActivity is
 * written by the lifecycle callbacks and read when prompting or deleting.
 */
package io.tpa.tpalib.crash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import io.tpa.tpalib.StackTraceStore;
import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.lifecycle.ActivityLifecycleListener;
import io.tpa.tpalib.lifecycle.AppEventListener;
import io.tpa.tpalib.lifecycle.AppLifecycle;
import io.tpa.tpalib.lifecycle.ExcludedActivity;
import io.tpa.tpalib.resources.R;
import io.tpa.tpalib.util.AsyncRunner;

public class CrashManager {

    private static final String TAG = "c";
    /**
     * Set on create and resume, and used as the dialog host and as the Context for deleting files.
     */
    private static Activity currentActivity;


    private static boolean initialized = false;
    /**
     * The handler chosen in initialize, which installHandler compares by class with the current
     * default.
     */
    private static Thread.UncaughtExceptionHandler exceptionHandler;


    /**
     * Sends all pending stack traces.
     */
    public static void sendPendingReports() {
        StackTraceStore.sendStackTraces(StackTraceStore.getStackTraces());
    }

    /**
     * Deletes all pending crash reports.
     */
    public static void deleteStackTraces(Context context) {
        if (TpaConfig.isVerbose())
            Log.d(CONSTANTS.LOG_TAG, "Looking for exceptions in: " + CONSTANTS.DIR);

        // A null or empty result means nothing is deleted.
        String[] filenames = getStackTraces();
        if (filenames != null && filenames.length > 0) {
            if (TpaConfig.isVerbose())
                Log.d(CONSTANTS.LOG_TAG, "Found " + filenames.length + " stacktrace(s).");

            for (String fileName : filenames) {
                try {
                    if (TpaConfig.isVerbose())
                        Log.d(CONSTANTS.LOG_TAG, "Delete stacktrace " + fileName + ".");
                    // Each deletion has its own try, so one failed file does not stop the rest.
                    context.deleteFile(fileName);
                } catch (Exception e) {
                    if (TpaConfig.isVerbose())
                        e.printStackTrace();

                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static void initialize(final Context ctx, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {

        if (initialized) {
            return;
        }

        // The flag is set before any setup step, so if a later step throws, repeated calls will
        // not retry.
        initialized = true;
        // Must come first, because the stored traces live in this directory.
        StackTraceStore.setFilesDir(ctx);

        // With no handler passed in, the default handler present at this moment is wrapped in a
        // DefaultExceptionHandler.
        exceptionHandler = uncaughtExceptionHandler == null ? new DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()) : uncaughtExceptionHandler;

        // Reads exceptionHandler, so it must run after the assignment above.
        installHandler();

        if (TpaConfig.isLifecycleEnabled()) {
            try {

                if (TpaConfig.isVerbose())
                    Log.d("CrashInit", "class " + ctx.getApplicationContext().getClass().getName());
                ((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(new AppEventListener());

            } catch (Exception e) {
                if (TpaConfig.isVerbose())
                    Log.d(TAG, "EventListenerFailure", e);
                // lifecycle not available
            } catch (Error e) {
                if (e instanceof NoClassDefFoundError) {
                    if (TpaConfig.isVerbose())
                        Log.e(TAG, "No class def found: " + e.getMessage());
                    if (TpaConfig.isVerbose())
                        Log.d(TAG, "Continues without lifecycle monitoring");
                }
            }
        }


        LogManager.setLogging(TpaConfig.getLogTarget());

        // Added whether or not lifecycle monitoring succeeded above; this listener drives the
        // resume-time check.
        AppLifecycle.getInstance().addListener(lifecycleListener);
    }


    public static boolean hasStackTraces() {
        // Calls length directly, so it relies on the store returning a non-null array.
        return (getStackTraces().length > 0);
    }


    public static String[] getStackTraces() {
        return StackTraceStore.getStackTraces();
    }


    static void processPendingCrash() {
        showDialogOrSend();
    }

    private static void showDialogOrSend() {
        // With no activity, or one that is finishing, nothing happens and the reports stay until a
        // later resume.
        if (currentActivity == null) return;
        if (currentActivity.isFinishing()) return;

        // true sends the pending reports, false deletes them
        final AsyncTask task = new AsyncTask() {

            private Void sendOrDelete(Boolean... booleans) {
                if (booleans[0]) {
                    sendPendingReports();
                } else {
                    deleteStackTraces(currentActivity);
                }
                return null;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast works because every caller passes a real Boolean[]; a plain Object[]
                // would throw ClassCastException.
                return sendOrDelete((Boolean[]) objects);
            }
        };

        if (TpaConfig.getPromptMode().equals(CrashPromptMode.ALWAYS_ASK)) {
            Activity rootActivity = currentActivity;
            // Climbs to the outermost parent activity, so the dialog is built on the top-level
            // window.
            while (rootActivity.getParent() != null) {
                if (TpaConfig.isVerbose())
                    Log.d("CrashManager", "-- get root activity loop");
                rootActivity = rootActivity.getParent();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
            builder.setTitle(R.string.crash_dialog_title);
            builder.setMessage(R.string.crash_dialog_message);

            builder.setNegativeButton(R.string.crash_dialog_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining deletes the stored traces instead of sending them.
                    AsyncRunner.execute(task, new Boolean[]{false});
                }
            });
            builder.setPositiveButton(R.string.crash_dialog_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sending is handed to AsyncRunner from a newly started thread rather than
                    // directly from the click callback.
                    new Thread() {
                        @Override
                        public void run() {
                            AsyncRunner.execute(task, new Boolean[]{true});
                        }
                    }.start();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Returning here keeps the no-prompt path below from also running.
            return;
        }

        // SILENT passes true and sends; DISABLED passes false and deletes. ALWAYS_ASK never
        // reaches this line.
        AsyncRunner.execute(task, new Boolean[]{TpaConfig.getPromptMode().equals(CrashPromptMode.SILENT)});
    }

    private static void installHandler() {
        // In DISABLED mode no handler is installed, but initialize still finishes its other setup.
        if (TpaConfig.getPromptMode().equals(CrashPromptMode.DISABLED)) {
            return;
        }
        // Classes are compared, not instances, so an existing default of the same class stays in
        // place and exceptionHandler is not installed.
        Thread.UncaughtExceptionHandler handlerFromJvm = Thread.getDefaultUncaughtExceptionHandler();
        if (handlerFromJvm != null && TpaConfig.isVerbose()) {
            Log.d(CONSTANTS.LOG_TAG, "Current handler class = " + handlerFromJvm.getClass().getName());
        }
        // do not install the new handler if it is of the same class as the current one

        if (handlerFromJvm == null || handlerFromJvm.getClass() != exceptionHandler.getClass()) {
            if (TpaConfig.isVerbose()) Log.d(CONSTANTS.LOG_TAG, "Installing new handler of class = " + exceptionHandler.getClass().getName());
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }

    }


    private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
        @Override
        public void onActivityResumed(final Activity activity) {
            currentActivity = activity;
            // currentActivity is updated first; an excluded activity in ALWAYS_ASK mode then skips
            // the check, so no dialog appears over it.
            if (activity instanceof ExcludedActivity && TpaConfig.getPromptMode().equals(CrashPromptMode.ALWAYS_ASK))
                return;

            // The file check runs in doInBackground, and the result arrives in onPostExecute on
            // the main thread, where the dialog may be shown.
            AsyncRunner.execute(new AsyncTask<Void, Void, Boolean>() {

                protected Boolean checkStackTraces(Void... voids) {
                    return hasStackTraces();
                }

                protected void onCheckResult(Boolean hasStackTraces) {
                        if (hasStackTraces) {
                            CrashManager.processPendingCrash();
                        }
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    return checkStackTraces(voids);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onCheckResult(result);
                }
            }, new Void[0]);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Records the activity early, but the trace check happens only on resume.
            currentActivity = activity;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };
}
