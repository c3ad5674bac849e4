package io.tpa.tpalib.protocol.wire;

import java.io.IOException;

/**
 * Base of every protocol message. Subclasses write their fields and add their sizes, then call
 * the base versions, which contribute nothing.
 */
public abstract class MessageBase {

    /** Size of the message as last computed, -1 until then. */
    protected int cachedSize = -1;

    public void writeTo(CodedOutput output) throws IOException {
    }

    protected int getSerializedSize() {
        return 0;
    }

    /**
     * Computes the size and keeps it in cachedSize, so writing the length prefix and then the
     * message does not compute it twice.
     */
    int computeCachedSize() {
        cachedSize = getSerializedSize();
        return cachedSize;
    }
}
