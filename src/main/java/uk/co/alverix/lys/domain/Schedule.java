package uk.co.alverix.lys.domain;

import java.util.Calendar;

public class Schedule {

    private final Slot[] slots;

    private final Calendar start;

    private final Calendar end;

    private final int morningMinutes;

    private final int nightMinutes;

    private double averageLux;
    private double averageMotion;

    private double efficiency;

    /**
     * Note the argument order: averageLux, efficiency, averageMotion. The array and calendars are
     * stored as passed, so later changes made by the caller show through.
     */
    public Schedule(Slot[] slots, Calendar start, Calendar end, int morningMinutes, int nightMinutes, double averageLux, double efficiency, double averageMotion) {
        this.slots = slots;
        this.start = start;
        this.end = end;
        this.morningMinutes = morningMinutes;
        this.nightMinutes = nightMinutes;
        this.averageLux = averageLux;
        this.averageMotion = averageMotion;
        this.efficiency = efficiency;
    }

    public Slot[] getSlots() {
        return this.slots;
    }

    public Calendar getStart() {
        return this.start;
    }

    public Calendar getEnd() {
        return this.end;
    }

    public int getMorningMinutes() {
        return this.morningMinutes;
    }

    public int getNightMinutes() {
        return this.nightMinutes;
    }

    public double getAverageLux() { return this.averageLux; }

    public double getAverageMotion() { return this.averageMotion; }

    public double getEfficiency() { return this.efficiency; }

    /**
     * An index paired with a display label, both fixed at construction.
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
