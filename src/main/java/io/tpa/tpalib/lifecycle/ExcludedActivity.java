package io.tpa.tpalib.lifecycle;

/**
 * Marks an activity over which the crash dialog is never shown.
 */
public interface ExcludedActivity {
}
