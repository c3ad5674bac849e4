package uk.co.alverix.lys.domain;

/**
 * Immutable progress value plus completion flag; progress has no range check.
 */
public class StatusUpdate {

    private final int progress;
    private final boolean completed;

    public StatusUpdate(int progress, boolean completed) {

        this.progress = progress;

        this.completed = completed;

    }

    public boolean isCompleted() {
        return this.completed;
    }

    public int getProgress() {
        return this.progress;
    }

}
