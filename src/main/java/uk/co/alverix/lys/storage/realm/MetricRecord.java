/*
 * Realm row of five int counters, each with a plain getter and setter and no conversion to or from
 * a domain type. Its only constructor takes no arguments, so a new instance starts with every
 * counter at zero.
 */
package uk.co.alverix.lys.storage.realm;

import io.realm.RealmObject;

public class MetricRecord extends RealmObject {
    private int total,
                passed,
                failed,
                skipped,
                retries;
    public MetricRecord() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPassed() {
        return passed;
    }

    public void setPassed(int passed) {
        this.passed = passed;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
