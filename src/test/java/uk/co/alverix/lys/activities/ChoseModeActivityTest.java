/*
 * Tests the mode chooser: Pair switches to LYS mode with the Bluetooth sensor and opens pairing,
 * and Demo needs the camera permission before it switches to DEMO and opens Main. Both paths first
 * clear the stored sensor records, so each test stores a record beforehand and checks the store
 * afterwards. The checks go through LYSApplication's shared data store and sensor, and through
 * Robolectric's queue of started intents, which each read consumes.
 */
package uk.co.alverix.lys.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.connection.BleSensor;
import uk.co.alverix.lys.connection.NoOpDeviceConnection;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoseModeActivityTest {

    /** Pair: the stored records are cleared, LYS mode with the Bluetooth sensor, then pairing. */
    @Test
    public void pairClearsStoreAndOpensPairing() throws Exception {
        // Starts in DEMO, so the switch to LYS below can be seen.
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        storeRecord();
        ChoseModeActivity activity = Robolectric.setupActivity(ChoseModeActivity.class);

        activity.findViewById(R.id.option_pair_tv).performClick();

        assertTrue(records().isEmpty());
        assertEquals(Settings.AppVariant.LYS, LYSApplication.getDataStore().getSettings().getAppVariant());
        assertTrue(LYSApplication.getSensor() instanceof BleSensor);
        assertEquals(PairActivity.class.getName(), nextActivity(activity));
    }

    /** Demo: asks for the camera; once granted, the store is cleared, DEMO mode, reminders on, Main. */
    @Test
    public void demoAsksForCameraThenOpensMain() throws Exception {
        storeRecord();
        ChoseModeActivity activity = Robolectric.setupActivity(ChoseModeActivity.class);

        activity.findViewById(R.id.option_device_tv).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks with request code 1338, and the answer below must use the same code.
        assertEquals(1338, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // While the request is pending, only the permission dialog has been started and no screen
        // has opened.
        assertNull(nextActivity(activity));

        // Grants in the shadow application first, so the permission state matches the GRANTED
        // result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1338, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(records().isEmpty());
        Settings settings = LYSApplication.getDataStore().getSettings();
        assertEquals(Settings.AppVariant.DEMO, settings.getAppVariant());
        assertTrue(settings.isRemindersEnabled());
        assertTrue(LYSApplication.getSensor() instanceof NoOpDeviceConnection);
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
    }

    /** A refused camera opens nothing; with the camera already granted the demo opens at once. */
    @Test
    public void demoRefusedOrAlreadyGranted() throws Exception {
        ChoseModeActivity activity = Robolectric.setupActivity(ChoseModeActivity.class);
        activity.findViewById(R.id.option_device_tv).performClick();
        activity.onRequestPermissionsResult(1338, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextActivity(activity));
        // A refusal leaves the mode at LYS, the value a fresh store holds.
        assertEquals(Settings.AppVariant.LYS, LYSApplication.getDataStore().getSettings().getAppVariant());

        // With the permission granted before the click, no request is made and the demo path runs
        // straight away.
        storeRecord();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.setupActivity(ChoseModeActivity.class);
        activity.findViewById(R.id.option_device_tv).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(records().isEmpty());
        assertEquals(Settings.AppVariant.DEMO, LYSApplication.getDataStore().getSettings().getAppVariant());
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
    }

    /** The next screen started, past the system's permission dialog. */
    private static String nextActivity(ChoseModeActivity activity) {
        // Intents without a component, such as the permission dialog, are skipped; the result is
        // null once the queue is empty.
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Stores one sensor record and waits until the store holds it. */
    private static void storeRecord() throws InterruptedException {
        // saveLogs completes later, so the loop polls up to 500 times at 10 ms, about 5 s, until
        // the record appears.
        LYSApplication.getDataStore().saveLogs(Collections.singletonList(new SleepRecord(1000L, 20L, 30L)));
        for (int i = 0; i < 500 && records().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse(records().isEmpty());
    }

    /**
     * Loads every record over the whole time range through the store's callback, and fails if the
     * callback does not run within 5 s.
     */
    private static List<SleepRecord> records() throws InterruptedException {
        CountDownLatch loaded = new CountDownLatch(1);
        List<SleepRecord> found = new ArrayList<>();
        LYSApplication.getDataStore().loadSensorRecords(0, Long.MAX_VALUE, (from, records) -> {
            found.addAll(records);
            loaded.countDown();
        });
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        return found;
    }
}
