/*
 * Asks the user for screen-capture permission through MediaProjectionManager and hands the result
 * to ScreenshotCapture. It then closes right away.
 */
package io.tpa.tpalib.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import io.tpa.tpalib.internal.ActivityHelper;

@SuppressLint("NewApi")
public class ScreenshotPermissionActivity extends Activity {

    /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.onActivityCreated(this);
        // ScreenshotCapture keeps this manager in a static field for later capture calls.
        ScreenshotCapture.mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Request code 1 is what onActivityResult checks for.
        startActivityForResult(ScreenshotCapture.mediaProjectionManager.createScreenCaptureIntent(), 1);
    }

    /** Called when the activity is destroyed. */
    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The result intent is cloned before being stored, so ScreenshotCapture keeps its
                // own copy.
                ScreenshotCapture.setProjectionIntent((Intent) data.clone());
            } else if (resultCode == RESULT_CANCELED) {
                // A refusal clears any stored intent. Other result codes leave it unchanged.
                ScreenshotCapture.setProjectionIntent(null);
            }
        }
        // Finishes for every result, including unrelated request codes.
        finish();
    }
}
