/*
 * Stand-in for the LYS wearable's bootloader: the mode the device restarts into for a firmware
 * update (after the 01 00 command), which these machines lack. It plays the device through
 * Robolectric's Bluetooth shadows: it advertises the OTA service, takes the GATT connections made
 * to the device, and answers the bootloader packets written to the OTA characteristic with
 * notifications, as the device's bootloader does. Callbacks reach the app on the main looper after
 * the call that caused them, as a real Bluetooth stack delivers them.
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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import uk.co.alverix.lys.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The bootloader's flash is one array (0) of rows FIRST_ROW to LAST_ROW, ROW_SIZE bytes each. The
 * first byte of the last row is the application's checksum: the two's complement of the sum of
 * the bytes of all other rows. Packets are start byte 0x01, command (or status in a reply), data
 * length (2 bytes, low first), data, the two's complement of the sum of the bytes before it
 * (2 bytes, low first) and end byte 0x17.
 */
public class BootloaderDevice {
    public static final long SILICON_ID = 0x0F1E2D3CL;
    public static final int SILICON_REV = 0x11;
    public static final int FIRST_ROW = 0x00F0;
    public static final int LAST_ROW = 0x01FF;
    public static final int ROW_SIZE = 256;

    private static final int SUCCESS = 0x00;
    private static final int ERR_LENGTH = 0x03;
    private static final int ERR_DATA = 0x04;
    private static final int ERR_CMD = 0x05;
    private static final int ERR_CHECKSUM = 0x08;
    private static final int ERR_ARRAY = 0x09;
    private static final int ERR_ROW = 0x0A;

    private final BluetoothDevice device;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UUID serviceUuid = UUID.fromString(context.getString(R.string.uuid_ota));
    /**
     * Rows written to flash, by (array id << 16) | row number
     */
    private final SortedMap<Integer, byte[]> flash = new TreeMap<>();
    /**
     * Data sent for the row being programmed
     */
    private final ByteArrayOutputStream rowData = new ByteArrayOutputStream();

    /**
     * @param device The device that restarts into its bootloader
     */
    public BootloaderDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Starts advertising the OTA service; connections to the device reach the bootloader from now on.
     */
    public void advertise() {
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        // One advertising structure: the complete list of 128-bit service UUIDs
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * The rows written to flash, by (array id << 16) | row number
     */
    public SortedMap<Integer, byte[]> getRows() {
        return flash;
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString(context.getString(R.string.uuid_ota_writer)),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(context.getString(R.string.uuid_client_characteristic_config)),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);

        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /**
     * Handles one command packet.
     *
     * @return The reply packet, or null when the command has none
     */
    private byte[] handle(byte[] packet) {
        if (packet.length < 7 || packet[0] != 0x01 || packet[packet.length - 1] != 0x17) {
            return reply(ERR_DATA);
        }
        int length = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
        if (length != packet.length - 7) {
            return reply(ERR_LENGTH);
        }
        int checksum = (packet[length + 4] & 0xFF) | (packet[length + 5] & 0xFF) << 8;
        if (checksum != checksum(packet, length + 4)) {
            return reply(ERR_CHECKSUM);
        }
        byte[] data = Arrays.copyOfRange(packet, 4, 4 + length);

        switch (packet[1]) {
            case 0x38: // enter bootloader: silicon id, revision and bootloader version
                rowData.reset();
                return reply(SUCCESS, (byte) SILICON_ID, (byte) (SILICON_ID >> 8), (byte) (SILICON_ID >> 16),
                        (byte) (SILICON_ID >> 24), (byte) SILICON_REV, 1, 0, 1);
            case 0x32: // get flash size of an array: first and last row
                if (data[0] != 0) {
                    return reply(ERR_ARRAY);
                }
                return reply(SUCCESS, (byte) FIRST_ROW, (byte) (FIRST_ROW >> 8), (byte) LAST_ROW, (byte) (LAST_ROW >> 8));
            case 0x37: // send data: the first part of a row
                rowData.write(data, 0, data.length);
                return reply(SUCCESS);
            case 0x39: { // program row: array id, row number, the rest of the row
                rowData.write(data, 3, data.length - 3);
                byte[] row = rowData.toByteArray();
                rowData.reset();
                int number = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
                if (data[0] != 0) {
                    return reply(ERR_ARRAY);
                }
                if (number < FIRST_ROW || number > LAST_ROW) {
                    return reply(ERR_ROW);
                }
                if (row.length != ROW_SIZE) {
                    return reply(ERR_LENGTH);
                }
                flash.put(number, row);
                return reply(SUCCESS);
            }
            case 0x3A: { // verify row: the two's complement of the sum of its bytes
                byte[] row = flash.get((data[0] & 0xFF) << 16 | (data[1] & 0xFF) | (data[2] & 0xFF) << 8);
                if (row == null) {
                    return reply(ERR_ROW);
                }
                return reply(SUCCESS, (byte) -sum(row));
            }
            case 0x31: { // verify checksum: 1 when the application's checksum is right
                byte[] metadata = flash.get(LAST_ROW);
                int sum = 0;
                for (int key : flash.keySet()) {
                    sum += key == LAST_ROW ? 0 : sum(flash.get(key));
                }
                return reply(SUCCESS, (byte) (metadata != null && (byte) -sum == metadata[0] ? 1 : 0));
            }
            case 0x3B: // exit bootloader: the device restarts, which drops the link
                return null;
            default:
                return reply(ERR_CMD);
        }
    }

    private static byte[] reply(int status, int... data) {
        byte[] packet = new byte[data.length + 7];
        packet[0] = 0x01;
        packet[1] = (byte) status;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (data.length >> 8);
        for (int i = 0; i < data.length; i++) {
            packet[4 + i] = (byte) data[i];
        }
        int checksum = checksum(packet, data.length + 4);
        packet[data.length + 4] = (byte) checksum;
        packet[data.length + 5] = (byte) (checksum >> 8);
        packet[data.length + 6] = 0x17;
        return packet;
    }

    private static int checksum(byte[] bytes, int length) {
        return -sum(Arrays.copyOf(bytes, length)) & 0xFFFF;
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum;
    }

    /**
     * Answers the bootloader packets the app writes to the OTA characteristic.
     */
    private class Link extends GattLink {

        Link(BluetoothGattCallback app) {
            super(app);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue();
            byte[] reply = handle(packet);
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (reply == null) {
                handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
            } else if (notifying) {
                handler.post(() -> {
                    characteristic.setValue(reply);
                    app.onCharacteristicChanged(gatt, characteristic, reply);
                });
            }
        }
    }
}
