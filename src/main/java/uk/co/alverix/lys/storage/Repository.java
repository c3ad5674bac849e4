package uk.co.alverix.lys.storage;

import io.realm.ab;

import java.util.List;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.upload.ObservableDataStore;

/**
 * Storage for schedules, sleep records, the profile and alerts. Several methods return before
 * their work is done and report results through a callback instead.
 */
public interface Repository {
    /**
     * Receives the result of an asynchronous load. The Realm implementation calls it on a worker
     * thread.
     */
    interface ResultCallback<T> {
        void onResult(final T result);
    }

    DaySchedule findByDate(final String date);
    void loadLogsBetween(final long start, final long end, final ObservableDataStore.RecordsCallback callback);
    void loadLogsSince(final long epochSeconds,
                       final Repository.ResultCallback<List<SleepRecord>> callback);
    void saveRecords(final ab readings);
    void saveLogs(final ObservableDataStore dataStore, final List<SleepRecord> logData);
    void setSettings(final StatusUpdate logStatus);
    void saveReading(final DaySchedule reading);
    void setLogData(final SleepRecord logData);
    void saveProfile(final Settings stateRecord);
    void clearLogs();
    StatusUpdate getSettings();
    Settings getProfile();
    UserProfile getPendingUpload();
    void addAlert();
    Task getUnreadAlert();
}
