/*
 * Implements Repository on the default Realm: every method that touches storage opens its own
 * instance, reads or writes, and closes it before returning or calling back. Anything handed out
 * is detached first, either converted to a domain type or copied with copyFromRealm, because
 * managed objects can't be read once their Realm is closed. Settings live in a single StateRecord,
 * schedules in ScheduleEntry rows keyed by date, and sleep logs in LogEntry rows.
 */
package uk.co.alverix.lys.storage.realm;

import android.util.Log;

import io.realm.Realm;
import io.realm.RealmModel;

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
 * return at once. The other methods run on the caller's thread. Values given to setStatusUpdate and
 * setLogData stay in memory only.
 */
public class RealmRepository implements Repository {
    private static final String TAG = RealmRepository.class.getName();
    private StatusUpdate statusUpdate;
    private SleepRecord logData;

    /**
     * Looks up the row whose primary key equals date and converts it before closing the Realm;
     * returns null when no row has that date.
     */
    @Override
    public DaySchedule getDaySchedule(String date) {
        final Realm realm = Realm.getDefaultInstance();
        final ScheduleEntry entry = realm.where(ScheduleEntry.class)
                .equalTo("date", date)
                .findFirst();
        DaySchedule reading = null;
        if (entry != null) {
            reading = entry.toReading();
        }
        realm.close();
        return reading;
    }

    /**
     * Collects each LogEntry whose epoch lies between the bounds, both inclusive in Realm's
     * between, so a 100 to 200 request includes records at 100 and 200. The callback runs on the
     * worker thread after close and gets startTimestamp back with the list.
     */
    @Override
    public void loadSensorRecords(final long startTimestamp,
                                final long endTimestamp,
                                final ObservableDataStore.RecordsCallback callback) {
        final Thread thread = new Thread(() -> {
            final Realm realm = Realm.getDefaultInstance();
            final List<SleepRecord> results = new ArrayList<>();
            for (final LogEntry entry : realm.where(LogEntry.class)
                    .between("epoch", startTimestamp, endTimestamp)
                    .findAll()) {
                results.add(entry.toLogData());
            }
            realm.close();
            callback.onRecordsLoaded(startTimestamp, results);
        });
        thread.start();
    }

    /**
     * Same pattern with only a lower bound, epoch >= epochSeconds; the list delivered is never
     * null, just empty when nothing matches.
     */
    @Override
    public void loadLogsSince(final long epochSeconds,
                              final Repository.ResultCallback<List<SleepRecord>> callback) {
        final Thread thread = new Thread(() -> {
            final List<SleepRecord> results = new ArrayList<>();
            final Realm realm = Realm.getDefaultInstance();
            for (final LogEntry entry : realm.where(LogEntry.class)
                    .greaterThanOrEqualTo("epoch", epochSeconds)
                    .findAll()) {
                results.add(entry.toLogData());
            }
            realm.close();
            callback.onResult(results);
        });
        thread.start();
    }

    /**
     * insertOrUpdate replaces a stored row with the same primary key; the commit happens on the
     * worker thread, so a read straight after this returns may not see the model yet.
     */
    @Override
    public void saveTask(final RealmModel model) {
        final Thread thread = new Thread(() -> {
            final Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            realm.insertOrUpdate(model);
            realm.commitTransaction();
            realm.close();
        });
        thread.start();
    }

    /**
     * All records go in under one transaction committed after the loop; copyToRealm adds new rows
     * and LogEntry has no primary key, so saving the same list twice stores each record twice.
     */
    @Override
    public void saveLogs(final ObservableDataStore dataStore, final List<SleepRecord> logData) {
        final Thread thread = new Thread(() -> {
            final Realm myRealm = Realm.getDefaultInstance();
            myRealm.beginTransaction();
            for (final SleepRecord entry : logData) {
                myRealm.copyToRealm(new LogEntry(entry));
            }
            myRealm.commitTransaction();
            myRealm.close();
            Log.d(TAG, "Successfully stored " +
                    logData.size() +
                    " log data entries.");
        });
        thread.start();
    }

    @Override
    public void setStatusUpdate(final StatusUpdate statusUpdate) {
        this.statusUpdate = statusUpdate;
    }

    /**
     * Because date is the ScheduleEntry primary key, saving a second schedule for the same date
     * replaces the first; executeTransaction cancels the write if the lambda throws.
     */
    @Override
    public void saveDaySchedule(final DaySchedule reading) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(table -> table.insertOrUpdate(new ScheduleEntry(reading)));

        realm.close();
    }

    @Override
    public void setLogData(final SleepRecord logData) {
        this.logData = logData;
    }

    /**
     * Delete and insert share one transaction, so no committed state holds zero or two settings
     * records; getSettings reads with findFirst and relies on there being at most one.
     */
    @Override
    public void saveSettings(final Settings settings) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // Only one profile is kept: drop the stored one before inserting.
        realm.delete(StateRecord.class);
        realm.copyToRealm(new StateRecord(settings));
        realm.commitTransaction();

        realm.close();
    }

    /**
     * Removes only LogEntry rows; schedules, the settings record and tasks stay stored.
     */
    @Override
    public void clearData() {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.delete(LogEntry.class);
        realm.commitTransaction();

        realm.close();
    }

    @Override
    public StatusUpdate getStatusUpdate() {
        return statusUpdate;
    }

    /**
     * Reads every StateRecord field before realm.close, since the accessors read a managed object.
     * With no stored record, the defaults built from the application context are returned.
     */
    @Override
    public Settings getSettings() {
        Realm realm = Realm.getDefaultInstance();

        StateRecord data = realm.where(StateRecord.class).findFirst();
        final Settings defaults = new Settings(LYSApplication.getContext());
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

    /**
     * Returns a copyFromRealm copy of the first UserProfile whose syncPending is false, so it
     * stays readable after close.
     */
    @Override
    public UserProfile getPendingUpload() {
        final Realm realm = Realm.getDefaultInstance();
        final UserProfile data = realm.where(UserProfile.class)
                .equalTo("syncPending", false)
                .findFirst();
        // Null when no UserProfile has syncPending == false.
        final UserProfile result = data != null ? realm.copyFromRealm(data) : null;
        realm.close();
        return result;
    }

    @Override
    public void deleteUpcomingTasks() {
        // Calendar.add moves the year, so the upper bound is the same day and time one year on;
        // tasks dated before now or after that bound are kept.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);

        final Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Removes alerts dated from now up to one year ahead.
        realm.where(Task.class)
                .between("date", new Date(), calendar.getTime())
                .findAll()
                .deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Picks the first task not marked done whose date falls between the start of today and now,
     * both inclusive, so tasks later today are not yet returned; the result is a detached copy or
     * null.
     */
    @Override
    public Task getPendingTask() {
        final Realm realm = Realm.getDefaultInstance();
        final Task unreadAlert = realm.where(Task.class)
                .between("date",
                        DateHelper.getStartOfToday().getTime(),
                        new Date())
                .equalTo("done", false)
                .findFirst();
        final Task result = unreadAlert != null ? realm.copyFromRealm(unreadAlert) : null;
        realm.close();
        return result;
    }
}
