/*
 * Holds one schedule view: labelled slots, start and end calendars, morning and night second
 * counts, and three progress values. Nothing here derives one value from another; every value is
 * passed in and returned as stored.
 */
package uk.co.alverix.lys.domain;

import java.util.Calendar;

public class Schedule {

    private final Slot[] slots;

    private final Calendar start;

    private final Calendar end;

    private final int morningSeconds;

    private final int nightSeconds;

    private double morningProgress;
    private double dayProgress;

    private double nightProgress;

    /**
     * Note the argument order: morningProgress, nightProgress, dayProgress. The array and
     * calendars are stored as passed, so later changes made by the caller show through.
     */
    public Schedule(Slot[] slots, Calendar start, Calendar end, int morningSeconds, int nightSeconds, double morningProgress, double nightProgress, double dayProgress) {
        this.slots = slots;
        this.start = start;
        this.end = end;
        this.morningSeconds = morningSeconds;
        this.nightSeconds = nightSeconds;
        this.morningProgress = morningProgress;
        this.dayProgress = dayProgress;
        this.nightProgress = nightProgress;
    }

    /**
     * Returns the stored array itself, so a change made by the caller alters this schedule's
     * slots.
     */
    public Slot[] getSlots() {
        return this.slots;
    }

    /**
     * Returns the stored Calendar, so calling add on it moves this schedule's start.
     */
    public Calendar getStart() {
        return this.start;
    }

    public Calendar getEnd() {
        return this.end;
    }

    public int getMorningSeconds() {
        return this.morningSeconds;
    }

    public int getNightSeconds() {
        return this.nightSeconds;
    }

    public double getMorningProgress() { return this.morningProgress; }

    public double getDayProgress() { return this.dayProgress; }

    public double getNightProgress() { return this.nightProgress; }

    /**
     * Pairs an index with a display label; neither value is checked.
     */
    public static class Slot {

        private final int index;

        private final String label;

        public Slot(int index, String label) {
            this.index = index;
            this.label = label;
        }

        public int getIndex() {
            return this.index;
        }

        public String getLabel() {
            return this.label;
        }

    }

}
