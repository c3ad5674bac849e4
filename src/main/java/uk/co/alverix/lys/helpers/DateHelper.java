/*
 * Static helpers that format and parse dates, count whole days between dates and find local
 * midnights. Calendars from startOfDay feed the relative day label and the start-of-today,
 * start-of-tomorrow and start-of-day helpers, and the minute-of-day helpers give minutes past
 * local midnight.
 */
package uk.co.alverix.lys.helpers;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import uk.co.alverix.lys.R;

public class DateHelper {
  /**
   * The fixed US locale keeps machine-readable strings the same on every device; only
   * formatDayLabel uses the device locale.
   */
  private static final Locale locale = Locale.US;

  public static long daysBetween(Date startDate, Date endDate) {
    // Whole days by truncation: 47 hours apart gives 1, and a negative difference truncates toward
    // zero.
    long difference = endDate.getTime() - startDate.getTime();
    return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
  }

  public static String formatDateMillis(long date) {
    return formatDate(new Date(date));
  }

  public static String getRelativeDayLabel(Context context, Date date) {
    // Calendar days apart, counted between midnights and rounded, so a day of 23 or 25 hours
    // still counts as one: -1 is any time yesterday, 0 any time today.
    Calendar day = Calendar.getInstance();
    day.setTime(date);
    int daysBetween = (int) Math.round((startOfDay(day).getTimeInMillis() - getStartOfToday().getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    int res;
    switch (daysBetween) {
      case -1:
        res = R.string.day_view_yesterday;
        break;
      case 0:
        res = R.string.day_view_today;
        break;
      default:
        // Any other offset, such as tomorrow (1) or two days ago (-2), falls back to the weekday,
        // month and day label.
        return formatDayLabel(date);
    }
    return context.getString(res);
  }

  public static Calendar getStartOfToday() {
    return startOfDay(Calendar.getInstance());
  }

  public static Calendar startOfDay(Calendar calendar) {
    // Copies into a new Calendar, so the caller's calendar keeps its time of day.
    Calendar start = Calendar.getInstance();
    start.setTimeInMillis(calendar.getTimeInMillis());
    start.set(Calendar.HOUR_OF_DAY, 0);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    return start;
  }

  public static Date parseDate(String dateString) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
    try {
      // Reads a yyyy-MM-dd prefix at local midnight. The format is lenient by default, so
      // 2021-13-01 rolls over into the next year. Unparseable input returns null, so callers must
      // check for it.
      return dateFormat.parse(dateString);
    } catch (ParseException e) {
      return null;
    }
  }

  public static boolean isToday(Date date) {
    return android.text.format.DateUtils.isToday(date.getTime());
  }

  public static Calendar getStartOfTomorrow() {
    Calendar calendar = Calendar.getInstance();
    // Adding one calendar day before truncating carries over month and year ends: Dec 31 gives Jan
    // 1.
    calendar.add(Calendar.DATE, 1);
    return startOfDay(calendar);
  }

  public static Calendar getStartOfDay(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return startOfDay(calendar);
  }

  public static String getTodayString() {
    return formatDate(new Date());
  }

  public static String formatDateTimeWithZone(Date dateTime) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", locale).format(dateTime);
  }

  public static int getCurrentMinuteOfDay() {
    return getMinuteOfDay(new Date());
  }

  public static String formatDateTime(Date dateTime) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale).format(dateTime);
  }

  public static String formatDate(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd", locale).format(date);
  }

  public static int getMinuteOfDay(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Example: 14:35 gives 14*60+35 = 875; seconds are dropped.
    return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
  }

  public static String formatDayLabel(Date dayDate) {
    // Human-facing label in the device locale, used by getRelativeDayLabel for days other than
    // today and yesterday.
    return new SimpleDateFormat("EEE MMM dd", Locale.getDefault()).format(dayDate);
  }
}
