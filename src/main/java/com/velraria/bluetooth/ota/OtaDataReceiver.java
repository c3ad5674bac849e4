package com.velraria.bluetooth.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velraria.bluetooth.ota.common.util.PrefStore;

/**
 * Turns the bootloader's reply packets, forwarded by FirmwareUpdater from the OTA characteristic,
 * into the status broadcast that FirmwareUpdater's state machine reads. A reply packet is start
 * byte 0x01, status, data length (2 bytes, low first), data, checksum (2 bytes) and end byte 0x17.
 * What the data holds depends on the command it answers, which is the one stored in
 * PREF_BOOTLOADER_STATE. Status values are given as two hex digits, "00" being success.
 */
public class OtaDataReceiver extends BroadcastReceiver {
    private static final String EXTRA_PREFIX = "com.cypress.cysmart.backgroundservices.";

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] reply = intent.getByteArrayExtra(EXTRA_PREFIX + "EXTRA_BYTE_VALUE");
        int status = reply[1] & 0xFF;
        boolean success = status == 0;

        Intent statusIntent = new Intent("com.example.bluetooth.le.ACTION_OTA_STATUS");
        switch (PrefStore.getString(context, "PREF_BOOTLOADER_STATE")) {
            case "56":
                // Enter bootloader: silicon id (4 bytes, low first) and silicon revision
                if (success) {
                    long siliconId = (reply[4] & 0xFF) | (reply[5] & 0xFF) << 8
                            | (reply[6] & 0xFF) << 16 | (long) (reply[7] & 0xFF) << 24;
                    statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_SILICON_ID", String.format("%08x", siliconId));
                    statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_SILICON_REV", hex(reply[8]));
                }
                break;
            case "50":
                // Get flash size: first and last row (2 bytes each, low first), as decimal numbers
                if (success) {
                    int startRow = (reply[4] & 0xFF) | (reply[5] & 0xFF) << 8;
                    int endRow = (reply[6] & 0xFF) | (reply[7] & 0xFF) << 8;
                    statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_START_ROW", String.valueOf(startRow));
                    statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_END_ROW", String.valueOf(endRow));
                }
                break;
            case "55":
                statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_SEND_DATA_ROW_STATUS", hex(status));
                break;
            case "57":
                statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_PROGRAM_ROW_STATUS", hex(status));
                break;
            case "58":
                // Verify row: the checksum of the row in flash (1 byte)
                statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_VERIFY_ROW_STATUS", hex(status));
                if (success) {
                    statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_VERIFY_ROW_CHECKSUM", hex(reply[4]));
                }
                break;
            case "49":
                // Verify checksum: 1 byte, not zero when the application's checksum is valid
                if (success) {
                    statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_VERIFY_CHECKSUM_STATUS", hex(reply[4]));
                }
                break;
            case "59":
                statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_VERIFY_EXIT_BOOTLOADER", hex(status));
                break;
            default:
                // No command is waiting for a reply
                return;
        }
        if (!success) {
            statusIntent.putExtra(EXTRA_PREFIX + "EXTRA_ERROR_OTA", hex(status));
        }
        context.sendBroadcast(statusIntent);
    }

    private static String hex(int value) {
        return String.format("%02x", value & 0xFF);
    }
}
