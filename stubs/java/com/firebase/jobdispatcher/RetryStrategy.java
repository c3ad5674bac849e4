/*
 * Stand-in for com.firebase.jobdispatcher.RetryStrategy, which no registry here serves: how long
 * a failed job waits before it is tried again.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

public class RetryStrategy {
    /**
     * The default: exponential back-off from 30 seconds
     */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(JobInfo.BACKOFF_POLICY_EXPONENTIAL, 30);

    final int policy;
    final int initialBackoffSeconds;

    private RetryStrategy(int policy, int initialBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
    }
}
