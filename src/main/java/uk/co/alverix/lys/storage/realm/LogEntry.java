/*
 * Stored form of a SleepRecord as a Realm row: the SleepRecord constructor copies each getter into
 * a column, and toLogData builds a fresh SleepRecord from the columns. RealmRepository.saveLogs
 * writes these rows, and its two loads filter them on the epoch column by name.
 */
package uk.co.alverix.lys.storage.realm;

import io.realm.RealmObject;

import uk.co.alverix.lys.domain.SleepRecord;

public class LogEntry extends RealmObject {
    /**
     * Renaming epoch breaks the between and greaterThanOrEqualTo queries in RealmRepository, which
     * name it as a string.
     */
    private long epoch;
    private int level,
                code,
                source,
                tag,
                flags;
    private long sessionStart, sessionEnd;
    public LogEntry() {}

    /**
     * Column names differ from the getters: getCompositeScore and getSecondaryScore fill
     * sessionStart and sessionEnd, and getActivity, getIntensity, getDuration and getSequence fill
     * level, code, source and tag.
     */
    public LogEntry(final SleepRecord record) {
        setEpoch(record.getTimestamp());
        setSessionStart(record.getCompositeScore());
        setSessionEnd(record.getSecondaryScore());
        setLevel(record.getActivity());
        setCode(record.getIntensity());
        setSource(record.getDuration());
        setTag(record.getSequence());
        setFlags(record.getFlags());
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public long getSessionEnd() {
        return sessionEnd;
    }

    public void setSessionEnd(long sessionEnd) {
        this.sessionEnd = sessionEnd;
    }

    /**
     * Arguments go positionally as epoch, level, code, source, tag, flags, sessionStart,
     * sessionEnd, so reordering them or the SleepRecord constructor's parameters moves values
     * between fields.
     */
    public SleepRecord toLogData() {
        return new SleepRecord(
                getEpoch(),
                getLevel(),
                getCode(),
                getSource(),
                getTag(),
                getFlags(),
                getSessionStart(),
                getSessionEnd()
        );
    }
}
