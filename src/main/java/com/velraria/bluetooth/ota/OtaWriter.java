package com.velraria.bluetooth.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.velraria.bluetooth.ota.common.util.RowChecksum;

/**
 * Writes bootloader commands to the OTA characteristic. Each command goes in one packet: start byte
 * 0x01, command, data length (2 bytes, low first), data, checksum (2 bytes, low first) and end byte
 * 0x17. The checksum covers everything before it and is of the image's checksum type: "00" is the
 * two's complement of the sum of the bytes, "01" is a CRC-16.
 */
public class OtaWriter {
    private static final int START_OF_PACKET = 0x01;
    private static final int END_OF_PACKET = 0x17;

    private static final int COMMAND_VERIFY_CHECKSUM = 0x31;
    private static final int COMMAND_GET_FLASH_SIZE = 0x32;
    private static final int COMMAND_SEND_DATA = 0x37;
    private static final int COMMAND_ENTER_BOOTLOADER = 0x38;
    private static final int COMMAND_PROGRAM_ROW = 0x39;
    private static final int COMMAND_VERIFY_ROW = 0x3A;
    private static final int COMMAND_EXIT_BOOTLOADER = 0x3B;

    private static final String CHECKSUM_TYPE_CRC = "01";

    private final BluetoothGattCharacteristic characteristic;
    private final BluetoothGatt gatt;
    /**
     * Set once the exit command is sent: the device then restarts into the new firmware.
     */
    private boolean completed;

    public OtaWriter(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        this.characteristic = characteristic;
        this.gatt = gatt;
    }

    public void sendEnterBootloader(String checksumType) {
        send(COMMAND_ENTER_BOOTLOADER, new byte[0], checksumType);
    }

    /**
     * Asks for the first and last row of the flash array whose id is the first byte of data.
     */
    public void sendGetFlashSize(byte[] data, String checksumType, int dataLength) {
        byte[] payload = new byte[dataLength];
        System.arraycopy(data, 0, payload, 0, dataLength);
        send(COMMAND_GET_FLASH_SIZE, payload, checksumType);
    }

    /**
     * Sends part of a row; the device keeps it until the program row command.
     */
    public void sendData(byte[] data, String checksumType) {
        send(COMMAND_SEND_DATA, data, checksumType);
    }

    /**
     * Sends the rest of a row and has the device write it to flash.
     *
     * @param rowLow  Low byte of the row number
     * @param rowHigh High byte of the row number
     */
    public void sendProgramRow(long rowLow, long rowHigh, int arrayId, byte[] data, String checksumType) {
        byte[] payload = new byte[3 + data.length];
        payload[0] = (byte) arrayId;
        payload[1] = (byte) rowLow;
        payload[2] = (byte) rowHigh;
        System.arraycopy(data, 0, payload, 3, data.length);
        send(COMMAND_PROGRAM_ROW, payload, checksumType);
    }

    /**
     * Asks for the checksum of a row as written to flash.
     *
     * @param rowLow  Low byte of the row number
     * @param rowHigh High byte of the row number
     */
    public void sendVerifyRow(long rowLow, long rowHigh, FlashRow row, String checksumType) {
        send(COMMAND_VERIFY_ROW, new byte[]{(byte) row.arrayId, (byte) rowLow, (byte) rowHigh},
                checksumType);
    }

    /**
     * Asks whether the application in flash has a valid checksum.
     */
    public void sendVerifyChecksum(String checksumType) {
        send(COMMAND_VERIFY_CHECKSUM, new byte[0], checksumType);
    }

    public void sendExitBootloader(String checksumType) {
        completed = true;
        send(COMMAND_EXIT_BOOTLOADER, new byte[0], checksumType);
    }

    public boolean isCompleted() {
        return completed;
    }

    private void send(int command, byte[] data, String checksumType) {
        byte[] packet = new byte[data.length + 7];
        packet[0] = START_OF_PACKET;
        packet[1] = (byte) command;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, packet, 4, data.length);

        int end = data.length + 4;
        int checksum = CHECKSUM_TYPE_CRC.equals(checksumType) ? crc16(end, packet)
                : (1 + ~RowChecksum.checksum(end, packet)) & 0xFFFF;
        packet[end] = (byte) checksum;
        packet[end + 1] = (byte) (checksum >> 8);
        packet[end + 2] = END_OF_PACKET;

        characteristic.setValue(packet);
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.e("OtaWriter", "Could not write command " + command);
        }
    }

    /**
     * CRC-16-CCITT, bits taken lowest first, starting from 0xFFFF and inverted at the end.
     */
    private static int crc16(int length, byte[] bytes) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
