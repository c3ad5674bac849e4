package io.tpa.tpalib.internal;

import android.app.Activity;
import android.graphics.Rect;

import io.tpa.tpalib.feedback.ScreenshotCapture;

/**
 * Shared steps of the library's own activities.
 */
public class ActivityHelper {

    /** The top of the window's visible frame, which the status bar covers. */
    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /** No shake starts another capture while one of the library's screens is open. */
    public static void onActivityCreated(Activity activity) {
        ScreenshotCapture.stopShakeDetection();
    }

    /** Once the library's screen closes, shakes capture the app's screen again. */
    public static void onActivityFinished(Activity activity) {
        ScreenshotCapture.startShakeDetection();
    }
}
