/*
 * Runs the firmware update screen against BootloaderDevice and WearableDevice objects that
 * advertise on the shadowed Bluetooth adapter. Each test writes a .cyacd image with writeImage and
 * opens the screen from MenuMyWearable. update() then presses the button and steps the main
 * looper, collecting progress labels until success or failure. A successful update is checked
 * against the rows the bootloader ends up holding, and the failure cases check that none were
 * written.
 */
package uk.co.alverix.lys.activities.menu;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;

import standin.BootloaderDevice;
import standin.WearableDevice;
import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Updates the wearable's firmware from My wearable: the .cyacd image in the app's files goes row
 * by row to the wearable's bootloader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {
    private Context context;
    private BluetoothDevice device;

    /**
     * Enables the adapter and grants coarse location. Both device objects are built on the remote
     * device at the fixed address, and LYS mode is set so that MainActivity connects to the paired
     * wearable, as the first test checks.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        device = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        LYSApplication.setSensorMode(Settings.AppVariant.LYS);
    }

    /**
     * With the paired wearable connected in Main, the update restarts it into its bootloader and
     * writes the image there.
     */
    @Test
    public void updateWritesTheImageToTheWearable() throws Exception {
        // The wearable advertises firmware version 1.0.13. Saving its address in settings and
        // marking it BONDED lets MainActivity connect to it on launch.
        WearableDevice wearable = new WearableDevice(device, "1.0.13");
        wearable.advertise();
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setDeviceAddress(device.getAddress());
        LYSApplication.getDataStore().saveSettings(settings);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LYSApplication.getSensor().isConnected());

        // Rows on both sides of 0x100, so both bytes of the row number count; the last row of the
        // flash holds the application's checksum
        int[] rowNumbers = {0x00FE, 0x00FF, 0x0100, BootloaderDevice.LAST_ROW};
        // Each row is ROW_SIZE bytes. The first three are filled from a Random seeded with their
        // index, so every run writes the same data.
        byte[][] rows = new byte[rowNumbers.length][BootloaderDevice.ROW_SIZE];
        int sum = 0;
        for (int i = 0; i < rows.length - 1; i++) {
            new Random(i).nextBytes(rows[i]);
            for (byte b : rows[i]) {
                sum += b & 0xFF;
            }
        }
        // The last row's first byte is the negated byte sum, so the bytes of all four rows add to
        // 0 mod 256. For example, a sum of 0x1234 gives 0xCC, and 0x34 + 0xCC = 0x100.
        rows[rows.length - 1][0] = (byte) -sum;
        // The image header carries the bootloader's own silicon id, so the chip check passes.
        writeImage(BootloaderDevice.SILICON_ID, rowNumbers, rows);

        FirmwareUpdateActivity activity = openFromMenu();
        List<String> labels = update(activity);

        assertEquals(Arrays.asList(context.getString(R.string.firmware_update_updating_status_rebooting),
                context.getString(R.string.firmware_update_updating_status_reading),
                context.getString(R.string.firmware_update_updating_status_writing),
                context.getString(R.string.firmware_update_updating_status_success)), labels);
        // One second of looper time lets the screen move from the progress label to its final
        // title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(context.getString(R.string.firmware_update_updated_title),
                ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());

        // The flash must hold exactly the four rows, each byte-identical and stored under its own
        // row number.
        SortedMap<Integer, byte[]> flash = wearable.getBootloader().getRows();
        assertEquals(rows.length, flash.size());
        for (int i = 0; i < rows.length; i++) {
            assertArrayEquals(rows[i], flash.get(rowNumbers[i]));
        }
    }

    /**
     * A wearable waiting in its bootloader refuses an image made for another chip.
     */
    @Test
    public void imageForAnotherChipEndsFailed() throws Exception {
        // Only a bootloader advertises here, so the update finds the device already waiting in its
        // bootloader.
        BootloaderDevice bootloader = new BootloaderDevice(device);
        bootloader.advertise();
        byte[] row = new byte[BootloaderDevice.ROW_SIZE];
        // The silicon id is off by one, so the image header does not match the chip.
        writeImage(BootloaderDevice.SILICON_ID + 1, new int[]{BootloaderDevice.FIRST_ROW}, new byte[][]{row});

        FirmwareUpdateActivity activity = openFromMenu();
        List<String> labels = update(activity);

        assertEquals(context.getString(R.string.firmware_update_updating_status_failed), labels.get(labels.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(context.getString(R.string.firmware_failed_title),
                ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        // The refused image leaves the flash empty.
        assertTrue(bootloader.getRows().isEmpty());
    }

    /**
     * An image whose download stopped in the middle of its rows ends failed, with nothing written.
     */
    @Test
    public void imageCutShortEndsFailed() throws Exception {
        BootloaderDevice bootloader = new BootloaderDevice(device);
        bootloader.advertise();
        writeImage(BootloaderDevice.SILICON_ID, new int[]{BootloaderDevice.FIRST_ROW},
                new byte[][]{new byte[BootloaderDevice.ROW_SIZE]});
        // Halving the length cuts the file inside its one row record, so that row's data and
        // checksum are incomplete.
        try (RandomAccessFile image = new RandomAccessFile(new File(context.getFilesDir(), "LYS-1-0-14.cyacd"), "rw")) {
            image.setLength(image.length() / 2);
        }

        List<String> labels = update(openFromMenu());

        assertEquals(context.getString(R.string.firmware_update_updating_status_failed), labels.get(labels.size() - 1));
        assertTrue(bootloader.getRows().isEmpty());
    }

    /**
     * Opening from the menu builds the firmware screen from the intent MenuMyWearable starts, so
     * it gets whatever extras the menu adds.
     */
    private FirmwareUpdateActivity openFromMenu() {
        MenuMyWearable menu = Robolectric.buildActivity(MenuMyWearable.class).setup().get();
        menu.findViewById(R.id.firmware_btn).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(FirmwareUpdateActivity.class, next).setup().get();
    }

    /**
     * Presses update and runs the main looper until the update ends, with the progress labels
     * shown on the way.
     */
    private List<String> update(FirmwareUpdateActivity activity) throws InterruptedException {
        TextView label = activity.findViewById(R.id.firmware_progress_label);
        activity.findViewById(R.id.firmware_btn).performClick();
        List<String> labels = new ArrayList<>();
        List<String> ends = Arrays.asList(context.getString(R.string.firmware_update_updating_status_success),
                context.getString(R.string.firmware_update_updating_status_failed));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 10-second wall-clock limit. If it passes, the list returns without an end label, and
        // the caller's last-label check fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            String text = label.getText().toString();
            // Only changes are recorded, so a label that stays the same across many tasks appears
            // once.
            if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(text)) {
                labels.add(text);
            }
            if (ends.contains(text)) {
                break;
            }
            // The updater discovers services from a timer thread
            if (looper.isIdle()) {
                // When nothing is queued, sleeping gives the timer thread time to post work.
                // Otherwise one task runs at a time, so each intermediate label can be seen.
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        return labels;
    }

    /**
     * Writes a .cyacd image for the chip to the path the app reads, rows of array 0.
     */
    private void writeImage(long siliconId, int[] rowNumbers, byte[][] rows) throws IOException {
        // The header line is the silicon id as eight uppercase hex digits, the revision as two,
        // then 00.
        StringBuilder image = new StringBuilder(String.format("%08X%02X00\n", siliconId, BootloaderDevice.SILICON_REV));
        for (int i = 0; i < rows.length; i++) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Each record starts with array id 0, then the row number as high byte and low byte,
            // then the data length the same way; row 0x0100 begins 00 01 00.
            line.write(new byte[]{0, (byte) (rowNumbers[i] >> 8), (byte) rowNumbers[i],
                    (byte) (rows[i].length >> 8), (byte) rows[i].length});
            line.write(rows[i]);
            // ByteArrayOutputStream.write keeps only the low 8 bits of the negated sum, so the
            // record and its checksum add to 0 mod 256. A byte sum of 0x1F3 gives 0x0D.
            int sum = 0;
            for (byte b : line.toByteArray()) {
                sum += b & 0xFF;
            }
            line.write(-sum);
            // Each record is a line of ':' followed by two uppercase hex digits per byte.
            image.append(':');
            for (byte b : line.toByteArray()) {
                image.append(String.format("%02X", b));
            }
            image.append('\n');
        }
        // The test that cuts the image reopens this same file in the app's files directory.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "LYS-1-0-14.cyacd"))) {
            writer.write(image.toString());
        }
    }
}
