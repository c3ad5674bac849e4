package uk.co.alverix.lys.domain;

/**
 * Immutable battery percentage plus charging flag; the percentage has no range check.
 */
public class StatusUpdate {

    private final int batteryPercentage;
    private final boolean charging;

    public StatusUpdate(int batteryPercentage, boolean charging) {

        this.batteryPercentage = batteryPercentage;

        this.charging = charging;

    }

    public boolean isCharging() {
        return this.charging;
    }

    public int getBatteryPercentage() {
        return this.batteryPercentage;
    }

}
