/*
 * Keeps a Settings as one Realm row of plain columns: enums are stored as ints from getValue,
 * except the app variant, which is stored by name, while strings, dates, the long and the boolean
 * are copied directly. RealmRepository.saveSettings builds one from Settings, and getSettings
 * rebuilds Settings through the *Value and *Type accessors, which turn the ints and the name back
 * into constants. Column names don't follow the getters that fill them: label holds the email,
 * detail the device address and summary the timezone.
 */
package uk.co.alverix.lys.storage.realm;

import io.realm.RealmObject;

import java.util.Date;

import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.helpers.DietPeriod;

public class StateRecord extends RealmObject {
    private String name;
    private String label,
            direction,
            detail,
            summary,
            note;
    private int mode,
                precision,
                unit,
                intervalStart,
                intervalEnd,
                category,
                status;
    private long timestamp;
    private boolean enabled;
    private Date createdAt,
                updatedAt;
    /**
     * Realm needs this no-argument constructor to build instances when reading rows.
     */
    public StateRecord() {
    }

    /**
     * getAgeRange, getAppVariant, getChronotype, getGender and getDietPeriod are dereferenced
     * without checks, so each must be non-null or construction throws NullPointerException.
     */
    public StateRecord(final Settings settings) {
        setName(settings.getName());
        setLabel(settings.getEmail());
        setMode(settings.getAgeRange().getValue());
        // Stored as toString; directionType reads it back with valueOf, which only works while
        // toString yields the constant's name, as Enum's default does.
        setDirection(settings.getAppVariant().toString());
        setPrecision(settings.getChronotype().getValue());
        setUnit(settings.getGender().getValue());
        setDetail(settings.getDeviceAddress());
        setSummary(settings.getTimezone());
        setTimestamp(settings.getLastSyncMillis());
        // The three goal minute counts land in intervalStart, intervalEnd and category, in that
        // order.
        setIntervalStart(settings.getMorningGoalMinutes());
        setIntervalEnd(settings.getDayGoalMinutes());
        setCategory(settings.getNightGoalMinutes());
        setEnabled(settings.isNotificationsOn());
        // createdAt holds the last nudge date and updatedAt the diet start date.
        setCreatedAt(settings.getLastNudgeDate());
        setStatus(settings.getDietPeriod().getValue());
        setUpdatedAt(settings.getDietStartDate());
        setNote(settings.getDeviceToken());
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * The *Value accessors only return the stored field. RealmRepository.getSettings reads the
     * record through them.
     */
    public String nameValue() { return getName(); }

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String labelValue() { return getLabel(); }

    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    /**
     * Same getValue and fromValue pairing as statusType, here for the age range; chronotype and
     * gender below follow it too.
     */
    public Settings.AgeRange modeType() { return Settings.AgeRange.fromValue(getMode()); }

    public String getDirection() {
        return direction;
    }
    public void setDirection(String direction) {
        this.direction = direction;
    }
    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant, and
     * NullPointerException when direction is null, as on a row whose direction was never set.
     */
    public Settings.AppVariant directionType() { return Settings.AppVariant.valueOf(getDirection()); }

    public int getPrecision() {
        return precision;
    }
    public void setPrecision(int precision) {
        this.precision = precision;
    }
    public Settings.Chronotype precisionType() { return Settings.Chronotype.fromValue(getPrecision()); }

    public int getUnit() {
        return unit;
    }
    public void setUnit(int unit) {
        this.unit = unit;
    }
    public Settings.Gender unitType() { return Settings.Gender.fromValue(getUnit()); }

    public String getDetail() {
        return detail;
    }
    public void setDetail(String detail) {
        this.detail = detail;
    }
    public String detailValue() { return getDetail(); }

    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }
    public String summaryValue() { return getSummary(); }

    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * Holds getLastSyncMillis as a long, so millisecond epoch values fit without truncation.
     */
    public long timestampValue() { return getTimestamp(); }

    public int getIntervalStart() {
        return intervalStart;
    }
    public void setIntervalStart(int intervalStart) {
        this.intervalStart = intervalStart;
    }
    public int intervalStartValue() { return getIntervalStart(); }

    public int getIntervalEnd() {
        return intervalEnd;
    }
    public void setIntervalEnd(int intervalEnd) {
        this.intervalEnd = intervalEnd;
    }
    public int intervalEndValue() { return getIntervalEnd(); }

    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
    }
    public int categoryValue() { return getCategory(); }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isEnabledValue() { return isEnabled(); }

    public Date getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    public Date createdAtValue() { return getCreatedAt(); }

    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    /**
     * The int comes from Settings.getDietPeriod().getValue(), and DietPeriod.fromValue must map it
     * back to the same constant.
     */
    public DietPeriod statusType() { return DietPeriod.fromValue(getStatus()); }

    public Date getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
    public Date updatedAtValue() { return getUpdatedAt(); }

    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }
    public String noteValue() { return getNote(); }
}
