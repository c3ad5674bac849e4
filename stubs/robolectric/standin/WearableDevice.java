/*
 * Stand-in for the LYS wearable, a Bluetooth light sensor these machines lack. It plays the device
 * through Robolectric's Bluetooth shadows: it advertises the LYS service, accepts bonding and GATT
 * connections, holds the five LYS characteristics and the Device Information software revision,
 * answers NOW reads with the reading it is given and LOG_COUNT / LOG_DATA reads with the logged
 * readings it is given (packets of up to 7 entries), sends battery notifications, and records the
 * commands written to it. Until it advertises it is out of range. After the 01 00 command it drops
 * the link and hands over to its bootloader (BootloaderDevice). Callbacks reach the app on the main looper after the call that
 * caused them, as a real Bluetooth stack delivers them.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class WearableDevice {
    public static final UUID SERVICE = UUID.fromString("4D37BF2A-895C-4D43-BBAA-B4276C06BE75");
    public static final UUID NOW = UUID.fromString("FBFA5B71-CB60-4E64-9E6B-37D27BB69EA2");
    public static final UUID LOG_COUNT = UUID.fromString("32D6603F-7EE8-4C1B-A4FD-99A821701768");
    public static final UUID LOG_DATA = UUID.fromString("7E53EA61-5A61-490A-A62F-19BE6F809353");
    public static final UUID COMMAND = UUID.fromString("CE615EC6-5629-4269-BF56-66385396E800");
    public static final UUID BATTERY = UUID.fromString("26C352A0-54B4-49D9-BEF2-7762374FC3E2");
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID SOFTWARE_REVISION = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int ENTRIES_PER_PACKET = 7;
    private static final int TEMPERATURE = 25;

    private final BluetoothDevice device;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService lysService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService infoService = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic now = characteristic(lysService, NOW, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic logCount = characteristic(lysService, LOG_COUNT, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic logData = characteristic(lysService, LOG_DATA, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic command = characteristic(lysService, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic battery = characteristic(lysService, BATTERY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    /**
     * Logged readings not yet read, oldest first
     */
    private final LinkedList<byte[]> log = new LinkedList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private int packetSequence;
    private BluetoothGatt gatt;
    private Link link;
    private BootloaderDevice bootloader;

    /**
     * @param device           The device this wearable is
     * @param softwareRevision Its firmware version, e.g. "1.0.14"
     */
    public WearableDevice(BluetoothDevice device, String softwareRevision) {
        this.device = device;
        battery.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(infoService, SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(softwareRevision.getBytes(StandardCharsets.UTF_8));
        setNow(0, 0, 0, 0, 0);
        updateLog();
        shadowOf(device).setGattConnectionInterceptor(this::outOfRange);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Switches the device on: it advertises the LYS service, accepts bonding and takes
     * connections.
     */
    public void advertise() {
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // One advertising structure: the complete list of 128-bit service UUIDs
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * The light reading the NOW characteristic holds: five values as LogEntry reads them.
     */
    public void setNow(int... values) {
        now.setValue(entry(values));
    }

    /**
     * Adds readings to the device's log, oldest first, each five values as LogEntry reads them.
     */
    public void log(int[]... entries) {
        for (int[] entry : entries) {
            log.add(entry(entry));
        }
        updateLog();
    }

    /**
     * Sends a battery notification, when the app has turned them on.
     */
    public void sendBattery(int millivolts, boolean charging) {
        ByteBuffer value = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        value.putShort((short) (millivolts | (charging ? 0x8000 : 0))).put((byte) TEMPERATURE);
        if (link != null && link.notifying) {
            BluetoothGatt connected = gatt;
            Link target = link;
            handler.post(() -> {
                battery.setValue(value.array());
                target.app.onCharacteristicChanged(connected, battery, value.array());
            });
        }
    }

    /**
     * The link drops, as when the device goes out of range.
     */
    public void dropLink() {
        BluetoothGatt connected = gatt;
        if (connected != null) {
            handler.post(() -> shadowOf(connected).notifyDisconnection(device.getAddress()));
        }
    }

    /**
     * The commands written to the device, in order
     */
    public List<byte[]> getCommands() {
        return commands;
    }

    /**
     * The bootloader the device has restarted into, or null
     */
    public BootloaderDevice getBootloader() {
        return bootloader;
    }

    private static byte[] entry(int... values) {
        ByteBuffer entry = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 5; i++) {
            entry.putInt(values[i]);
        }
        return entry.array();
    }

    /**
     * Sets LOG_COUNT to the readings not yet read and LOG_DATA to the packet the next read gets.
     */
    private void updateLog() {
        logCount.setValue(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) log.size()).array());
        int count = Math.min(log.size(), ENTRIES_PER_PACKET);
        ByteBuffer packet = ByteBuffer.allocate(1 + count * 20);
        packet.put((byte) ((packetSequence & 0x7) << 4 | count));
        for (int i = 0; i < count; i++) {
            packet.put(log.get(i));
        }
        logData.setValue(packet.array());
    }

    /**
     * Until it advertises the device is out of range: as on a phone, a connection attempt fails
     * after 30 s with GATT_ERROR (133).
     */
    private void outOfRange(BluetoothGatt newGatt) {
        BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        handler.postDelayed(() -> app.onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED), 30000);
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        link = new Link(shadowOf(newGatt).getGattCallback());
        shadowOf(newGatt).addDiscoverableService(lysService);
        shadowOf(newGatt).addDiscoverableService(infoService);
        shadowOf(newGatt).allowCharacteristicNotification(battery);
        shadowOf(newGatt).setGattCallback(link);
        handler.post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /**
     * Sees what the app reads and writes: log reads move the log on, command writes are kept.
     */
    private class Link extends GattLink {

        Link(BluetoothGattCallback app) {
            super(app);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt == WearableDevice.this.gatt) {
                WearableDevice.this.gatt = null;
                link = null;
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                // A dropped link carries no more replies
                if (link != this) {
                    return;
                }
                if (characteristic == logData) {
                    // The entries just read leave the log; the next read gets the next packet
                    int count = value[0] & 0xF;
                    for (int i = 0; i < count; i++) {
                        log.removeFirst();
                    }
                    packetSequence++;
                    updateLog();
                }
                app.onCharacteristicRead(gatt, characteristic, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (characteristic != command) {
                return;
            }
            commands.add(written);
            if (Arrays.equals(written, new byte[]{0x01, 0x00})) {
                // Restarts into the bootloader, which drops the link
                handler.post(() -> {
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                    bootloader = new BootloaderDevice(device);
                    bootloader.advertise();
                });
            }
        }
    }
}
