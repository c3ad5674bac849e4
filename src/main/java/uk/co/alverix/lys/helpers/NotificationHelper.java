/*
 * Posts and schedules the app's local notifications through NotificationManager and AlarmManager.
 * Immediate ones go through showNotification. Timed ones are built up front and packed into a
 * NotificationPublisher broadcast that an RTC_WAKEUP alarm fires; the same request code later
 * finds and cancels them. scheduleDailyNotifications sets the one-time morning and sleep
 * reminders, then always re-plans the per-day diet questions from today's DaySchedule or
 * SleepTimePrefs times.
 */
package uk.co.alverix.lys.helpers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.activities.MainActivity;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.StatusUpdate;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.upload.ObservableDataStore;
import uk.co.alverix.lys.utils.AppLogger;
import uk.co.alverix.lys.utils.LYSApplication;

public class NotificationHelper {

    /**
     * Ongoing, low-priority notification on the foreground channel; on Android O and later
     * createForegroundChannel must have run for it to appear.
     */
    public static Notification buildForegroundNotification(Context context, PendingIntent contentIntent, String title, String message) {

        return new NotificationCompat.Builder(context, "lys_foreground_notifications")
            .setSmallIcon(R.drawable.ic_stat_lys)
            .setContentTitle(title)
            .setContentText(message)
            .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    public static void createForegroundChannel(Context context) {
        // NotificationChannel exists only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, "lys_foreground_notifications", "LYS Tasks",
                NotificationManager.IMPORTANCE_LOW);
        }
    }

    /**
     * position must equal the key used when scheduling, because PendingIntents are matched by
     * request code and intent component, not by extras.
     */
    private static void cancelScheduledNotification(Context context, Integer position) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, position, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // the alarm itself was set with the publisher broadcast, so that one is cancelled as well
        Intent notificationPublisherIntent = new Intent(context, NotificationPublisher.class);
        final PendingIntent pendingIntentPublisher = PendingIntent.getBroadcast(context, position,
                notificationPublisherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AppLogger.logDebug(TAG, "Unscheduled local push notification (id: " + position + ")");
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager!=null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntentPublisher);
            pendingIntentPublisher.cancel();
        }
    }


    private static void createChannel(Context context, String channelId, String channelName, int importance) {

        // Re-creating an existing channel id does not reset its importance, so this can run before
        // every notification.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Shows the task at once, using its goal type value as notification id, so a later
     * notification with the same value replaces this one.
     */
    public static void showNotification(Context context, Task task) {

        AppLogger.logDebug(TAG, "Send local push notification (id: " + task.readGoalTypeValue() + ")");

        createDefaultChannel(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT: the tap intent can open MainActivity once,
            // clearing activities above it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            Notification notification = buildNotification(context, pendingIntent, task.getParentIdOrEmpty(), task.readLabel());
            notificationManager.notify(task.readGoalTypeValue(), notification);
        }
    }

    /**
     * position, when given, replaces the goal type value as key so several tasks of one type can
     * be pending at once; the key is both request code and the notification id extra.
     */
    private static void scheduleNotification(Context context, Task task, Integer position) {

        int keyToUse = position != null ? position : task.readGoalTypeValue();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, keyToUse, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Built now and carried inside the broadcast extras, so texts are fixed at scheduling
        // time.
        Notification notification = buildNotification(context, pendingIntent, task.getParentIdOrEmpty(), task.readLabel());

        Intent notificationPublisherIntent = new Intent(context, NotificationPublisher.class);
        notificationPublisherIntent.putExtra(NotificationPublisher.notificationIdExtra, keyToUse);
        notificationPublisherIntent.putExtra(NotificationPublisher.notificationExtra, notification);

        // With an existing key, FLAG_UPDATE_CURRENT swaps in the new extras and AlarmManager.set
        // replaces the earlier alarm, so rescheduling a key leaves one alarm.
        final PendingIntent pendingIntentPublisher = PendingIntent.getBroadcast(context, keyToUse,
                notificationPublisherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AppLogger.logDebug(TAG, "Created scheduled local push notification (id: " + keyToUse + ", date: " + task.readDate
                () + ")");

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null) {
            // Fires at the task's wall-clock time and wakes the device; with no AlarmManager the
            // task is silently not scheduled.
            alarmManager.set(AlarmManager.RTC_WAKEUP, task.readDate().getTime(), pendingIntentPublisher);
        }
    }

    private static void scheduleNotificationDefault(Context context, Task task) {
        scheduleNotification(context,task,null);
    }

    /**
     * Warns about watch battery only while the status update is not completed. The settings flags
     * isLowBatteryWarned and isVeryLowBatteryWarned act as once-only markers, so each warning is
     * sent once per discharge.
     */
    public static void notifyBatteryLevel(ObservableDataStore dataStore)
    {
        StatusUpdate statusUpdate = dataStore.getStatusUpdate();
        // Nothing happens while charging or before any status update exists.
        if(statusUpdate != null && statusUpdate.isCharging() == false) {

            int watchBatteryPercentage = statusUpdate.getBatteryPercentage();
            Settings settings = dataStore.getSettings();
            Context context = LYSApplication.getContext();
            // Every %1 in the resource string becomes the percentage, e.g. 15.
            String notificationText = context.getString(R.string.push_notification_charge_battery).replace("%1", String.valueOf(watchBatteryPercentage));
            Task notification = null;
            // 12 to 20 percent warns once as low, saving the flag before showing; readings of 21
            // to 30 change no flag, so flags clear only once the level passes 30.
            if (watchBatteryPercentage < 21 && watchBatteryPercentage > 11 && !settings.isLowBatteryWarned()) {
                settings.setLowBatteryWarned(true);
                dataStore.saveSettings(settings);
                notification = new Task(notificationText, NotificationType.BATTERY);
            } else if (watchBatteryPercentage < 11 && !settings.isVeryLowBatteryWarned()) {
                settings.setVeryLowBatteryWarned(true);
                dataStore.saveSettings(settings);
                notification = new Task(notificationText, NotificationType.BATTERY);
            } else if (watchBatteryPercentage > 30) {
                //reset state if battery gets charged alittle
                settings.setLowBatteryWarned(false);
                settings.setVeryLowBatteryWarned(false);
                dataStore.saveSettings(settings);
            }
            if (notification != null) {
                showNotification(context, notification);
            }
        }
    }

    /**
     * High-priority, auto-cancelling notification on the default channel; the vibrate pattern {0,
     * 1000} starts at once and vibrates for one second.
     */
    private static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String message) {
        return new NotificationCompat.Builder(context, "lys_notifications")
                .setSmallIcon(R.drawable.ic_stat_lys)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setVibrate(new long[] {0L, 1L * 1000L})
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
    }

    private static void createDefaultChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, "lys_notifications", "LYS", NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Sets the good-morning and sleep-well reminders only while notificationsOn is false, then
     * sets it so later calls skip them; diet reminders are re-planned on every call.
     */
    public static void scheduleDailyNotifications(Context context) {

        Settings settings = LYSApplication.getDataStore().getSettings();

        if(!settings.isNotificationsOn()) {

            DaySchedule todaysOffset = LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString());
            // Offsets are minutes after midnight, from today's DaySchedule slots or, without one,
            // from SleepTimePrefs.
            int morningOffSet = todaysOffset!=null?SleepTimePrefs.slotsToMinutes(todaysOffset.getMorningOffset()):SleepTimePrefs.getWakeMinutes();
            int nightOffset = todaysOffset!=null?SleepTimePrefs.slotsToMinutes(todaysOffset.getNightOffset()):SleepTimePrefs.getBedMinutes();

            Calendar morningCalendar = DateHelper.getStartOfTomorrow();
            // E.g. a morning offset of 420 puts the reminder at 07:00 tomorrow.
            morningCalendar.add(Calendar.MINUTE,morningOffSet);
            Task goodMorningTask = NotificationType.GOOD_MORNING.toNotification(context,morningCalendar.getTime());
            scheduleNotificationDefault(context,goodMorningTask);

            Calendar sleepCalendar = DateHelper.getStartOfTomorrow();
            // Fires the night goal before bedtime: bed offset 1380 with a 60-minute goal gives
            // 22:00 tomorrow.
            sleepCalendar.add(Calendar.MINUTE,nightOffset - settings.getNightGoalMinutes());
            Task nightTask = NotificationType.SLEEP_WELL.toNotification(context,sleepCalendar.getTime());
            scheduleNotificationDefault(context,nightTask);

            settings.setNotificationsOn(true);
            LYSApplication.getDataStore().saveSettings(settings);
        }
        scheduleDietReminders(context);
    }

    private static void scheduleDietReminders(Context context) {
        Settings settings = LYSApplication.getDataStore().getSettings();
        DaySchedule todaysOffset = LYSApplication.getDataStore().getDaySchedule(DateHelper.getTodayString());
        // Today's offsets are used for every day of the diet.
        int morningOffSet = todaysOffset!=null? SleepTimePrefs.slotsToMinutes(todaysOffset.getMorningOffset()):SleepTimePrefs.getWakeMinutes();
        int nightOffset = todaysOffset!=null?SleepTimePrefs.slotsToMinutes(todaysOffset.getNightOffset()):SleepTimePrefs.getBedMinutes();

        // Stored upcoming tasks are cleared first and re-saved below only for days still inside
        // the diet.
        LYSApplication.getDataStore().deleteUpcomingTasks();
        // i = 0 is tomorrow, so a diet length of 7 covers the next seven days.
        for(int i = 0; i < DietNudgeHelper.getLightDietLengthInDays(context); i++)
        {
            Calendar sleepCalendar = Calendar.getInstance();
            sleepCalendar.add(Calendar.DAY_OF_MONTH,i+1);
            sleepCalendar = DateHelper.startOfDay(sleepCalendar);

            sleepCalendar.add(Calendar.MINUTE,morningOffSet);
            Task questionSleep = NotificationType.DIET_SLEEP.toNotification(context,sleepCalendar.getTime());

            // The evening question falls on the same day as the morning one, at bed offset minus
            // the night goal.
            Calendar todayCalendar = DateHelper.startOfDay(sleepCalendar);
            todayCalendar.add(Calendar.MINUTE,nightOffset - settings.getNightGoalMinutes());
            Task questionToday = NotificationType.DIET_TODAY.toNotification(context,todayCalendar.getTime());

            // Activity is judged at the evening time; inactive days cancel any alarm left under
            // the same keys.
            if(DietNudgeHelper.isLightDietActiveAt(context, todayCalendar.getTime())) {
                // Adding i to the goal type value gives each day its own key, so days do not
                // replace each other's alarms.
                scheduleNotification(context, questionSleep, questionSleep.readGoalTypeValue() + i);
                scheduleNotification(context, questionToday, questionToday.readGoalTypeValue() + i);

                LYSApplication.getDataStore().saveTask(questionSleep);
                LYSApplication.getDataStore().saveTask(questionToday);
            }else {
                cancelScheduledNotification(context,questionSleep.readGoalTypeValue()+i);
                cancelScheduledNotification(context,questionToday.readGoalTypeValue()+i);
            }
        }
    }
    /**
     * Log tag for every log call in this class.
     */
    private static final String TAG = "uk.co.alverix.lys.helpers.o";

}
