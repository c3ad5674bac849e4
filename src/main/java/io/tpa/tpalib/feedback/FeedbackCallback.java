package io.tpa.tpalib.feedback;

/**
 * Set in CrashConfig, it takes the place of the built-in screenshot and feedback screen when the
 * user shakes the device.
 */
public interface FeedbackCallback {

    void onFeedbackRequested();
}
