package io.tpa.tpalib.lifecycle;

import io.tpa.tpalib.crash.LogManager;

/**
 * Runs the remote log session while the app is in the foreground.
 */
public class ForegroundListener implements AppForegroundListener {

    @Override
    public void onForeground() {
        LogManager.startSession();
    }

    @Override
    public void onBackground() {
        LogManager.endSession();
    }
}
