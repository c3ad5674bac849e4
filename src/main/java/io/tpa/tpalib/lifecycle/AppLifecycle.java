/*
 * Holds one shared instance, created on the first getInstance call and fed by AppEventListener;
 * the library registers with it through the two addListener overloads. Per-activity events go to
 * every ActivityLifecycleListener in registration order. Start and stop only move a counter, and
 * its crossings at 1 and 0 notify the foreground listeners.
 */
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the app's activity events to the library's listeners and tells the foreground
 * listeners when the app comes to the foreground (first started activity) or goes to the
 * background (last one stopped). Events arrive on the main thread.
 */
public class AppLifecycle {

    private static AppLifecycle instance;

    private final List<ActivityLifecycleListener> activityListeners = new ArrayList<ActivityLifecycleListener>();
    private final List<AppForegroundListener> foregroundListeners = new ArrayList<AppForegroundListener>();
    /**
     * Activities started and not yet stopped. When the app switches from A to B, B starts (count
     * 2) before A stops (count 1), so no background event fires in between.
     */
    private int startedActivities = 0;

    /**
     * Synchronized so that two threads calling it first cannot each create an instance.
     */
    public static synchronized AppLifecycle getInstance() {
        if (instance == null) {
            instance = new AppLifecycle();
        }
        return instance;
    }

    public void addListener(ActivityLifecycleListener listener) {
        activityListeners.add(listener);
    }

    public void addListener(AppForegroundListener listener) {
        foregroundListeners.add(listener);
    }

    void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : activityListeners) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    void onActivityStarted() {
        startedActivities++;
        if (startedActivities == 1) {
            for (AppForegroundListener listener : foregroundListeners) {
                listener.onForeground();
            }
        }
    }

    void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : activityListeners) {
            listener.onActivityResumed(activity);
        }
    }

    void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : activityListeners) {
            listener.onActivityPaused(activity);
        }
    }

    void onActivityStopped() {
        startedActivities--;
        // Only the step down to 0 signals background; the next start raises the count to 1 and
        // signals foreground again.
        if (startedActivities == 0) {
            for (AppForegroundListener listener : foregroundListeners) {
                listener.onBackground();
            }
        }
    }

    void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : activityListeners) {
            listener.onActivitySaveInstanceState(activity, outState);
        }
    }
}
