/*
 * startUpdate stores the firmware path and listener, then starts a low-latency Bluetooth LE scan
 * filtered on the OTA service UUID. On its first result with a device, the scan callback stops
 * scanning, creates a FirmwareUpdater for that device and path, and registers this object as its
 * progress listener. onProgress then relays each updater state to the listener and clears the
 * updater on CANCELED or DONE. connection, listener and filePath are shared between startUpdate
 * and these callbacks, so startUpdate must set them before any callback can run.
 */
package uk.co.alverix.lys.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.velraria.bluetooth.ota.FirmwareUpdater;

import java.util.ArrayList;
import java.util.List;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.utils.LYSApplication;

/**
 * Scans for a device advertising the OTA service and hands the first match, with the firmware
 * path, to FirmwareUpdater. Its progress is mapped onto OtaUpdateListener statuses.
 */
public class OtaUpdateManager implements FirmwareUpdater.ProgressListener {

    /**
     * Resolved from app resources when the class is first initialised, so
     * LYSApplication.getContext() must already return a usable context. ParcelUuid.fromString
     * throws IllegalArgumentException when startScan runs if the string is not a valid UUID.
     */
    public static final String otaServiceUuid =  LYSApplication.getContext().getString(R.string.uuid_ota);

    private final BluetoothManager bluetoothManager;
    private final Context context;
    /**
     * Non-null while an update is in progress. onScanResult creates an updater only while this is
     * null, and onProgress clears it on CANCELED or DONE.
     */
    private FirmwareUpdater connection;
    /**
     * Every callback path calls this without a null check, so it must be set by startUpdate before
     * scanning begins.
     */
    private OtaUpdateListener listener;
    private String filePath;
    private String logTag = "BLEOTAManager";

    public OtaUpdateManager(Context context) {
        this.context = context;
        this.bluetoothManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
    }

    private void stopScan() {

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        assert bluetoothAdapter != null;

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        assert bluetoothLeScanner != null;

        // Passes the same scanCallback instance used in startScan, because the Android scanner
        // identifies which scan to stop by its callback.
        bluetoothLeScanner.stopScan(scanCallback);
    }

    private void startScan() {
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        assert bluetoothAdapter != null;

        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        assert bluetoothLeScanner != null;

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(otaServiceUuid))
                .build();
        filters.add(scanFilter);

        // LOW_LATENCY scans with the highest duty cycle, finding the device fastest at the cost of
        // battery.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
    }


    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // No report delay is set in startScan, so results come one at a time through
            // onScanResult and this override only forwards to the base class.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scanning is stopped and the listener gets FAILED with progress 0; connection stays
            // null.
            stopScan();
            listener.onProgress(OtaUpdateListener.OtaUpdateStatus.FAILED, 0f);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Results without a device are ignored, and scanning continues.
            if (result.getDevice() != null) {
                // Only the first device found starts an update.
                if (connection == null) {
                    // Stopping first means no further results arrive for this scan. Results
                    // already queued are turned away by the null check, because connection is set
                    // on the next line.
                    stopScan();
                    connection = new FirmwareUpdater(context, result.getDevice(), filePath);
                    connection.setListener(OtaUpdateManager.this);
                }
            }
        }

    };

    @Override
    public void onProgress(FirmwareUpdater.State state, float progress) {
        Log.d(logTag, "onFirmwareUpdate() called with: stage = [" + state + "], progress = [" + progress + "]");
        // Progress passes through unchanged, so WRITING at 0.5 reaches the listener as WRITING,
        // 0.5. Any state not listed here only reaches the log line.
        switch (state) {
            case CANCELED:
                listener.onProgress(OtaUpdateListener.OtaUpdateStatus.FAILED, progress);
                // Clearing the updater on CANCELED or DONE lets a later startUpdate scan create a
                // new updater.
                connection = null;
                break;
            case DONE:
                listener.onProgress(OtaUpdateListener.OtaUpdateStatus.COMPLETE, progress);
                connection = null;
                break;
            case CONNECTING:
                listener.onProgress(OtaUpdateListener.OtaUpdateStatus.STARTED, progress);
                break;
            case WRITING:
                listener.onProgress(OtaUpdateListener.OtaUpdateStatus.WRITING, progress);
                break;
            case READING:
                listener.onProgress(OtaUpdateListener.OtaUpdateStatus.READING, progress);
                break;
        }
    }

    public interface OtaUpdateListener {

        enum OtaUpdateStatus {
            STARTED,
            COMPLETE,
            WRITING,
            READING,
            FAILED
        }

        void onProgress(OtaUpdateStatus status, float progress);
    }

    /**
     * The fields are assigned before startScan because the scan callbacks read them. If this is
     * called again while an update is running, new scan results are ignored, but the running
     * update then reports to the new listener.
     */
    public void startUpdate(String filePath, OtaUpdateListener listener) {
        Log.d(logTag, "update() called with: filepath = [" + filePath + "]");
        this.filePath = filePath;
        this.listener = listener;
        startScan();
    }

}
