/*
 * Checks the shake-to-feedback path: an accelerometer shake over LandingActivity asks for screen
 * capture consent, the capture is shown in FeedbackActivity, where the user draws, changes colour,
 * undoes, clears and comments, and sending delivers the comment and the annotated PNG to the
 * report server. Two smaller tests cover forgetting a grant on refusal and the shake detector's
 * sample rule. Native graphics and fixed qualifiers give real pixels and a fixed screen size, so
 * bitmaps can be compared pixel by pixel.
 */
package io.tpa.tpalib.feedback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import io.tpa.tpalib.TpaTestSupport;
import standin.ReportServer;
import standin.ScreenCaptureStandIn;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.LandingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix the screen at 360 × 640 dp at xhdpi, twice mdpi, so 720 × 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackTest {

    private ReportServer server;

    @Before
    public void startApp() throws Exception {
        server = TpaTestSupport.startAppAndServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Shake -> consent for the screen capture -> feedback screen on the screenshot: draw, colour,
     * undo, clear, comment, send.
     */
    @Test
    @Config(shadows = {ScreenCaptureStandIn.Manager.class, ScreenCaptureStandIn.Projection.class})
    public void shakeCapturesAndFeedbackIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The library needs an accelerometer to listen to, so one is added to the shadow sensor
        // manager before the activity starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
        // Waits up to 100 × 50 ms, about 5 s, for the library to register its listener.
        for (int i = 0; i < 100 && shadowOf(sensorManager).getListeners().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Ten samples 50 ms apart (timestamps are in nanoseconds) span 0 to 450 ms, each with
        // magnitude about 22.8 from √(20² + 5² + 9.8²), which makes a shake.
        for (int i = 0; i < 10; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20, 5, 9.8f}).setTimestamp(i * 50000000L).build());
        }
        // With no earlier grant, the shake opens the consent screen, not the feedback screen.
        Intent permission = shadowOf(landing.get()).getNextStartedActivity();
        assertEquals(ScreenshotPermissionActivity.class.getName(), permission.getComponent().getClassName());

        // The lifecycle calls follow a real return: landing pauses, consent answers RESULT_OK to
        // its capture request and finishes, then landing resumes before consent is stopped and
        // destroyed.
        landing.pause();
        ActivityController<ScreenshotPermissionActivity> consent = Robolectric.buildActivity(ScreenshotPermissionActivity.class, permission).setup();
        ShadowActivity.IntentForResult request = shadowOf(consent.get()).getNextStartedActivityForResult();
        shadowOf(consent.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(consent.get().isFinishing());
        consent.pause();
        landing.resume();
        consent.stop().destroy();

        // Advances the main looper clock by 600 ms, so the capture and the start of
        // FeedbackActivity, which the next lines expect, have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent feedbackIntent = shadowOf(landing.get()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedbackIntent.getComponent().getClassName());
        // The screenshot file's path travels as an extra; it is checked again after sending, when
        // the file must be gone.
        String path = feedbackIntent.getStringExtra("screenshotPath");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, feedbackIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImageDrawingView drawing = feedback.findViewById(R.id.screenshot_view);
        View window = landing.get().getWindow().getDecorView();
        // Drawing the landing decor view gives the expected screenshot, and the feedback view must
        // hold exactly those pixels.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        assertTrue(screenshot.sameAs(drawing.getDrawingBitmap()));

        int red = app.getResources().getColor(R.color.ui_draw_color_1);
        int blue = app.getResources().getColor(R.color.ui_draw_color_4);
        // A new stroke uses ui_draw_color_1 until another colour is picked.
        stroke(drawing, 200);
        assertEquals(red, pixel(drawing, 200));
        feedback.findViewById(R.id.feedback_button_color).performClick();
        ViewGroup colors = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        // The fourth entry of the colour popup is ui_draw_color_4.
        colors.getChildAt(3).performClick();
        stroke(drawing, 400);
        assertEquals(blue, pixel(drawing, 400));
        // Undo removes only the last stroke, the blue one at 400, and leaves the red one at 200.
        feedback.findViewById(R.id.feedback_button_undo).performClick();
        assertNotEquals(blue, pixel(drawing, 400));
        assertEquals(red, pixel(drawing, 200));
        // Delete clears every stroke.
        feedback.findViewById(R.id.feedback_button_delete).performClick();
        assertNotEquals(red, pixel(drawing, 200));

        feedback.findViewById(R.id.feedback_button_comment).performClick();
        ViewGroup comment = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) comment.findViewById(R.id.feedback_comment_text)).setText("The lamp icon is cut off");
        comment.findViewById(R.id.feedback_button_ok).performClick();
        // Drawn after the clear, this stroke is still blue, so clearing keeps the chosen colour.
        stroke(drawing, 400);

        feedback.findViewById(R.id.feedback_button_send).performClick();
        assertTrue(feedback.isFinishing());
        assertEquals(app.getString(R.string.feedback_sent_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        // The feedback is field 1 of the payload, with the comment in field 2, the MIME type in
        // field 4 and the PNG bytes in field 5.
        ReportServer.Message device = TpaTestSupport.awaitPayload(server, 1).message(1);
        assertEquals("The lamp icon is cut off", device.string(2));
        assertEquals("image/png", device.string(4));
        byte[] png = device.bytes(5);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(screenshot.getWidth(), sent.getWidth());
        // The blue pixel in the sent image shows that strokes are drawn into it, not only shown
        // over it.
        float[] point = toImage(drawing, 400);
        assertEquals(blue, sent.getPixel((int) point[0], (int) point[1]));
    }

    /** A refused consent forgets an earlier grant, so the next shake asks again. */
    @Test
    public void refusedConsentForgetsEarlierGrant() {
        answerConsent(Activity.RESULT_OK);
        // projectionIntent is the library's stored grant; it is set after RESULT_OK and cleared by
        // the following RESULT_CANCELED.
        assertNotNull(ReflectionHelpers.getStaticField(ScreenshotCapture.class, "projectionIntent"));
        answerConsent(Activity.RESULT_CANCELED);
        assertNull(ReflectionHelpers.getStaticField(ScreenshotCapture.class, "projectionIntent"));
    }

    /** A shake needs about three quarters of the last half second's samples strong, over 250 ms. */
    @Test
    public void shakeNeedsMostSamplesStrongOverAQuarterSecond() {
        final int[] shakes = {0};
        ShakeDetector.OnShakeListener listener = new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                shakes[0]++;
            }
        };
        ShakeDetector mixed = new ShakeDetector(listener);
        for (int i = 0; i < 20; i++) {
            // Strong samples fall at i = 0, 3, 6 … 18, 7 of 20, about 35 %, over 950 ms, too few
            // for a shake.
            mixed.onSensorChanged(sample(i % 3 == 0 ? 20 : 9.8f, i * 50000000L));
        }
        assertEquals("one sample in three strong", 0, shakes[0]);
        ShakeDetector strong = new ShakeDetector(listener);
        // Five strong samples at 0, 50, 100, 150 and 200 ms cover only 200 ms.
        for (int i = 0; i < 5; i++) {
            strong.onSensorChanged(sample(20, i * 50000000L));
        }
        assertEquals("strong for only 200 ms", 0, shakes[0]);
        // The sixth, at 250 ms, makes the span 250 ms and gives exactly one shake.
        strong.onSensorChanged(sample(20, 250000000L));
        assertEquals(1, shakes[0]);
    }

    /**
     * With y and z zero, the sample's magnitude is x itself.
     */
    private static android.hardware.SensorEvent sample(float x, long timestamp) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 0}).setTimestamp(timestamp).build();
    }

    private static void answerConsent(int resultCode) {
        // The consent screen requests a capture result once set up; answering that request with
        // resultCode is what updates the stored grant.
        ScreenshotPermissionActivity consent = Robolectric.buildActivity(ScreenshotPermissionActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(consent).getNextStartedActivityForResult();
        shadowOf(consent).receiveResult(request.intent, resultCode, new Intent());
    }

    /** A horizontal stroke across the middle of the view at height y. */
    private static void stroke(ImageDrawingView view, float y) {
        // Goes from x 100 to 500 in view coordinates, with all three events sharing one down time.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 300, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 500, y, 0));
    }

    private static int pixel(ImageDrawingView view, float y) {
        float[] point = toImage(view, y);
        return view.getDrawingBitmap().getPixel((int) point[0], (int) point[1]);
    }

    /**
     * Inverts the image matrix to map the view point (300, y), the middle of a stroke, into the
     * drawing bitmap's coordinates.
     */
    private static float[] toImage(ImageDrawingView view, float y) {
        Matrix toImage = new Matrix();
        view.getImageMatrix().invert(toImage);
        float[] point = {300, y};
        toImage.mapPoints(point);
        return point;
    }
}
