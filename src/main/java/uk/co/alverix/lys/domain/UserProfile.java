package uk.co.alverix.lys.domain;

import io.realm.RealmObject;
import io.realm.ax;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import uk.co.alverix.lys.utils.OnboardingStep;

/**
 * Realm-backed profile. The one- and two-letter overrides read and write the raw fields, and the
 * named methods below wrap them.
 */
public class UserProfile extends RealmObject implements ax, Serializable {

    /**
     * Overloads resolve by argument type: a(String) sets uuid, a(false) boxes to a(Boolean) for
     * introDone, b(false) sets syncPending and a(Date) sets createdAt.
     */
    public UserProfile() {
        a(UUID.randomUUID().toString());
        a(false);
        b(false);
        a(new Date());
        setPhase(OnboardingStep.INTRO);
    }

    // -------------------- Identification --------------------
    @PrimaryKey
    private String uuid;
    private String label;

    // -------------------- Goals --------------------
    private int morningMinutes;
    private int dayMinutes;
    private int nightMinutes;

    private int weightKg;
    private int heightCm;
    private int ageYears;
    private int waistCm;

    // -------------------- State --------------------
    private Boolean introDone;
    /**
     * These flags are boxed, so unlike the int fields they can hold null.
     */
    private Boolean syncPending;
    private int phase;             // OnboardingStep value
    private Date createdAt;

    /**
     * Stores the step's int value; getPhase maps it back through OnboardingStep.fromValue.
     */
    private void setPhase(OnboardingStep step) {
        h(step.getValue());
    }

    // -------------------- Realm/Accessors --------------------

    @Override public String a() { return uuid; }

    @Override public void a(String uuid) {
        this.uuid = uuid;
    }

    @Override public int g() { return morningMinutes; }

    @Override public void a(int morningMinutes) { this.morningMinutes = morningMinutes; }

    @Override public int h() { return dayMinutes; }

    @Override public void b(int dayMinutes) { this.dayMinutes = dayMinutes; }

    @Override public int i() { return nightMinutes; }

    @Override public void c(int nightMinutes) { this.nightMinutes = nightMinutes;  }

    @Override public int j() { return weightKg; }

    @Override public void d(int weightKg) { this.weightKg = weightKg; }

    @Override public int k() { return heightCm; }

    @Override public void e(int heightCm) { this.heightCm = heightCm; }

    @Override public int l() { return ageYears; }

    @Override public void f(int ageYears) { this.ageYears = ageYears; }

    @Override public int m() { return waistCm; }

    @Override public void g(int waistCm) { this.waistCm = waistCm; }

    @Override public Boolean e() { return introDone; }

    @Override public void a(Boolean introDone) { this.introDone = introDone; }

    @Override public Boolean f() { return syncPending; }

    @Override public void b(Boolean syncPending) { this.syncPending = syncPending; }

    @Override public int n() { return phase; }

    @Override public void h(int phase) { this.phase = phase; }

    @Override public Date b() { return createdAt; }

    @Override public void a(Date createdAt) { this.createdAt = createdAt; }

    @Override public String o() { return label; }

    @Override public void b(String label) { this.label = label; }

    // -------------------- Domain Behavior --------------------
    public void markIntroDone(Boolean value) { a(value); }

    /**
     * Decoded from the stored int on every call.
     */
    public OnboardingStep getPhase() { return OnboardingStep.fromValue(n()); }

    /**
     * Advances one step from the currently stored phase.
     */
    public void updatePhase() { setPhase(getPhase().next()); }

    public void markSyncPending(Boolean value) { b(value); }

    /**
     * Each change method picks its setter by parameter type, e.g. an int goes to a(int) for
     * morning minutes while a Boolean goes to a(Boolean) for introDone.
     */
    public void changeMorningMinutes(int minutes) { a(minutes); }

    public void changeDayMinutes(int minutes) { b(minutes); }

    public void changeNightMinutes(int minutes) { c(minutes); }

    public void changeWeight(int kg) { d(kg); }

    public void changeHeight(int cm) { e(cm); }

    public void changeAge(int years) { f(years); }

    public void changeWaist(int cm) { g(cm); }

    public void changeLabel(String label) { b(label); }

    // -------------------- Read Accessors --------------------
    public Date readCreatedAt() { return b(); }

    public int readMorningMinutes() { return g(); }

    public int readDayMinutes() { return h(); }

    public int readNightMinutes() { return i(); }

    public int readWeightKg() { return j(); }

    public int readHeightCm() { return k(); }

    public int readAgeYears() { return l(); }

    public int readWaistCm() { return m(); }
}
