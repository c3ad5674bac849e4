/*
 * Carries a DaySchedule to and from a Realm row: the package-private constructor copies its
 * getters into columns, and toReading builds a new DaySchedule from them.
 * RealmRepository.saveDaySchedule writes rows with insertOrUpdate, and getDaySchedule reads them
 * back by date.
 */
package uk.co.alverix.lys.storage.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import uk.co.alverix.lys.domain.DaySchedule;

/**
 * Stored form of a DaySchedule. Column names differ from the DaySchedule getters that fill them.
 * RealmRepository.getDaySchedule queries the "date" column by name, so renaming that field breaks the
 * lookup.
 */
public class ScheduleEntry extends RealmObject {
    /**
     * As primary key, each date value maps to one row, so insertOrUpdate replaces a stored row
     * with the same date instead of adding a second.
     */
    @PrimaryKey
    private String date;
    private int startHour,
                startMinute,
                endHour,
                endMinute,
                dayOfWeek,
                duration,
                priority;
    /**
     * Realm needs this no-argument constructor to build instances when reading rows.
     */
    public ScheduleEntry() {
    }

    /**
     * The label becomes the key; for example, getMorningOffset fills startHour, getNightOffset
     * fills startMinute, and getDietSleep and getDietToday fill duration and priority.
     */
    ScheduleEntry(final DaySchedule reading) {
        setDate(reading.getLabel());
        setStartHour(reading.getMorningOffset());
        setStartMinute(reading.getNightOffset());
        setEndHour(reading.getMorningGoal());
        setEndMinute(reading.getDayGoal());
        setDayOfWeek(reading.getNightGoal());
        setDuration(reading.getDietSleep());
        setPriority(reading.getDietToday());
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Arguments go positionally from date through priority in field order, so reordering them or
     * the DaySchedule constructor's parameters shifts values between fields.
     */
    public DaySchedule toReading() {
        return new DaySchedule(
                getDate(),
                getStartHour(),
                getStartMinute(),
                getEndHour(),
                getEndMinute(),
                getDayOfWeek(),
                getDuration(),
                getPriority()
        );
    }
}
