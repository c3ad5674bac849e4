package com.velraria.bluetooth.ota.common.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the firmware update's progress in shared preferences and gives the UUIDs and intent filter
 * it uses.
 */
public class PrefStore {
    private static final String PREFERENCES_NAME = "ota_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored string, or an empty string when none is stored.
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns the stored number, or 0 when none is stored.
     */
    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Reads a UUID from a string resource.
     */
    public static UUID getUuid(Context context, int resId) {
        return UUID.fromString(context.getString(resId));
    }

    /**
     * Matches the bootloader status broadcast and bond state changes.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bluetooth.le.ACTION_OTA_STATUS");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return filter;
    }
}
