package uk.co.alverix.lys.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import standin.CameraStandIn;
import standin.WearableDevice;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.DimensionHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.CameraView;
import uk.co.alverix.lys.views.CircleStimulusView;
import uk.co.alverix.lys.views.NowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NowFragmentTest {

    private static final int BLOB = 0x21;

    @Before
    public void bluetoothOnAndFirstTooltip() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TooltipManager.getInstance().reset();
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The wearable's reading, stored as a SleepRecord, moves the number, the ring and the bar, and
     * the advice follows the morning goal (90 or more); the colour temperature colours the ring.
     */
    @Test
    public void sleepRecordMovesStimulusAndAdvice() {
        // The morning period starts at the current ten minutes.
        SleepTimePrefs.setWakeTime(DateHelper.getCurrentMinuteOfDay() / 10);
        // NOW 0, 735, 0 is 1470 lux at 1391 K, a stimulus of 90.
        WearableDevice wearable = pairedWearable();
        wearable.setNow(1, 0, 735, 0, 0);
        MainActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        NowView nowView = activity.findViewById(R.id.now_view);
        assertEquals(Integer.valueOf(90), nowView.getLightStimulus());
        assertEquals("90", text(activity, R.id.light_stimulus));
        assertEquals(activity.getString(R.string.now_light_stimulus), text(activity, R.id.light_stimulus_label));
        assertEquals(90, ((CircleStimulusView) activity.findViewById(R.id.circle_stimulus_view)).getStimulus());
        View bar = activity.findViewById(R.id.fill_bar);
        View marker = activity.findViewById(R.id.fill_view);
        int travel = bar.getWidth() - (int) DimensionHelper.dpToPx(4f) - marker.getWidth();
        assertEquals((int) (0.9 * travel), ((RelativeLayout.LayoutParams) marker.getLayoutParams()).getMarginStart());
        assertEquals(activity.getString(R.string.now_light_stimulus_advice_inside_goal_area), text(activity, R.id.light_advice_label));

        // 624 lux is 70: enough for the day, not for the morning.
        wearable.setNow(2, 0, 312, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("70", text(activity, R.id.light_stimulus));
        assertEquals(activity.getString(R.string.now_light_stimulus_advice_outside_goal_area), text(activity, R.id.light_advice_label));

        // 9011 K colours the ring a cool white, #d1deff.
        wearable.setNow(3, 100, 300, 200, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Color.parseColor("#d1deff"), (int) ReflectionHelpers.getField(activity.findViewById(R.id.circle_stimulus_view), "activeColor"));
    }

    /** Opened outside the day's periods, the ring draws the morning's arc once the morning begins. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ringDrawsAPeriodBegunAfterLayout() {
        int slot = DateHelper.getCurrentMinuteOfDay() / 10;
        // Wake in an hour, bed ten minutes ago: no period yet.
        SleepTimePrefs.setWakeTime((slot + 6) % 144);
        SleepTimePrefs.setBedTime((slot + 143) % 144);
        WearableDevice wearable = pairedWearable();
        wearable.setNow(1, 0, 735, 0, 0);
        MainActivity activity = launch();

        SleepTimePrefs.setWakeTime(slot);
        wearable.setNow(2, 0, 312, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View ring = activity.findViewById(R.id.circle_stimulus_view);
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** LYS mode with the wearable stand-in paired and in reach. */
    private static WearableDevice pairedWearable() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        WearableDevice wearable = new WearableDevice(adapter.getRemoteDevice("C0:FF:EE:00:00:01"), "1.0.14");
        wearable.advertise();
        shadowOf(wearable.getDevice()).setBondState(BluetoothDevice.BOND_BONDED);
        LYSApplication.setSensorMode(Settings.AppVariant.LYS);
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setDeviceAddress(wearable.getDevice().getAddress());
        LYSApplication.getDataStore().saveSettings(settings);
        return wearable;
    }

    /** The energy bar tooltip shows on the first visit; once tapped away it stays away. */
    @Test
    public void energyBarTooltipShowsOnce() {
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        MainActivity activity = launch();
        View tooltip = activity.findViewById(R.id.tooltipEnergyBar);
        assertEquals(View.VISIBLE, tooltip.getVisibility());

        tooltip.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tooltip.getVisibility());
        assertEquals(200, TooltipManager.getInstance().getCurrentTooltip());

        activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.tooltipEnergyBar).getVisibility());
    }

    /** Demo mode: the camera opens and a frame's EXIF exposure becomes the reading on the Now view. */
    @Test
    @Config(shadows = {CameraStandIn.Opening.class, CameraStandIn.Capturing.class, CameraStandIn.Frame.class})
    public void demoCameraFrameGivesStimulus() throws Exception {
        // f/5, 1/4 s, ISO 4: 50 * 25 / (0.25 * 4) = 1250 lux, a stimulus of 87 at the camera's 1000 K.
        CameraStandIn.setScene(exif(jpeg(Color.rgb(20, 20, 20)), 4, 5, 4));
        MainActivity activity = launchDemoCamera();

        NowView nowView = activity.findViewById(R.id.now_view);
        awaitStimulus(nowView);
        assertEquals("87", text(activity, R.id.light_stimulus));
        View cameraView = activity.findViewById(R.id.cameraView);
        assertEquals(View.VISIBLE, cameraView.getVisibility());
        assertNotNull(((ImageView) ((RelativeLayout) cameraView).getChildAt(0)).getDrawable());
    }

    /** Without exposure data in the frame, the light level comes from the average pixel colour. */
    @Test
    @Config(shadows = {CameraStandIn.Opening.class, CameraStandIn.Capturing.class, CameraStandIn.Frame.class})
    public void cameraFrameWithoutExifUsesPixels() throws Exception {
        // Grey 128: round(0.136 * 128 + 128 - 0.444 * 128) * 2 = 178 lux, a stimulus of 34.
        CameraStandIn.setScene(jpeg(Color.rgb(128, 128, 128)));
        MainActivity activity = launchDemoCamera();

        awaitStimulus(activity.findViewById(R.id.now_view));
        assertEquals("34", text(activity, R.id.light_stimulus));
    }

    /**
     * With reminders on, the camera starts on Main's resume and again once the wearable connects;
     * it is off once Main is left, and stays off.
     */
    @Test
    @Config(shadows = {CameraStandIn.Opening.class, CameraStandIn.Capturing.class, CameraStandIn.Frame.class})
    public void cameraStaysOffOnceMainIsLeft() throws Exception {
        CameraStandIn.setScene(jpeg(Color.rgb(128, 128, 128)));
        pairedWearable();
        cameraWithReminders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View cameraView = controller.get().findViewById(R.id.cameraView);
        assertEquals(View.VISIBLE, cameraView.getVisibility());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, cameraView.getVisibility());
    }

    /**
     * Frames come at a JPEG size the camera lists; a camera taken by another app is closed; leaving
     * the Now page for Light Diet ends the camera view's threads.
     */
    @Test
    @Config(shadows = {CameraStandIn.Opening.class, CameraStandIn.Capturing.class, CameraStandIn.Frame.class})
    public void cameraListedSizeDisconnectAndPageLeft() throws Exception {
        CameraStandIn.setScene(jpeg(Color.rgb(128, 128, 128)));
        MainActivity activity = launchDemoCamera();
        awaitStimulus(activity.findViewById(R.id.now_view));
        CameraView camera = activity.findViewById(R.id.cameraView);
        ImageReader reader = ReflectionHelpers.getField(camera, "imageReader");
        assertEquals(new Size(640, 480), new Size(reader.getWidth(), reader.getHeight()));

        CameraDevice device = ReflectionHelpers.getField(camera, "cameraDevice");
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(device), "closed"));

        Thread frames = ReflectionHelpers.<Handler>getField(camera, "cameraHandler").getLooper().getThread();
        Thread lux = ReflectionHelpers.<Handler>getField(camera, "luxHandler").getLooper().getThread();
        // The page once the swipe has settled
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        frames.join(2000);
        lux.join(2000);
        assertFalse(frames.isAlive() || lux.isAlive());
    }

    private static MainActivity launchDemoCamera() throws Exception {
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        cameraWithReminders();
        return launch();
    }

    private static void cameraWithReminders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A camera that lists two JPEG sizes, as each camera lists its own (BLOB is its format for JPEG).
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(1920, 1080)).addOutputSize(BLOB, new Size(640, 480)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setRemindersEnabled(true);
        LYSApplication.getDataStore().saveSettings(settings);
    }

    /** Frames are decoded and measured on the camera's own threads. */
    private static void awaitStimulus(NowView nowView) throws InterruptedException {
        for (int i = 0; i < 100 && nowView.getLightStimulus() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * The JPEG with an EXIF segment as a camera writes it: exposure time, f-number and ISO speed
     * rating.
     */
    private static byte[] exif(byte[] jpeg, int exposureDenominator, int fNumber, int iso) {
        ByteBuffer tiff = ByteBuffer.allocate(84);
        tiff.put(new byte[]{'M', 'M', 0, 42}).putInt(8);
        // IFD0: only the pointer to the EXIF IFD at 26
        tiff.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        // EXIF IFD: ExposureTime and FNumber point at their rationals at 68 and 76
        tiff.putShort((short) 3);
        tiff.putShort((short) 0x829A).putShort((short) 5).putInt(1).putInt(68);
        tiff.putShort((short) 0x829D).putShort((short) 5).putInt(1).putInt(76);
        tiff.putShort((short) 0x8827).putShort((short) 3).putInt(1).putShort((short) iso).putShort((short) 0);
        tiff.putInt(0);
        tiff.putInt(1).putInt(exposureDenominator).putInt(fNumber).putInt(1);

        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 10 + tiff.capacity());
        out.put(jpeg, 0, 2);
        out.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (8 + tiff.capacity()));
        out.put(new byte[]{'E', 'x', 'i', 'f', 0, 0}).put(tiff.array());
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }
}
