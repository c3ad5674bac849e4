/*
 * Stand-in for the phone's screen-capture service (MediaProjection and the virtual display it
 * mirrors the screen into), which these test machines lack. Once the user has given consent, the
 * manager hands back a projection; a virtual display made from it puts one frame of what the screen
 * shows (the resumed activity's window, drawn as it is on screen) into the surface it is given,
 * on the main looper just after it is made, as the screen's next frame would arrive. Robolectric's
 * ImageReader then reports the image to the reader's listener.
 *
 * Use it with @Config(shadows = {ScreenCaptureStandIn.Manager.class, ScreenCaptureStandIn.Projection.class}).
 */
package standin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ScreenCaptureStandIn {

    @Implements(MediaProjectionManager.class)
    public static class Manager {

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return new MediaProjection(RuntimeEnvironment.getApplication(), null, null);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {

        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            new Handler(Looper.getMainLooper()).post(() -> {
                View window = null;
                for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                    Activity activity = ((ActivityThread) RuntimeEnvironment.getActivityThread())
                            .getActivity(((WindowManager.LayoutParams) root.getLayoutParams()).token);
                    if (activity != null && activity.isResumed()) {
                        window = root;
                    }
                }
                Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(screen));
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawBitmap(screen, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            });
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }
}
