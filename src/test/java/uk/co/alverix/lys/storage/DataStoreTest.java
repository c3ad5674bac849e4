/*
 * Tests the app's shared data store end to end under Robolectric: settings, day schedules, sensor
 * records, tasks and the upload questionnaire are saved through the store and read back, sometimes
 * past it through a fresh RealmRepository or a direct Realm query. Loads report through callbacks,
 * which the tests wait on with latches. Saves give no signal, so the tests poll with await until a
 * read shows the expected state. The helpers at the end turn callback loads into plain lists and
 * count Realm rows, so the tests can check that saving again keeps one copy per key.
 */
package uk.co.alverix.lys.storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.realm.Realm;
import uk.co.alverix.lys.connection.NoOpDeviceConnection;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.domain.UserProfile;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.helpers.SensorDataHelper;
import uk.co.alverix.lys.storage.realm.RealmRepository;
import uk.co.alverix.lys.storage.realm.ScheduleEntry;
import uk.co.alverix.lys.storage.realm.StateRecord;
import uk.co.alverix.lys.upload.ObservableDataStore;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.utils.OnboardingStep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The data store as the app reaches it, through LYSApplication.getDataStore().
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Milliseconds in a minute; record timestamps below are spaced in multiples of it.
     */
    private static final long MINUTE = 60 * 1000;

    @Test
    public void settingsAreSavedReadBackAndObserversAreTold() {
        ObservableDataStore store = LYSApplication.getDataStore();
        Settings settings = store.getSettings();
        settings.setName("Ada");
        settings.setMorningGoalMinutes(45);
        settings.setDayGoalMinutes(150);
        settings.setNightGoalMinutes(90);
        settings.setDeviceAddress("LYS-0042");
        store.saveSettings(settings);
        // The asserts below expect this switch to reach the stored settings as well and to replace
        // the sensor with a NoOpDeviceConnection.
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);

        // A new repository reads what was stored, past the store's cached copy.
        Settings stored = new RealmRepository().getSettings();
        assertEquals("Ada", stored.getName());
        assertEquals(45, stored.getMorningGoalMinutes());
        assertEquals(150, stored.getDayGoalMinutes());
        assertEquals(90, stored.getNightGoalMinutes());
        assertEquals("LYS-0042", stored.getDeviceAddress());
        assertEquals(Settings.AppVariant.DEMO, stored.getAppVariant());
        assertTrue(LYSApplication.getSensor() instanceof NoOpDeviceConnection);

        List<Object> told = new ArrayList<>();
        // The observer keeps each payload in arrival order, so the assert below checks that both
        // setters notify, status first, then the log record.
        store.addObserver((observable, payload) -> told.add(payload));
        StatusUpdate battery = new StatusUpdate(64, false);
        store.setStatusUpdate(battery);
        SleepRecord reading = new SleepRecord(System.currentTimeMillis(), 500, 4000);
        store.setLogData(reading);
        assertEquals(Arrays.asList(battery, reading), told);
        assertSame(battery, store.getStatusUpdate());
    }

    @Test
    public void dayScheduleIsFoundByDateAndUpdatedInPlace() {
        ObservableDataStore store = LYSApplication.getDataStore();
        store.saveDaySchedule(new DaySchedule("2024-03-05", 42, 138, 30, 120, 60));

        DaySchedule day = store.getDaySchedule("2024-03-05");
        assertEquals(42, day.getMorningOffset());
        assertEquals(138, day.getNightOffset());
        assertEquals(120, day.getDayGoal());
        // A date with no saved schedule yields null, not an empty schedule.
        assertNull(store.getDaySchedule("2024-03-06"));

        day.setMorningOffset(39);
        day.setDietValue(4, NotificationType.DIET_SLEEP);
        store.saveDaySchedule(day);

        DaySchedule updated = store.getDaySchedule("2024-03-05");
        assertEquals(39, updated.getMorningOffset());
        assertEquals(4, updated.getDietSleep());
        // Saving the fetched schedule again updates the row for that date instead of adding a
        // second one, so the direct query by date finds exactly one.
        assertEquals(1, count(Realm.getDefaultInstance().where(ScheduleEntry.class).equalTo("date", "2024-03-05").findAll()));
    }

    @Test
    public void sensorRecordsLoadBetweenTwoTimesAndSinceATimeOnAWorkerThread() throws Exception {
        ObservableDataStore store = LYSApplication.getDataStore();
        // Records one millisecond before the start and one after the 30-minute mark sit just
        // outside the window, to test both bounds.
        long start = 1709622000000L;
        store.saveLogs(Arrays.asList(record(start - 1), record(start), record(start + 15 * MINUTE),
                record(start + 30 * MINUTE), record(start + 30 * MINUTE + 1)));

        // The store writes on a worker thread and signals nothing, so wait until all are there.
        await(() -> loadSince(store, 0).size(), size -> size == 5);

        AtomicReference<Long> from = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        AtomicReference<List<SleepRecord>> between = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        // The callback runs on another thread, so it hands its results over through atomic
        // references and releases the latch the test waits on for up to 5 seconds.
        store.loadSensorRecords(start, start + 30 * MINUTE, (timestamp, records) -> {
            from.set(timestamp);
            thread.set(Thread.currentThread());
            between.set(records);
            loaded.countDown();
        });
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        // The callback gets back the start time it was asked for.
        assertEquals(Long.valueOf(start), from.get());
        // Loading happens off the calling thread.
        assertNotSame(Thread.currentThread(), thread.get());
        // Both ends are inclusive: start, +15 and +30 minutes come back in ascending order, while
        // start - 1 and +30 minutes + 1 ms are left out.
        assertEquals(Arrays.asList(start, start + 15 * MINUTE, start + 30 * MINUTE), timestamps(between.get()));
        assertEquals(4000, between.get().get(0).getSecondaryScore());

        // Loading since a time includes a record exactly at that time, so +30 minutes and +30
        // minutes + 1 ms both come back.
        assertEquals(Arrays.asList(start + 30 * MINUTE, start + 30 * MINUTE + 1),
                timestamps(loadSince(store, start + 30 * MINUTE)));
    }

    @Test
    public void pendingTaskIsFoundMarkedDoneAndNoLongerPending() throws Exception {
        ObservableDataStore store = LYSApplication.getDataStore();
        Task task = new Task("Time for some daylight", NotificationType.GOOD_MORNING);
        store.saveTask(task);

        // The task is saved asynchronously, so this polls until getPendingTask returns it.
        Task pending = await(store::getPendingTask, found -> found != null);
        assertEquals(task.realmGet$uuid(), pending.realmGet$uuid());
        assertEquals("Time for some daylight", pending.readLabel());

        pending.markDone(true);
        store.saveTask(pending);
        // Once marked done and saved again, the task is no longer returned as pending.
        await(store::getPendingTask, found -> found == null);
    }

    @Test
    public void goalPercentagesOfADayComeFromItsStoredRecords() throws Exception {
        ObservableDataStore store = LYSApplication.getDataStore();
        // Today's date makes the schedule's base calendar, wake and bed times fall on today.
        String date = DateHelper.getTodayString();
        // Wake 07:00 and bed 23:00; goals of 1, 2 and 1 minutes.
        store.saveDaySchedule(new DaySchedule(date, 42, 138, 1, 2, 1));
        DaySchedule day = store.getDaySchedule(date);
        long wake = day.getMorningStartTime().getTime();
        long bed = day.getNightStartTime().getTime();

        List<SleepRecord> records = new ArrayList<>();
        // Each record stands for the 15 s between two log entries. Morning: two bright records,
        // 30 s. Day: four bright records, 60 s. Night: three dark records, 45 s. A dim morning
        // record adds nothing.
        for (int i = 0; i < 2; i++) records.add(new SleepRecord(wake + i * 15 * MINUTE, 50000, 5000));
        // Day records start 240 minutes after wake and come 15 minutes apart.
        for (int i = 0; i < 4; i++) records.add(new SleepRecord(wake + (240 + i * 15) * MINUTE, 50000, 5000));
        // Night records sit 15, 30 and 45 minutes before bed.
        for (int i = 0; i < 3; i++) records.add(new SleepRecord(bed - (i + 1) * 15 * MINUTE, 0, 2700));
        records.add(new SleepRecord(wake + 60 * MINUTE, 20, 4000));
        store.saveLogs(records);

        // Midnight of the schedule's day; the load spans the full 24 hours so every saved record
        // is included.
        long midnight = day.getBaseCalendar().getTimeInMillis();
        List<SleepRecord> loaded = await(() -> loadBetween(store, midnight, midnight + 24 * 60 * MINUTE),
                found -> found.size() == records.size());

        // Worked numbers: the morning goal of 1 minute is 60 s and two bright records give 30 s,
        // so 50%. Two minutes of day goal is 120 s against 60 s, so 50%. One minute of night goal
        // against 45 s gives 75%.
        assertEquals(50.0, SensorDataHelper.getMorningGoalPercentage(wake, loaded, day.getMorningGoal()), 0.01);
        assertEquals(50.0, SensorDataHelper.getDayGoalPercentage(wake, bed, loaded, day.getDayGoal()), 0.01);
        assertEquals(75.0, SensorDataHelper.getNightGoalPercentage(bed, loaded, day.getNightGoal()), 0.01);
    }

    @Test
    public void savingAgainReplacesTheStoredCopy() throws Exception {
        ObservableDataStore store = LYSApplication.getDataStore();
        Settings settings = store.getSettings();
        settings.setName("Ada");
        store.saveSettings(settings);
        settings.setName("Grace");
        store.saveSettings(settings);
        // Two saves of the same settings leave one StateRecord row holding the later name.
        assertEquals(1, count(Realm.getDefaultInstance().where(StateRecord.class).findAll()));
        assertEquals("Grace", new RealmRepository().getSettings().getName());

        // The light diet questionnaire is kept until it is uploaded, one copy per questionnaire.
        UserProfile questions = new UserProfile();
        questions.changeMorningMinutes(20);
        // The questionnaire goes through saveTask and is then read back as the pending upload.
        store.saveTask(questions);
        UserProfile pending = await(store::getPendingUpload, found -> found != null);
        assertEquals(questions.realmGet$uuid(), pending.realmGet$uuid());

        pending.updatePhase();
        store.saveTask(pending);
        // Polls until the second save shows the new phase; the row count after it proves the save
        // replaced the first copy.
        UserProfile updated = await(store::getPendingUpload, found -> found.getPhase() == OnboardingStep.START);
        assertEquals(20, updated.readMorningMinutes());
        assertEquals(1, count(Realm.getDefaultInstance().where(UserProfile.class).findAll()));
    }

    /**
     * Every record from this helper carries the same values, 300 and 4000, so only the timestamp
     * differs.
     */
    private static SleepRecord record(long timestamp) {
        return new SleepRecord(timestamp, 300, 4000);
    }

    /**
     * Turns the callback load into a blocking call that fails the test if no result arrives within
     * 5 seconds.
     */
    private static List<SleepRecord> loadSince(ObservableDataStore store, long since) {
        AtomicReference<List<SleepRecord>> result = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        store.loadLogsSince(since, records -> {
            result.set(records);
            loaded.countDown();
        });
        return awaitLatch(loaded, result);
    }

    private static List<SleepRecord> loadBetween(ObservableDataStore store, long from, long to) {
        AtomicReference<List<SleepRecord>> result = new AtomicReference<>();
        CountDownLatch loaded = new CountDownLatch(1);
        store.loadSensorRecords(from, to, (timestamp, records) -> {
            result.set(records);
            loaded.countDown();
        });
        return awaitLatch(loaded, result);
    }

    /**
     * An interrupt is rethrown as AssertionError so callers need not declare InterruptedException.
     */
    private static <T> T awaitLatch(CountDownLatch latch, AtomicReference<T> result) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /**
     * Reads again until the condition holds: the store saves on worker threads.
     */
    private static <T> T await(Supplier<T> read, Predicate<T> condition) throws InterruptedException {
        // Reads at least once and returns at once if the first value already satisfies the
        // condition; otherwise it sleeps 10 ms between reads and fails the test once 5 seconds
        // have passed.
        long deadline = System.currentTimeMillis() + 5000;
        T value = read.get();
        while (!condition.test(value)) {
            assertTrue("store did not reach the expected state", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            value = read.get();
        }
        return value;
    }

    private static List<Long> timestamps(List<SleepRecord> records) {
        List<Long> timestamps = new ArrayList<>();
        for (SleepRecord record : records) {
            timestamps.add(record.getTimestamp());
        }
        return timestamps;
    }

    /**
     * Counts by iterating, since the results are only used as an Iterable here.
     */
    private static int count(Iterable<?> results) {
        int count = 0;
        for (Object ignored : results) {
            count++;
        }
        return count;
    }
}
