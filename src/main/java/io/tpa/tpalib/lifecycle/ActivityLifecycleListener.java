/*
 * Receives the per-activity events that AppLifecycle forwards; start and stop are not among them,
 * because AppLifecycle only counts those.
 */
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity events AppLifecycle passes on.
 */
public interface ActivityLifecycleListener {

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);
}
