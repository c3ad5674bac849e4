/*
 * Declares the storage operations the app uses for day schedules, sleep log records, tasks,
 * settings and upload state, and RealmRepository below implements it. The two load methods return
 * void and hand their lists to a callback instead, so callers must act on the result inside that
 * callback.
 */
package uk.co.alverix.lys.storage;

import io.realm.RealmModel;

import java.util.List;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.upload.ObservableDataStore;

public interface Repository {
    /**
     * Single-method callback used by loadLogsSince; RealmRepository invokes it on its worker
     * thread, not on the caller's.
     */
    interface ResultCallback<T> {
        void onResult(final T result);
    }

    DaySchedule getDaySchedule(final String date);
    void loadSensorRecords(final long start, final long end, final ObservableDataStore.RecordsCallback callback);
    void loadLogsSince(final long epochSeconds,
                       final Repository.ResultCallback<List<SleepRecord>> callback);
    void saveTask(final RealmModel model);
    void saveLogs(final ObservableDataStore dataStore, final List<SleepRecord> logData);
    void setStatusUpdate(final StatusUpdate statusUpdate);
    void saveDaySchedule(final DaySchedule reading);
    void setLogData(final SleepRecord logData);
    void saveSettings(final Settings settings);
    void clearData();
    StatusUpdate getStatusUpdate();
    Settings getSettings();
    UserProfile getPendingUpload();
    void deleteUpcomingTasks();
    Task getPendingTask();
}
