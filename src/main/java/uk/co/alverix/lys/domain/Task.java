/*
 * A Realm-stored to-do item with a uuid primary key, an optional parent id, a label, a done flag,
 * a goal type stored as the NotificationType id, and a date. Every constructor chains to the
 * no-argument one, so each path gets its defaults there. The realmGet$ and realmSet$ overrides
 * read and write the raw fields, and the named domain methods go through those overrides.
 */
package uk.co.alverix.lys.domain;

import io.realm.RealmObject;
import io.realm.uk_co_alverix_lys_domain_TaskRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import uk.co.alverix.lys.helpers.NotificationType;

public class Task extends RealmObject implements uk_co_alverix_lys_domain_TaskRealmProxyInterface, Serializable {

    /**
     * Every task gets a fresh random uuid and starts not done.
     */
    public Task() {
        realmSet$uuid(UUID.randomUUID().toString());
        realmSet$done(false);
    }

    /**
     * type must be non-null, because its id is read at once; parentId and date are stored as
     * given.
     */
    public Task(String parentId, String label, NotificationType type, Date date) {
        this();
        realmSet$parentId(parentId);
        realmSet$label(label);
        realmSet$goalType(type.getId());
        realmSet$date(date);
    }

    /**
     * Uses the current moment as the date and sets no parent.
     */
    public Task(String label, NotificationType goalType) {
        this(null, label, goalType, new Date());
    }

    public Task(String label, NotificationType goalType, Date date) {
        this(null, label, goalType, date);
    }

    // -------------------- Identification --------------------

    @PrimaryKey
    private String uuid;
    private String parentId;
    private String label;

    // -------------------- State --------------------

    private boolean done;
    private int goalType;     // Corresponds to NotificationType
    private Date date;

    // -------------------- Realm / Accessors --------------------

    @Override public String realmGet$uuid() { return this.uuid; }

    @Override public void realmSet$uuid(String uuid) { this.uuid = uuid; }

    @Override public String realmGet$parentId() { return this.parentId; }

    @Override public void realmSet$parentId(String parentId) { this.parentId = parentId; }

    @Override public String realmGet$label() { return this.label; }

    @Override public void realmSet$label(String label) { this.label = label; }

    @Override public boolean realmGet$done() { return this.done; }

    @Override public void realmSet$done(boolean done) { this.done = done; }

    @Override public int realmGet$goalType() { return this.goalType; }

    @Override public void realmSet$goalType(int goalType) { this.goalType = goalType; }

    @Override public Date realmGet$date() { return this.date; }

    @Override public void realmSet$date(Date date) { this.date = date; }

    // -------------------- Domain Behavior --------------------

    public void markDone(boolean done) { realmSet$done(done); }

    /**
     * Turns a missing parent id into an empty string.
     */
    public String getParentIdOrEmpty() {
        return realmGet$parentId() != null ? realmGet$parentId() : "";
    }

    public String readLabel() { return realmGet$label(); }

    /**
     * Converts the stored int back through NotificationType.fromId.
     */
    public NotificationType getGoalTypeEnum() {
        return NotificationType.fromId(realmGet$goalType());
    }

    public Date readDate() { return realmGet$date(); }

    /**
     * Goes through the enum, so the result equals the stored int only when fromId maps it to a
     * type with that same id.
     */
    public int readGoalTypeValue() { return getGoalTypeEnum().getId(); }
}
