/*
 * Splits a log payload into 20-byte LogEntry records. The first byte is a flag byte whose low four
 * bits give the number of records that follow, so there are at most 15.
 */
package uk.co.alverix.lys.connection.device.response;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogDataV2Response {
    private final int count;
    private List<LogEntry> entries;

    public LogDataV2Response(byte[] data) {
        entries = new ArrayList<>();
        byte payloadFlags = data[0];
        count = payloadFlags & 0xF;
        Log.d("LYSLogDataV2Response", "Flags: " + String.format("%8s", Integer.toBinaryString(payloadFlags & 0xFF)).replace(' ', '0') +
                    " sequence: " + ((payloadFlags>>4) & 0x7) + " count: " + count);

        for (int entry = 0; entry < count; entry++) {
            // Entry n takes bytes 20n+1 to 20n+20. copyOfRange pads with zeros when the payload is
            // too short, and throws when the start index is past the end.
            entries.add(new LogEntry(Arrays.copyOfRange(data,entry*20 + 1,entry*20 + 1 + 20))) ;
        }
    }

    public int getCount() {
        return count;
    }

    public List<LogEntry> getEntries() {
        return entries;
    }
}
