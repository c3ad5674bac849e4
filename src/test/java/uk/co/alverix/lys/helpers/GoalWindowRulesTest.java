package uk.co.alverix.lys.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.SleepRecord;

import static org.junit.Assert.assertEquals;

/**
 * The windows the three goals are counted in, and the 10-minute slots they are set in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalWindowRulesTest {

    private static final long HOUR = 60 * 60 * 1000;
    private static final long WAKE = 1709622000000L;
    private static final long BED = WAKE + 16 * HOUR;
    /** One record stands for 15 s: a quarter of a minute, of a goal of 15 minutes. */
    private static final double ONE_RECORD = 100 * 0.25 / 15;

    @Test
    public void recordsOnAWindowEdgeCountInThatWindowOnly() {
        // The morning window ends and the day window starts exactly three hours after waking.
        assertEquals(ONE_RECORD, SensorDataHelper.getMorningGoalPercentage(WAKE, bright(WAKE + 3 * HOUR), 15), 0.01);
        assertEquals(0.0, SensorDataHelper.getMorningGoalPercentage(WAKE, bright(WAKE + 3 * HOUR + 1), 15), 0.01);
        assertEquals(ONE_RECORD, SensorDataHelper.getDayGoalPercentage(WAKE, BED, bright(WAKE + 3 * HOUR), 15), 0.01);
        assertEquals(0.0, SensorDataHelper.getDayGoalPercentage(WAKE, BED, bright(WAKE + 3 * HOUR - 1), 15), 0.01);
        // The night window is the two hours up to bed time, both ends included.
        assertEquals(ONE_RECORD, SensorDataHelper.getNightGoalPercentage(BED, dark(BED - 2 * HOUR), 15), 0.01);
        assertEquals(ONE_RECORD, SensorDataHelper.getNightGoalPercentage(BED, dark(BED), 15), 0.01);
        assertEquals(0.0, SensorDataHelper.getNightGoalPercentage(BED, dark(BED + 1), 15), 0.01);
    }

    @Test
    public void thresholdsApplyToTheStimulusOfARecord() {
        // 100 lux at 3500 K is a stimulus of 31: below the day threshold of 70, not above it.
        assertEquals(31, SensorDataHelper.interpolateValue(100, 3500));
        MinutesPair day = SensorDataHelper.getDayMinutes(WAKE, BED, record(WAKE + HOUR, 100, 3500));
        assertEquals(0.0, day.getMinutesAbove(), 0.01);
        assertEquals(0.25, day.getMinutesBelow(), 0.01);
        // Bright light is above the morning's 90; darkness is below the night's 20.
        assertEquals(0.25, SensorDataHelper.getMorningMinutes(WAKE, bright(WAKE)).getMinutesAbove(), 0.01);
        assertEquals(0.25, SensorDataHelper.getNightMinutes(BED, dark(BED)).getMinutesBelow(), 0.01);
    }

    @Test
    public void slotsSetTheWindowsOfADay() {
        // Defaults: wake at slot 42 (07:00) and bed at slot 138 (23:00).
        DaySchedule usual = new DaySchedule(RuntimeEnvironment.getApplication(), "2024-03-05");
        assertEquals("07:00-10:00", times(usual.buildMorningWindow()));
        assertEquals("21:00-23:00", times(usual.buildNightWindow()));
        assertEquals("10:00-21:00", times(usual.buildFullWindow()));

        SleepTimePrefs.setWakeTime(39);
        SleepTimePrefs.setBedTime(141);
        assertEquals(390, SleepTimePrefs.getWakeMinutes());
        assertEquals(39, SleepTimePrefs.secondsToSlots(SleepTimePrefs.getWakeTime()));
        DaySchedule moved = new DaySchedule(RuntimeEnvironment.getApplication(), "2024-03-05");
        assertEquals("06:30-09:30", times(moved.buildMorningWindow()));
        assertEquals("21:30-23:30", times(moved.buildNightWindow()));

        SleepTimePrefs.resetTimes();
        assertEquals(1380, SleepTimePrefs.getBedMinutes());
    }

    private static String times(DateRange range) {
        return String.format("%tR-%tR", range.getStart(), range.getEnd());
    }

    private static List<SleepRecord> bright(long timestamp) {
        return record(timestamp, 50000, 5000);
    }

    private static List<SleepRecord> dark(long timestamp) {
        return record(timestamp, 0, 2700);
    }

    private static List<SleepRecord> record(long timestamp, long lux, long kelvin) {
        return Collections.singletonList(new SleepRecord(timestamp, lux, kelvin));
    }
}
