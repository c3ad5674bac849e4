/*
 * Turns four-hex-digit Bluetooth short codes into full 128-bit UUIDs for one service and one
 * characteristic.
 */
package uk.co.alverix.lys.helpers;

import java.util.UUID;

public class BluetoothUuids {
    private static final String BLUETOOTH_BASE_UUID = "00000000-0000-1000-8000-00805F9B34FB";

    public final static UUID SERVICE_UUID = buildBaseUuid("180A");

    public final static UUID CHARACTERISTIC_UUID = buildBaseUuid("2A28");

    /**
     * Keeps the first four characters and everything from index 8 onward, so "180A" gives
     * 0000180A-0000-1000-8000-00805F9B34FB.
     */
    private static UUID buildBaseUuid(String shortCode) {
        return UUID.fromString(BLUETOOTH_BASE_UUID.substring(0,4)
                + shortCode + BLUETOOTH_BASE_UUID.substring(8));
    }
}
