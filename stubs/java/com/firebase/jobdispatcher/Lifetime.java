/*
 * Stand-in for com.firebase.jobdispatcher.Lifetime, which no registry here serves: how long a
 * scheduled job is kept.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
