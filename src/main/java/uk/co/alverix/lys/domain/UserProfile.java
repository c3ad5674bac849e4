/*
 * A Realm-stored user profile holding morning, day and night goal minutes, body measures, a label,
 * onboarding state and a creation time. A new profile gets a random uuid, the INTRO onboarding
 * step, the current time, and false for introDone and syncPending. The onboarding step is stored
 * as its OnboardingStep int and turned back into the enum on each read.
 */
package uk.co.alverix.lys.domain;

import io.realm.RealmObject;
import io.realm.uk_co_alverix_lys_domain_UserProfileRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import uk.co.alverix.lys.utils.OnboardingStep;

/**
 * Realm-backed profile. The realmGet$ and realmSet$ overrides read and write the raw fields, and
 * the named methods below wrap them.
 */
public class UserProfile extends RealmObject implements uk_co_alverix_lys_domain_UserProfileRealmProxyInterface, Serializable {

    /**
     * Goals and measures are not set here, so they read 0 until a change method is called.
     */
    public UserProfile() {
        realmSet$uuid(UUID.randomUUID().toString());
        realmSet$introDone(false);
        realmSet$syncPending(false);
        // Records the moment this object is built, not the moment it is saved.
        realmSet$createdAt(new Date());
        setPhase(OnboardingStep.INTRO);
    }

    // -------------------- Identification --------------------
    @PrimaryKey
    private String uuid;
    /**
     * Stays null until changeLabel is called.
     */
    private String label;

    // -------------------- Goals --------------------
    private int morningMinutes;
    private int dayMinutes;
    private int nightMinutes;

    /**
     * There are no range checks, so zero or negative values are stored as given.
     */
    private int weightKg;
    private int heightCm;
    private int ageYears;
    private int waistCm;

    // -------------------- State --------------------
    private Boolean introDone;
    private Boolean syncPending;
    private int phase;             // OnboardingStep value
    private Date createdAt;

    /**
     * Stores the step's int value; a null step throws NullPointerException.
     */
    private void setPhase(OnboardingStep step) {
        realmSet$phase(step.getValue());
    }

    // -------------------- Realm/Accessors --------------------

    @Override public String realmGet$uuid() { return uuid; }

    @Override public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    @Override public int realmGet$morningMinutes() { return morningMinutes; }

    @Override public void realmSet$morningMinutes(int morningMinutes) { this.morningMinutes = morningMinutes; }

    @Override public int realmGet$dayMinutes() { return dayMinutes; }

    @Override public void realmSet$dayMinutes(int dayMinutes) { this.dayMinutes = dayMinutes; }

    @Override public int realmGet$nightMinutes() { return nightMinutes; }

    @Override public void realmSet$nightMinutes(int nightMinutes) { this.nightMinutes = nightMinutes;  }

    @Override public int realmGet$weightKg() { return weightKg; }

    @Override public void realmSet$weightKg(int weightKg) { this.weightKg = weightKg; }

    @Override public int realmGet$heightCm() { return heightCm; }

    @Override public void realmSet$heightCm(int heightCm) { this.heightCm = heightCm; }

    @Override public int realmGet$ageYears() { return ageYears; }

    @Override public void realmSet$ageYears(int ageYears) { this.ageYears = ageYears; }

    @Override public int realmGet$waistCm() { return waistCm; }

    @Override public void realmSet$waistCm(int waistCm) { this.waistCm = waistCm; }

    @Override public Boolean realmGet$introDone() { return introDone; }

    @Override public void realmSet$introDone(Boolean introDone) { this.introDone = introDone; }

    @Override public Boolean realmGet$syncPending() { return syncPending; }

    @Override public void realmSet$syncPending(Boolean syncPending) { this.syncPending = syncPending; }

    @Override public int realmGet$phase() { return phase; }

    @Override public void realmSet$phase(int phase) { this.phase = phase; }

    @Override public Date realmGet$createdAt() { return createdAt; }

    @Override public void realmSet$createdAt(Date createdAt) { this.createdAt = createdAt; }

    @Override public String realmGet$label() { return label; }

    @Override public void realmSet$label(String label) { this.label = label; }

    // -------------------- Domain Behavior --------------------
    public void markIntroDone(Boolean value) { realmSet$introDone(value); }

    /**
     * Reads the stored int through OnboardingStep.fromValue on every call, so the enum is never
     * cached.
     */
    public OnboardingStep getPhase() { return OnboardingStep.fromValue(realmGet$phase()); }

    /**
     * Reads the current step, takes next, and writes it back, so calling this twice advances two
     * steps.
     */
    public void updatePhase() { setPhase(getPhase().next()); }

    /**
     * Accepts null as well as true or false.
     */
    public void markSyncPending(Boolean value) { realmSet$syncPending(value); }

    /**
     * Each change method writes one field through its realmSet$ override and does nothing else.
     */
    public void changeMorningMinutes(int minutes) { realmSet$morningMinutes(minutes); }

    public void changeDayMinutes(int minutes) { realmSet$dayMinutes(minutes); }

    public void changeNightMinutes(int minutes) { realmSet$nightMinutes(minutes); }

    public void changeWeight(int kg) { realmSet$weightKg(kg); }

    public void changeHeight(int cm) { realmSet$heightCm(cm); }

    public void changeAge(int years) { realmSet$ageYears(years); }

    public void changeWaist(int cm) { realmSet$waistCm(cm); }

    public void changeLabel(String label) { realmSet$label(label); }

    // -------------------- Read Accessors --------------------
    public Date readCreatedAt() { return realmGet$createdAt(); }

    public int readMorningMinutes() { return realmGet$morningMinutes(); }

    public int readDayMinutes() { return realmGet$dayMinutes(); }

    public int readNightMinutes() { return realmGet$nightMinutes(); }

    public int readWeightKg() { return realmGet$weightKg(); }

    public int readHeightCm() { return realmGet$heightCm(); }

    public int readAgeYears() { return realmGet$ageYears(); }

    public int readWaistCm() { return realmGet$waistCm(); }
}
