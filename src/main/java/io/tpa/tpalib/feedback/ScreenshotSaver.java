package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.crash.CONSTANTS;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screenshots as PNG files in the app's cache directory, written before the save returns.
 */
public class ScreenshotSaver {

    /** The pixel format of screenshots and of the copies drawn on. */
    static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /** Null when there is no file or it cannot be decoded. */
    static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Draws the activity's window into a bitmap and saves it. */
    static String saveScreenshot(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), bitmapConfig);
        root.draw(new Canvas(bitmap));
        String path = saveScreenshot(activity, bitmap);
        bitmap.recycle();
        return path;
    }

    /**
     * Saves the part of the bitmap the screen covers (a captured frame can be wider, with the
     * row padding). Returns the file's path, or null when it could not be written.
     */
    static String saveScreenshot(Activity activity, Bitmap bitmap) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        Bitmap screen = Bitmap.createBitmap(bitmap, 0, 0, Math.min(size.x, bitmap.getWidth()), Math.min(size.y, bitmap.getHeight()));
        File file = new File(activity.getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            if (TpaConfig.isVerbose())
                Log.e(CONSTANTS.LOG_TAG, "Could not save screenshot", e);
            return null;
        }
    }
}
