/*
 * Holds one sensor log reading with its timestamp and two derived scores. The LogEntry constructor
 * maps the five decoded integers onto sequence, activity, intensity, duration and flags, then
 * computes the scores through SensorDataHelper. The other constructors take the scores as given.
 */
package uk.co.alverix.lys.domain;

import uk.co.alverix.lys.connection.device.response.LogEntry;
import uk.co.alverix.lys.helpers.SensorDataHelper;

public class SleepRecord {

    /**
     * The fields are not final, but there is no setter, so values stay as set at construction.
     */
    private long timestamp;

    private long compositeScore;

    private long secondaryScore;

    private int activity;

    private int intensity;

    private int duration;

    private int sequence;

    private int flags;

    public SleepRecord(long timestamp, int activity, int intensity, int duration, int sequence, int flags, long compositeScore, long secondaryScore) {

        this.timestamp = timestamp;

        this.activity = activity;

        this.intensity = intensity;

        this.duration = duration;

        this.sequence = sequence;

        this.flags = flags;

        this.compositeScore = compositeScore;

        this.secondaryScore = secondaryScore;

    }

    /**
     * Sets only the time and the scores; activity, intensity, duration, sequence and flags stay 0.
     */
    public SleepRecord(long timestamp, long compositeScore, long secondaryScore) {

        this.timestamp = timestamp;

        this.compositeScore = compositeScore;

        this.secondaryScore = secondaryScore;

    }

    /**
     * The timestamp comes from the caller, not from the entry.
     */
    public SleepRecord(long timestamp, LogEntry entry) {

        this.timestamp = timestamp;

        this.activity = entry.getSecondValue();

        this.intensity = entry.getThirdValue();

        this.duration = entry.getFourthValue();

        this.sequence = entry.getFirstValue();

        this.flags = entry.getFifthValue();

        // Both scores are computed after the fields are assigned, because the calls read activity
        // and duration from them; the weighted score also uses intensity.
        this.compositeScore = SensorDataHelper.calculateWeightedScore(this.activity, this.intensity, this.duration);

        this.secondaryScore = SensorDataHelper.calculateScore(this.activity, this.duration);

    }

    public long getTimestamp() {

        return this.timestamp;

    }

    public long getCompositeScore() {

        return this.compositeScore;

    }

    public long getSecondaryScore() {

        return this.secondaryScore;

    }

    public int getActivity() {

        return this.activity;

    }

    public int getIntensity() {

        return this.intensity;

    }

    public int getDuration() {

        return this.duration;

    }

    public int getSequence() {

        return this.sequence;

    }

    public int getFlags() {

        return this.flags;

    }

}
