package io.tpa.tpalib.lifecycle;

/**
 * Told when the app's first activity starts (foreground) and when its last one stops
 * (background).
 */
public interface AppForegroundListener {

    void onForeground();

    void onBackground();
}
