/*
 * Stand-in for com.firebase.jobdispatcher.Constraint, which no registry here serves: conditions a
 * job waits for.
 */
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
