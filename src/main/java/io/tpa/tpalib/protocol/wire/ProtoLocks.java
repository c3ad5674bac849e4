package io.tpa.tpalib.protocol.wire;

/**
 * Lock shared by the messages' lazily created empty arrays.
 */
public final class ProtoLocks {

    public static final Object LOCK = new Object();
}
