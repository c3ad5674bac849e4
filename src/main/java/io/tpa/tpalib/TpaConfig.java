package io.tpa.tpalib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import io.tpa.tpalib.crash.CrashPromptMode;
import io.tpa.tpalib.crash.TpaSettings;

/**
 * The settings the library runs with: the app's CrashConfig, given once at start through init.
 * Until then the Builder defaults apply.
 */
public class TpaConfig {

    private static CrashConfig config = new CrashConfig.Builder(null, null).build();

    /**
     * Must run before CrashManager.initialize and ScreenshotCapture.init, which read these
     * settings. Also takes the app's version name for TpaSettings.version.
     */
    public static void init(Context context, CrashConfig crashConfig) {
        config = crashConfig;
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            TpaSettings.version = versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TpaSettings.version = "";
        }
    }

    public static boolean isVerbose() {
        return config.isVerbose();
    }

    /** The session log follows the verbose setting. */
    public static boolean isDebug() {
        return config.isVerbose();
    }

    public static boolean isEnabled() {
        return config.isEnabled();
    }

    /** Activity lifecycle callbacks exist from Ice Cream Sandwich on. */
    public static boolean isLifecycleEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** The LogManager.LogDestination name chosen with Builder.setSendType. */
    public static String getLogTarget() {
        return config.getSendTypeName();
    }

    /** Never null: a config without a prompt mode runs SILENT, the Builder's default. */
    public static CrashPromptMode getPromptMode() {
        return config.getPromptMode() == null ? CrashPromptMode.SILENT : config.getPromptMode();
    }

    /** Where the reports are sent. */
    public static String getUrl() {
        return config.getUrl();
    }

    public static int getTimeoutSeconds() {
        return config.getTimeoutSeconds();
    }
}
