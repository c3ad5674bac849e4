/*
 * Stand-in for com.firebase.jobdispatcher.JobService, which no registry here serves. It runs as an
 * android.app.job.JobService (declared in the manifest with BIND_JOB_SERVICE) and hands each start
 * and stop on to the dispatcher-style methods.
 */
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    /**
     * @return true while work goes on after this returns; call jobFinished when it is done
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * @return true when the job should be tried again
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.params, needsReschedule);
    }
}
