/*
 * Registers FetchLogDataJob as a recurring Firebase JobDispatcher job that needs a network
 * connection of any kind.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;

import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.FetchLogDataJob;

public class LogDataJobScheduler {
  public static void scheduleFetchLogDataJob(Context context) {

    //run a recurring job with the firebase jobdispatcher
    com.firebase.jobdispatcher.FirebaseJobDispatcher dispatcher =
      new com.firebase.jobdispatcher.FirebaseJobDispatcher(new com.firebase.jobdispatcher.GooglePlayDriver(context));

    // mustSchedule throws if scheduling fails. The fixed tag with replace-current keeps repeated
    // calls to one job. Each run may start anywhere from 1 to 960 seconds into its window, and
    // failures retry with exponential backoff.
    dispatcher.mustSchedule(dispatcher.newJobBuilder()
      .setService(FetchLogDataJob.class)
      .setTag("fetch-log-data-job")
      .setLifetime(com.firebase.jobdispatcher.Lifetime.FOREVER)
      .setRecurring(true)
      .setTrigger(com.firebase.jobdispatcher.Trigger.executionWindow(1, 960)) // window in seconds
      .setReplaceCurrent(true)
      .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
      .setConstraints(new int[]{com.firebase.jobdispatcher.Constraint.ON_ANY_NETWORK})
      .build());

    AppLogger.logDebug("JobHelper", "Scheduled fetch LogData job");
  }

}
