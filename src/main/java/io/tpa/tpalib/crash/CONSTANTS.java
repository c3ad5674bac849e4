package io.tpa.tpalib.crash;

/**
 * Values shared across the library.
 */
public class CONSTANTS {

    /** The app's private files directory, where stack traces and the installation id are kept. */
    public static String DIR = null;

    public static final String LOG_TAG = "TpaLib";
}
