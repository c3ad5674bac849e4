package uk.co.alverix.lys.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.alverix.lys.utils.AppLogger;

/**
 * Shares a picture of a screen: the view is drawn into a bitmap, saved as a PNG file in the app's
 * external pictures folder and sent with ACTION_SEND through a FileProvider uri.
 */
public class ShareHelper {

    private static final String TAG = "ShareHelper";

    /**
     * Must match the provider's authorities in AndroidManifest.xml.
     */
    private static final String AUTHORITY = "uk.co.alverix.lys.fileprovider";

    /**
     * The window background is drawn first, so a page without its own background shows as on
     * screen.
     */
    public static Bitmap captureView(Activity activity, View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable background = activity.getWindow().getDecorView().getBackground();
        if (background != null) {
            background.setBounds(0, 0, view.getWidth(), view.getHeight());
            background.draw(canvas);
        }
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Writes name.png, replacing an earlier file of that name. Returns null when it cannot be
     * written.
     */
    public static File saveImage(Context context, Bitmap bitmap, String name) {
        File imageFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + ".png");

        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLogger.logError(TAG, "Could not save image: " + e.getMessage());
            return null;
        }

        return imageFile;
    }

    /**
     * The receiving app gets read access to the uri only.
     */
    public static void shareFile(Activity activity, File file) {
        if (file == null) {
            return;
        }

        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
