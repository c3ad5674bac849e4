/*
 * Drives the main screen's day tab under Robolectric in demo sensor mode. It checks that stored
 * light records become goal percentages, and that the circular dial places wake, bed, sunrise and
 * sunset in 144 ten-minute slots. It also checks that dragging a handle and confirming the dialog
 * updates the stored schedule, the sleep-time preferences and the diet alarm. Tests open the tab
 * with a synthetic tap, then pump the main looper, either fully or task by task through await,
 * because records are loaded off the main thread. Several tests read the dial's private fields by
 * reflection, so renaming those fields breaks them.
 */
package uk.co.alverix.lys.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.DialogActivity;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.SleepRecord;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.helpers.TooltipManager;
import uk.co.alverix.lys.utils.LYSApplication;
import uk.co.alverix.lys.views.CircleDayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DayFragmentTest {

    /**
     * Captured when the test instance is built, before any test changes the JVM-wide default zone,
     * so restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Location permission, an enabled Bluetooth adapter and demo sensor mode are set before each
     * test so the activity starts without asking for any of them.
     */
    @Before
    public void demoModeWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LYSApplication.setSensorMode(Settings.AppVariant.DEMO);
    }

    /**
     * The default time zone is global to the JVM, so a zone set by one test would otherwise shift
     * slot and alarm times in every later test.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * The dial shows the wake and bed handles and, once the phone knows where it is, the local
     * sunrise and sunset; the goals come from the day's stored records; previous and next move the
     * day.
     */
    @Test
    public void dialSunGoalsAndDayNavigation() throws Exception {
        // A fixed zone keeps the sunrise and sunset slot ranges asserted below valid wherever the
        // tests run.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Wake 07:00 and bed 23:00: morning 07:00-10:00 above 90 (goal 30 min), day 10:00-21:00
        // above 70 (120 min), night 21:00-23:00 below 20 (60 min). 100000 lux is a stimulus of
        // 100, 1 lux of 0; the wearable logs a record every 15 s.
        List<SleepRecord> records = readings(7, 30, 60, 100000);
        // 120 records at 15 s give 30 minutes of full stimulus from 12:00, a quarter of the
        // 120-minute day goal, hence 25%.
        records.addAll(readings(12, 0, 120, 100000));
        // 120 records at 1 lux cover 21:30 to 22:00 with a stimulus of 0, below 20, so 30 of the
        // 60 night minutes count, hence 50%.
        records.addAll(readings(21, 30, 120, 1));
        // Blocks until the records are readable back from the store, so the day screen cannot load
        // before they are written.
        store(records);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location must be enabled with the network provider on before the screen opens, or the
        // later simulated fix would have nowhere to arrive.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // 60 records at 15 s from 07:30 give 15 minutes above 90, half the 30-minute morning goal,
        // which is the 50% awaited next.
        MainActivity activity = openDay();
        // The percentage only appears once the worker thread's result has been posted to the main
        // looper, so the looper is stepped until it does.
        await(() -> "50%".equals(percentage(activity, R.id.morning_light_goal)));
        assertEquals("25%", percentage(activity, R.id.daylight_goal));
        assertEquals("50%", percentage(activity, R.id.sleep_goal));
        assertEquals(activity.getString(R.string.day_view_today), text(activity, R.id.date));
        // Tapping a goal starts an explanatory dialog activity, whose title extra identifies which
        // goal was tapped.
        activity.findViewById(R.id.morning_light_goal).performClick();
        assertEquals(activity.getString(R.string.day_awakelight_goal_dialog_title),
                shadowOf(activity).getNextStartedActivity().getStringExtra("TITLE"));

        CircleDayView dial = activity.findViewById(R.id.circle_day_view);
        // 07:00 is 420 minutes, and 420 / 10 gives slot 42.
        assertEquals(Integer.valueOf(42), ReflectionHelpers.getField(dial, "wakeIndex"));
        // 23:00 is 1380 minutes, and 1380 / 10 gives slot 138.
        assertEquals(Integer.valueOf(138), ReflectionHelpers.getField(dial, "sleepIndex"));

        // One network fix in Tokyo: sunrise falls between 04:25 and 06:51 local time all year,
        // sunset between 16:28 and 19:01, in ten-minute slots.
        Location tokyo = new Location(LocationManager.NETWORK_PROVIDER);
        tokyo.setLatitude(35.68);
        tokyo.setLongitude(139.69);
        // Delivering the fix lets the screen compute sun times; until then sunriseIndex stays
        // null.
        shadowOf(location).simulateLocation(tokyo);
        await(() -> ReflectionHelpers.getField(dial, "sunriseIndex") != null);
        int sunrise = ReflectionHelpers.<Integer>getField(dial, "sunriseIndex");
        int sunset = ReflectionHelpers.<Integer>getField(dial, "sunsetIndex");
        // 04:25 falls in slot 26 (04:20-04:30) and 06:51 in slot 41 (06:50-07:00), so any date in
        // the year lands in this range.
        assertTrue("sunrise slot " + sunrise, sunrise >= 26 && sunrise <= 41);
        // 16:28 falls in slot 98 (16:20-16:30) and 19:01 in slot 114 (19:00-19:10).
        assertTrue("sunset slot " + sunset, sunset >= 98 && sunset <= 114);

        View next = activity.findViewById(R.id.next);
        // Yesterday has no stored records, so every goal drops to 0%, and the next button becomes
        // visible because there is now a later day to move to.
        activity.findViewById(R.id.previous).performClick();
        await(() -> "0%".equals(percentage(activity, R.id.morning_light_goal)));
        assertEquals(activity.getString(R.string.day_view_yesterday), text(activity, R.id.date));
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        await(() -> "50%".equals(percentage(activity, R.id.morning_light_goal)));
        assertEquals(activity.getString(R.string.day_view_today), text(activity, R.id.date));
        // Today is the latest day, so the next button is hidden again, while INVISIBLE keeps its
        // layout space.
        assertEquals(View.INVISIBLE, next.getVisibility());
    }

    /** A time late yesterday, less than a day before now, is labelled yesterday. */
    @Test
    public void lateYesterdayIsLabelledYesterday() {
        Context context = RuntimeEnvironment.getApplication();
        // One millisecond before midnight is 23:59:59.999 yesterday, less than a day before now
        // but on the previous calendar day.
        Date lateYesterday = new Date(DateHelper.getStartOfToday().getTimeInMillis() - 1);
        assertEquals(context.getString(R.string.day_view_yesterday), DateHelper.getRelativeDayLabel(context, lateYesterday));
    }

    /**
     * Dragging the wake handle to 06:00 and confirming stores today's schedule and the wake time,
     * and moves tomorrow's sleep question of the running light diet to 06:00.
     */
    @Test
    public void wakeDragAndConfirmUpdateScheduleAndReminders() {
        Settings settings = LYSApplication.getDataStore().getSettings();
        // Starting the diet today makes the app schedule the DIET_SLEEP reminder whose time is
        // checked at the end of the test.
        settings.setDietStartDate(new Date());
        LYSApplication.getDataStore().saveSettings(settings);
        MainActivity activity = openDay();
        CircleDayView dial = activity.findViewById(R.id.circle_day_view);

        // Slot 36 is 06:00, one hour before the default 07:00 wake at slot 42.
        Intent dialog = drag(activity, dial, dial.getAwakeHandlePos(), 36).intent;
        assertEquals(activity.getString(R.string.day_wake_change_dialog_title), dialog.getStringExtra("TITLE"));
        // The dialog names the new time before anything is stored; nothing changes until confirm
        // returns RESULT_OK.
        assertTrue(dialog.getStringExtra("MESSAGE").contains("06:00"));
        confirm(activity, dialog);

        DaySchedule today = LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString());
        assertEquals(36, today.getMorningOffset());
        // The bed slot keeps its 23:00 default of 138, because only the wake handle moved.
        assertEquals(138, today.getNightOffset());
        assertEquals(36, SleepTimePrefs.getWakeSlots());
        Calendar sixTomorrow = DateHelper.getStartOfTomorrow();
        sixTomorrow.add(Calendar.HOUR_OF_DAY, 6);
        // The alarm is looked up by the notification type's id used as the pending intent's
        // request code; -1 means none was scheduled.
        assertEquals(sixTomorrow.getTimeInMillis(), alarmTime(NotificationType.DIET_SLEEP.getId()));
    }

    /**
     * The bedtime dialog speaks of bedtime; a bedtime that leaves less than 8.5 hours after waking
     * is not kept, a later one is.
     */
    @Test
    public void bedtimeChangeKeepsTheDayLongEnough() {
        MainActivity activity = openDay();
        CircleDayView dial = activity.findViewById(R.id.circle_day_view);

        // 15:00 after a 07:00 wake leaves 8 hours
        Intent dialog = drag(activity, dial, dial.getBedHandlePos(), 90).intent;
        // Slot 90 is 15:00, and 90 - 42 = 48 slots of ten minutes, which is less than the 51 slots
        // of 8.5 hours.
        assertEquals(activity.getString(R.string.day_sleep_change_dialog_title), dialog.getStringExtra("TITLE"));
        confirm(activity, dialog);
        // Even after confirmation the too-short day writes no schedule, and the bed preference
        // keeps 138.
        assertNull(LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString()));
        assertEquals(138, SleepTimePrefs.getBedSlots());

        // Slot 132 is 22:00, and 132 - 42 = 90 slots, 15 hours, well above the minimum, so this
        // change is stored.
        confirm(activity, drag(activity, dial, dial.getBedHandlePos(), 132).intent);
        assertEquals(132, LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString()).getNightOffset());
        assertEquals(132, SleepTimePrefs.getBedSlots());
    }

    /**
     * Recreated, as on rotation, the screen leaves no old activity or page behind in the store or
     * the tooltips, and a wake change confirmed after it is still stored.
     */
    @Test
    public void wakeChangeConfirmedAfterTheScreenIsRecreated() {
        TooltipManager.getInstance().reset();
        // The controller is kept so the same activity can be recreated later; openDay reuses it
        // instead of building a new one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = openDay(controller);
        CircleDayView dial = activity.findViewById(R.id.circle_day_view);
        // The dialog is left unanswered here, and its request code is kept to answer it on the
        // recreated activity.
        ShadowActivity.IntentForResult dialog = drag(activity, dial, dial.getAwakeHandlePos(), 36);
        int observers = LYSApplication.getDataStore().countObservers();
        // This is the manager's live list itself, so reading its size after recreation shows
        // listeners added or removed since.
        List<?> tooltipListeners = ReflectionHelpers.getField(TooltipManager.getInstance(), "listeners");
        int listening = tooltipListeners.size();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Equal counts after recreation mean the destroyed activity unregistered exactly what the
        // new one registered.
        assertEquals(observers, LYSApplication.getDataStore().countObservers());
        assertEquals(listening, tooltipListeners.size());
        // The result goes to the new activity with the old request code, as Android delivers it
        // after a configuration change.
        shadowOf(controller.get()).callOnActivityResult(dialog.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("DIALOG_RESULT", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36, SleepTimePrefs.getWakeSlots());
        assertEquals(36, LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString()).getMorningOffset());
    }

    /** A bedtime just after midnight, 00:30, puts the wind-down label on the evening before. */
    @Test
    public void bedtimeAfterMidnightLabelsTheEveningBefore() {
        // Three ten-minute slots put the bedtime at 00:30 after midnight.
        SleepTimePrefs.setBedTime(3);
        MainActivity activity = openDay();
        CircleDayView dial = activity.findViewById(R.id.circle_day_view);
        // The dial draws labels only once its sleep index has been set from the stored schedule.
        await(() -> ReflectionHelpers.getField(dial, "sleepIndex") != null);
        List<String> labels = new ArrayList<>();
        // The canvas subclass collects each drawText string instead of rendering, so the drawn
        // labels can be checked as text.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        assertTrue(labels.toString(), labels.contains("22:00"));
    }

    /**
     * Two day screens at once keep their own dials: yesterday on the second leaves today's noon
     * reading on the first; the first, once closed, leaves no tooltip listener behind.
     */
    @Test
    public void twoDayScreensKeepTheirOwnDials() throws Exception {
        TooltipManager.getInstance().reset();
        // 40 records at 15 s cover 12:00-12:10 today, exactly the dial slot that noon reads.
        store(readings(12, 0, 40, 100000));
        // The first activity stays on its starting screen; its dial is awaited without a tab tap.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        CircleDayView dial = first.get().findViewById(R.id.circle_day_view);
        await(() -> noon(dial) != null);

        MainActivity second = openDay();
        // Only the second screen moves to yesterday, which has no records.
        second.findViewById(R.id.previous).performClick();
        await(() -> second.getString(R.string.day_view_yesterday).equals(text(second, R.id.date)));
        shadowOf(Looper.getMainLooper()).idle();
        // With no readings for yesterday the second dial's noon slot is empty, while the first
        // dial still holds today's value, so they share no intensity array.
        assertNull(noon(second.findViewById(R.id.circle_day_view)));
        assertNotNull(noon(dial));

        // The day view's listener is the object that the day view registers with the tooltip
        // manager, so it is captured before the activity is destroyed.
        Object listener = ReflectionHelpers.getField(first.get().findViewById(R.id.day_view), "handlePosListener");
        assertNotNull(listener);
        // Running the full pause, stop and destroy sequence is what should make the view
        // unregister itself.
        first.pause().stop().destroy();
        assertFalse(ReflectionHelpers.<List<?>>getField(TooltipManager.getInstance(), "listeners").contains(listener));
    }

    /** The dial's reading for 12:00-12:10. */
    private static Integer noon(CircleDayView dial) {
        // 12:00 is 720 minutes, and 720 / 10 gives slot 72. The value is null when the slot has no
        // reading.
        return ReflectionHelpers.<Integer[]>getField(dial, "intensities")[72];
    }

    private static MainActivity openDay() {
        return openDay(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static MainActivity openDay(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // Setup posts work to the main looper, and it must run before the tab button is laid out
        // and reachable.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = activity.findViewById(R.id.day_tv_button);
        // A down and up pair at (1, 1) inside the button acts as a tap through the view's touch
        // handling rather than a direct click call.
        touch(tab, MotionEvent.ACTION_DOWN, 1, 1);
        touch(tab, MotionEvent.ACTION_UP, 1, 1);
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times use the current uptime so the event looks like a fresh tap rather than
        // a stale one.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws the dial as the screen does, then drags the handle from its icon to the middle of the
     * slot and lets go there; returns the confirmation dialog that opens.
     */
    private static ShadowActivity.IntentForResult drag(MainActivity activity, CircleDayView dial, float[] handle, int slot) {
        // The handle positions come from the dial's state, which is not ready until the wake index
        // has been loaded.
        await(() -> ReflectionHelpers.getField(dial, "wakeIndex") != null);
        // Drawing into an off-screen bitmap computes the handle positions that getAwakeHandlePos
        // and getBedHandlePos return.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        View dayView = activity.findViewById(R.id.day_view);
        // The angle is measured clockwise from twelve o'clock at the middle of the slot. For slot
        // 36, 36.5 / 144 × 2π − π/2 ≈ 0.02 rad, almost exactly three o'clock.
        double angle = (slot + 0.5) / 144 * 2 * Math.PI - Math.PI / 2;
        // The radius is 0.3 of the view width for both axes, so the target lies on a circle even
        // when the view is not square.
        float x = (float) (dayView.getWidth() / 2 + dayView.getWidth() * 0.3 * Math.cos(angle));
        float y = (float) (dayView.getHeight() / 2 + dayView.getWidth() * 0.3 * Math.sin(angle));
        // The press starts on the handle icon itself, offset two pixels down, and is then dragged
        // to the target.
        touch(dayView, MotionEvent.ACTION_DOWN, handle[0], handle[1] + 2);
        touch(dayView, MotionEvent.ACTION_MOVE, x, y);
        touch(dayView, MotionEvent.ACTION_UP, x, y);
        // Only the release opens the confirmation; the assertion below fails if something other
        // than the dialog activity was started.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), dialog.intent.getComponent().getClassName());
        return dialog;
    }

    private static void confirm(MainActivity activity, Intent dialog) {
        // RESULT_OK with DIALOG_RESULT true is the answer the screen treats as a confirmation;
        // idling then runs the resulting store and alarm updates.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("DIALOG_RESULT", true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long alarmTime(int requestCode) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Each scheduled alarm is matched on its pending intent's request code; the first match
        // wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm.triggerAtTime;
            }
        }
        // No match gives -1, which can never equal a real trigger time, so the caller's assertion
        // fails cleanly.
        return -1;
    }

    /** The day's records are read on a worker thread before they reach the views. */
    private static void await(BooleanSupplier done) {
        // Ten seconds of wall-clock time cap the wait, because the worker thread runs on real
        // time, outside Robolectric's paused looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // A single task is run per check, so the loop stops as soon as the condition holds and
            // does not run later work early.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Re-checking after the loop turns a timeout into an assertion failure instead of a silent
        // pass.
        assertTrue(done.getAsBoolean());
    }

    /** count records 15 s apart from hour:minute today, at 2700 K. */
    private static List<SleepRecord> readings(int hour, int minute, int count, long lux) {
        // Offsets are added to local midnight. For 07:30 that is 450 minutes, or 27,000,000 ms
        // after the start of today.
        long start = DateHelper.getStartOfToday().getTimeInMillis() + (hour * 60 + minute) * 60000L;
        List<SleepRecord> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            records.add(new SleepRecord(start + i * 15000L, lux, 2700));
        }
        return records;
    }

    /** Stores the records and waits until the store's writer thread has written them. */
    private static void store(List<SleepRecord> records) throws InterruptedException {
        LYSApplication.getDataStore().saveLogs(records);
        List<SleepRecord> stored = new ArrayList<>();
        // Up to 50 rounds of 20 ms each give the writer thread about a second, plus load time, to
        // finish.
        for (int i = 0; i < 50 && stored.size() < records.size(); i++) {
            Thread.sleep(20);
            CountDownLatch loaded = new CountDownLatch(1);
            // Each round reloads every stored record over the whole time range and replaces the
            // previous snapshot.
            LYSApplication.getDataStore().loadSensorRecords(0, Long.MAX_VALUE, (from, list) -> {
                stored.clear();
                stored.addAll(list);
                loaded.countDown();
            });
            // The callback must arrive within five seconds; the latch makes the load synchronous
            // for this loop.
            assertTrue(loaded.await(5, TimeUnit.SECONDS));
        }
        // The count must match after polling stops, or the records never became readable.
        assertEquals(records.size(), stored.size());
    }

    private static String percentage(Activity activity, int goal) {
        // Each goal is a container layout, and its percentage is read from the child TextView with
        // the shared percentage id.
        return text(activity.findViewById(goal), R.id.percentage);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
