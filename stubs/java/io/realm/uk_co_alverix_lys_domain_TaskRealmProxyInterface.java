/*
 * Stand-in for the accessor interface Realm generates for Task, part of the Realm database whose
 * native library runs only on Android devices.
 */
package io.realm;

import java.util.Date;

/**
 * Getters and setters of Task's stored fields.
 */
public interface uk_co_alverix_lys_domain_TaskRealmProxyInterface {
    String realmGet$uuid();

    void realmSet$uuid(String uuid);

    String realmGet$parentId();

    void realmSet$parentId(String parentId);

    String realmGet$label();

    void realmSet$label(String label);

    boolean realmGet$done();

    void realmSet$done(boolean done);

    int realmGet$goalType();

    void realmSet$goalType(int goalType);

    Date realmGet$date();

    void realmSet$date(Date date);
}
