/*
 * Holds crash-reporting settings that are assembled through the nested Builder. The Builder
 * constructor fills in defaults and takes the url and email. Its setters can be chained, and
 * build() copies every field into a new CrashConfig. After that, the config exposes its values
 * only through getters, and nothing in the class changes its fields. Four fields have no Builder
 * setter: deleteAfterSend, verbose, timeoutSeconds and feedbackCallback. They keep their defaults
 * of false, false, 60 and null.
 */
package io.tpa.tpalib;

import io.tpa.tpalib.crash.CrashPromptMode;
import io.tpa.tpalib.crash.LogManager;
import io.tpa.tpalib.feedback.FeedbackCallback;

public class CrashConfig {
    private String url;
    private String email;
    /**
     * Stored as the LogDestination constant's name rather than the enum itself, so readers must
     * map it back, for example with valueOf.
     */
    private String sendTypeName;
    private boolean autoSend;
    private boolean showDialog;
    private boolean deleteAfterSend;
    private boolean verbose;
    /**
     * Boxed, but the Builder sets it to 60 and offers no setter, so built configs hold 60.
     */
    private Integer timeoutSeconds;
    private FeedbackCallback feedbackCallback;
    private CrashPromptMode promptMode;
    private boolean enabled;

    private CrashConfig(Builder builder) {
        url = builder.url;
        email = builder.email;
        sendTypeName = builder.sendTypeName;
        autoSend = builder.autoSend;
        showDialog = builder.showDialog;
        deleteAfterSend = builder.deleteAfterSend;
        verbose = builder.verbose;
        timeoutSeconds = builder.timeoutSeconds;
        feedbackCallback = builder.feedbackCallback;
        promptMode = builder.promptMode;
        enabled = builder.enabled;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getSendTypeName() {
        return sendTypeName;
    }

    public boolean isAutoSend() {
        return autoSend;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public boolean isDeleteAfterSend() {
        return deleteAfterSend;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public FeedbackCallback getFeedbackCallback() {
        return feedbackCallback;
    }

    public CrashPromptMode getPromptMode() {
        return promptMode;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public static class Builder {
        private String email;
        private String url;
        private String sendTypeName;
        private boolean autoSend;
        private boolean deleteAfterSend;
        private boolean showDialog;
        private Integer timeoutSeconds;
        private boolean verbose;
        private FeedbackCallback feedbackCallback;
        private CrashPromptMode promptMode;
        private boolean enabled;

        /**
         * Defaults: disabled, send type BOTH, autoSend and showDialog on, deleteAfterSend and
         * verbose off, timeout 60, no callback, prompt mode SILENT. url and email are first
         * nulled, then overwritten with the arguments.
         */
        public Builder(String url, String email) {
            this.enabled = false;
            this.email = null;
            this.url = null;
            this.sendTypeName = LogManager.LogDestination.BOTH.name();
            this.autoSend = true;
            this.deleteAfterSend = false;
            this.feedbackCallback = null;
            this.showDialog = true;
            this.timeoutSeconds = 60;
            this.verbose = false;
            this.promptMode = CrashPromptMode.SILENT;

            this.email = email;
            this.url = url;
        }

        public Builder setPromptMode(CrashPromptMode promptMode) {
            this.promptMode = promptMode;
            return this;
        }

        public Builder setSendType(LogManager.LogDestination sendType) {
            // A null sendType throws NullPointerException here, because name() is called on it.
            this.sendTypeName = sendType.name();
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        /**
         * Field values are copied at this moment, so setter calls made afterwards on the same
         * Builder do not change configs already built.
         */
        public CrashConfig build() {
            return new CrashConfig(this);
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setAutoSend(boolean autoSend) {
            this.autoSend = autoSend;
            return this;
        }
    }

}
