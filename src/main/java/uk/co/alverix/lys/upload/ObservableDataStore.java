/*
 * Decorates a Repository with java.util.Observable notifications. Status, log-data and firmware
 * updates are written first, then observers are notified with the new value as the argument. The
 * firmware version lives only in this wrapper, and the settings object is cached here. The
 * one-argument saveLogs passes this wrapper to the store's two-argument saveLogs.
 */
package uk.co.alverix.lys.upload;

import io.realm.RealmModel;

import java.util.List;
import java.util.Observable;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.helpers.NotificationHelper;
import uk.co.alverix.lys.storage.Repository;
import uk.co.alverix.lys.storage.Repository.ResultCallback;

/**
 * Forwards every call to the wrapped Repository and notifies Observers after the writes that
 * change the status, log data or the firmware version.
 */
public class ObservableDataStore extends Observable implements Repository {

    /**
     * Must be non-null, because every forwarding method calls it without a check.
     */
    private final Repository store;
    /**
     * Returned until setFirmwareVersion is called.
     */
    private String firmwareVersion = "0.0.0";
    /**
     * Stays null until getSettings finds a profile or saveSettings stores one.
     */
    private Settings settings;

    public ObservableDataStore(Repository store) {
        this.store = store;
    }


    @Override
    public DaySchedule getDaySchedule(String date) {
        return this.store.getDaySchedule(date);
    }

    /**
     * Notifies observers with a null argument; setChanged must come first, because Observable
     * skips the notification otherwise.
     */
    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    @Override
    public void loadSensorRecords(long start, long end, RecordsCallback callback) {
        this.store.loadSensorRecords(start, end, callback);
    }

    @Override
    public void loadLogsSince(long since, ResultCallback<List<SleepRecord>> callback) {
        this.store.loadLogsSince(since, callback);
    }
    
    @Override
    public void saveTask(RealmModel model) {
        this.store.saveTask(model);
    }

    /**
     * Passes this wrapper as the first argument, so the store receives the observable object along
     * with the logs; no notification happens here.
     */
    public void saveLogs(List<SleepRecord> logs) {
        this.store.saveLogs(this, logs);
    }

    // Intentionally empty
    @Override
    public void saveLogs(ObservableDataStore dataStore, List<SleepRecord> logs) {}

    @Override
    public void setStatusUpdate(StatusUpdate statusUpdate) {

        // The store is updated before observers run, so they read the new status.
        this.store.setStatusUpdate(statusUpdate);

        setChanged();
        // Observers get the StatusUpdate itself as the argument; after that, the battery
        // notification helper receives this wrapper.
        notifyObservers(statusUpdate);

        // Runs after the observers on every status update, including updates whose battery value
        // has not changed.
        NotificationHelper.notifyBatteryLevel(this);
    }

    @Override
    public void saveDaySchedule(DaySchedule reading) {

        this.store.saveDaySchedule(reading);
    }

    @Override
    public void setLogData(SleepRecord logData) {

        this.store.setLogData(logData);

        setChanged();
        // Observers receive the single SleepRecord that was just stored.
        notifyObservers(logData);
    }

    @Override
    public void saveSettings(Settings profile) {
        this.store.saveSettings(profile);

        // Cached after the store write, so a later getSettings returns this object without asking
        // the store.
        settings = profile;
    }

    @Override
    public void clearData() {
        // Only the store is cleared; the cached settings and the firmware version stay as they
        // were.
        this.store.clearData();
    }

    @Override
    public StatusUpdate getStatusUpdate() {
        return this.store.getStatusUpdate();
    }

    @Override
    public Settings getSettings() {

        // The first non-null profile from the store is cached and only saveSettings replaces it; a
        // null result is fetched again on the next call.
        if(this.settings == null) {
            this.settings = this.store.getSettings();
        }

        return this.settings;
    }

    @Override
    public UserProfile getPendingUpload() {
        return this.store.getPendingUpload();
    }

    @Override
    public void deleteUpcomingTasks() {
        this.store.deleteUpcomingTasks();
    }

    @Override
    public Task getPendingTask() {
        return this.store.getPendingTask();
    }

    public void setFirmwareVersion(String version) {
        this.firmwareVersion = version;

        setChanged();
        // Observers receive the version String as the argument.
        notifyObservers(this.firmwareVersion);
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * The callback for loadSensorRecords, which carries a timestamp and the loaded records.
     */
    public interface RecordsCallback {
        void onRecordsLoaded(long timestamp, List<SleepRecord> records);
    }

}
