/*
 * Stores the user's wake and bed times as slot counts in a private shared preferences file and
 * converts slots to minutes and seconds after midnight. Every read and write goes through
 * getPreferences, which needs LYSApplication.onCreate to have set the context first. The setters
 * take slot counts, not seconds, so a caller holding seconds converts them with secondsToSlots
 * before storing.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.alverix.lys.utils.LYSApplication;

/**
 * The user's usual wake and bed times, kept in shared preferences as 10-minute slots of the day
 * (144 slots a day). Defaults are 07:00 (slot 42) and 23:00 (slot 138).
 */
public class SleepTimePrefs {

    private static final String PREFERENCES_NAME = "sleepTimePreferences";
    private static final String KEY_WAKE_SLOTS = "wakeSlots";
    private static final String KEY_BED_SLOTS = "bedSlots";
    /**
     * In seconds the defaults are 42 × 600 = 25200 and 138 × 600 = 82800.
     */
    private static final int DEFAULT_WAKE_SLOTS = 42;
    private static final int DEFAULT_BED_SLOTS = 138;
    private static final int MINUTES_PER_SLOT = 10;
    private static final int SECONDS_PER_SLOT = MINUTES_PER_SLOT * 60;

    private static SharedPreferences getPreferences() {
        return LYSApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getWakeSlots() {
        return getPreferences().getInt(KEY_WAKE_SLOTS, DEFAULT_WAKE_SLOTS);
    }

    public static int getBedSlots() {
        return getPreferences().getInt(KEY_BED_SLOTS, DEFAULT_BED_SLOTS);
    }

    public static int getWakeMinutes() {
        return slotsToMinutes(getWakeSlots());
    }

    public static int getBedMinutes() {
        return slotsToMinutes(getBedSlots());
    }

    /**
     * Wake time as seconds after midnight.
     */
    public static int getWakeTime() {
        return slotsToSeconds(getWakeSlots());
    }

    /**
     * Bed time as seconds after midnight.
     */
    public static int getBedTime() {
        return slotsToSeconds(getBedSlots());
    }

    /**
     * The value is stored as given, with no range check; apply writes in the background, but later
     * getters in the same process already see the new value.
     */
    public static void setWakeTime(int slots) {
        getPreferences().edit().putInt(KEY_WAKE_SLOTS, slots).apply();
    }

    public static void setBedTime(int slots) {
        getPreferences().edit().putInt(KEY_BED_SLOTS, slots).apply();
    }

    /**
     * Drops both stored times, so the defaults apply again.
     */
    public static void resetTimes() {
        getPreferences().edit().remove(KEY_WAKE_SLOTS).remove(KEY_BED_SLOTS).apply();
    }

    public static int slotsToMinutes(int slots) {
        return slots * MINUTES_PER_SLOT;
    }

    public static int slotsToSeconds(int slots) {
        return slots * SECONDS_PER_SLOT;
    }

    /**
     * Integer division truncates: 25799 seconds / 600 gives slot 42, the same as 25200 seconds.
     */
    public static int secondsToSlots(int seconds) {
        return seconds / SECONDS_PER_SLOT;
    }

    /**
     * A null slotIndex throws NullPointerException on unboxing.
     */
    public static int slotIndexToMinutes(Integer slotIndex) {
        return slotIndex * MINUTES_PER_SLOT;
    }
}
