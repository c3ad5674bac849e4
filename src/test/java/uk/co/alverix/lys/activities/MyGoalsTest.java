/*
 * Checks that the goals screens, opened from onboarding and from the menu, fill their three seek
 * bars from Settings and today's DaySchedule and store the chosen goals back. Each bar step is
 * five minutes, so progress 8 is 40 minutes. Wake and bed times are counted in slots, with 48 read
 * as 08:00 and 126 as 21:00 by the test comments. Saving writes both Settings and the DaySchedule
 * keyed by todayKey(). Onboarding then goes on to MainActivity, while the menu screen only
 * finishes.
 */
package uk.co.alverix.lys.activities;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.menu.MenuMyGoalsActivity;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.SleepTimePrefs;
import uk.co.alverix.lys.utils.LYSApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OnboardingMyGoalsActivity and MenuMyGoalsActivity with MyGoalsFragment's three goal bars
 * (progress × 5 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class MyGoalsTest {

    /** Goals start from Settings, the day maximum follows wake and bed time; save stores them, then Main. */
    @Test
    public void onboardingSavesGoalsAndOpensMain() {
        SleepTimePrefs.setWakeTime(48);
        SleepTimePrefs.setBedTime(126);
        // The Settings instance is edited before launch and read back after saving, so the asserts
        // show that the screen wrote its goals into it.
        Settings settings = LYSApplication.getDataStore().getSettings();
        settings.setMorningGoalMinutes(40);
        settings.setDayGoalMinutes(600);
        settings.setNightGoalMinutes(90);

        OnboardingMyGoalsActivity activity = Robolectric.setupActivity(OnboardingMyGoalsActivity.class);
        TextView title = activity.findViewById(R.id.customGoalMorning).findViewById(R.id.goalTitle);
        assertEquals(activity.getString(R.string.my_goals_morning_title), title.getText().toString());
        assertEquals(activity.getColor(R.color.morningCircleWhite), title.getCurrentTextColor());
        // A morning maximum of 36 steps is 180 minutes, and the stored 40 minutes gives progress
        // 8.
        assertEquals(36, bar(activity, R.id.customGoalMorning).getMax());
        assertEquals(8, bar(activity, R.id.customGoalMorning).getProgress());
        // 21:00 - 90 - (08:00 + 180) = 510 minutes, and the stored 600 is capped to it.
        assertEquals(102, bar(activity, R.id.customGoalDay).getMax());
        assertEquals(102, bar(activity, R.id.customGoalDay).getProgress());
        // A night goal of 90 minutes divided by the 5-minute step gives progress 18.
        assertEquals(18, bar(activity, R.id.customGoalNight).getProgress());

        // Progress 9, 30 and 12 becomes 45, 150 and 60 minutes, and the day label shows 150
        // minutes as 2h 30min.
        bar(activity, R.id.customGoalMorning).setProgress(9);
        bar(activity, R.id.customGoalDay).setProgress(30);
        bar(activity, R.id.customGoalNight).setProgress(12);
        assertEquals("2h 30min", ((TextView) activity.findViewById(R.id.customGoalDay)
                .findViewById(R.id.goalCurrentValue)).getText().toString());
        activity.findViewById(R.id.save_goals_btn).performClick();

        assertEquals(45, settings.getMorningGoalMinutes());
        assertEquals(150, settings.getDayGoalMinutes());
        assertEquals(60, settings.getNightGoalMinutes());
        // There is no schedule for today, so saving creates one from the wake and bed slots and
        // the new goals.
        DaySchedule today = LYSApplication.getDataStore().getDaySchedule(todayKey());
        assertEquals(48, today.getMorningOffset());
        assertEquals(126, today.getNightOffset());
        assertEquals(45, today.getMorningGoal());
        assertEquals(150, today.getDayGoal());
        assertEquals(60, today.getNightGoal());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Onboarding both starts Main and finishes itself.
        assertTrue(activity.isFinishing());
    }

    /** From the menu: today's new schedule takes the bed time as it is, and the screen finishes. */
    @Test
    public void menuSavesTodayWithBedTimeAndFinishes() {
        MenuMyGoalsActivity activity = Robolectric.setupActivity(MenuMyGoalsActivity.class);
        // Day progress 20 is 100 minutes, which must appear both in today's new schedule and in
        // Settings.
        bar(activity, R.id.customGoalDay).setProgress(20);
        activity.findViewById(R.id.save_goals_btn).performClick();

        DaySchedule today = LYSApplication.getDataStore().getDaySchedule(todayKey());
        // A schedule created from the menu takes its offsets from the current SleepTimePrefs
        // slots.
        assertEquals(SleepTimePrefs.getWakeSlots(), today.getMorningOffset());
        assertEquals(SleepTimePrefs.getBedSlots(), today.getNightOffset());
        assertEquals(100, today.getDayGoal());
        assertEquals(100, LYSApplication.getDataStore().getSettings().getDayGoalMinutes());
        assertTrue(activity.isFinishing());
        // The menu screen finishes without starting another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** An existing schedule for today sets the day maximum; saving keeps its times, replaces its goals. */
    @Test
    public void existingScheduleSetsMaximumAndKeepsItsTimes() {
        // Offsets 36 and 120 read as 06:00 and 20:00 in the same slots. These, not the
        // SleepTimePrefs values, set the day maximum: 570 minutes / 5 = 114 steps.
        LYSApplication.getDataStore().saveDaySchedule(new DaySchedule(todayKey(), 36, 120, 30, 120, 60));

        MenuMyGoalsActivity activity = Robolectric.setupActivity(MenuMyGoalsActivity.class);
        // 20:00 - 90 - (06:00 + 180) = 570 minutes.
        assertEquals(114, bar(activity, R.id.customGoalDay).getMax());
        // Night progress 20 is 100 minutes; saving replaces the schedule's night goal but keeps
        // its offsets 36 and 120.
        bar(activity, R.id.customGoalNight).setProgress(20);
        activity.findViewById(R.id.save_goals_btn).performClick();

        DaySchedule today = LYSApplication.getDataStore().getDaySchedule(todayKey());
        assertEquals(36, today.getMorningOffset());
        assertEquals(120, today.getNightOffset());
        assertEquals(100, today.getNightGoal());
    }

    /**
     * Each goal view holds its own seek bar under the same id, so the search is scoped to the
     * given goal view.
     */
    private static SeekBar bar(Activity activity, int goalViewId) {
        return activity.findViewById(goalViewId).findViewById(R.id.seekBar);
    }

    /**
     * Builds today's local midnight and formats it with DateHelper to get the data store key for
     * today's schedule. The tests read the schedule that the screen saved under this key.
     */
    private static String todayKey() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return DateHelper.formatDateMillis(today.getTimeInMillis());
    }
}
