/*
 * Forwards each activity callback from the Application to the AppLifecycle singleton. The events
 * its listeners handle keep the activity, while start and stop pass none, since AppLifecycle only
 * counts them.
 */
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered with the Application; feeds its activity callbacks to AppLifecycle.
 */
public class AppEventListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppLifecycle.getInstance().onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only counted, to tell the first started activity (foreground) from the last stopped one
        // (background).
        AppLifecycle.getInstance().onActivityStarted();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLifecycle.getInstance().onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLifecycle.getInstance().onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppLifecycle.getInstance().onActivityStopped();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLifecycle.getInstance().onActivitySaveInstanceState(activity, outState);
    }

    /**
     * Not passed on: AppLifecycle has no destroy event.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
