package uk.co.alverix.lys.domain;

import io.realm.RealmObject;
import io.realm.az;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import uk.co.alverix.lys.helpers.NotificationType;

public class Task extends RealmObject implements az, Serializable {

    /**
     * Every task gets a fresh random uuid and starts not done; here a(false) resolves to
     * a(boolean).
     */
    public Task() {
        a(UUID.randomUUID().toString());
        a(false);
    }

    /**
     * A null type throws on getId; the enum is stored as its int id.
     */
    public Task(String parentId, String label, NotificationType type, Date date) {
        this();
        b(parentId);
        c(label);
        a(type.getId());
        a(date);
    }

    /**
     * No parent, and the current time as the date.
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

    @Override public String a() { return this.uuid; }

    @Override public void a(String uuid) { this.uuid = uuid; }

    @Override public String b() { return this.parentId; }

    @Override public void b(String parentId) { this.parentId = parentId; }

    @Override public String e() { return this.label; }

    @Override public void c(String label) { this.label = label; }

    @Override public boolean h() { return this.done; }

    @Override public void a(boolean done) { this.done = done; }

    @Override public int f() { return this.goalType; }

    @Override public void a(int goalType) { this.goalType = goalType; }

    @Override public Date g() { return this.date; }

    @Override public void a(Date date) { this.date = date; }

    // -------------------- Domain Behavior --------------------

    public void markDone(boolean done) { a(done); }

    /**
     * A null parent id reads as an empty string.
     */
    public String getParentIdOrEmpty() {
        return b() != null ? b() : "";
    }

    public String readLabel() { return e(); }

    public NotificationType getGoalTypeEnum() {
        return NotificationType.fromId(f());
    }

    public Date readDate() { return g(); }

    /**
     * Goes through getGoalTypeEnum rather than returning the stored int directly.
     */
    public int readGoalTypeValue() { return getGoalTypeEnum().getId(); }
}
