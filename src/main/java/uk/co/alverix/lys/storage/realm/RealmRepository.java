package uk.co.alverix.lys.storage.realm;

import android.util.Log;

import io.realm.Realm;
import io.realm.ab;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.storage.Repository;
import uk.co.alverix.lys.upload.ObservableDataStore;
import uk.co.alverix.lys.utils.LYSApplication;

/**
 * Realm-backed Repository. The two loads, saveTask and saveLogs each start a new thread and
 * return at once. The other methods run on the caller's thread. Values given to setSettings and
 * setLogData stay in memory only.
 */
public class RealmRepository implements Repository {
    private static final String TAG = RealmRepository.class.getName();
    private StatusUpdate settings;
    private SleepRecord logData;

    @Override
    public DaySchedule getDaySchedule(String date) {
        final Realm realm = Realm.l();
        final ScheduleEntry entry = realm.a(ScheduleEntry.class)
                .a("date", date)
                .b();
        // Convert before close(): a RealmObject read from a Realm cannot be used once that Realm
        // is closed.
        DaySchedule reading = null;
        if (entry != null) {
            reading = entry.toReading();
        }
        realm.close();
        return reading;
    }

    @Override
    public void loadSensorRecords(final long startTimestamp,
                                final long endTimestamp,
                                final ObservableDataStore.RecordsCallback callback) {
        // The Realm is obtained inside the worker thread because a Realm instance may only be used
        // on the thread that created it.
        final Thread thread = new Thread(() -> {
            final Realm realm = Realm.l();
            final List<SleepRecord> results = new ArrayList<>();
            for (final LogEntry entry : realm.a(LogEntry.class)
                    .a("epoch", startTimestamp, endTimestamp)
                    .a()) {
                results.add(entry.toLogData());
            }
            realm.close();
            // Runs on the worker thread, also when nothing matched (an empty list). startTimestamp
            // is passed back so the caller can tell which range the records belong to.
            callback.onRecordsLoaded(startTimestamp, results);
        });
        thread.start();
    }

    @Override
    public void loadLogsSince(final long epochSeconds,
                              final Repository.ResultCallback<List<SleepRecord>> callback) {
        final Thread thread = new Thread(() -> {
            final List<SleepRecord> results = new ArrayList<>();
            final Realm realm = Realm.l();
            for (final LogEntry entry : realm.a(LogEntry.class)
                    .a("epoch", epochSeconds)
                    .a()) {
                results.add(entry.toLogData());
            }
            realm.close();
            // Called on the worker thread. Callers that touch the UI must switch threads
            // themselves.
            callback.onResult(results);
        });
        thread.start();
    }

    @Override
    public void saveTask(final ab readings) {
        final Thread thread = new Thread(() -> {
            final Realm realm = Realm.l();
            realm.b();
            realm.d(readings);
            realm.c();
            realm.close();
        });
        // Nothing signals completion, so the caller cannot tell when the write has finished.
        thread.start();
    }

    @Override
    public void saveLogs(final ObservableDataStore dataStore, final List<SleepRecord> logData) {
        // logData is read later on the worker thread, so the caller must not change the list after
        // this call.
        final Thread thread = new Thread(() -> {
            final Realm myRealm = Realm.l();
            myRealm.b();
            for (final SleepRecord entry : logData) {
                myRealm.c(new LogEntry(entry));
            }
            myRealm.c();
            myRealm.close();
            Log.d(TAG, "Successfully stored " +
                    logData.size() +
                    " log data entries.");
        });
        thread.start();
    }

    @Override
    public void setSettings(final StatusUpdate logStatus) {
        // Held only in this field and never written to Realm. A new RealmRepository starts with
        // null.
        settings = logStatus;
    }

    @Override
    public void saveDaySchedule(final DaySchedule reading) {
        final Realm realm = Realm.l();
        realm.a(table -> table.d(new ScheduleEntry(reading)));

        realm.close();
    }

    @Override
    public void setLogData(final SleepRecord logData) {
        // Kept in memory only and never written to Realm.
        this.logData = logData;
    }

    @Override
    public void saveSettings(final Settings stateRecord) {
        Realm realm = Realm.l();

        realm.b();
        // Only one profile is kept: drop the stored one before inserting.
        realm.b(StateRecord.class);
        realm.c(new StateRecord(stateRecord));
        realm.c();

        realm.close();
    }

    @Override
    public void clearData() {
        Realm realm = Realm.l();

        realm.b();
        realm.b(LogEntry.class);
        realm.c();

        realm.close();
    }

    @Override
    public StatusUpdate getStatusUpdate() {
        return settings;
    }

    @Override
    public Settings getSettings() {
        Realm realm = Realm.l();

        StateRecord data = realm.a(StateRecord.class).b();
        // Built on every call, even when a stored record exists. It is returned only when nothing
        // is stored.
        final Settings defaults = new Settings(LYSApplication.getContext());
        // directionType() throws if the stored app variant string is not a constant name.
        final Settings result = data != null ?
                new Settings(
                        data.nameValue(),
                        data.labelValue(),
                        data.summaryValue(),
                        data.modeType(),
                        data.directionType(),
                        data.precisionType(),
                        data.unitType(),
                        data.detailValue(),
                        data.timestampValue(),
                        data.intervalStartValue(),
                        data.intervalEndValue(),
                        data.categoryValue(),
                        data.isEnabledValue(),
                        data.createdAtValue(),
                        data.statusType(),
                        data.updatedAtValue(),
                        data.noteValue()
                ) :
                defaults;
        realm.close();

        return result;
    }

    @Override
    public UserProfile getPendingUpload() {
        final Realm realm = Realm.l();
        final UserProfile data = realm.a(UserProfile.class)
                .a("syncPending", false)
                .b();
        // Null when no UserProfile has syncPending == false.
        final UserProfile result = data != null ? realm.e(data) : null;
        realm.close();
        return result;
    }

    @Override
    public void addAlert() {
        final Calendar calendar = Calendar.getInstance();
        // The range ends at the same moment one calendar year later. Calendar clamps the day when
        // the target month is shorter.
        calendar.add(Calendar.YEAR, 1);

        final Realm realm = Realm.l();
        realm.b();
        // Removes alerts dated from now up to one year ahead.
        realm.a(Task.class)
                .a("date", new Date(), calendar.getTime())
                .a()
                .a();
        realm.c();
        realm.close();
    }

    @Override
    public Task getPendingTask() {
        final Realm realm = Realm.l();
        // The range runs from the start of today up to now, so alerts dated later today are not
        // returned yet.
        final Task unreadAlert = realm.a(Task.class)
                .a("date",
                        DateHelper.getStartOfToday().getTime(),
                        new Date())
                .a("done", false)
                .b();
        // Null when no unread alert falls in that range.
        final Task result = unreadAlert != null ? realm.e(unreadAlert) : null;
        realm.close();
        return result;
    }
}
