/*
 * Stand-in for the accessor interface Realm generates for Task (obfuscated to az), part of the
 * Realm database whose native library runs only on Android devices.
 */
package io.realm;

import java.util.Date;

/**
 * Getters and setters of Task's stored fields.
 */
public interface az {
    String a();

    void a(String uuid);

    String b();

    void b(String parentId);

    String e();

    void c(String label);

    boolean h();

    void a(boolean done);

    int f();

    void a(int goalType);

    Date g();

    void a(Date date);
}
