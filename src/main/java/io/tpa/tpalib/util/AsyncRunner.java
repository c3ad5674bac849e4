package io.tpa.tpalib.util;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks side by side on the thread pool rather than one after another.
 */
public class AsyncRunner {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
