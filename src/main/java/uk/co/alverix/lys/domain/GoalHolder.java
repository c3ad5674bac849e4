package uk.co.alverix.lys.domain;

/**
 * Holds the three values given to the constructor and returns each unchanged; nothing here checks
 * them for null.
 */
public class GoalHolder {
    private SleepRecord settings;
    private DaySchedule dayGoal;
    private UserProfile timeRange;

    public GoalHolder(SleepRecord settings, DaySchedule dayGoal, UserProfile timeRange) {
        this.settings = settings;
        this.dayGoal = dayGoal;
        this.timeRange = timeRange;
    }

    public DaySchedule getDayGoal() {
        return dayGoal;
    }

    public SleepRecord getSettings() {
        return settings;
    }

    public UserProfile getTimeRange() {
        return timeRange;
    }
}
