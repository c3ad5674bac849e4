/*
 * Selects whether stored crash reports are asked about, sent, or deleted.
 */
package io.tpa.tpalib.crash;

public enum CrashPromptMode {
    ALWAYS_ASK,
    SILENT,
    DISABLED

}
