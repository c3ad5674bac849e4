/*
 * Stand-in for the phone camera, which these test machines lack. Robolectric's camera shadows
 * open the camera and configure the capture session, and its ImageReader shadow reports an image
 * when something is drawn on the reader's surface; these shadows add what the camera itself does:
 * it takes a moment to open, and a repeating request it starts puts a frame, a JPEG picture of the
 * scene given to setScene, into each ImageReader surface the request targets.
 *
 * Use it with @Config(shadows = {CameraStandIn.Opening.class, CameraStandIn.Capturing.class,
 * CameraStandIn.Frame.class}), after adding a camera through ShadowCameraManager.addCamera.
 */
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class CameraStandIn {

    /**
     * Time a camera takes to open; its state callbacks arrive this long after they are sent.
     */
    private static final long OPEN_MILLIS = 200;

    private static volatile byte[] scene;

    /**
     * The JPEG picture every frame carries from now on.
     */
    public static void setScene(byte[] jpeg) {
        scene = jpeg;
    }

    @Implements(CameraManager.class)
    public static class Opening extends ShadowCameraManager {

        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int clientUid, int oomScoreOffset, int rotationOverride) {
            Handler main = new Handler(Looper.getMainLooper());
            Executor opening = command -> main.postDelayed(() -> executor.execute(command), OPEN_MILLIS);
            return super.openCameraDeviceUserAsync(cameraId, callback, opening, clientUid, oomScoreOffset, rotationOverride);
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Capturing extends ShadowCameraCaptureSessionImpl {

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            int sequenceId = super.setRepeatingRequest(request, callback, handler);
            for (Surface surface : request.getTargets()) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            return sequenceId;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {

        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.wrap(scene);
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
