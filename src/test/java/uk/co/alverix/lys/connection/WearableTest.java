package uk.co.alverix.lys.connection;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.BootloaderDevice;
import standin.WearableDevice;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.LandingActivity;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.activities.PairActivity;
import uk.co.alverix.lys.activities.PairedActivity;
import uk.co.alverix.lys.activities.ProfileSetupActivity;
import uk.co.alverix.lys.activities.menu.FirmwareUpdateActivity;
import uk.co.alverix.lys.activities.menu.MenuMyWearable;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.helpers.LogDataJobScheduler;
import uk.co.alverix.lys.helpers.SensorDataHelper;
import uk.co.alverix.lys.utils.FetchLogDataJob;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.NowView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wearable's jobs, each run from the screen the user reaches, against the wearable stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private Context context;
    private WearableDevice wearable;
    private ShadowLooper looper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wearable = new WearableDevice(adapter.getRemoteDevice(ADDRESS), "1.0.14");
        looper = shadowOf(Looper.getMainLooper());
    }

    /**
     * The state after pairing: LYS mode, the device bonded and its address stored
     */
    private void paired() {
        wearable.advertise();
        pairedOutOfRange();
    }

    private void pairedOutOfRange() {
        LYSApplication.setSensorMode(Settings.AppVariant.LYS);
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setDeviceAddress(ADDRESS);
        LYSApplication.getDataStore().saveSettings(settings);
        shadowOf(wearable.getDevice()).setBondState(BluetoothDevice.BOND_BONDED);
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        looper.idle();
        return main;
    }

    /**
     * The stored records in the order the wearable logged them, once the store's writer threads
     * have written count of them
     */
    private List<SleepRecord> records(int count) throws InterruptedException {
        List<SleepRecord> records = new ArrayList<>();
        for (int attempt = 0; attempt < 50 && records.size() < count; attempt++) {
            Thread.sleep(20);
            CountDownLatch loaded = new CountDownLatch(1);
            LYSApplication.getDataStore().loadSensorRecords(0, Long.MAX_VALUE, (from, list) -> {
                records.clear();
                records.addAll(list);
                loaded.countDown();
            });
            assertTrue(loaded.await(5, TimeUnit.SECONDS));
        }
        records.sort((a, b) -> Integer.compare(a.getSequence(), b.getSequence()));
        return records;
    }

    /** Pair: finds the wearable, bonds, connects, stores it, then Paired and profile setup. */
    @Test
    public void pairStoresTheDeviceAndGoesOnToProfileSetup() {
        wearable.advertise();
        LYSApplication.setSensorMode(Settings.AppVariant.LYS);
        PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
        looper.idle();

        assertEquals(BluetoothDevice.BOND_BONDED, wearable.getDevice().getBondState());
        assertEquals(ADDRESS, LYSApplication.getDataStore().getSettings().getDeviceAddress());
        assertEquals("1.0.14", LYSApplication.getDataStore().getFirmwareVersion());
        assertEquals(context.getString(R.string.pairing_connected),
                ((TextView) pair.findViewById(R.id.pair_status_tv)).getText().toString());

        looper.idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(pair).getNextStartedActivity();
        assertEquals(PairedActivity.class.getName(), next.getComponent().getClassName());
        PairedActivity paired = Robolectric.buildActivity(PairedActivity.class, next).setup().get();
        paired.findViewById(R.id.continue_btn).performClick();
        next = shadowOf(paired).getNextStartedActivity();
        assertEquals(ProfileSetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isPartOfSetup", false));
    }

    /** Leaving the pairing screen before a wearable is found ends its animation. */
    @Test
    public void leavingPairingBeforeAWearableIsFoundEndsItsAnimation() {
        LYSApplication.setSensorMode(Settings.AppVariant.LYS);
        ActivityController<PairActivity> pair = Robolectric.buildActivity(PairActivity.class).setup();
        ImageView image = pair.get().findViewById(R.id.pairing_imageview);
        pair.pause().stop().destroy();
        looper.idleFor(Duration.ofSeconds(2));
        int frame = shadowOf(image.getDrawable()).getCreatedFromResId();
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals(frame, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** A wearable found in its bootloader asks to recover the firmware; accepting opens the update. */
    @Test
    public void pairingAWearableInItsBootloaderOffersTheFirmwareUpdate() {
        new BootloaderDevice(wearable.getDevice()).advertise();
        LYSApplication.setSensorMode(Settings.AppVariant.LYS);
        PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
        looper.idle();

        ShadowActivity.IntentForResult dialog = shadowOf(pair).getNextStartedActivityForResult();
        assertEquals(1008, dialog.requestCode);
        assertEquals(context.getString(R.string.firmware_recover_dialog_title), dialog.intent.getStringExtra("TITLE"));
        shadowOf(pair).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent());
        assertEquals(FirmwareUpdateActivity.class.getName(), shadowOf(pair).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(wearable.getDevice()).getBluetoothGatts().isEmpty());
    }

    /** Main connects to the stored device; when the link drops it connects again. */
    @Test
    public void mainReconnectsToTheStoredDeviceAndRetriesALostLink() {
        paired();
        openMain();
        assertTrue(LYSApplication.getDeviceConnection().isConnected());
        assertEquals(1, shadowOf(wearable.getDevice()).getBluetoothGatts().size());

        wearable.dropLink();
        looper.idle();
        assertTrue(LYSApplication.getDeviceConnection().isConnected());
        assertEquals(2, shadowOf(wearable.getDevice()).getBluetoothGatts().size());
    }

    /**
     * Battery notifications pick Main's icon; a charging battery still reports its level, and a
     * low one raises the battery warning.
     */
    @Test
    public void batteryNotificationsSetTheIconAndWarnWhenLow() {
        paired();
        MainActivity main = openMain();
        ImageView icon = main.findViewById(R.id.toolbar_right_item);

        wearable.sendBattery(3600, true);
        looper.idle();
        assertEquals(R.drawable.charging, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(20, LYSApplication.getDataStore().getStatusUpdate().getBatteryPercentage());

        wearable.sendBattery(3923, false);
        looper.idle();
        assertEquals(R.drawable.full, shadowOf(icon.getDrawable()).getCreatedFromResId());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        wearable.sendBattery(3550, false);
        looper.idle();
        assertEquals(R.drawable.empty, shadowOf(icon.getDrawable()).getCreatedFromResId());
        List<Notification> warnings = shadowOf(notifications).getAllNotifications();
        assertEquals(1, warnings.size());
        assertTrue(shadowOf(warnings.get(0)).getContentText().toString().contains("10"));
    }

    /** The wearable's NOW reading reaches the Now page's circle and bar. */
    @Test
    public void liveReadingsReachTheNowPage() {
        wearable.setNow(1, 100, 300, 10, 0);
        paired();
        MainActivity main = openMain();
        looper.idleFor(Duration.ofSeconds(3));

        // The scores SleepRecord derives from the reading, shown as NowView's stimulus and kelvin
        long lux = SensorDataHelper.calculateWeightedScore(100, 300, 10);
        long kelvin = SensorDataHelper.calculateScore(100, 10);
        NowView nowView = main.findViewById(R.id.now_view);
        assertEquals(SensorDataHelper.interpolateValue(lux, kelvin), (int) nowView.getLightStimulus());
        assertEquals(kelvin, (long) nowView.getKelvin());
    }

    /**
     * Away, Main scans without holding the main thread; when the wearable comes in range, the
     * next connection attempt ends the scanning and its reading shows.
     */
    @Test
    public void scanningWhileAwayLetsMainIdleUntilTheWearableComes() {
        // Frames come at a display's pace, 60 a second, once time moves on
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        wearable.setNow(1, 100, 300, 10, 0);
        pairedOutOfRange();
        MainActivity main = openMain();
        idleInSteps(10);
        View scanning = main.findViewById(R.id.scanning);
        assertEquals(1f, scanning.getAlpha(), 0.01f);
        assertTrue(looper.isIdle());
        assertFalse(LYSApplication.getDeviceConnection().isConnected());

        // The pending attempt times out after 30 s and Main tries again
        wearable.advertise();
        looper.idleFor(Duration.ofSeconds(30));
        idleInSteps(20);
        assertEquals(0f, scanning.getAlpha(), 0.01f);
        long lux = SensorDataHelper.calculateWeightedScore(100, 300, 10);
        long kelvin = SensorDataHelper.calculateScore(100, 10);
        NowView nowView = main.findViewById(R.id.now_view);
        assertEquals(SensorDataHelper.interpolateValue(lux, kelvin), (int) nowView.getLightStimulus());
    }

    /** Lets time pass in steps of 100 ms, so that each step brings an animation frame */
    private void idleInSteps(int steps) {
        for (int i = 0; i < steps; i++) {
            looper.idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The log is downloaded packet by packet while connected, with progress on the Day page, into
     * records 15 s apart; the scheduled job downloads what is logged later.
     */
    @Test
    public void logDownloadAndScheduledFetchStoreTheLoggedReadings() throws Exception {
        paired();
        MainActivity main = openMain();
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            wearable.log(new int[]{i, 100 + i, 300, 10, 0});
        }
        // Every 30 NOW readings, 300 ms apart, the sensor asks for the log
        TextView progress = main.findViewById(R.id.download_progress);
        List<String> shown = new ArrayList<>();
        long end = SystemClock.uptimeMillis() + 10000;
        while (SystemClock.uptimeMillis() < end) {
            looper.runOneTask();
            String text = progress.getText().toString();
            if (progress.getVisibility() == View.VISIBLE && !shown.contains(text)) {
                shown.add(text);
            }
        }
        assertEquals(Arrays.asList("Downloading 0%", "Downloading 70%"), shown);
        // The last packet completes the download, which hides the label
        assertEquals("Downloading 100%", progress.getText().toString());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        List<SleepRecord> records = records(10);
        assertEquals(10, records.size());
        assertTrue(records.get(0).getTimestamp() >= start - 10 * 15000);
        for (int i = 0; i < 10; i++) {
            assertEquals(i, records.get(i).getSequence());
            assertEquals(100 + i, records.get(i).getActivity());
            if (i > 0) {
                assertEquals(15000, records.get(i).getTimestamp() - records.get(i - 1).getTimestamp());
            }
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo scheduled = scheduler.getAllPendingJobs().get(0);
        assertEquals(FetchLogDataJob.class.getName(), scheduled.getService().getClassName());
        assertTrue(scheduled.isPeriodic());
        assertEquals(960000, scheduled.getIntervalMillis());
        assertTrue(scheduled.isPersisted());

        // Exactly one full packet: the empty packet after it ends the download
        for (int i = 10; i < 17; i++) {
            wearable.log(new int[]{i, 100 + i, 300, 10, 0});
        }
        FetchLogDataJob job = startScheduledJob();
        looper.idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        records = records(17);
        assertEquals(17, records.size());
        for (int i = 10; i < 17; i++) {
            assertEquals(i, records.get(i).getSequence());
        }
    }

    /**
     * A link lost partway through a download: once reconnected, the next download reads the count
     * again, so its progress and the records' times start afresh.
     */
    @Test
    public void aDownloadCutShortStartsAgainFromTheCountAfterReconnecting() throws Exception {
        paired();
        MainActivity main = openMain();
        for (int i = 0; i < 21; i++) {
            wearable.log(new int[]{i, 100 + i, 300, 10, 0});
        }
        TextView progress = main.findViewById(R.id.download_progress);
        while (!progress.getText().toString().equals("Downloading 33%")) {
            looper.runOneTask();
        }
        wearable.dropLink();
        looper.idle();
        assertTrue(LYSApplication.getDeviceConnection().isConnected());
        for (int i = 21; i < 28; i++) {
            wearable.log(new int[]{i, 100 + i, 300, 10, 0});
        }
        List<String> shown = new ArrayList<>();
        shown.add(progress.getText().toString());
        startScheduledJob();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String text = progress.getText().toString();
            if (!shown.get(shown.size() - 1).equals(text)) {
                shown.add(text);
            }
        }
        assertEquals(Arrays.asList("Downloading 67%", "Downloading 0%", "Downloading 50%", "Downloading 100%"), shown);
        List<SleepRecord> records = records(28);
        assertEquals(28, records.size());
        assertTrue(records.get(27).getTimestamp() <= System.currentTimeMillis());
    }

    /** Starts the app's scheduled job as JobScheduler does; it goes on working after the start */
    private FetchLogDataJob startScheduledJob() {
        JobInfo scheduled = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        FetchLogDataJob job = Robolectric.buildService(FetchLogDataJob.class).create().get();
        assertTrue(job.onStartJob(new JobParameters(null, null, scheduled.getId(), scheduled.getExtras(), null,
                null, 0, false, false, false, null, null, null)));
        return job;
    }

    /**
     * With no screen open, as after a restart, the scheduled job connects to the stored wearable
     * itself and downloads its log; with the wearable away it ends without records.
     */
    @Test
    public void scheduledFetchConnectsToTheStoredWearableItself() throws Exception {
        pairedOutOfRange();
        LogDataJobScheduler.scheduleFetchLogDataJob(context);
        FetchLogDataJob job = startScheduledJob();
        looper.idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(records(0).isEmpty());

        wearable.advertise();
        wearable.log(new int[]{0, 100, 300, 10, 0}, new int[]{1, 101, 300, 10, 0});
        job = startScheduledJob();
        looper.idle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(2, records(2).size());
    }

    /** My wearable: "Bluetooth" sends its command to the wearable; unpair forgets it and goes to Landing. */
    @Test
    public void bluetoothButtonSendsItsCommandAndUnpairForgetsTheDevice() {
        paired();
        openMain();
        MenuMyWearable menu = Robolectric.buildActivity(MenuMyWearable.class).setup().get();
        assertEquals(ADDRESS, ((TextView) menu.findViewById(R.id.device_tv)).getText().toString());

        menu.findViewById(R.id.bluetooth_btn).performClick();
        looper.idle();
        assertEquals(1, wearable.getCommands().size());
        assertArrayEquals(new byte[]{(byte) 0xF4, 0x00}, wearable.getCommands().get(0));

        menu.findViewById(R.id.unpair_btn).performClick();
        looper.idle();
        assertFalse(LYSApplication.getSensor().isConnected());
        assertEquals(BluetoothDevice.BOND_NONE, wearable.getDevice().getBondState());
        assertNull(LYSApplication.getDataStore().getSettings().getDeviceAddress());
        assertEquals(LandingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /** Demo mode: Main and My wearable run without touching the wearable, and nothing fails. */
    @Test
    public void demoModeLeavesTheWearableAlone() {
        wearable.advertise();
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        openMain();
        looper.idleFor(Duration.ofSeconds(2));
        MenuMyWearable menu = Robolectric.buildActivity(MenuMyWearable.class).setup().get();
        menu.findViewById(R.id.bluetooth_btn).performClick();
        looper.idle();

        assertFalse(menu.findViewById(R.id.bluetooth_btn).isEnabled());
        assertTrue(shadowOf(wearable.getDevice()).getBluetoothGatts().isEmpty());
        assertTrue(wearable.getCommands().isEmpty());
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
