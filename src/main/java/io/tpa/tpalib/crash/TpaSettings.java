package io.tpa.tpalib.crash;

/**
 * Facts about the app that every report carries.
 */
public class TpaSettings {

    /** The app's version name, set by TpaConfig.init. */
    public static String version = "";
}
