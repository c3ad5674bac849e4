/*
 * Holds one day's light-goal minutes and slot offsets, and builds that day's time windows from
 * them. The label is parsed as a date, and each time is the start of that day plus a slot offset
 * that SleepTimePrefs converts to minutes. The morning window runs for three hours from the
 * morning offset. The night window is the two hours that end at the night offset. The full window
 * lies between the two.
 */
package uk.co.alverix.lys.domain;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.helpers.DateHelper;
import uk.co.alverix.lys.helpers.DateRange;
import uk.co.alverix.lys.helpers.NotificationType;
import uk.co.alverix.lys.helpers.SleepTimePrefs;

public class DaySchedule {

    /**
     * Must be parsable by DateHelper.parseDate, because every time and window method derives its
     * date from it.
     */
    private String label;

    private int morningGoal;
    /**
     * The offsets are counts of slots, not minutes; slotsToMinutes converts them whenever a time
     * is built.
     */
    private int morningOffset;
    private int dayGoal;
    private int nightGoal;
    private int nightOffset;

    // Diet values, set through setDietValue
    private int dietSleep;
    private int dietToday;

    /**
     * Offsets come from the wake and bed slots stored in SleepTimePrefs, and goals come from
     * integer resources, so the context must give access to resources.
     */
    public DaySchedule(Context context, String label) {
        this.label = label;
        morningOffset = SleepTimePrefs.getWakeSlots();
        nightOffset = SleepTimePrefs.getBedSlots();
        Resources res = context.getResources();
        morningGoal = res.getInteger(R.integer.recommended_minutes_of_morning_goal);
        dayGoal = res.getInteger(R.integer.recommended_minutes_of_day_goal);
        nightGoal = res.getInteger(R.integer.recommended_minutes_of_night_goal);
        dietSleep = 0;
        dietToday = 0;
    }

    public DaySchedule(String label, int morningOffset, int nightOffset, int morningGoal, int dayGoal, int nightGoal) {
        this.label = label;
        this.morningOffset = morningOffset;
        this.nightOffset = nightOffset;
        this.morningGoal = morningGoal;
        this.dayGoal = dayGoal;
        this.nightGoal = nightGoal;
        dietSleep = 0;
        dietToday = 0;
    }

    public DaySchedule(String label, int morningOffset, int nightOffset, int morningGoal, int dayGoal, int nightGoal, int dietSleep, int dietToday) {

        this(label, morningOffset, nightOffset, morningGoal, dayGoal, nightGoal);

        this.dietSleep = dietSleep;
        this.dietToday = dietToday;
    }

    public String getLabel() {
        return label;
    }

    public void setMorningOffset(int morningOffset) {
        this.morningOffset = morningOffset;
    }

    /**
     * Any type other than DIET_SLEEP or DIET_TODAY is ignored, and a null type throws
     * NullPointerException from the switch.
     */
    public void setDietValue(int value, NotificationType type) {

        switch(type) {
            case DIET_SLEEP:
                dietSleep = value;
                break;
            case DIET_TODAY:
                dietToday = value;
                break;
        }
    }

    public int getMorningOffset() {
        return morningOffset;
    }

    public void setNightOffset(int nightOffset) {
        this.nightOffset = nightOffset;
    }

    public int getNightOffset() {
        return nightOffset;
    }

    public void setMorningGoal(int morningGoal) {
        this.morningGoal = morningGoal;
    }

    public Date getNightStartTime() {
        Calendar cal = getBaseCalendar();
        cal.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(getNightOffset()));
        return cal.getTime();
    }

    public void setDayGoal(int dayGoal) {
        this.dayGoal = dayGoal;
    }

    public Date getMorningStartTime() {
        Calendar cal = getBaseCalendar();
        cal.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(getMorningOffset()));
        return cal.getTime();
    }

    public void setNightGoal(int nightGoal) {
        this.nightGoal = nightGoal;
    }

    public int getMorningGoal() {
        return morningGoal;
    }

    public int getDayGoal() {
        return dayGoal;
    }

    public int getNightGoal() {
        return nightGoal;
    }

    public int getDietSleep() {
        return dietSleep;
    }

    public int getDietToday() {
        return dietToday;
    }

    /**
     * Every time method starts from this day start and adds minutes, so a changed offset takes
     * effect on the next call.
     */
    public Calendar getBaseCalendar() {
        return DateHelper.getStartOfDay(DateHelper.parseDate(getLabel()));
    }

    public DateRange buildMorningWindow() {
        DateRange dateRange = new DateRange();
        Calendar baseCal = getBaseCalendar();
        baseCal.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(getMorningOffset()));
        dateRange.setStart(baseCal.getTime());
        // Three hours are added to the same calendar, so if the offset converts to 420 minutes the
        // window is 07:00 to 10:00.
        baseCal.add(Calendar.HOUR, 3);
        dateRange.setEnd(baseCal.getTime());
        return dateRange;
    }

    public DateRange buildFullWindow() {
        DateRange am = buildMorningWindow();
        DateRange pm = buildNightWindow();
        // Runs from the end of the morning window to the start of the night window; a 07:00 wake
        // and a 23:00 bed give 10:00 to 21:00. No check puts the two ends in order.
        return new DateRange(am.getEnd(), pm.getStart());
    }

    public DateRange buildNightWindow() {
        DateRange dateRange = new DateRange();
        Calendar baseCal = getBaseCalendar();
        baseCal.add(Calendar.MINUTE, SleepTimePrefs.slotsToMinutes(getNightOffset()));
        dateRange.setEnd(baseCal.getTime());
        // Steps back two hours from the bed time, so the night window ends exactly at the night
        // offset.
        baseCal.add(Calendar.HOUR, -2);
        dateRange.setStart(baseCal.getTime());
        return dateRange;
    }

}
