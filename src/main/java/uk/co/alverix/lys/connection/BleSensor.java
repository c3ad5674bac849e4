/*
 * Manages one BLE sensor link: it scans or connects by address, picks the sensor and system
 * characteristics out of the discovered services, and turns the values it receives into data store
 * updates and listener events. After discovery the software revision is read and stored. A log
 * count read then either starts the 300 ms now-value poll or, while a download is flagged, starts
 * a chain of log data reads that ends on a short package. logStartTime is the shared switch: null
 * makes the next log read ask for the count, non-null makes it ask for data. A firmware update
 * waits for disconnection, then hands over to OtaUpdateManager until it completes or fails.
 */
package uk.co.alverix.lys.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.e.a.aa;
import com.e.a.ac;
import com.e.a.k;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.alverix.lys.ota.OtaUpdateManager;
import uk.co.alverix.lys.connection.device.response.BatteryResponse;
import uk.co.alverix.lys.connection.device.response.LogCountResponse;
import uk.co.alverix.lys.connection.device.response.LogDataV2Response;
import uk.co.alverix.lys.connection.device.response.LogEntry;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.helpers.BluetoothUuids;
import uk.co.alverix.lys.upload.ObservableDataStore;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;

public class BleSensor implements aa, DeviceConnection {
    /**
     * Used three ways: as a scan filter, to match service UUIDs in scan results, and to pick the
     * sensor service during discovery.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("4D37BF2A-895C-4D43-BBAA-B4276C06BE75");
    private static final UUID COMMAND_UUID = UUID.fromString("CE615EC6-5629-4269-BF56-66385396E800");

    /**
     * All five characteristics below must be present in the sensor service, or discovery rejects
     * that service.
     */
    private static final UUID NOW_UUID = UUID.fromString("FBFA5B71-CB60-4E64-9E6B-37D27BB69EA2");
    private static final UUID LOG_COUNT_UUID = UUID.fromString("32D6603F-7EE8-4C1B-A4FD-99A821701768");
    private static final UUID LOG_DATA_UUID = UUID.fromString("7E53EA61-5A61-490A-A62F-19BE6F809353");
    private static final UUID BATTERY_UUID = UUID.fromString("26C352A0-54B4-49D9-BEF2-7762374FC3E2");


    /**
     * Handed to every manager created here; its four methods forward to AppLogger at debug, info,
     * warning and error level, in that order.
     */
    private final ac logger = new ac() {
        @Override
        public void a(String tag, String message) {
            AppLogger.logDebug(tag, message);
        }

        @Override
        public void b(String tag, String message) {
            AppLogger.logInfo(tag, message);
        }

        @Override
        public void c(String tag, String message) {
            AppLogger.logWarning(tag, message);
        }

        @Override
        public void d(String tag, String message) {
            AppLogger.logError(tag, message);
        }
    };

    /**
     * Runs on the main looper 300 ms after scheduleNowRead and requests a single read. The next
     * run is posted only when a now value comes back, so the poll is a chain of single posts and
     * at most one read is in flight.
     */
    private final Runnable fetchNowRunnable = new Runnable() {
        @Override
        public void run() {
            if (nowCharacteristic == null) {
                AppLogger.logError(TAG, "fetchNowDataRunnable: mNowCharacteristic == null");
                return;
            }
            if (bleManager == null) {
                AppLogger.logError(TAG, "fetchNowDataRunnable: bleManager == null");
                return;
            }
            // Checked again at run time, so stopFetchingNowData stops the loop even when a run is already
            // posted.
            if (!fetchingNow) {
                AppLogger.logInfo(TAG, "fetchNowDataRunnable: should not read now values");
                return;
            }
            bleManager.a(nowCharacteristic);
        }
    };

    /**
     * Lets notifyListeners take a lambda for each listener call.
     */
    private interface ListenerCallback<L> {
        void accept(L listener);
    }

    private static final String TAG = "RealLYSSensor";
    private BluetoothDevice device;
    private OtaUpdateManager firmwareUpdater;
    private Context context;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic nowCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Bound to the main looper, so every now-poll run executes on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private k bleManager;
    /**
     * Counts now values since it last reached 30, then it starts again from zero.
     */
    private int nowReadCount;
    private BluetoothGattCharacteristic logCountCharacteristic;
    /**
     * Last count read from the device, used as the total in progress events.
     */
    private int logCount;
    private BluetoothGattCharacteristic logDataCharacteristic;
    /**
     * Packages stored in the current download. It is reset when a count read is requested,
     * reported when the download ends, and checked by fetchLogData.
     */
    private int fetchedPackageCount;
    /**
     * Timestamp in milliseconds for the next log entry to be built. null means the next
     * readLogData requests the count instead of data.
     */
    private Long logStartTime;

    private boolean firmwareUpdating;
    private OtaUpdateManager.OtaUpdateListener updateListener;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    /**
     * Stamped on every log read request. fetchLogData treats a logFetching flag older than 5
     * seconds as stale.
     */
    private long lastLogFetchTime;
    private ArrayList<DeviceConnectionListener> listeners = new ArrayList<>();

    /**
     * True while a download is wanted. When it is false, a count read starts the now poll instead
     * of the download.
     */
    private boolean logFetching = false;
    private int fetchedRecordCount;
    private boolean fetchingNow = false;
    private final ObservableDataStore dataStore;

    /**
     * The manager is created at once, with this object as its callback target and the forwarding
     * logger.
     */
    public BleSensor(Context context, ObservableDataStore dataStore) {
        this.context = context;
        this.bleManager = new k(context, this, this.logger);
        this.dataStore = dataStore;
    }

    /**
     * Creates a fresh BLE manager and clears all connection and firmware update state
     */
    private void resetState(Context context) {
        this.bleManager = new k(context, this, this.logger);
        // Listeners are cleared too, so anyone observing must add itself again once an update has
        // ended.
        listeners.clear();
        device = null;
        logFetching = false;
        firmwareUpdating = false;
        updateListener = null;
        firmwareUpdater = null;
    }

    /**
     * Calls the given function on every non-null listener, going from the end of the list to the start
     *
     * @param function The code to execute for each element of the list
     */
    private void notifyListeners(ListenerCallback<DeviceConnectionListener> function) {
        // Walking backwards means a listener that removes itself during its callback shifts only
        // entries already visited, so none of the remaining ones is skipped.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            DeviceConnectionListener element = listeners.get(i);
            // addListener does not reject null, so null entries are skipped here.
            if (element != null) {
                function.accept(element);
            }
        }
    }

    private void runFirmwareUpdate(Context context) {
        Log.d(TAG, "updateFirmware() called with: device = [" + device + "]");
        // When a device is set, it is passed to the manager's d call before the manager is
        // dropped.
        if (device != null) {
            bleManager.d(device);
        }
        // Remove the current manager
        bleManager = null;

        // The file name comes from this fixed version: "1.0.14" gives the files directory plus
        // "/LYS-1-0-14.cyacd".
        String firmwareVersion = "1.0.14";
        String firmwareFileName = context.getFilesDir() + "/LYS-" + firmwareVersion.replace(".", "-") + ".cyacd";

        // The updater is kept between calls until resetState sets it to null, so each update after
        // a completed or failed one gets a new instance.
        if (firmwareUpdater == null) {
            firmwareUpdater = new OtaUpdateManager(context);
        }

        // bleManager stays null from here until COMPLETE or FAILED runs resetState. Only resume,
        // disconnect and fetchNowRunnable check for null in that window.
        firmwareUpdater.startUpdate(firmwareFileName, (state, progress) -> {
            Log.d(TAG, "updateFirmware: state " + state.toString() + " progress" + progress);
            if (updateListener != null) {
                updateListener.onProgress(state, progress);
            }
            // Only COMPLETE and FAILED end the update; other states only pass progress on.
            // resetState creates a new manager and clears firmwareUpdating, so disconnection
            // handling returns to normal.
            switch (state) {
                case COMPLETE:
                case FAILED:
                    resetState(context);
                    break;
            }
        });
    }

    /**
     * Gives entries timestamps 15 s apart, starting at logStartTime, and advances logStartTime so
     * the next package continues from there. For example, a start of 1,000,000 with 7 entries
     * stamps 1,000,000 through 1,090,000 and leaves 1,105,000. logStartTime must be non-null here,
     * because the Long is unboxed.
     */
    private List<SleepRecord> buildLogEntries(List<LogEntry> logEntries) {
        List<SleepRecord> records = new ArrayList<>();
        for (LogEntry log : logEntries) {
            records.add(new SleepRecord(logStartTime, log));
            logStartTime += 15 * 1000;
        }
        return records;
    }

    /**
     * Used to keep pinging this device to get the 'now' values
     */
    private void scheduleNowRead() {
        // When polling is off, any run still pending is removed instead of a new one being posted.
        if (fetchingNow) {
            handler.postDelayed(fetchNowRunnable, 300);
        } else {
            handler.removeCallbacks(fetchNowRunnable);
        }
    }


    /**
     * Which read is requested depends on logStartTime. When it is null, the counters reset and the
     * count is read; the count handler then sets logStartTime, so the following call reads data.
     * Both paths stamp lastLogFetchTime before the characteristic check, so a request that fails
     * still refreshes the 5 s window.
     */
    private void readLogData() {
        k manager;
        BluetoothGattCharacteristic characteristic;
        if (logStartTime == null) {
            fetchedRecordCount = 0;
            fetchedPackageCount = 0;

            String dataReading = "LYS_CHARACTERISTIC_LOG_DATA_COUNT_UUID";
            AppLogger.logDebug(TAG, "readCharacteristic(" + dataReading + ")");
            lastLogFetchTime = new Date().getTime();
            if (logCountCharacteristic != null) {
                manager = bleManager;
                characteristic = logCountCharacteristic;
            } else {
                AppLogger.logError(TAG, "mLogDataCountCharacteristic == null");
                return;
            }
        } else {
            String dataReading = "LYS_CHARACTERISTIC_LOG_DATA_V2_UUID ";
            AppLogger.logDebug(TAG, "readCharacteristic(" + dataReading + ")");
            lastLogFetchTime = new Date().getTime();
            if (logDataCharacteristic != null) {
                manager = bleManager;
                characteristic = logDataCharacteristic;
            } else {
                AppLogger.logError(TAG, "downloadLogData: readCharacteristic failed, mLogDataCharacteristic == null");
                return;
            }
        }
        manager.a(characteristic);
    }

    /**
     * The mtu value itself is not used.
     */
    @Override
    public void a(int mtu) {
        Log.d(TAG, "onMtuChanged() called");
        // The device address is kept in the profile through setDeviceAddress. With no device set,
        // nothing is stored and no CONNECTED is reported.
        if (device != null) {
            Settings settings = LYSApplication.getDataStore().getSettings();
            settings.setDeviceAddress(device.getAddress());
            LYSApplication.getDataStore().saveSettings(settings);
            notifyListeners(sensorListener -> sensorListener.onStateChanged(DeviceConnectionListener.ConnectionState.CONNECTED));
        }
    }

    @Override
    public void a(int state, BluetoothDevice device) {
        // BOND_NONE reports FAILED. BOND_BONDED reports CONNECTING and passes the device to the
        // manager's b call. Other states only log.
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                Log.d(TAG, "onBondStateChanged() called with: state = [BOND_NONE], device = [" + device.getAddress() + "]");
                notifyListeners(sensorListener -> sensorListener.onStateChanged(DeviceConnectionListener.ConnectionState.FAILED));
                break;
            case BluetoothDevice.BOND_BONDING:
                Log.d(TAG, "onBondStateChanged() called with: state = [BOND_BONDING], device = [" + device.getAddress() + "]");
                break;
            case BluetoothDevice.BOND_BONDED:
                Log.d(TAG, "onBondStateChanged() called with: state = [BOND_BONDED], device = [" + device.getAddress() + "]");
                notifyListeners(sensorListener -> sensorListener.onStateChanged(DeviceConnectionListener.ConnectionState.CONNECTING));
                this.bleManager.b(device);
                break;
            default:
                Log.d(TAG, "onBondStateChanged() called with: state = [UNKNOWN], device = [" + device.getAddress() + "]");
                break;
        }
    }

    @Override
    public void a(BluetoothDevice device) {
        AppLogger.logDebug(TAG, "onConnected() called with: device = [" + device + "]");
        // Setting device here is what makes isConnected return true.
        this.device = device;
        bleManager.b();
    }

    @Override
    public void a(BluetoothDevice device, int status) {
        // While an update is pending, disconnection starts the update instead of the normal
        // teardown, so device stays set and no DISCONNECTED is reported.
        if (this.firmwareUpdating) {
            runFirmwareUpdate(context);
            return;
        }
        Log.d(TAG, "onDisconnected() called");
        this.device = null;
        // A download cut short starts again from the count on the next fetch
        this.logStartTime = null;
        // This only clears the flag; a run already posted returns at its own check.
        stopFetchingNowData();
        notifyListeners(sensorListener -> sensorListener.onStateChanged(DeviceConnectionListener.ConnectionState.DISCONNECTED));
    }

    @Override
    public void b(int rssi) {

    }

    @Override
    public void a(BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void a(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Values are routed by matching the characteristic against each stored one. Only full log
        // packages and count reads made during a download fall through to readLogData at the end.
        if (characteristic.equals(this.nowCharacteristic)) {
            LogEntry entry = new LogEntry(value);
            Log.d(TAG, "LYS_CHARACTERISTIC_NOW_UUID data size: " + value.length);
            dataStore.setLogData(new SleepRecord(new Date().getTime(), entry));
            nowReadCount++;
            // Every 30 now readings, also request a non-forced log data fetch
            if (nowReadCount == 30) {
                // A non-forced fetch is skipped while a recent download already has packages. At
                // 300 ms between reads, 30 values take at least 9 s.
                fetchLogData(false);
                nowReadCount = 0;
            }
            // The next poll is posted only after a value arrives, which keeps the chain going.
            scheduleNowRead();
            return;
        } else if (characteristic.equals(this.logDataCharacteristic)) {
            AppLogger.logDebug(TAG, "LYS_CHARACTERISTIC_LOG_DATA_V2_UUID data size: " + value.length);
            // A package of zero or one byte marks the end of the stored log. The download ends
            // with logStartTime cleared, so the next fetch starts from a count.
            if (value.length <= 1) {
                dataStore.notifyChanged();
                logStartTime = null;
                resetLogFetching();
                notifyListeners(sensorListener -> sensorListener.onDownloadFinished(fetchedPackageCount));
                return;
            }
            LogDataV2Response response = new LogDataV2Response(value);
            dataStore.saveLogs(buildLogEntries(response.getEntries()));
            fetchedPackageCount++;
            fetchedRecordCount += response.getCount();
            notifyListeners(sensorListener -> sensorListener.onProgress(fetchedRecordCount, logCount));
            // Data store observers are notified once every 7 packages rather than for each
            // package.
            if (fetchedPackageCount % 7 == 0) {
                dataStore.notifyChanged();
            }
            // A full package holds 7 entries, so fewer means it was the last one. For example,
            // packages of 7, 7 and 6 end the download after the third, with fetchedPackageCount at
            // 3. A full package falls through and requests the next.
            if (response.getCount() != 7) {
                dataStore.notifyChanged();
                logStartTime = null;
                resetLogFetching();
                notifyListeners(sensorListener -> sensorListener.onDownloadFinished(fetchedPackageCount));
                return;
            }
        } else if (characteristic.equals(this.logCountCharacteristic)) {
            final LogCountResponse logCountResponse = new LogCountResponse(value);
            AppLogger.logDebug(TAG, "LYS_CHARACTERISTIC_LOG_DATA_COUNT_UUID dataSize=" + value.length + " count=" + logCountResponse.getCount());
            int count = logCountResponse.getCount();
            this.logCount = count;
            long time = new Date().getTime();
            // Log entries are 15 seconds apart, so the oldest one lies count entries back from now
            this.logStartTime = time - (count * 15000L);
            Log.d(TAG, "Log data count: " + count);

            // Without a download flagged, the count read only sets logStartTime and starts the
            // poll. Since logStartTime stays set, a later fetch goes straight to data reads.
            if (!this.logFetching) {
                startFetchingNowData();
                return;
            }
            // The event carries the total, then readLogData below requests the first data package.
            notifyListeners(sensorListener -> sensorListener.onDownloadStarted(count));
        } else if (characteristic.equals(this.commandCharacteristic)) {
            Log.w(TAG, "onCharacteristicRead: Command characteristic, should be write only");
            return;
        } else if (characteristic.equals(this.batteryCharacteristic)) {
            Log.w(TAG, "onCharacteristicRead: Battery characteristic, should notify");
            return;
        } else if (characteristic.equals(this.softwareRevisionCharacteristic)) {
            // The revision is decoded as UTF-8 and stored as the firmware version.
            String version = new String(value, StandardCharsets.UTF_8);
            Log.d(TAG, "onCharacteristicRead() Software Revision = [" + characteristic.getUuid() + "], version = [" + version + "]");
            this.dataStore.setFirmwareVersion(version);
            this.bleManager.c(401);
            return;
        } else {
            return;
        }
        readLogData();
    }

    @Override
    public void a(BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite() called with: descriptor = [" + descriptor.getUuid() + "], status = [" + status + "]");
    }

    @Override
    public void a(ScanResult scanResult) {
        Log.d(TAG, "onScanResult() called with: scanResult = [" + scanResult.toString() + "]");
        // Scanning stops on the first result, whatever it contains. Only the first service UUID
        // that matches, in listed order, decides the outcome.
        stopScan();
        ScanRecord record = scanResult.getScanRecord();
        if (record != null && record.getServiceUuids() != null) {
            for (ParcelUuid uuid : record.getServiceUuids()) {
                if (uuid.getUuid().equals(SERVICE_UUID)) {
                    // The sensor service passes the device to the manager's c call; the OTA
                    // service only reports that a bootloader was found, without connecting.
                    this.bleManager.c(scanResult.getDevice());
                    notifyListeners(sensorListener -> sensorListener.onDeviceFound());
                    return;
                } else if (uuid.getUuid().equals(UUID.fromString(OtaUpdateManager.otaServiceUuid))) {
                    notifyListeners(sensorListener -> sensorListener.onBootloaderFound());
                    return;
                }
            }
        }
        Log.w(TAG, "onScanResult: not containing services");
        // Reached when the record has no service UUIDs or none of them matches.
        notifyListeners(sensorListener -> sensorListener.onStateChanged(DeviceConnectionListener.ConnectionState.FAILED));
    }

    @Override
    public void updateFirmware(Context context, OtaUpdateManager.OtaUpdateListener updateListener) {
        // The listener is stored first, so progress from either path reaches it.
        this.updateListener = updateListener;
        if (this.isConnected()) {
            // The update itself starts once the device has disconnected
            firmwareUpdating = true;
            stopFetchingNowData();
            resetLogFetching();

            // Encodes 1 as a little-endian short, giving the bytes 01 00.
            ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort((short) 1);
            bleManager.c(commandCharacteristic, buffer.array());
        } else {
            runFirmwareUpdate(context);
        }
    }

    @Override
    public void connect(String address) {
        AppLogger.logDebug(TAG, "startScan() called with: device = [" + address + "]");
        // When the manager resolves the address to a device, that device is passed on directly;
        // otherwise a scan filtered on the address is posted to the main looper. STARTED is
        // reported in both cases.
        BluetoothDevice device = bleManager.a(address);
        if (device != null) {
            this.bleManager.b(device);
        } else {
            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
            new Handler(Looper.getMainLooper()).post(() -> {
                bleManager.b(scanFilters);
            });
        }
        notifyListeners(sensorListener -> sensorListener.onModeChanged(DeviceConnectionListener.ServiceState.STARTED));
    }

    @Override
    public void a(List<BluetoothGattService> gattServices) {
        AppLogger.logDebug(TAG, "onServicesDiscovered() called with: services = [" + gattServices.toString() + "]");
        BluetoothGattService lysService = null;
        BluetoothGattService systemService = null;
        for (BluetoothGattService service : gattServices) {
            // The service needs at least five characteristics; each one is then looked up by its
            // UUID.
            if (service.getUuid().equals(SERVICE_UUID) && service.getCharacteristics().size() >= 5) {
                this.nowCharacteristic = service.getCharacteristic(NOW_UUID);
                this.logDataCharacteristic = service.getCharacteristic(LOG_DATA_UUID);
                this.logCountCharacteristic = service.getCharacteristic(LOG_COUNT_UUID);
                this.commandCharacteristic = service.getCharacteristic(COMMAND_UUID);
                this.batteryCharacteristic = service.getCharacteristic(BATTERY_UUID);
                boolean found = this.nowCharacteristic != null &&
                        this.logDataCharacteristic != null &&
                        this.logCountCharacteristic != null &&
                        this.commandCharacteristic != null &&
                        this.batteryCharacteristic != null;
                // If any lookup failed, the UUIDs found are logged, the manager's b() is called
                // and this service is skipped, so lysService stays null and the method returns at
                // the check below.
                if (!found) {
                    StringBuilder sb = new StringBuilder();
                    List<BluetoothGattCharacteristic> lysCharacteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic next : lysCharacteristics) {
                        sb.append(next.getUuid()).append(" ");
                    }
                    AppLogger.logError(TAG, "onServicesDiscovered: only found characteristics " + sb);
                    this.bleManager.b();
                    continue;
                }
                lysService = service;
            } else if (service.getUuid().equals(BluetoothUuids.SERVICE_UUID)) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothUuids.CHARACTERISTIC_UUID);
                if (characteristic != null) {
                    this.softwareRevisionCharacteristic = characteristic;
                }
                systemService = service;
            }
        }
        // Both services are required; nothing is read otherwise.
        if (lysService == null || systemService == null) {
            AppLogger.logWarning(TAG, "onServicesDiscovered: could not find service(" + SERVICE_UUID + ")");
            return;
        }
        if (this.softwareRevisionCharacteristic != null) {
            // Reading the revision starts the chain handled in the value handler, which stores the
            // version.
            this.bleManager.a(this.softwareRevisionCharacteristic);
        } else {
            AppLogger.logError(TAG, "onServicesDiscovered: readCharacteristic failed, mSoftwareRevisionCharacteristic == null");
        }
    }

    @Override
    public void addListener(DeviceConnectionListener listener) {
        // Duplicates, judged by equals, are ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void disconnect(boolean unpair) {
        if (this.bleManager != null) {
            // device is cleared only on the unpair path. isConnected then turns false at once.
            if (unpair && device != null) {
                this.bleManager.d(this.device);
                this.device = null;
            } else {
                // This path leaves device set until the disconnection callback clears it.
                this.bleManager.c();
            }
        } else {
            AppLogger.logError(TAG, "disconnect() called, bleManager == null");
        }
    }

    @Override
    public boolean isConnected() {
        // Connection state depends only on the device field, which is set when a device connects
        // and cleared on disconnection or unpair.
        return this.device != null;
    }

    @Override
    public void sendBluetoothCommand() {
        ByteBuffer buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
        // Writes 0xf4 as a little-endian short, giving the bytes f4 00.
        buffer.putShort((short) 0xf4);
        bleManager.c(commandCharacteristic, buffer.array());
    }

    @Override
    public void b(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Only battery values are handled. The parsed percentage and charging flag are stored
        // before listeners are told.
        if (characteristic.equals(this.batteryCharacteristic)) {
            AppLogger.logDebug(TAG, "onCharacteristicChanged: LYS_CHARACTERISTIC_BATTERY_UUID");
            BatteryResponse response = new BatteryResponse(value);
            dataStore.setStatusUpdate(new StatusUpdate(response.getBatteryPercentage(), response.isCharging()));
            notifyListeners(sensorListener -> sensorListener.onBatteryChanged());
        }
    }

    @Override
    public void removeListener(DeviceConnectionListener listener) {
        // The contains check makes removing an absent listener a no-op.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public synchronized void fetchLogData(boolean force) {
        if (new Date().getTime() > lastLogFetchTime + (5 * 1000)) {
            // Enforce log timeout
            logFetching = false;
        }
        if (!force && this.logFetching && this.fetchedPackageCount != 0) {
            AppLogger.logDebug(TAG, "Cant fetch LogData FORCE=" + false + " fetchedLogDataPackages=" + fetchedPackageCount);
            return;
        }
        logFetching = true;
        readLogData();
    }

    @Override
    public void startFetchingNowData() {
        // The first read happens 300 ms later, after which each returned value schedules the next.
        Log.d(TAG, "startFetchingNowData() called");
        fetchingNow = true;
        scheduleNowRead();
    }

    @Override
    public void stopFetchingNowData() {
        Log.d(TAG, "stopFetchingNowData() called");
        fetchingNow = false;
    }

    @Override
    public void startScan() {
        AppLogger.logDebug(TAG, "startScan() called");
        List<ScanFilter> scanFilters = new ArrayList<>();
        // Results match either the sensor service or the OTA service, so a device in bootloader
        // mode is found as well.
        ScanFilter lysFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID.toString())).build();
        ScanFilter otaFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(OtaUpdateManager.otaServiceUuid)).build();
        scanFilters.add(lysFilter);
        scanFilters.add(otaFilter);
        // The scan starts on a later main-looper turn, while STARTED is reported at once.
        new Handler(Looper.getMainLooper()).post(() -> {
            bleManager.b(scanFilters);
        });
        notifyListeners(sensorListener -> sensorListener.onModeChanged(DeviceConnectionListener.ServiceState.STARTED));
    }

    @Override
    public void stopScan() {
        Log.d(TAG, "stopScan() called");
        // STOPPED is reported even when no scan was running.
        bleManager.a();
        notifyListeners(sensorListener -> sensorListener.onModeChanged(DeviceConnectionListener.ServiceState.STOPPED));
    }

    @Override
    public void enableBatteryNotifications() {
        // Both the characteristic from discovery and the manager must exist; during a firmware
        // update the manager is null.
        if (batteryCharacteristic != null) {
            if (bleManager != null) {
                this.bleManager.a(batteryCharacteristic, true);
            } else {
                AppLogger.logError(TAG, "bleManager == null");
            }
        } else {
            AppLogger.logError(TAG, "mBatteryCharacteristic == null");
        }
    }

    /**
     * Synchronized so it cannot interleave with the check and set in fetchLogData.
     */
    public synchronized void resetLogFetching() {
        this.logFetching = false;
    }
}
