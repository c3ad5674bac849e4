/*
 * Stand-in for the accessor interface Realm generates for UserProfile (obfuscated to ax), part of
 * the Realm database whose native library runs only on Android devices.
 */
package io.realm;

import java.util.Date;

/**
 * Getters and setters of UserProfile's stored fields.
 */
public interface ax {
    String a();

    void a(String uuid);

    int g();

    void a(int morningMinutes);

    int h();

    void b(int dayMinutes);

    int i();

    void c(int nightMinutes);

    int j();

    void d(int weightKg);

    int k();

    void e(int heightCm);

    int l();

    void f(int ageYears);

    int m();

    void g(int waistCm);

    Boolean e();

    void a(Boolean introDone);

    Boolean f();

    void b(Boolean syncPending);

    int n();

    void h(int phase);

    Date b();

    void a(Date createdAt);

    String o();

    void b(String label);
}
