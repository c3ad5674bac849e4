/*
 * Turns a device shake into a feedback screen that carries a screenshot of the current activity.
 * init registers lifecycle listeners and builds a ShakeDetector on a background thread. A shake
 * either calls the configured FeedbackCallback or runs showFeedback on the tracked activity. On
 * Lollipop and later, the first capture sends the user to ScreenshotPermissionActivity; once
 * setProjectionIntent stores the granted intent, the next resume of the recorded activity triggers
 * takeScreenshot. That method grabs one frame through a MediaProjection virtual display and then
 * opens FeedbackActivity with the saved file path. All state is static and shared between these
 * steps.
 */
package io.tpa.tpalib.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import io.tpa.tpalib.CrashConfig;
import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.lifecycle.ActivityLifecycleListener;
import io.tpa.tpalib.lifecycle.AppForegroundListener;
import io.tpa.tpalib.lifecycle.AppLifecycle;
import io.tpa.tpalib.resources.R;

import java.nio.ByteBuffer;

@SuppressWarnings("unused") public class ScreenshotCapture {
    protected static MediaProjectionManager mediaProjectionManager;
    private static boolean started = false;
    private static ShakeDetector shakeDetector;
    private static SensorManager sensorManager;
    private static FeedbackCallback feedbackCallback;
    private static String tag = "c";
    private static Activity currentActivity;
    private static Intent projectionIntent;
    private static ComponentName activityComponent;
    private static MediaProjection mediaProjection;
    private static boolean ready = false;
    private static boolean pendingScreenshot = false;

    /**
     * Tracks the activity in front so that shake handling and the screenshot code always have an
     * activity to use, and resumes any capture left pending by the permission flow.
     */
    private static ActivityLifecycleListener activityCallbacks = new ActivityLifecycleListener()  {

        @Override public void onActivityResumed(Activity activity) {
            currentActivity = activity;

            // A capture runs only when the resumed activity is the one recorded by
            // requestScreenshotPermission. Clearing the flag first means a later resume does not
            // schedule a second capture.
            if (pendingScreenshot && activity.getComponentName().equals(activityComponent)) {
                pendingScreenshot = false;
                // The capture is posted 600 ms after the resume on the activity's view, not run at
                // once, giving the resumed window time to draw.
                currentActivity.getWindow().getDecorView().getRootView().postDelayed(new Runnable() {
                    @Override public void run() {
                        takeScreenshot();
                    }
                }, 600);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override public void onActivityPaused(Activity activity) {}

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    };

    private static AppForegroundListener lifecycleCallbacks = new AppForegroundListener() {
        @Override public void onForeground() {
            // Both fields are set only by createShakeDetector on its thread, so detection restarts
            // only after that thread has finished.
            if (shakeDetector != null && sensorManager != null) {
                startShakeDetection();
            }
        }

        @Override public void onBackground() {
            stopShakeDetection();
        }
    };

    public static void startShakeDetection() {
        if (shakeDetector != null) {
            shakeDetector.start(sensorManager);
        }
    }

    /**
     * Reuses a stored projection intent when there is one. Without it, or if reuse throws a
     * RuntimeException, the user is asked for permission again.
     */
    @SuppressLint("NewApi")
    protected static void captureScreenshot(Activity activity) {
        try {
            if (projectionIntent != null) {

                // A projection left from an earlier capture is stopped before takeScreenshot
                // replaces it with a new one.
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }

                takeScreenshot();
            } else {
                requestScreenshotPermission(activity);
            }
        } catch (RuntimeException e) {
            requestScreenshotPermission(activity);
        }
    }

    public static void init(final Context context, CrashConfig config) {
        // Repeated calls are ignored, so the listeners are registered once and the callback comes
        // from the first config.
        if (started) {
            return;
        }

        started = true;

        if (config != null) {
            feedbackCallback = config.getFeedbackCallback();
        }

        if (TpaConfig.isEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createShakeDetector(context);
                }
            }).start();
        }

        // Both listeners are added without waiting for the detector thread; the foreground
        // listener checks for nulls for that reason.
        AppLifecycle.getInstance().addListener(activityCallbacks);
        AppLifecycle.getInstance().addListener(lifecycleCallbacks);
    }

    protected static void setProjectionIntent(Intent intent) {
        projectionIntent = intent;

        // A null intent leaves any pending capture unchanged; a granted one marks a capture to run
        // on the next matching resume.
        if (projectionIntent != null) {
            pendingScreenshot = true;
        }
    }

    public static void stopShakeDetection() {
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
    }

    protected static void requestScreenshotPermission(Activity activity) {
        // The component comes from the tracked currentActivity, not from the argument, and
        // onActivityResumed matches against it later.
        activityComponent = currentActivity.getComponentName();
        Intent requestScreenshotIntent = new Intent(activity, ScreenshotPermissionActivity.class);
        activity.startActivity(requestScreenshotIntent);
    }

    private static void createShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            if (TpaConfig.isVerbose()) {
                Log.e(tag, "Couldn't get SensorManager");
            }
            return;
        }

        // The detector is stopped on each shake, so a new shake is not reported until onForeground
        // starts it again.
        shakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                stopShakeDetection();

                if (feedbackCallback != null) {
                    feedbackCallback.onFeedbackRequested();
                } else if (currentActivity != null) {
                    showFeedback(currentActivity, null);
                }
            }
        });

        startShakeDetection();
    }

    private static void showFeedback(Activity activity, String screenshotPath) {
        if (activity == null) {
            return;
        }

        // A null path means no screenshot has been taken yet. Before Lollipop the screen is saved
        // directly, while later versions continue asynchronously through captureScreenshot.
        if (screenshotPath == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                captureScreenshot(activity);
                return;
            } else {
                screenshotPath = ScreenshotSaver.saveScreenshot(activity);
            }
        }

        startFeedbackActivity(activity, screenshotPath);
    }

    public static boolean isReady() {
        return ready;
    }

    private static void startFeedbackActivity(Activity activity, String screenshotPath) {
        Intent feedbackIntent = new Intent(activity, FeedbackActivity.class);

        // With no screenshot path nothing opens, so a failed capture shows no feedback screen.
        if (screenshotPath != null) {
            if (TpaConfig.isVerbose()) {
                Log.d(tag, "We got a screenshot!");
            }

            feedbackIntent.putExtra("screenshotPath", screenshotPath);
            activity.startActivity(feedbackIntent);
            activity.overridePendingTransition(R.anim.feedback_activity_animation, 0);
        }
    }

    /**
     * mediaProjectionManager is never assigned in this class; it must be set before this method
     * runs.
     */
    @SuppressLint("NewApi")
    private static void takeScreenshot() {
        if (currentActivity == null || projectionIntent == null) {
            return;
        }

        // The RESULT_OK code and the stored intent stand in for the permission result the system
        // returned earlier.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, projectionIntent);
        DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int height = size.y;
        final int width = size.x;

        // The reader holds at most one image, matching the single frame that the listener consumes
        // before closing everything.
        final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        mediaProjection.createVirtualDisplay("tpascreenshot", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, null);

        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                Bitmap bitmap = null;
                String imagePath = null;

                try {
                    image = reader.acquireNextImage();
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded beyond the visible width. For example, a width of 1080, a
                    // pixel stride of 4 and a row stride of 4352 give 32 bytes, or 8 extra pixels,
                    // of padding.
                    int rowPadding = rowStride - pixelStride * width;

                    // The bitmap is widened by the padding in pixels (1088 in the example above)
                    // so that copyPixelsFromBuffer fills it exactly. The extra columns stay on the
                    // right edge of the saved image.
                    bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    imagePath = ScreenshotSaver.saveScreenshot(currentActivity, bitmap);
                } catch (Exception e) {
                    if (TpaConfig.isVerbose()) {
                        e.printStackTrace();
                    }
                } finally {
                    // The bitmap is recycled right after saving, so ScreenshotSaver must have
                    // finished with it before returning.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                    if (image != null) {
                        image.close();
                    }

                    // Stopping the projection after the first frame means one shake produces only
                    // one screenshot; the reader and its surface are then released.
                    mediaProjection.stop();
                    reader.close();
                }

                // Runs after cleanup even if saving failed, in which case the null path opens
                // nothing.
                startFeedbackActivity(currentActivity, imagePath);
            }
        }, null);
    }
}
