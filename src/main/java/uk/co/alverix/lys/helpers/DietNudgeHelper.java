/*
 * Runs a light-diet program kept in Settings: a stored start date makes the diet active for a
 * configured number of days. While the diet is active, updateNudgeStatus returns early once a
 * nudge is stamped for today. Otherwise it keeps the saved diet period, or picks and saves a
 * random one, and builds that period's window from today's DaySchedule. Once the lead time has
 * passed, it loads sensor records for the window. Minutes above or below the light threshold,
 * compared with the period's limit, decide whether a Task and notification are created. Sending
 * resets the period to NONE and stamps the nudge date.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.alverix.lys.R;
import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.domain.Settings;
import uk.co.alverix.lys.domain.Task;
import uk.co.alverix.lys.utils.LYSApplication;

public class DietNudgeHelper {

  public static final String tag = "uk.co.alverix.lys.helpers.i";

  /**
   * Returns null until the lead time has passed. Morning and day windows open that many minutes
   * after their start; the night window opens that many minutes before its end. Example: a night
   * window ending 23:00 (minute 1380) with a 60-minute lead yields a window from minute 1320.
   */
  private static DateRange getWindowForPeriod(Context context, DaySchedule schedule, DietPeriod period) {
    switch (period) {
      case MORNING:
        DateRange morningWindow = schedule.buildMorningWindow();
        if (DateHelper.getMinuteOfDay(morningWindow.getStart()) + getNudgeStartMinutes(context) > DateHelper.getCurrentMinuteOfDay())
          return null;
        return morningWindow;
      case DAY:
        DateRange dayWindow = schedule.buildFullWindow();
        if (DateHelper.getMinuteOfDay(dayWindow.getStart()) + getNudgeStartMinutes(context) > DateHelper.getCurrentMinuteOfDay())
          return null;
        return dayWindow;
      case NIGHT:
        DateRange nightWindow = schedule.buildNightWindow();
        if (DateHelper.getMinuteOfDay(nightWindow.getEnd()) - getNudgeStartMinutes(context) > DateHelper.getCurrentMinuteOfDay())
          return null; // Too early for nudge
        return nightWindow;
      case NONE:
      default:
        return null;
    }
  }

  /**
   * Stamps now as the start, overwriting any earlier start.
   */
  public static void startDiet() {
    Settings settings = LYSApplication.getDataStore().getSettings();
    settings.setDietStartDate(new Date());
    LYSApplication.getDataStore().saveSettings(settings);
  }


  private static void sendNudgeNotification(Context context, DietNotificationText text) {
    Settings settings = LYSApplication.getDataStore().getSettings();
    // NONE makes the next cycle pick a fresh random period, and the date stamp makes later checks
    // today return early.
    settings.setDietPeriod(DietPeriod.NONE);
    settings.setLastNudgeDate(new Date());
    LYSApplication.getDataStore().saveSettings(settings);
    Task task = new Task(text.getTitle(), text.getBody(), NotificationType.DIET_NUDGE, new Date());
    LYSApplication.getDataStore().saveTask(task);
    NotificationHelper.showNotification(context, task);
  }


  private static void checkNudgeForPeriod(Context context, DietPeriod period) {
    // Only today's schedule is used; with none stored, nothing is checked.
    DaySchedule schedule = LYSApplication.getDataStore().getDaySchedule(DateHelper.formatDate(new Date()));
    if (schedule == null) return;
    DateRange window = getWindowForPeriod(context, schedule, period);
    if (window == null) return;

    LYSApplication.getDataStore().loadSensorRecords(window.getStart().getTime(), window.getEnd().getTime(), (s, sleepRecords) -> {
      MinutesPair pair;
      switch (period) {
        case MORNING:
          // Morning counts only the 3 hours after the window start and night only the 2 hours
          // before its end; day uses the whole window.
          pair = SensorDataHelper.getMorningMinutes(window.getStart().getTime(), sleepRecords);
          break;
        case DAY:
          pair = SensorDataHelper.getDayMinutes(window.getStart().getTime(), window.getEnd().getTime(), sleepRecords);
          break;
        case NIGHT:
          pair = SensorDataHelper.getNightMinutes(window.getEnd().getTime(), sleepRecords);
          break;
        case NONE:
        default:
          return;
      }
      // Above-threshold time is tested first, so when both totals exceed the limit only the
      // "above" message is sent. The limit is compared against minutes.
      if (pair.getMinutesAbove() > period.getStimulusLimit(context)) {
        sendNudgeNotification(context, DietNotificationText.pickRandomMessage(context, period, true));
      } else if (pair.getMinutesBelow() > period.getStimulusLimit(context)) {
        sendNudgeNotification(context, DietNotificationText.pickRandomMessage(context, period, false));
      }
    });

  }

  public static boolean isLightDietActive(Context context) {
    return isLightDietActiveAt(context, new Date());
  }

  public static boolean isLightDietActiveAt(Context context, Date date) {
    Settings settings = LYSApplication.getDataStore().getSettings();
    Date startDate = settings.getDietStartDate();
    if (startDate == null) return false;

    Calendar cal = Calendar.getInstance();
    cal.setTime(startDate);
    // Active until the start plus the length in days, exclusive. With a length of 14, a start on
    // Monday at 09:00 stays active until 09:00 two Mondays later.
    cal.add(Calendar.DAY_OF_MONTH, getLightDietLengthInDays(context));
    return date.before(cal.getTime());
  }

  public static long getDaysRemaining(Context context) {
    long days = getDaysSinceDietStart();
    // The start day counts as elapsed, so on the start day this is length minus 1, and it goes
    // negative once the diet has run past its length.
    return getLightDietLengthInDays(context) - days;
  }

  public static void clearDietStart() {
    Settings settings = LYSApplication.getDataStore().getSettings();
    settings.setDietStartDate((Date) null);
    LYSApplication.getDataStore().saveSettings(settings);
  }

  public static int getLightDietLengthInDays(Context context) {
    return context.getResources().getInteger(R.integer.app_light_diet_length_in_days);
  }

  public static boolean isLightDietStarted() {
    return LYSApplication.getDataStore().getSettings().getDietStartDate() != null;
  }

  public static long getDaysSinceDietStart() {
    Settings settings = LYSApplication.getDataStore().getSettings();

    Date startDate = settings.getDietStartDate();
    if (startDate == null) return 0;

    // Counts from the start day's midnight and adds one. A start yesterday at 20:00, checked today
    // at 10:00, is 34 hours from midnight, so 1 day, plus 1 gives 2.
    return DateHelper.daysBetween(DateHelper.getStartOfDay(startDate).getTime(), new Date()) + 1;
  }

  private static int getNudgeStartMinutes(Context context) {
    return context.getResources().getInteger(R.integer.app_light_diet_nudge_start_in_minutes);
  }

  public static ArrayList<DaySchedule> getDietDays(Context context) {
    Settings settings = LYSApplication.getDataStore().getSettings();
    Date startDate = settings.getDietStartDate();
    Calendar calendar = Calendar.getInstance();
    // Requires a diet start date.
    calendar.setTime(startDate);
    ArrayList<DaySchedule> result = new ArrayList<>();

    // One entry per diet day from the start date. Days without a stored schedule get a new
    // DaySchedule that is not saved here.
    for (int i = 0; i < getLightDietLengthInDays(context); i++) {
      String date = DateHelper.formatDate(calendar.getTime());
      DaySchedule schedule = LYSApplication.getDataStore().getDaySchedule(date);
      if (schedule == null) {
        schedule = new DaySchedule(context, date);
      }
      result.add(schedule);
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    return result;
  }

  public static void updateNudgeStatus(Context context) {
    Settings settings = LYSApplication.getDataStore().getSettings();
    Date lastCheck = settings.getLastNudgeDate();
    if (DietNudgeHelper.isLightDietActive(context)) {

      // Already nudged today
      if (lastCheck != null && DateHelper.isToday(settings.getLastNudgeDate())) return;

      DietPeriod dietPeriod = settings.getDietPeriod();
      // The chosen period persists in Settings until a nudge is sent, so later calls retry the
      // same period.
      if (dietPeriod == DietPeriod.NONE) {
        dietPeriod = DietPeriod.randomPeriod();
        settings.setDietPeriod(dietPeriod);
        LYSApplication.getDataStore().saveSettings(settings);
      }
      DietNudgeHelper.checkNudgeForPeriod(context, dietPeriod);
    }
  }

}
