package com.velraria.bluetooth.ota.common.util;

/**
 * Arithmetic on flash row values.
 */
public class RowChecksum {

    /**
     * Adds up the first {@code length} bytes of {@code bytes}, each taken as unsigned.
     */
    public static int checksum(int length, byte[] bytes) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }

    /**
     * Swaps the two bytes of a 16-bit value, turning a row number written low byte first into its
     * value. For example, 0x1200 gives 0x0012.
     */
    public static int toRowNumber(int value) {
        return ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
    }
}
