/*
 * Stand-in for com.e.a.ac, the logger of a BLE library that no registry serves. The manager k
 * writes its messages through it; BleSensor hands in one that forwards to AppLogger.
 */
package com.e.a;

public interface ac {

    /**
     * Debug message
     */
    void a(String tag, String message);

    /**
     * Info message
     */
    void b(String tag, String message);

    /**
     * Warning
     */
    void c(String tag, String message);

    /**
     * Error
     */
    void d(String tag, String message);
}
