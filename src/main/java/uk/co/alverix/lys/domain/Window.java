/*
 * Lists three window kinds, each with an int code, and maps codes back through a lookup that is
 * filled once when the enum loads.
 */
package uk.co.alverix.lys.domain;

import android.util.SparseArray;

public enum Window {

    NOW(0),

    DAY(1),

    LIGHT_DIET(2);

    private int value;

    private static SparseArray<Window> valueLookup = new SparseArray<>(3);

    static {

        for (Window window : Window.values()) {

            valueLookup.put(window.value, window);

        }

    }

    Window(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static Window fromValue(int value) {
        // Any code other than 0, 1 or 2 returns null.
        return valueLookup.get(value);
    }

}
