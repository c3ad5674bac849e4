/*
 * Opens the device's first camera, streams its JPEG frames into an ImageReader, shows each frame
 * rotated 90 degrees in a child image view, and turns some frames into a light level passed to a
 * LuxListener as a SleepRecord. start calls openCamera; the state callback's onOpened then calls
 * createPreview, which builds the reader and capture session, and updatePreview starts the
 * repeating request once the session is configured. Frames are decoded on a camera thread, and
 * sampled frames are measured on a separate lux thread, from EXIF exposure data or else from
 * average pixel colour. The cameraClosed flag, sampleReady and lastFrameTime are shared between
 * these threads, the watchdog on the constructing thread and stop, which tears down the session
 * and device.
 */
package uk.co.alverix.lys.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.helpers.SensorDataHelper;
import uk.co.alverix.lys.utils.AppLogger;

public class CameraView extends RelativeLayout {

    /**
     * Starts true; only onOpened clears it, and stop, a disconnect or an error set it again. The
     * session methods return early while it is set.
     */
    private boolean cameraClosed = true;
    /**
     * Built once in setup; createPreview reads its laid-out size to pick a frame size and returns
     * early while it is still zero.
     */
    private PreviewImageView previewView;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    /**
     * Gate between camera and lux threads: cleared when a frame is handed to publishLux, set again
     * 500ms after that sample is published, so at most one measurement is in flight at a time.
     */
    private boolean sampleReady = true;

    /**
     * Runs the ImageReader listener and the repeating request's callbacks, keeping JPEG decoding
     * off the UI thread.
     */
    private Handler cameraHandler;
    /**
     * Runs publishLux, so EXIF parsing and the per-pixel loop never hold up frame delivery on the
     * camera thread.
     */
    private Handler luxHandler;
    /**
     * Bound to the looper of the thread that built the view; it carries only the watchdog, and
     * onDetachedFromWindow clears it.
     */
    private final Handler handler = new Handler();

    /**
     * Stamped when a sample is published rather than on every frame, so the watchdog's 2s limit
     * measures the gap between published light readings.
     */
    private Date lastFrameTime;
    private ImageReader imageReader;
    private LuxListener listener;

    /**
     * onLuxReading is called on the lux thread, not the UI thread, so implementations that touch
     * views must post to the main thread themselves.
     */
    public interface LuxListener {
        void onLuxReading(SleepRecord reading);
    }

    public CameraView(Context context) {
        super(context);
        setup();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * openCamera passes no handler, so these callbacks run on the looper of the thread that called
     * start.
     */
    private final CameraDevice.StateCallback stateCallback =
            new CameraDevice.StateCallback() {
                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    AppLogger.logDebug("CameraView", "onDisconnected");
                    // The device is of no more use: it is closed and counts as closed, so start
                    // opens it again.
                    cameraClosed = true;
                    captureSession = null;
                    cameraDevice = null;
                    device.close();
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    String msg;
                    switch (error) {
                        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                            msg = "Camera error: ERROR_CAMERA_DEVICE";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                            msg = "Camera error: ERROR_CAMERA_DISABLED";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                            msg = "Camera error: ERROR_CAMERA_IN_USE";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                            msg = "Camera error: ERROR_CAMERA_SERVICE";
                            break;
                        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                            msg = "Camera error: ERROR_MAX_CAMERAS_IN_USE";
                            break;
                        default:
                            msg = "Camera error: UNKNOWN: " + error;
                            break;
                    }
                    AppLogger.logError("CameraView", msg);
                    // Every error takes the disconnect path, so the device is closed and a later
                    // start can reopen it.
                    onDisconnected(device);
                }

                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    AppLogger.logDebug("CameraView", "onOpened");
                    CameraView.this.cameraClosed = false;
                    CameraView.this.cameraDevice = device;
                    CameraView.this.createPreview();
                }
            };

    /**
     * Returns null, meaning "use the pixel fallback", when the API level is below 24, an exposure
     * tag is absent (each missing tag reads as the -1.0 default) or parsing throws.
     */
    private Long readExifLux(InputStream is) {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                ExifInterface exif = new ExifInterface(is);
                Double iso = exif.getAttributeDouble("ISOSpeedRatings", -1.0);
                Double exposure_time = exif.getAttributeDouble("ExposureTime", -1.0);
                Double fnumber = exif.getAttributeDouble("FNumber", -1.0);

                if (iso == -1.0 || exposure_time == -1.0) {
                    return null;
                }
                if (fnumber == -1.0) {
                    return null;
                }
                AppLogger.logDebug("EXIF", "iso: " + iso + "  exposureTime: " + exposure_time + " fNumber: " + fnumber);
                is.close();

                // Applies lux = 50 * N^2 / (t * ISO); for example f/2, 1/50 s and ISO 100 give 50
                // * 4 / (0.02 * 100) = 100, truncated to a long.
                return (long)(50 * fnumber * fnumber / (exposure_time * iso));
            }
            else {
                return null;
            }
        } catch (IOException e) {
            AppLogger.logDebug("CameraView", "Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Posts the work again onto the current looper; it is called from luxHandler, so it stays on
     * the lux thread and the camera thread is not held.
     */
    private void publishLux(byte[] jpeg, Bitmap image) {
        new Handler().post(() -> {

            // Trying to read lux from exif first, if that fails work out light level from pixels
            Long lux = readExifLux(new ByteArrayInputStream(jpeg));
            if (lux == null) {
                int height = image.getHeight();
                int width = image.getWidth();

                // Fallback sums each channel over every pixel of the unrotated bitmap; rotation
                // does not change an average.
                int rAverage, gAverage, bAverage;
                rAverage = gAverage = bAverage = 0;
                int rgb[];

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rgb = new int[]{
                                Color.red(image.getPixel(x, y)),
                                Color.green(image.getPixel(x, y)),
                                Color.blue(image.getPixel(x, y))
                        };
                        rAverage += rgb[0];
                        gAverage += rgb[1];
                        bAverage += rgb[2];
                    }
                }

                // Integer division truncates: a 2x1 image with red values 100 and 201 gives a red
                // average of 150.
                rAverage /= width * height;
                gAverage /= width * height;
                bAverage /= width * height;

                lux = SensorDataHelper.calculateWeightedScore(rAverage, gAverage, bAverage);
            }

            // Basically want to know if we've not heard from the camera for a while to prompt
            // possible restart
            this.lastFrameTime = new Date();

            if (listener != null) {
                // The record carries the current time in milliseconds, the lux value and the
                // constant 1000.
                listener.onLuxReading(
                        new SleepRecord(
                                new Date().getTime(),
                                lux,
                                1000
                        )
                );
            }

            AppLogger.logDebug("CameraView", "Updating light stimulus");

            // The delay is measured from the end of this measurement, so sample spacing is the
            // processing time plus 500ms regardless of frame rate.
            new Handler().postDelayed(() -> {
                sampleReady = true;
            }, 500);
        });
    }

    /**
     * Runs on cameraHandler for every frame the reader yields; acquireLatestImage with a reader of
     * two buffers skips stale frames when decoding falls behind.
     */
    private final ImageReader.OnImageAvailableListener imageListener = reader -> {

        // Retrieve latest image
        Image image = reader.acquireLatestImage();
        if (image != null) {
            AppLogger.logDebug("CameraView", "imageReaderListener");
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // The bytes are copied out before image.close, because the plane's buffer is no longer
            // valid once the image is released.
            byte[] jpeg = new byte[buffer.capacity()];
            buffer.get(jpeg);
            image.close();
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, null);

            // Rotate as image is rotated (duh)
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap bmpRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // Views may only be touched on the UI thread, so the rotated bitmap is handed over by
            // posting to the preview view.
            previewView.post(() -> previewView.setImageBitmap(bmpRotated));

            // Don't sample every frame
            if (sampleReady) {
                sampleReady = false;
                // The unrotated bitmap and the raw JPEG go to the lux thread; the JPEG keeps its
                // EXIF tags for readExifLux.
                luxHandler.post(() -> publishLux(jpeg, bmp));
            }
        }
    };

    /**
     * Called from onOpened, the watchdog and setDiameter; each call makes a new request and
     * capture session on the existing reader.
     */
    private void createPreview() {

        if (cameraClosed) {
            return;
        }

        AppLogger.logDebug("CameraView", "createCameraPreview");

        try {
            int width = previewView.getWidth();
            int height = previewView.getHeight();

            android.view.WindowManager windowManager = (android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // A zero size means the preview is not laid out yet; setDiameter calls again later
            // once a diameter is set.
            if (windowManager == null || width == 0 || height == 0) {
                return;
            }

            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The reader is created once; later calls reuse it at its first size. The camera gives
            // JPEG frames only at the sizes it lists: the smallest that covers the preview is
            // taken, else the largest.
            if (imageReader == null) {
                Size[] sizes = cameraManager.getCameraCharacteristics(cameraDevice.getId())
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
                // Sorted by ascending area: for a 300x300 preview and sizes 320x240, 640x480 and
                // 1920x1080, 320x240 fails on height, so 640x480 is chosen.
                Arrays.sort(sizes, (a, b) -> a.getWidth() * a.getHeight() - b.getWidth() * b.getHeight());
                Size frameSize = sizes[sizes.length - 1];
                for (Size option : sizes) {
                    if (option.getWidth() >= width && option.getHeight() >= height) {
                        frameSize = option;
                        break;
                    }
                }
                imageReader =
                        android.media.ImageReader.newInstance(
                                frameSize.getWidth(), frameSize.getHeight(),
                                ImageFormat.JPEG, 2);
            }

            // Set on every call so frames are always delivered on the camera thread, whichever
            // thread runs createPreview.
            imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

            // The record template is taken with automatic 3A, so the camera sets exposure itself
            // and the EXIF values read later reflect that choice.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

            requestBuilder.addTarget(imageReader.getSurface());

            List<Surface> surfaces = new ArrayList<>(1);
            surfaces.add(imageReader.getSurface());

            // The reader's surface is the only output, so every frame shown comes through
            // imageListener and is decoded from JPEG.
            cameraDevice.createCaptureSession(
                    surfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            AppLogger.logError("CameraView", "onConfigureFailed");
                        }

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // stop nulls cameraDevice, so a session that finishes configuring
                            // after stop is not stored or started.
                            if (null == cameraDevice) {
                                return;
                            }
                            captureSession = cameraCaptureSession;
                            updatePreview();
                        }
                    },
                    new android.os.Handler());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onConfigured; it relies on captureSession and requestBuilder having been set by
     * the createPreview call that led here.
     */
    private void updatePreview() {
        if (cameraClosed) {
            return;
        }
        AppLogger.logDebug("CameraView", "udpatePreview");
        if (cameraDevice == null) {
            AppLogger.logError("CameraView", "updatePreview error, return");
            return;
        }

        try {
            // Replaces any earlier repeating request on this session; no capture callback is
            // passed, as frames are read through the reader.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from each constructor: it starts the watchdog, the two worker threads and the preview
     * child, so these exist before start is ever called.
     */
    private void setup() {

        // Set up a watchdog to regularly check that we're still receiving frames.
        // Watchdog: first check after 5s, then every second; if no sample was published for over
        // 2s, the session is rebuilt. It never runs before the first sample and is removed when
        // the view leaves the window.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CameraView.this.lastFrameTime != null) {
                    long diff = new Date().getTime() - CameraView.this.lastFrameTime.getTime();
                    if (diff > 2000) {
                        CameraView.this.createPreview();
                    }
                }

                handler.postDelayed(this, 1000);
            }
        }, 5000);

        // Each HandlerThread must be started before its looper is available to a Handler.
        HandlerThread backgroundThread = new HandlerThread("CameraHandlerThread");
        backgroundThread.start();
        cameraHandler = new Handler(backgroundThread.getLooper());

        backgroundThread = new HandlerThread("LuxHandlerThread");
        backgroundThread.start();
        luxHandler = new Handler(backgroundThread.getLooper());

        // The image view is centred with wrap-content size until setDiameter gives it a square
        // size.
        if (previewView == null) {
            previewView = new PreviewImageView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            previewView.setLayoutParams(lp);

            previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        addView(previewView);
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        AppLogger.logDebug("CameraView", "openCamera");
        if (cameraManager == null) {
            cameraManager =
                    (CameraManager)
                            getContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                AppLogger.logDebug("CameraView", "Can't get CameraManager");
                return;
            }
        }
        try {
            // Always opens the first listed camera id.
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.openCamera(cameraId, stateCallback, null);
        } catch (final CameraAccessException e) {
            AppLogger.logDebug("CameraView", "CameraAccessException");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a device is open, so repeated calls do not open the camera twice.
     */
    public void start() {
        if (!cameraClosed) {
            return;
        }
        openCamera();
    }

    public void stop() {
        // Set first so a watchdog or setDiameter call arriving during teardown returns early
        // instead of building a session on a closing device.
        cameraClosed = true;
        if (cameraDevice != null) {
            // The session may not have been configured yet
            if (captureSession != null) {
                try {
                    // The repeating request is stopped before the session closes, then the device
                    // closes last, undoing the setup order.
                    captureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                captureSession.close();
                captureSession = null;
            }
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
    }

    /**
     * Gives the preview a square of diameter pixels centred in this view; a diameter of 0 only
     * resizes and does not rebuild the session.
     */
    public void setDiameter(int diameter) {
        if (previewView != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(diameter, diameter);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.previewView.setLayoutParams(lp);

            // Restart preview with correct size
            if (diameter > 0) {
                createPreview();
            }
        }
    }

    public void setListener(LuxListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The watchdog and both threads end with the view.
        handler.removeCallbacksAndMessages(null);
        cameraHandler.getLooper().quitSafely();
        luxHandler.getLooper().quitSafely();
    }
}
