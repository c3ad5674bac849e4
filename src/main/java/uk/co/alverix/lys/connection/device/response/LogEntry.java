/*
 * Decodes a 20-byte record into five signed 32-bit little-endian integers, one for each four-byte
 * group in order. SleepRecord then maps these integers onto its fields.
 */
package uk.co.alverix.lys.connection.device.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LogEntry {
    private final int firstValue;
    private final int secondValue;
    private final int thirdValue;
    private final int fourthValue;
    private final int fifthValue;

    public LogEntry(byte[] data) {
        // Each group is copied into its own four-byte buffer, so only bytes 0 to 19 are read. A
        // shorter array throws ArrayIndexOutOfBoundsException, and extra bytes are ignored; bytes
        // 01 00 00 00 give 1.
        ByteBuffer buff = ByteBuffer.wrap(new byte[] {data[0],data[1],data[2],data[3]}).order(ByteOrder.LITTLE_ENDIAN);
        firstValue = buff.getInt();
        buff = ByteBuffer.wrap(new byte[] {data[4],data[5],data[6],data[7]}).order(ByteOrder.LITTLE_ENDIAN);
        secondValue = buff.getInt();
        buff = ByteBuffer.wrap(new byte[] {data[8],data[9],data[10],data[11]}).order(ByteOrder.LITTLE_ENDIAN);
        thirdValue = buff.getInt();
        buff = ByteBuffer.wrap(new byte[] {data[12],data[13],data[14],data[15]}).order(ByteOrder.LITTLE_ENDIAN);
        fourthValue = buff.getInt();
        buff = ByteBuffer.wrap(new byte[] {data[16],data[17],data[18],data[19]}).order(ByteOrder.LITTLE_ENDIAN);
        fifthValue = buff.getInt();
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    public int getThirdValue() {
        return thirdValue;
    }

    public int getFourthValue() {
        return fourthValue;
    }

    public int getFifthValue() {
        return fifthValue;
    }
}
