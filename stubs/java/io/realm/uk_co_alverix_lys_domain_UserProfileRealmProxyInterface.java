/*
 * Stand-in for the accessor interface Realm generates for UserProfile, part of the Realm database
 * whose native library runs only on Android devices.
 */
package io.realm;

import java.util.Date;

/**
 * Getters and setters of UserProfile's stored fields.
 */
public interface uk_co_alverix_lys_domain_UserProfileRealmProxyInterface {
    String realmGet$uuid();

    void realmSet$uuid(String uuid);

    int realmGet$morningMinutes();

    void realmSet$morningMinutes(int morningMinutes);

    int realmGet$dayMinutes();

    void realmSet$dayMinutes(int dayMinutes);

    int realmGet$nightMinutes();

    void realmSet$nightMinutes(int nightMinutes);

    int realmGet$weightKg();

    void realmSet$weightKg(int weightKg);

    int realmGet$heightCm();

    void realmSet$heightCm(int heightCm);

    int realmGet$ageYears();

    void realmSet$ageYears(int ageYears);

    int realmGet$waistCm();

    void realmSet$waistCm(int waistCm);

    Boolean realmGet$introDone();

    void realmSet$introDone(Boolean introDone);

    Boolean realmGet$syncPending();

    void realmSet$syncPending(Boolean syncPending);

    int realmGet$phase();

    void realmSet$phase(int phase);

    Date realmGet$createdAt();

    void realmSet$createdAt(Date createdAt);

    String realmGet$label();

    void realmSet$label(String label);
}
