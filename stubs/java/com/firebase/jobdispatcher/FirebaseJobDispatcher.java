/*
 * Stand-in for com.firebase.jobdispatcher.FirebaseJobDispatcher, which no registry here serves. A
 * small working replacement: jobs are built with Job.Builder and scheduled through the driver,
 * which hands them to android.app.job.JobScheduler.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job
     */
    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
