/*
 * Builds four device properties, each a key with a string value taken from android.os.Build.
 */
package io.tpa.tpalib.remote;

import android.os.Build;

import io.tpa.tpalib.protocol.ProtoMessages;

/**
 * The device facts sent with a session batch and with crash reports.
 */
public class DeviceProfile {

    public static ProtoMessages.KeyValue[] getProperties() {
        return new ProtoMessages.KeyValue[]{
                property("manufacturer", Build.MANUFACTURER),
                property("model", Build.MODEL),
                property("os_version", Build.VERSION.RELEASE),
                property("sdk_int", String.valueOf(Build.VERSION.SDK_INT))
        };
    }

    private static ProtoMessages.KeyValue property(String key, String value) {
        ProtoMessages.KeyValue keyValue = new ProtoMessages.KeyValue();
        keyValue.key = key;
        // Build fields can be null, and null becomes the empty string, so each of the four
        // properties carries a value.
        keyValue.value = value == null ? "" : value;
        return keyValue;
    }
}
