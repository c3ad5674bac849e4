package uk.co.alverix.lys.helpers;

/**
 * Time counted above and below a stimulus threshold inside one window.
 */
public class MinutesPair {

    private final double minutesAbove;
    private final double minutesBelow;

    public MinutesPair(double minutesAbove, double minutesBelow) {
        this.minutesAbove = minutesAbove;
        this.minutesBelow = minutesBelow;
    }

    public double getMinutesAbove() {
        return minutesAbove;
    }

    public double getMinutesBelow() {
        return minutesBelow;
    }
}
