/*
 * Reads a log count from the first two bytes of a payload, little-endian.
 */
package uk.co.alverix.lys.connection.device.response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import uk.co.alverix.lys.utils.AppLogger;

public class LogCountResponse {

    private final int count;

    public LogCountResponse(byte[] data) {
        ByteBuffer buff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The mask makes the short unsigned, so bytes FF FF give 65535 rather than -1.
        this.count = buff.getShort() & 0xffff;
        AppLogger.logDebug("LYSLogDataCountResponse", "count=" + count);
    }

    public int getCount() {
        return count;
    }
}
