package io.tpa.tpalib.protocol.wire;

/**
 * Default values shared by the generated messages.
 */
public final class ProtoDefaults {

    /** The default of every bytes field. Messages compare against it with Arrays.equals. */
    public static final byte[] EMPTY_BYTES = new byte[0];
}
