/*
 * Bundles one sleep record, one day schedule and one user profile, all set once through the
 * constructor and exposed by read-only getters, with no setters.
 */
package uk.co.alverix.lys.domain;

public class GoalHolder {
    private SleepRecord record;
    private DaySchedule dayGoal;
    private UserProfile questions;

    public GoalHolder(SleepRecord record, DaySchedule dayGoal, UserProfile questions) {
        this.record = record;
        this.dayGoal = dayGoal;
        this.questions = questions;
    }

    public DaySchedule getDayGoal() {
        return dayGoal;
    }

    public SleepRecord getRecord() {
        return record;
    }

    public UserProfile getQuestions() {
        return questions;
    }
}
