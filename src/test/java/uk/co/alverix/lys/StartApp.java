/*
 * Launches the app inside Robolectric the way a device would and dumps what the first screen
 * shows. It reads the launcher activity from the package manager, drives it through setup and the
 * main looper, draws the window into a bitmap saved as a PNG, and then walks the view tree to
 * print each visible non-empty text.
 */
package uk.co.alverix.lys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the manifest's application class, then its launcher activity.
 * Writes a PNG of the screen into target/ and prints the texts on screen. Run it with
 * `mvn -q test -Dtest=StartApp` (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity; the cast on the next line needs it to be an
        // Activity subclass.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks the activity posted during setup, so the screen is complete before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Takes the size from the decor view's layout; a view that was never laid out has zero
        // size and createBitmap rejects it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen.png");
        // Creates target/ when it is missing, so the stream below can open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        printTexts(root);
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Depth-first and parent before children, so the texts print in layout order. A TextView
     * counts only if it is shown, at least partly inside the visible area, and not empty.
     */
    private static void printTexts(View view) {
        Rect visible = new Rect();
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(visible)
                && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
