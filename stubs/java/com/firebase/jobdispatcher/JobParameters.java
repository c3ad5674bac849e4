/*
 * Stand-in for com.firebase.jobdispatcher.JobParameters, which no registry here serves: the
 * running job, as the platform's JobScheduler handed it over.
 */
package com.firebase.jobdispatcher;

public class JobParameters {
    final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }
}
