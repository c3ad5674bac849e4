/*
 * Serializes message fields into an OutputStream in the protocol buffers wire format, and computes
 * how many bytes each field would take without writing it. Messages call the write methods from
 * writeTo and the static compute methods when working out their size. writeMessage joins the two:
 * it writes a nested message's size as a length prefix, then the message's fields.
 */
package io.tpa.tpalib.protocol.wire;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes fields in the protocol buffers wire format: each field starts with a varint tag
 * (field number << 3 | wire type), varints take 7 bits per byte with the high bit set on all but
 * the last byte, strings, bytes and messages are length-delimited and doubles are 8 bytes, little
 * endian.
 */
public class CodedOutput {

    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_FIXED64 = 1;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final OutputStream out;

    public CodedOutput(OutputStream out) {
        this.out = out;
    }

    public void writeMessage(int fieldNumber, MessageBase value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        // The length prefix must come before the body and must equal the bytes writeTo then
        // produces, or a reader would split fields in the wrong place.
        writeRawVarint(value.computeCachedSize());
        value.writeTo(this);
    }

    public void writeString(int fieldNumber, String value) throws IOException {
        // The length counts UTF-8 bytes, not chars, so "é" writes a length of 2.
        writeBytes(fieldNumber, value.getBytes(UTF_8));
    }

    public void writeBytes(int fieldNumber, byte[] value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        writeRawVarint(value.length);
        out.write(value);
    }

    public void writeDouble(int fieldNumber, double value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_FIXED64);
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) {
            // The lowest byte goes first: i = 0 takes bits 0 to 7 and i = 7 takes bits 56 to 63.
            // write keeps only the low 8 bits of the int.
            out.write((int) (bits >>> (8 * i)) & 0xFF);
        }
    }

    public void writeInt64(int fieldNumber, long value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeRawVarint(value);
    }

    public static int computeMessageSize(int fieldNumber, MessageBase value) {
        int size = value.computeCachedSize();
        return computeTagSize(fieldNumber) + computeVarintSize(size) + size;
    }

    public static int computeStringSize(int fieldNumber, String value) {
        int length = value.getBytes(UTF_8).length;
        return computeTagSize(fieldNumber) + computeVarintSize(length) + length;
    }

    public static int computeBytesSize(int fieldNumber, byte[] value) {
        return computeTagSize(fieldNumber) + computeVarintSize(value.length) + value.length;
    }

    public static int computeDoubleSize(int fieldNumber, double value) {
        return computeTagSize(fieldNumber) + 8;
    }

    public static int computeInt64Size(int fieldNumber, long value) {
        return computeTagSize(fieldNumber) + computeVarintSize(value);
    }

    private void writeTag(int fieldNumber, int wireType) throws IOException {
        // Field 1 with wire type 2 gives (1 << 3) | 2 = 10, one byte 0x0A.
        writeRawVarint((fieldNumber << 3) | wireType);
    }

    /** A negative value is written as its 64-bit two's complement, so it takes 10 bytes. */
    private void writeRawVarint(long value) throws IOException {
        // For 300, the first byte is (300 & 0x7F) | 0x80 = 0xAC. Then 300 >>> 7 = 2 ends the loop
        // and is written as 0x02.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static int computeTagSize(int fieldNumber) {
        // The wire type is left out because it only fills the low three bits, so it never changes
        // the varint's length.
        return computeVarintSize(fieldNumber << 3);
    }

    private static int computeVarintSize(long value) {
        int size = 1;
        // Counts the same 7-bit groups that writeRawVarint writes. The unsigned shift reaches
        // zero, so a negative value counts 10.
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
