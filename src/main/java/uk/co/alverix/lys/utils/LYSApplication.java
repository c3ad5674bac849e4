package uk.co.alverix.lys.utils;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;
import io.tpa.tpalib.CrashConfig;
import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.crash.CrashManager;
import io.tpa.tpalib.feedback.ScreenshotCapture;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.connection.BleSensor;
import uk.co.alverix.lys.connection.DeviceConnection;
import uk.co.alverix.lys.connection.NoOpDeviceConnection;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.storage.realm.RealmRepository;
import uk.co.alverix.lys.upload.ObservableDataStore;

/**
 * Holds what every screen shares: the application context, the data store and the connection to
 * the sensor. The connection is a BleSensor in the LYS variant and a NoOpDeviceConnection in the
 * demo.
 */
public class LYSApplication extends Application {

    private static Context context;
    private static ObservableDataStore dataStore;
    private static DeviceConnection deviceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: static initialisers of other classes read it.
        context = getApplicationContext();

        // Crash reports, shake-to-feedback and the log session go to the report server.
        CrashConfig crashConfig = new CrashConfig.Builder(getString(R.string.crash_report_url), null)
                .setEnabled(true)
                .build();
        TpaConfig.init(this, crashConfig);
        CrashManager.initialize(this, null);
        ScreenshotCapture.init(this, crashConfig);

        Realm.init(this);
        dataStore = new ObservableDataStore(new RealmRepository());
        setSensorMode(dataStore.getSettings().getAppVariant());
    }

    public static Context getContext() {
        return context;
    }

    public static ObservableDataStore getDataStore() {
        return dataStore;
    }

    public static DeviceConnection getDeviceConnection() {
        return deviceConnection;
    }

    public static DeviceConnection getSensor() {
        return deviceConnection;
    }

    /**
     * Replaces the connection with the one the variant uses and stores the variant in the
     * settings.
     */
    public static void setSensorMode(Settings.AppVariant appVariant) {
        if (appVariant == Settings.AppVariant.LYS) {
            deviceConnection = new BleSensor(context, dataStore);
        } else {
            deviceConnection = new NoOpDeviceConnection();
        }

        Settings settings = dataStore.getSettings();
        settings.setAppVariant(appVariant);
        dataStore.saveSettings(settings);
    }

    public static boolean isLightDietEnabled() {
        return context.getResources().getBoolean(R.bool.light_diet_enabled);
    }

    public static boolean isSyncEnabled() {
        return context.getResources().getBoolean(R.bool.sync_enabled);
    }
}
