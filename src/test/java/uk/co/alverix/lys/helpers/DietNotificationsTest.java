/*
 * Tests the light diet's reminders, question alarms, nudges and period rules by driving the main
 * screen, the nudge helper and the period resolver against settings, sleep times, day schedules
 * and logs saved through the application's data store, then checking scheduled alarms, posted
 * notifications and stored settings. Several tests change the process-wide default time zone, so
 * the zone captured when each test instance is built is put back after every test. Saves to the
 * data store can finish later, so tests poll with waitFor before asserting on what they stored.
 */
package uk.co.alverix.lys.helpers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.activities.NotificationActivity;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.alverix.lys.backend.StandInServer.waitFor;

/**
 * Reminders, question alarms and nudges of the light diet, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DietNotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this holds the zone as it was before that
     * test's localTime calls changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void demoModeWithBluetoothOn() {
        // Demo mode with Bluetooth on and location granted, so MainActivity can start without
        // asking the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // DateUtils.isToday reads Robolectric's clock: it shows the real time, as the app's Date does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void startDiet(Date start) {
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setDietStartDate(start);
        LYSApplication.getDataStore().saveSettings(settings);
    }

    /**
     * setup() runs the activity through create, start and resume; idling the main looper then runs
     * the work those steps posted, such as scheduling the reminders.
     */
    private static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Counts from local midnight in the default zone: at(1, 390) is tomorrow at 06:30 and at(-3,
     * 600) is three days ago at 10:00.
     */
    private static long at(int days, int minutes) {
        Calendar calendar = DateHelper.getStartOfToday();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTimeInMillis();
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Sets the default time zone so that local time is the given minute of the day, with at
     * least five seconds before the minute turns.
     */
    private static void localTime(int minuteOfDay) throws InterruptedException {
        // Waiting six seconds when fewer than five remain in the minute keeps the minute set below
        // from turning before the caller's assertion reads the clock.
        if (System.currentTimeMillis() % 60000 > 55000) {
            Thread.sleep(6000);
        }
        // Minute of the day in UTC, from epoch milliseconds; for example 600 when it is 10:00 UTC.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset moves local time onto the target: to show 07:00 (420) at 10:00 UTC (600) the
        // zone is 180 minutes behind UTC.
        TimeZone.setDefault(new SimpleTimeZone((minuteOfDay - utcMinute) * 60000, "test"));
    }

    /**
     * The main screen schedules good morning at wake time and sleep well at bed time less the
     * night goal, tomorrow, and both diet questions on each active diet day; a fired alarm posts
     * its notification.
     */
    @Test
    public void remindersScheduledFromWakeAndBedTime() {
        // Slots are ten minutes: wake 06:30 (390) and bed 22:30 (1350), so sleep well falls at
        // 21:30 (1290).
        SleepTimePrefs.setWakeTime(39);
        SleepTimePrefs.setBedTime(135);
        startDiet(DateHelper.getStartOfToday().getTime());
        launchMain();

        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        List<Long> times = new ArrayList<>();
        ScheduledAlarm goodMorning = null;
        // Each alarm's trigger time is collected, and the good morning alarm is picked out by the
        // notification id its saved intent carries.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getIntExtra(NotificationPublisher.notificationIdExtra, 0) == NotificationType.GOOD_MORNING.getId()) {
                goodMorning = alarm;
            }
        }
        // Tomorrow's good morning and sleep well, plus both diet questions at the same two times
        // on each diet day from tomorrow on, so tomorrow's two times appear twice each.
        List<Long> expected = new ArrayList<>(Arrays.asList(at(1, 390), at(1, 1290)));
        // The diet started at midnight today and lasts 7 days: its last evening is day 6.
        for (int day = 1; day <= 6; day++) {
            expected.add(at(day, 390));
            expected.add(at(day, 1290));
        }
        // Both lists are sorted so the check does not depend on the order in which the alarms were
        // scheduled.
        times.sort(null);
        expected.sort(null);
        assertEquals(expected, times);

        // Firing sends the alarm's pending intent; idling lets its receiver post the notification.
        shadowOf(alarmManager).fireAlarm(goodMorning);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications()).getNotification(NotificationType.GOOD_MORNING.getId());
        assertEquals(context.getString(R.string.diet_good_morning_title),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * The nudge picks a period once, nudges when the period's window had light past its limit,
     * and then rests for the day.
     */
    @Test
    public void dailyNudgePicksPeriod() {
        startDiet(DateHelper.getStartOfToday().getTime());
        // The first call, with the diet begun today, must choose a period.
        DietNudgeHelper.updateNudgeStatus(context);
        assertNotEquals(DietPeriod.NONE, LYSApplication.getDataStore().getSettings().getDietPeriod());

        // Tonight's window ends now: 75 minutes of bright light in it (a record every 15 seconds)
        // pass the night limit.
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setDietPeriod(DietPeriod.NIGHT);
        LYSApplication.getDataStore().saveSettings(settings);
        DaySchedule today = new DaySchedule(context, DateHelper.getTodayString());
        // Night offset in ten-minute slots, set to the current slot.
        today.setNightOffset(DateHelper.getCurrentMinuteOfDay() / 10);
        LYSApplication.getDataStore().saveDaySchedule(today);
        List<SleepRecord> records = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            // Timestamps step back 15 seconds from the night start time, so the newest record sits
            // on it.
            records.add(new SleepRecord(today.getNightStartTime().getTime() - i * 15000, 2000, 5000));
        }
        LYSApplication.getDataStore().saveLogs(records);
        AtomicInteger stored = new AtomicInteger();
        // Logs are saved asynchronously; the callback writes the count into an AtomicInteger that
        // the poll reads until all 300 have arrived.
        waitFor(() -> {
            LYSApplication.getDataStore().loadLogsSince(0, list -> stored.set(list.size()));
            return stored.get() == 300;
        });

        DietNudgeHelper.updateNudgeStatus(context);
        waitFor(() -> shadowOf(notifications()).getNotification(NotificationType.DIET_NUDGE.getId()) != null);
        String title = shadowOf(notifications()).getNotification(NotificationType.DIET_NUDGE.getId())
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // Any of the night titles or the morning titles numbered 4 to 6 counts as a nudge about
        // bright light.
        List<String> brightTitles = new ArrayList<>();
        for (int id : new int[]{R.string.diet_notification_night_1_title, R.string.diet_notification_night_2_title,
                R.string.diet_notification_night_3_title, R.string.diet_notification_morning_4_title,
                R.string.diet_notification_morning_5_title, R.string.diet_notification_morning_6_title}) {
            brightTitles.add(context.getString(id));
        }
        assertTrue(title, brightTitles.contains(title));
        assertTrue(DateHelper.isToday(LYSApplication.getDataStore().getSettings().getLastNudgeDate()));

        // After a nudge today, a further call clears the chosen period instead of nudging again.
        DietNudgeHelper.updateNudgeStatus(context);
        assertEquals(DietPeriod.NONE, LYSApplication.getDataStore().getSettings().getDietPeriod());
    }

    /** A pending task opens on the main screen; closing it marks it done. */
    @Test
    public void notificationActivityMarksTaskDone() {
        // Due a minute ago, so the saved task already counts as pending.
        Task task = NotificationType.SLEEP_WELL.toNotification(context, new Date(System.currentTimeMillis() - 60000));
        LYSApplication.getDataStore().saveTask(task);
        waitFor(() -> LYSApplication.getDataStore().getPendingTask() != null);

        MainActivity main = launchMain();
        // MainActivity opens the pending task itself; the activity is then built from the very
        // intent it started.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        assertEquals(context.getString(R.string.diet_sleep_well_title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(context.getString(R.string.diet_sleep_well_message),
                ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());

        // The toolbar's left item closes the screen, and closing is what marks the task done.
        activity.findViewById(R.id.toolbar_left_item).performClick();
        assertTrue(activity.isFinishing());
        waitFor(() -> LYSApplication.getDataStore().getPendingTask() == null);
    }

    /**
     * Periods with wake 07:00 and bed 23:00: morning the first three hours, night the last two and
     * a half, day between; a stored day schedule moves them.
     */
    @Test
    public void currentPeriodEdges() throws InterruptedException {
        // Wake 07:00 (420) and bed 23:00 (1380); the minutes pair each edge with its neighbour.
        SleepTimePrefs.setWakeTime(42);
        SleepTimePrefs.setBedTime(138);
        int[] minutes = {419, 420, 600, 601, 1229, 1230, 1380, 1381};
        // 600 is still morning and 1380 still night, so both edges are inclusive; night starts at
        // 1230, 150 minutes before bed.
        DietPeriod[] periods = {DietPeriod.NONE, DietPeriod.MORNING, DietPeriod.MORNING, DietPeriod.DAY,
                DietPeriod.DAY, DietPeriod.NIGHT, DietPeriod.NIGHT, DietPeriod.NONE};
        for (int i = 0; i < minutes.length; i++) {
            localTime(minutes[i]);
            assertEquals("minute " + minutes[i], periods[i], DietTimeResolver.getCurrentPeriod());
        }

        // At 10:10 the default periods give day; with the stored morning offset of 60 the resolver
        // reports morning instead.
        localTime(610);
        DaySchedule today = new DaySchedule(context, DateHelper.getTodayString());
        today.setMorningOffset(60);
        LYSApplication.getDataStore().saveDaySchedule(today);
        assertEquals(DietPeriod.MORNING, DietTimeResolver.getCurrentPeriod());
    }

    /** The diet lasts its length in days from the start instant, the end excluded, one day per row. */
    @Test
    public void dietLastsItsLength() {
        // The start is three days ago at 10:00, so a 7-day diet ends four days from now at 10:00.
        Date start = new Date(at(-3, 600));
        startDiet(start);
        // One millisecond before the end is still active; the end instant itself is not.
        assertTrue(DietNudgeHelper.isLightDietActiveAt(context, new Date(at(4, 600) - 1)));
        assertFalse(DietNudgeHelper.isLightDietActiveAt(context, new Date(at(4, 600))));
        List<DaySchedule> days = DietNudgeHelper.getDietDays(context);
        assertEquals(7, days.size());
        assertEquals(DateHelper.formatDate(start), days.get(0).getLabel());
        // The seventh row is labelled three days from today, the date the end falls on lies
        // outside.
        assertEquals(DateHelper.formatDate(new Date(at(3, 0))), days.get(6).getLabel());
        // Today is the fourth diet day, leaving three, which sums to the length of 7.
        assertEquals(4, DietNudgeHelper.getDaysSinceDietStart());
        assertEquals(3, DietNudgeHelper.getDaysRemaining(context));
    }
}
