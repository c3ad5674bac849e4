/*
 * Runs a firmware update over Bluetooth LE. It connects to the device, discovers the OTA service,
 * enables notifications on the OTA characteristic and requests a larger MTU. It then parses the
 * image and drives the bootloader through enter-bootloader, flash-size, data, program-row,
 * verify-row, verify-checksum and exit commands, all sent by an OtaWriter. GATT callbacks arrive
 * on this object, and OTA characteristic values are rebroadcast with the OTA_DATA_AVAILABLE
 * action. Status broadcasts are handled by statusReceiver, which picks the next step from the last
 * command code saved in PrefStore. The current row index, the byte offset inside a split row and
 * the active array id also live in PrefStore rather than in fields, so each step reads and
 * rewrites them; state only advances in State enum order and each accepted change goes to the
 * ProgressListener.
 */
package com.velraria.bluetooth.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velraria.bluetooth.ota.common.util.PrefStore;
import com.velraria.bluetooth.ota.common.util.RowChecksum;
import uk.co.alverix.lys.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Extending BluetoothGattCallback lets the object passed to connectGatt receive its own GATT
 * events, and implementing ProgressCallback lets the image parser report rows read back to
 * onRowsRead.
 */
public class FirmwareUpdater extends BluetoothGattCallback implements ProgressCallback {

    // Maximum number of bytes sent in one data packet
    private static final int DATA_CHUNK_SIZE = 133;

    /**
     * Static, so every instance shares it; each constructor overwrites it, and actionFor builds
     * its action strings from it.
     */
    private static String packageName;
    private final String firmwareFile;
    private BluetoothGatt gatt;
    /**
     * Silicon id, revision and checksum type come from the image header in loadImage; the first
     * two are compared with the device's enter-bootloader reply.
     */
    private String siliconId;
    private String siliconRev;
    private String checksumType;
    /**
     * Inclusive row range reported by the Get Flash Size reply; sendRow cancels the update for a
     * row whose number falls outside it.
     */
    private int startRow;
    private int endRow;
    /**
     * Created at the end of initDevice; while it is null, a connection triggers service discovery
     * and initDevice does its setup.
     */
    private OtaWriter writer;
    private BluetoothDevice device;
    /**
     * Row total from the parser header, set before rows are read so onRowsRead can compute
     * progress and detect the last row.
     */
    private int rowCount;
    private ArrayList<FlashRow> rows;
    private ProgressListener listener;
    /**
     * Compared by ordinal in setState and in statusReceiver, so the enum order of State decides
     * which transitions are accepted.
     */
    private State state = State.CONNECTING;
    private float progress;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic otaCharacteristic;
    private Context context;
    /**
     * Registered in the constructor and unregistered on disconnect; it receives the
     * OTA_DATA_AVAILABLE broadcasts sent by broadcastCharacteristic.
     */
    private final BroadcastReceiver dataReceiver = new OtaDataReceiver();
    /**
     * Handles bootloader replies and bond changes; the saved PREF_BOOTLOADER_STATE code names the
     * command last sent, so it decides how each reply's extras are read.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                // The ordinal test covers both CANCELED and DONE, so no reply is acted on once the
                // update has ended.
                if (state.ordinal() >= State.CANCELED.ordinal()) {
                    return;
                }

                String bootloaderState = PrefStore.getString(context, "PREF_BOOTLOADER_STATE");
                final String action = intent.getAction();
                Bundle extras = intent.getExtras();

                // Only intents carrying exactly this action string enter the bootloader state
                // machine; the bond branch below checks the action separately.
                if ("com.example.bluetooth.le.ACTION_OTA_STATUS".equals(action)) {
                    // This branch is reached after onRowsRead stored this value and sent the
                    // enter-bootloader command.
                    if (bootloaderState.equalsIgnoreCase("56")) {
                        Log.v("FirmwareUpdater", "Received: Enter Bootloader CMD");
                        // verify silicon id & silicon rev match the image
                        if (!extras.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_SILICON_ID")
                                || !extras.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_SILICON_REV")) {
                            Log.e("FirmwareUpdater", "Enter Bootloader: Empty Response");
                            setState(State.CANCELED, 1.0f);
                        } else {
                            String sid = extras.getString("com.cypress.cysmart.backgroundservices.EXTRA_SILICON_ID");
                            String srv = extras.getString("com.cypress.cysmart.backgroundservices.EXTRA_SILICON_REV");

                            // Both values are compared case-insensitively with the header strings;
                            // any difference cancels before a single row is written.
                            if (sid.equalsIgnoreCase(siliconId) && srv.equalsIgnoreCase
                                    (siliconRev)) {
                                // The first row's array id selects the flash array for the first
                                // size query; rows.get(0) throws IndexOutOfBoundsException if the
                                // image has no rows.
                                byte[] arrayId = {(byte) rows.get(0).arrayId};

                                // Saving the array id here lets sendRow detect when a later row
                                // belongs to another array and must query its flash size first.
                                PrefStore.putInt(context, "PREF_EXTRA_ARRAY_ID", arrayId[0]);
                                writer.sendGetFlashSize(arrayId, checksumType, arrayId.length);
                                PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "50");
                            } else {
                                Log.e("FirmwareUpdater", "Enter Bootloader: Silicon ID mismatch");
                                setState(State.CANCELED, 1.0f);
                            }
                        }
                    } else if (bootloaderState.equalsIgnoreCase("50")) {
                        // Store the flash row range and start sending rows
                        Log.v("FirmwareUpdater", "Received: Get Flash Size CMD");
                        if (!extras.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_START_ROW")
                                || !extras.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_END_ROW")) {
                            Log.e("FirmwareUpdater", "Get Flash Size: Empty Response");
                            setState(State.CANCELED, 1.0f);
                            return;
                        } else {
                            // Both bounds are parsed as decimal strings; a value that is not a
                            // decimal number throws NumberFormatException, which nothing in
                            // onReceive catches.
                            startRow = Integer.parseInt(extras.getString(
                                    "com.cypress.cysmart.backgroundservices.EXTRA_START_ROW"));

                            endRow = Integer.parseInt(extras.getString
                                    ("com.cypress.cysmart.backgroundservices.EXTRA_END_ROW"));
                        }

                        // This branch is reached at the start and again whenever sendRow switches
                        // array ids, so it resumes the row stored in preferences rather than row
                        // 0.
                        int row = PrefStore.getInt(context, "PREF_PROGRAM_ROW_NO");
                        if (!sendRow(row)) {
                            return;
                        }
                    } else if (bootloaderState.equalsIgnoreCase("55")) {
                        // Decide if the device is ready for the next record.
                        Log.v("FirmwareUpdater", "Received: Send Data CMD");
                        if (!extras.containsKey(
                                "com.cypress.cysmart.backgroundservices.EXTRA_SEND_DATA_ROW_STATUS")) {
                            Log.e("FirmwareUpdater", "Send Data: Empty Response");
                            setState(State.CANCELED, 1.0f);
                        } else {
                            String rowConfirmationStatus = extras.getString
                                    ("com.cypress.cysmart.backgroundservices.EXTRA_SEND_DATA_ROW_STATUS");

                            // Only "00" lets the next packet go out; sendRow picks up from the
                            // offset saved after the previous packet.
                            if (rowConfirmationStatus.equalsIgnoreCase("00")) {

                                int row = PrefStore.getInt(context, "PREF_PROGRAM_ROW_NO");
                                if (!sendRow(row)) {
                                    return;
                                }

                            } else {
                                Log.e("FirmwareUpdater", "Get Flash Size: Invalid Response");
                                setState(State.CANCELED, 1.0f);
                            }
                        }
                    } else if (bootloaderState.equalsIgnoreCase("57")) {
                        Log.v("FirmwareUpdater", "Received: Program Row CMD");
                        if (!extras.containsKey(
                                "com.cypress.cysmart.backgroundservices.EXTRA_PROGRAM_ROW_STATUS")) {
                            Log.e("FirmwareUpdater", "Program Row: Empty Response");
                            setState(State.CANCELED, 1.0f);
                        } else {
                            String programRowStatus = extras.getString(
                                    "com.cypress.cysmart.backgroundservices.EXTRA_PROGRAM_ROW_STATUS");
                            // A programmed row is never treated as final until the device answers
                            // the verify request sent here, with the next code "58".
                            if (programRowStatus.equalsIgnoreCase("00")) {
                                int row = PrefStore.getInt(context, "PREF_PROGRAM_ROW_NO");
                                FlashRow flashRow = rows.get(row);
                                // The row number's low and high byte are the first two and the
                                // next two hex digits of rowAddress. For example, "1200" gives 0x12
                                // and 0x00, row 18.
                                long rowLow = Long.parseLong(flashRow.rowAddress
                                        .substring(0, 2), 16);

                                long rowHigh = Long.parseLong(flashRow.rowAddress
                                        .substring(2, 4), 16);

                                writer.sendVerifyRow(rowLow, rowHigh, flashRow, checksumType);
                                PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "58");
                            } else {
                                Log.e("FirmwareUpdater", "Program Row: Invalid Response");
                                setState(State.CANCELED, 1.0f);
                            }
                        }
                    } else if (bootloaderState.equalsIgnoreCase("58")) {
                        Log.v("FirmwareUpdater", "Received: Verify Row CMD");
                        if (!extras.containsKey(
                                "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_ROW_STATUS")
                                || !extras.containsKey(
                                "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_ROW_CHECKSUM")) {
                            Log.e("FirmwareUpdater", "Verify Row: Empty Response");
                            setState(State.CANCELED, 1.0f);
                        } else {
                            String verifyRowStatus = extras.getString(
                                    "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_ROW_STATUS");
                            String checksum = extras.getString(
                                    "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_ROW_CHECKSUM");

                            if (verifyRowStatus.equalsIgnoreCase("00")) {

                                int row = PrefStore.getInt(context, "PREF_PROGRAM_ROW_NO");
                                FlashRow flashRow = rows.get(row);

                                long rowLow = Long.parseLong(flashRow.rowAddress
                                                .substring(0, 2),
                                        16);

                                // The expected checksum is computed over the row's checksum, its
                                // array id, the row number's low and high byte, and dataLength
                                // as low byte then high byte. For example, dataLength 300 (0x012C)
                                // contributes 0x2C, then 0x01.
                                long rowHigh = Long.parseLong
                                        (flashRow.rowAddress.substring(2, 4), 16);

                                // Compare Final Checksum - Expected Checksum Value
                                byte[] checksumBytes = {
                                        (byte) flashRow.checksum,
                                        (byte) flashRow.arrayId,
                                        (byte) rowLow,
                                        (byte) rowHigh,
                                        (byte) flashRow.dataLength,
                                        //To shift the bytes down 8 bits
                                        (byte) (flashRow.dataLength >> 8)
                                };

                                // Calculate checksum
                                int calculatedChecksum = RowChecksum.checksum(6, checksumBytes);

                                // Only the last two hex digits are compared. For example 0x1A3
                                // gives "1a3" and then "a3", and 0xB gives "b" and then "0b"; a
                                // negative int gives eight digits, of which the last two are kept.
                                String check = Integer.toHexString(calculatedChecksum);

                                // Use only the 2 least significant hex digits of the checksum
                                if (check.length() >= 2) {
                                    check = check.substring(check.length() - 2, check.length());
                                } else {
                                    check = "0" + check;
                                }

                                // The device's checksum string is compared case-insensitively, so
                                // "A3" and "a3" match.
                                if (check.equalsIgnoreCase(checksum)) {
                                    int nextRow = row + 1;
                                    // Progress is the share of rows already verified; with 12
                                    // rows, verifying row 2 gives nextRow 3 and progress 0.25.
                                    if (nextRow > 0 && rows.size() > 0)
                                    {
                                        // Set Percentage value of progress
                                        float progress = (float) nextRow / rows.size();
                                        setState(State.WRITING, progress);
                                        Log.v("FirmwareUpdater", "Writing: " + progress * 100.0f + "%");
                                    }

                                    if (nextRow < rows.size()) {
                                        // The row index advances and the chunk offset resets only
                                        // after a verified row, so a failed row is never skipped.
                                        PrefStore.putInt(context, "PREF_PROGRAM_ROW_NO", nextRow);

                                        PrefStore.putInt(context, "PREF_PROGRAM_ROW_START_POS", 0);

                                        if (!sendRow(nextRow)) {
                                            return;
                                        }
                                    }

                                    // This test cannot also be true when the previous one was, so
                                    // exactly one of sending the next row or starting the
                                    // whole-image checksum runs.
                                    if (nextRow == rows.size()) {
                                        PrefStore.putInt(context, "PREF_PROGRAM_ROW_NO", 0);
                                        PrefStore.putInt(context, "PREF_PROGRAM_ROW_START_POS", 0);
                                        PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "49");
                                        writer.sendVerifyChecksum(checksumType);
                                    }

                                } else {
                                    Log.e("FirmwareUpdater", "Verify Row: Checksum mismatch");
                                    setState(State.CANCELED, 1.0f);
                                }
                            } else {
                                Log.e("FirmwareUpdater", "Verify Row: Invalid Response");
                                setState(State.CANCELED, 1.0f);
                            }
                        }

                    } else if (bootloaderState.equalsIgnoreCase("49")) {
                        Log.v("FirmwareUpdater", "Received: Verify Checksum CMD");
                        if (!extras.containsKey(
                                "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_CHECKSUM_STATUS")) {
                            Log.e("FirmwareUpdater", "Verify Checksum: Empty Response");
                            setState(State.CANCELED, 1.0f);
                        } else {
                            String verifyChecksumStatus = extras.getString(
                                    "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_CHECKSUM_STATUS");

                            // This step succeeds on "01", unlike the "00" expected by the earlier
                            // replies; any other value cancels.
                            if (verifyChecksumStatus.equalsIgnoreCase("01")) {
                                writer.sendExitBootloader
                                        (checksumType);
                                PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "59");
                            } else {
                                Log.e("FirmwareUpdater", "Verify Checksum: Invalid Response");
                                setState(State.CANCELED, 1.0f);
                            }
                        }
                    } else if (bootloaderState.equalsIgnoreCase("59")) {
                        Log.v("FirmwareUpdater", "Received: Exit Bootloader CMD");
                        if (extras.containsKey(
                                "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_EXIT_BOOTLOADER")) {
                            String exitBootloaderStatus = extras.getString(
                                    "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_EXIT_BOOTLOADER");
                        }

                        // DONE is set whether or not the exit status extra is present; the
                        // disconnect that follows cannot lower it, because setState drops CANCELED
                        // after DONE.
                        setState(State.DONE, 1.0f);
                        // Upgrade complete. Disconnect
                        gatt.disconnect();
                        Toast.makeText(context, "Done updating, restarting device", Toast
                                .LENGTH_SHORT).show();
                    }

                    // Checked after whichever branch ran, so an error extra cancels even when the
                    // same intent also advanced the state machine.
                    if (extras.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_ERROR_OTA")) {
                        String error = extras.getString("com.cypress.cysmart.backgroundservices.EXTRA_ERROR_OTA");
                        Log.e("FirmwareUpdater", "Received: OTA Error CMD: " + error);
                        setState(State.CANCELED, 1.0f);
                    }


                }

                // Bond changes are only logged; the local state variable here shadows the
                // updater's state field.
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothDevice
                            .EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    switch (state) {
                        case BluetoothDevice.BOND_BONDING:
                            Log.d("FirmwareUpdater","Bonding is in process....");
                            break;

                        case BluetoothDevice.BOND_BONDED:
                            Log.d("FirmwareUpdater","Bonding successful");
                            break;

                        case BluetoothDevice.BOND_NONE:
                            Log.d("FirmwareUpdater","Bonding not required");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    private boolean cancelled = false;

    /**
     * Create and register a new Firmware Updater against given {@code context},
     * {@code device}. It starts the process immediately.
     *
     * @param context      Host context
     * @param device       Device to be upgraded
     * @param firmwareFile Firmware's file path
     */
    public FirmwareUpdater(Context context, BluetoothDevice device, String firmwareFile) {
        this.context = context;
        // Set before registering the receiver because actionFor returns null until packageName is
        // known.
        this.packageName = context.getPackageName();
        // Registered before connecting so that characteristic values forwarded from the first
        // notifications have a receiver.
        registerAppReceiver(dataReceiver, new IntentFilter(
                actionFor(BroadcastAction.OTA_DATA_AVAILABLE)));
        this.device = device;
        this.firmwareFile = firmwareFile;

        setState(State.CONNECTING, 0f);
        // autoConnect is false, so this is a direct connection attempt; every GATT callback for it
        // is delivered to this object.
        gatt = device.connectGatt(context, false, this);
        // Arms onMtuChanged so that the first MTU result, real or substituted, starts the update
        // exactly once.
        mtuPending = true;
        Log.i("FirmwareUpdater", "FirmwareUpdater: firmwareFile = " + firmwareFile);
    }

    /**
     * Returns the intent action which has been embedded with this application's package name.
     */
    public static String actionFor(BroadcastAction action) {
        // Before any FirmwareUpdater has been constructed there is no package name, so every
        // action maps to null.
        if (packageName == null) {
            return null;
        }

        switch (action) {
            case GATT_DISCONNECTED:
                return packageName + ".ACTION_GATT_DISCONNECTED";
            case GATT_DISCONNECTED_CAROUSEL:
                return packageName + ".ACTION_GATT_DISCONNECTED_CAROUSEL";
            case GATT_CONNECTED:
                return packageName + ".ACTION_GATT_CONNECTED";
            case GATT_CONNECTING:
                return packageName + ".ACTION_GATT_CONNECTING";
            case GATT_SERVICES_DISCOVERED:
                return packageName + ".ACTION_GATT_SERVICES_DISCOVERED";
            case DATA_AVAILABLE:
                return packageName + ".ACTION_DATA_AVAILABLE";
            case OTA_DATA_AVAILABLE:
                return packageName + ".ACTION_OTA_DATA_AVAILABLE";
            case GATT_DISCONNECTED_OTA:
                return packageName + ".ACTION_GATT_DISCONNECTED_OTA";
            case GATT_CONNECT_OTA:
                return packageName + ".ACTION_GATT_CONNECT_OTA";
            case GATT_SERVICES_DISCOVERED_OTA:
                return packageName + ".ACTION_GATT_SERVICES_DISCOVERED_OTA";
            case OTA_STATUS:
                return packageName + ".ACTION_OTA_STATUS";
            case GATT_CHARACTERISTIC_ERROR:
                return packageName + ".ACTION_GATT_CHARACTERISTIC_ERROR";
            case GATT_SERVICE_DISCOVERY_UNSUCCESSFUL:
                return packageName + ".ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL";
            // These four actions are returned as fixed strings without the package prefix, unlike
            // the ones above.
            case PAIR_REQUEST:
                return BluetoothDevice.ACTION_PAIRING_REQUEST;
            case WRITE_COMPLETED:
                return "android.bluetooth.device.action.ACTION_WRITE_COMPLETED";
            case WRITE_FAILED:
                return "android.bluetooth.device.action.ACTION_WRITE_FAILED";
            case WRITE_SUCCESS:
                return "android.bluetooth.device.action.ACTION_WRITE_SUCCESS";
            default:
                return null;
        }
    }

    /**
     * Broadcasts the update containing the characteristic.
     */
    private void broadcastCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // After cancel, characteristic values are no longer forwarded, so no reply can reach the
        // bootloader state machine.
        if(cancelled)
            return;
        // Values from any other characteristic are ignored.
        if (characteristic.equals(otaCharacteristic)) {

            final Intent intent;
            final byte[] data = characteristic.getValue();
            Bundle extras = new Bundle();
            extras.putByteArray(
                    "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_VALUE", data);
            extras.putString(
                    "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_UUID_VALUE", characteristic
                    .getUuid().toString());
            extras.putInt(
                    "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_INSTANCE_VALUE", characteristic
                    .getInstanceId());
            extras.putString(
                    "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_SERVICE_UUID_VALUE", characteristic
                    .getService().getUuid()
                    .toString());
            extras.putInt(
                    "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_SERVICE_INSTANCE_VALUE", characteristic
                    .getService().getInstanceId());



            // dataReceiver is registered for this same action in the constructor, so it receives
            // what is sent here.
            intent = new Intent(actionFor(BroadcastAction.OTA_DATA_AVAILABLE));
            intent.putExtras(extras);

            context.sendBroadcast(intent);
        }
    }


    /**
     * Updates the internal {@code State} value and notifies listeners of it.
     *
     * @param state    New State
     * @param progress New progress
     */
    private void setState(State state, float progress) {
        // State only moves forward in enum order: CONNECTING, READING, WRITING, CANCELED, DONE. An
        // equal state is accepted so that progress can still update. Once DONE is set, a later
        // CANCELED is dropped; once CANCELED is set, further WRITING progress is dropped. A
        // cancelled update disconnects, and onConnectionStateChange then closes the client.
        if (this.state.ordinal() > state.ordinal()) {
            return;
        }
        // An equal state passes the ordinal test, which is how READING and WRITING progress
        // updates get through.
        this.state = state;
        this.progress = progress;
        if (listener != null) {
            listener.onProgress(this.state, this.progress);
        }
        // Disconnecting here makes onConnectionStateChange close the client and unregister both
        // receivers.
        if (state == State.CANCELED && gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Refreshes the GATT device cache.
     *
     * @param gatt GATT instance to refresh
     * @return Whether it succeeded on not
     */
    private boolean refreshGatt(BluetoothGatt gatt) {
        try {
            // refresh is called by reflection; getMethod throws NoSuchMethodException when the
            // method is absent, and the catch below then yields false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                // The result is unboxed from the Boolean the invoked method returns; callers here
                // ignore it.
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("FirmwareUpdater", "An exception occured while refreshing device");
        }

        return false;
    }

    /**
     * Parses a flash image from the given location and reads the characteristic fields
     * in the header.
     *
     * @param path Image file path
     * @return Whether the header and the rows could be read
     */
    private boolean loadImage(final String path) {
        // The header fields are silicon id, revision and checksum type, in that order. A failure
        // while reading rows is logged and the method returns false, as for the header.
        try {
            ImageParser parser = new ImageParser(path);
            parser.setCallback(FirmwareUpdater.this);

            // readHeader must be called before readRows; a header with fewer than three entries
            // throws IndexOutOfBoundsException, caught by the outer handler.
            String[] header = parser.readHeader();
            siliconId = header[0];
            siliconRev = header[1];
            checksumType = header[2];

            try {
                // rowCount is set before readRows because the parser reports to onRowsRead while
                // reading, and onRowsRead compares against rowCount.
                rowCount = parser.getRowCount();
                // onRowsRead fires from inside this call, so the enter-bootloader command goes out
                // before loadImage returns and before startUpdate registers statusReceiver.
                rows = parser.readRows();
            } catch (IndexOutOfBoundsException | NullPointerException | NumberFormatException ex) {
                Log.e("FirmwareUpdater", "Reader failed: ", ex);
                return false;
            }

            return true;

        } catch (IndexOutOfBoundsException | NullPointerException ex) {
            Log.e("FirmwareUpdater", "Reader failed: ", ex);
        }

        return false;
    }

    /**
     * Obtains the OTA service and characteristic and sets up the notifications.
     */
    private void initDevice() {
        synchronized (this) {
            // A second service discovery leaves the existing writer and notification setup in
            // place.
            if (writer != null) {
                return;
            }
            // OTA related service and characteristics
            service = gatt.getService(PrefStore.getUuid(context, R.string.uuid_ota));
            otaCharacteristic = service.getCharacteristic(PrefStore.getUuid
                    (context, R.string.uuid_ota_writer));

            // Get OTA characteristic to enable notification
            if ((otaCharacteristic.getProperties() & BluetoothGattCharacteristic
                    .PROPERTY_NOTIFY) > 0) {
                otaCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                UUID uuid = PrefStore.getUuid(context, R.string.uuid_client_characteristic_config);
                BluetoothGattDescriptor descriptor = otaCharacteristic.getDescriptor(uuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The write completes asynchronously; onDescriptorWrite then continues with the
                // MTU request that leads to startUpdate.
                gatt.writeDescriptor(descriptor);
                Log.v("FirmwareUpdater", "initDevice: Write notification descriptor");
                if (!gatt.setCharacteristicNotification(otaCharacteristic, true)) {
                    setState(State.CANCELED, 1.0f);
                    Log.e("FirmwareUpdater", "Could not activate notifications for OTA characteristic");
                    return;
                }
            }

            // The writer is created only when notification setup did not cancel, so a non-null
            // writer marks a device that is ready.
            writer = new OtaWriter(otaCharacteristic, gatt);
        }
    }

    /**
     * Iterates the rows to send the data to bootloader
     */
    private boolean sendRow(int row) {
        // The offset is persisted between calls, so a row split over several Send Data packets
        // resumes where the last packet stopped.
        int startPos = PrefStore.getInt(context, "PREF_PROGRAM_ROW_START_POS");

        FlashRow flashRow = rows.get(row);

        // Check for row number within start to end row number
        int rowNumber = RowChecksum.toRowNumber(Integer.parseInt
                (flashRow.rowAddress.substring(0, 4), 16));

        Log.v("FirmwareUpdater", "Row: " + row + " Start Pos: " + startPos + " mStartRow: "
                + startRow + " mEndRow: " + endRow + " Row No:" + rowNumber);

        Log.v("FirmwareUpdater", "Array id: " + flashRow.arrayId + " Shared Array id: " + PrefStore.getInt
                (context, "PREF_EXTRA_ARRAY_ID"));

        //Check if array ID is same as last row sent else send flash size
        if (flashRow.arrayId != PrefStore.getInt(context, "PREF_EXTRA_ARRAY_ID")) {
            PrefStore.putInt(context, "PREF_EXTRA_ARRAY_ID", flashRow.arrayId);
            byte[] arrayId = {(byte) flashRow.arrayId};

            writer.sendGetFlashSize(arrayId, checksumType, arrayId.length);

            PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "50");
            return true;
        }

        // Both bounds are inclusive.
        if (rowNumber >= startRow && rowNumber <= endRow) {

            // The remaining bytes decide the command. A 300-byte row goes out as 133 bytes of data
            // (offset 133), another 133 (offset 266), then a Program Row with the last 34 bytes.
            if (fitsInOneChunk(flashRow.dataLength - startPos)) {
                long rowLow = Long.parseLong(flashRow.rowAddress.substring
                        (0, 2), 16);

                long rowHigh = Long.parseLong
                        (flashRow.rowAddress.substring(2, 4), 16);


                // The array is sized by dataLength; if data holds fewer bytes than that, the loop
                // stops early and the remaining entries stay zero.
                byte[] dataToSend = new byte[flashRow.dataLength - startPos];
                for (int i = 0; i < dataToSend.length && startPos < flashRow
                        .data.length; i++, startPos++) {
                    dataToSend[i] = flashRow.data[startPos];
                }
                writer.sendProgramRow(rowLow, rowHigh, flashRow
                        .arrayId, dataToSend, checksumType);
                PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "57");

                // The offset is reset so the next row starts at byte 0.
                PrefStore.putInt(context, "PREF_PROGRAM_ROW_START_POS", 0);

                return true;
            } else {
                // Prepare the packet with all params and send byte array
                byte[] result = new byte[DATA_CHUNK_SIZE];
                for (int i = 0; i < result.length && startPos < flashRow.data.length; i++, startPos++) {
                    result[i] = flashRow.data[startPos];
                }

                writer.sendData(result, checksumType);

                // The "55" reply calls sendRow again for the same row with the offset saved below.
                PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "55");

                PrefStore.putInt(context, "PREF_PROGRAM_ROW_START_POS", startPos);
                return true;
            }
        } else {
            Log.e("FirmwareUpdater", "Message rows out of bound. startRow = " + startRow + "; " +
                    "row = " + rowNumber + "; endRow = " + endRow);
            // cancel runs and false is returned so the calling branch stops without touching
            // further state.
            cancel();
            return false;
        }
    }

    /**
     * Starts the update process by loading up the image file and registering the broadcast
     * receiver. An image that cannot be read cancels the update.
     */
    private boolean startUpdate() {
        // READING is set before the image is parsed because onRowsRead reports its progress under
        // this state.
        setState(State.READING, 0f);
        if (loadImage(firmwareFile)) {
            // Replies are only received after the image has loaded; the filter comes from
            // PrefStore.createIntentFilter.
            registerAppReceiver(statusReceiver, PrefStore.createIntentFilter());
        } else {
            setState(State.CANCELED, 1.0f);
            return false;
        }
        return true;
    }

    private boolean fitsInOneChunk(int chunkSize) {
        // The limit is inclusive: 133 remaining bytes fit in one chunk, 134 do not.
        return chunkSize <= DATA_CHUNK_SIZE;
    }

    /**
     * Registers a receiver that only accepts broadcasts from this application and the system.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 (TIRAMISU) and later take the export flag; earlier releases use the
        // two-argument overload without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Cancels the update: stops receiving status broadcasts, notifies the listener and disconnects.
     */
    public void cancel(){
        // This stops further forwarding and unregisters the status receiver. unregisterReceiver
        // throws IllegalArgumentException when the receiver is not registered, for example before
        // startUpdate or on a second call. The listener gets CANCELED directly, and the state
        // field is left unchanged; the disconnect reports CANCELED again through
        // onConnectionStateChange, which closes the client.
        cancelled = true;
        try{

            context.unregisterReceiver(statusReceiver);
        }catch(java.lang.IllegalArgumentException e){
            Log.e("FirmwareUpdater", "cancel: ", e);
        }
        // The listener is called without a null check, so setListener must have been given a
        // listener before cancel.
        listener.onProgress(State.CANCELED,0f);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public void onRowsRead(int count) {
        // Update progress every 50 rows
        if (rowCount > 0 && count > 0 && count % 50 == 0) {
            float progress = (float) count / rowCount;
            setState(State.READING, progress);
        }

        // Once the whole image has been read, enter the bootloader
        if (rowCount == count && otaCharacteristic != null) {
            setState(State.READING,1.0f);

            // Row number, chunk offset and array id are reset so the state machine begins with the
            // first row, and "56" tells statusReceiver to expect the enter-bootloader reply.
            PrefStore.putString(context, "PREF_BOOTLOADER_STATE", "56");
            PrefStore.putInt(context, "PREF_PROGRAM_ROW_NO", 0);
            PrefStore.putInt(context, "PREF_PROGRAM_ROW_START_POS", 0);
            PrefStore.putInt(context, "PREF_EXTRA_ARRAY_ID", 0);
            writer.sendEnterBootloader(checksumType);
        }
    }

    /**
     * A listener set after the update has begun is told the current state and progress at once.
     */
    public void setListener(ProgressListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            listener.onProgress(this.state, this.progress);
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final
    BluetoothGattCharacteristic characteristic) {
        // Notifications from the device feed the same broadcast path as successful reads.
        broadcastCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final
    BluetoothGattCharacteristic characteristic, final int status) {
        // Failed reads are dropped and not forwarded.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastCharacteristic(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int
            newState) {
        // Discover services only while the OTA writer is not set up yet
        if (newState == BluetoothProfile.STATE_CONNECTED && writer == null) {
            refreshGatt(gatt);
            // Each connection schedules a new Timer, whose thread runs the task after 500 ms,
            // following the cache refresh.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // High connection priority applies on Android 5.0 (LOLLIPOP) and later
                        // only.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    gatt.discoverServices();
                }
            }, 500);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("FirmwareUpdater", "Disconnected from GATT server for device: " + this.gatt
                    .getDevice());
            // This releases the client and both receivers. The final state is DONE only if the
            // writer reports completion, otherwise CANCELED, and setState keeps an earlier DONE.
            gatt.close();
            this.gatt = null;
            context.unregisterReceiver(dataReceiver);
            try {
                context.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered by cancel, or never registered because the image did not load
            }
            setState(writer != null && writer.isCompleted() ? State.DONE : State.CANCELED, 1.0f);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        // Only a successful write of the client characteristic configuration descriptor continues
        // the setup.
        UUID uuid = PrefStore.getUuid(context, R.string.uuid_client_characteristic_config);

        if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(uuid)) {
            // Once startUpdate has moved the state to READING, later descriptor writes do nothing.
            if (state == State.CONNECTING) {

                Log.d("FirmwareUpdater", "onDescriptorWrite: sset MTU size next");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // When the MTU request is accepted, the real onMtuChanged callback continues
                    // the setup, so this method returns.
                    if(this.gatt.requestMtu(512)) {
                        return;
                    }
                }
                // Before Android 5.0, or when the request is refused, onMtuChanged is called
                // directly; its arguments are only logged.
                onMtuChanged(null, 0, 0);
            }

        }
    }

    /**
     * Set true in the constructor and cleared by the first onMtuChanged call.
     */
    private boolean mtuPending;

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d("FirmwareUpdater", "onMtuChanged() called with: gatt = [" + gatt + "], mtu = [" + mtu + "], status = [" + status + "]");
        // Any later MTU callback, including one after the direct call above, is ignored, so
        // startUpdate runs once.
        if(!mtuPending)
            return;

        mtuPending = false;

        // The result is not used here; a failed image load has already set CANCELED inside
        // startUpdate.
        startUpdate();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is only logged; nothing retries it and the state stays CONNECTING.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            initDevice();
        } else {
            Log.w("FirmwareUpdater", "onServicesDiscovered received: " + status);
        }
    }

    /**
     * These are the actions for which broadcasts are issued
     */
    public enum BroadcastAction {
        /**
         * Each constant maps to one action string in actionFor.
         */
        GATT_CONNECTED, GATT_CONNECTING, GATT_DISCONNECTED, GATT_DISCONNECTED_CAROUSEL,
        GATT_SERVICES_DISCOVERED, DATA_AVAILABLE, OTA_DATA_AVAILABLE, GATT_DISCONNECTED_OTA,
        GATT_CONNECT_OTA, GATT_SERVICES_DISCOVERED_OTA, GATT_CHARACTERISTIC_ERROR, GATT_SERVICE_DISCOVERY_UNSUCCESSFUL,
        PAIR_REQUEST, WRITE_COMPLETED, WRITE_FAILED, WRITE_SUCCESS, OTA_STATUS
    }

    /**
     * The various states the updater goes through
     */
    public enum State {
        /**
         * The order is significant: setState rejects any state with a lower ordinal, and
         * statusReceiver ignores replies from CANCELED onward.
         */
        CONNECTING, READING, WRITING, CANCELED, DONE
    }

    /**
     * This listener waits for state changes or progress in {@code FirmwareUpdater}
     */
    public interface ProgressListener {
        /**
         * Called whenever the state or progress change
         *
         * @param state    The new {@link com.velraria.bluetooth.ota.FirmwareUpdater.State}
         * @param progress The progress, only relevant when it is in
         *                 {@link com.velraria.bluetooth.ota.FirmwareUpdater.State#READING} or
         *                 {@link com.velraria.bluetooth.ota.FirmwareUpdater.State#WRITING}
         */
        void onProgress(State state, float progress);
    }
}
