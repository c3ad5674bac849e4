/*
 * Checks the message encoder both ways round: it builds one payload of each nested kind, writes
 * it, and compares the bytes against the computed size and against fixed expected encodings. The
 * first test holds the rule that a message's length prefix comes from computeMessageSize, so
 * sizing and writing must agree on every field. The second pins exact output for two small
 * messages, written through the bytes helper without any outer tag or length.
 */
package io.tpa.tpalib.protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import io.tpa.tpalib.protocol.wire.CodedOutput;
import io.tpa.tpalib.protocol.wire.MessageBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProtoMessagesTest {

    /** Length prefixes come from the computed sizes: they must match the bytes written. */
    @Test
    public void computedSizesMatchBytesWritten() throws IOException {
        ProtoMessages.KeyValue entry = new ProtoMessages.KeyValue();
        // "ä" takes two bytes in UTF-8 and the 200 x's one each, so the value is 202 bytes for 201
        // chars; sizing by chars would come out one short.
        entry.value = "ä" + new String(new char[200]).replace('\0', 'x');
        ProtoMessages.Chunk chunk = new ProtoMessages.Chunk();
        chunk.data = new byte[]{1, 2, 3};
        ProtoMessages.Report report = new ProtoMessages.Report();
        report.name = "crash";
        // The null between the two entries checks that the sizer and the writer treat a missing
        // repeated element the same way.
        report.entries = new ProtoMessages.KeyValue[]{entry, null, entry};
        report.chunks = new ProtoMessages.Chunk[]{chunk};
        ProtoMessages.EventBatch events = new ProtoMessages.EventBatch();
        events.name = "e";
        events.version = "";
        // A negative timestamp, an empty version and -0.0 below are edge values where a sizer
        // could disagree with the writer.
        events.timestamp = -1L;
        ProtoMessages.Tag tag = new ProtoMessages.Tag();
        tag.name = "t";
        ProtoMessages.LogPayload payload = new ProtoMessages.LogPayload();
        payload.report = report;
        payload.heartbeat = new ProtoMessages.Heartbeat();
        payload.events = events;
        payload.tag = tag;
        payload.sampleRate = -0.0;
        payload.locale = "en_GB";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CodedOutput(out).writeMessage(1, payload);
        byte[] bytes = out.toByteArray();
        // The bytes here include the outer tag and length that writeMessage adds for field 1.
        assertEquals(bytes.length, CodedOutput.computeMessageSize(1, payload));
        // Reads a two-byte length after a one-byte tag, so the written length must equal
        // everything after those first three bytes; two entries over 202 bytes each push the
        // length above 127 and into the second byte.
        assertEquals(bytes.length - 3, bytes[1] & 0x7F | (bytes[2] & 0x7F) << 7);
    }

    /** Known encodings: an empty key is still written, a heartbeat is tag and zero length. */
    @Test
    public void fieldsAreWrittenInTheWireFormat() throws IOException {
        ProtoMessages.KeyValue keyValue = new ProtoMessages.KeyValue();
        keyValue.value = "v";
        assertArrayEquals(new byte[]{0x0a, 0x00, 0x12, 0x01, 'v'}, bytes(keyValue));

        ProtoMessages.LogPayload payload = new ProtoMessages.LogPayload();
        payload.heartbeat = new ProtoMessages.Heartbeat();
        payload.sampleRate = 1.0;
        // Eleven bytes: two for the empty heartbeat, then one for the tag and eight for the
        // double.
        assertArrayEquals(new byte[]{0x1a, 0x00, 0x41, 0, 0, 0, 0, 0, 0, (byte) 0xf0, 0x3f}, bytes(payload));
    }

    /**
     * Writes only the message body through writeTo, with no tag or length in front, unlike
     * writeMessage in the first test.
     */
    private static byte[] bytes(MessageBase message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(new CodedOutput(out));
        return out.toByteArray();
    }
}
