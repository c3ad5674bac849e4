package com.velraria.bluetooth.ota;

/**
 * One row of a firmware image, as read from a line of the .cyacd file.
 */
public class FlashRow {
    /**
     * The flash array the row belongs to.
     */
    public int arrayId;
    /**
     * The row number as four hex digits, low byte first. For example, row 18 (0x0012) is "1200".
     */
    public String rowAddress;
    public int dataLength;
    public byte[] data;
    /**
     * The checksum byte at the end of the line.
     */
    public int checksum;
}
