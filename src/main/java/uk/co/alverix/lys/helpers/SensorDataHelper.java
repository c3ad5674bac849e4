/*
 * Turns logged sensor records into light-exposure figures. For each record, one score picks one of
 * three lux tables and the other is interpolated into a 0-100 value. countMinutes compares that
 * value with a per-span threshold to total minutes above and below. The morning, day and night
 * helpers fix the span and threshold, and the goal-percentage methods divide those minutes by a
 * goal, capped at 100. It also turns a temperature into a hex colour and computes two sleep
 * scores.
 */
package uk.co.alverix.lys.helpers;

import android.util.Log;

import java.util.List;

import uk.co.alverix.lys.domain.SleepRecord;

public class SensorDataHelper {

  private static double clampChannel(double value) {
    if (value > 255) {
      return 255;
    }
    return value < 0 ? 0 : value;
  }

  public static double getDayGoalPercentage(long wakeupTime, long sleepTime, List<SleepRecord> allRecords, int dayGoal) {
    // Counts only from 3 hours after wakeup to 2 hours before sleep: waking 07:00 and sleeping
    // 23:00 counts 10:00 to 21:00.
    MinutesPair pair = getDayMinutes(wakeupTime + 3 * 60 * 60 * 1000, sleepTime - 2 * 60 * 60 * 1000, allRecords);
    double minutesAbove = pair.getMinutesAbove();

    // The pair holds minutes, the unit of the goal. A goal of 0 yields 100 when any time was
    // counted and NaN when none was.
    double percentage = minutesAbove / dayGoal;
    Log.d("LYSSensorDataHelper", "Day goal - percentage:" + percentage + " dayGoal: " + dayGoal + " minutesAbove: " + minutesAbove);
    return Math.min(100, percentage * 100);
  }

  public static double getMorningGoalPercentage(long wakeupTime, List<SleepRecord> allRecords, int morningGoal) {
    MinutesPair pair = getMorningMinutes(wakeupTime, allRecords);
    double minutesAbove = pair.getMinutesAbove();
    double percentage = minutesAbove / morningGoal;
    Log.d("LYSSensorDataHelper", "Morning goal - percentage:" + percentage + " morningGoal: " + morningGoal + " minutesAbove: " + minutesAbove);
    // Capped at 100: 45 minutes against a 30-minute goal gives 150, reported as 100.
    return Math.min(100, percentage * 100);
  }

  /**
   * The three tables are ascending and share one length; index i in any of them maps to
   * valuesForLevels[i], which the searches below rely on.
   */
  private static final double[] lightLevelsLow = new double[]{
    1.00,
    1.25,
    1.4,
    1.65,
    2.2,
    2.75,
    3.8,
    4.5,
    5.5,
    6.8,
    8.5,
    11.1,
    13.5,
    17.5,
    21.3,
    24.2,
    28.5,
    33.5,
    39.4,
    46.3,
    54.5,
    64.0,
    78.5,
    92.5,
    104.4,
    118.0,
    139.0,
    156.5,
    177.0,
    200.0,
    227.0,
    245.0,
    266.0,
    300.0,
    326.0,
    368.0,
    399.0,
    452.0,
    490.0,
    555.0,
    625.0,
    678.0,
    767.0,
    940.0,
    1018.0,
    1250.0,
    1470.0,
    1730.0,
    2030.0,
    2385.0,
    2950.0,
    3600.0,
    4220.0,
    5390.0,
    7250.0,
    9500.0,
    12600.0,
    16250.0,
    21700.0,
    27500.0,
    37500.0,
    48000.0,
    65000.0,
    105000,
  };


  private static final double[] lightLevelsMid = new double[]{
    0.68,
    0.80,
    0.90,
    1.05,
    1.40,
    1.7,
    2.3,
    2.9,
    3.5,
    4.3,
    5.2,
    7,
    8.5,
    11,
    13.5,
    15.2,
    18,
    21.1,
    25,
    29,
    34,
    41,
    49,
    58,
    66,
    74,
    87,
    99,
    112,
    126,
    142,
    153,
    166,
    188,
    204,
    229,
    249,
    280,
    304,
    342,
    385,
    416,
    468,
    570,
    616,
    748,
    872,
    1016,
    1182,
    1375,
    1660,
    1990,
    2310,
    2850,
    3670,
    4700,
    6000,
    7400,
    9500,
    11700,
    15500,
    19250,
    25000,
    40000,
  };

  private static final double[] lightLevelsHigh = new double[]{
    0.065,
    0.080,
    0.090,
    0.110,
    0.140,
    0.17,
    0.23,
    0.285,
    0.34,
    0.42,
    0.5,
    0.70,
    0.85,
    1.1,
    1.3,
    1.5,
    1.75,
    2.05,
    2.4,
    2.85,
    3.35,
    3.96,
    4.85,
    5.7,
    6.45,
    7.3,
    8.55,
    9.65,
    10.95,
    12.35,
    14.0,
    15.1,
    16.4,
    18.5,
    20.1,
    22.65,
    24.55,
    27.7,
    30.1,
    34.0,
    38.4,
    41.6,
    47.0,
    57.4,
    62.0,
    75.0,
    90.0,
    105.0,
    124.0,
    143.0,
    175.0,
    213.0,
    250.0,
    315.0,
    410.0,
    530.0,
    700.0,
    900.0,
    1250.0,
    1420.0,
    1900.0,
    2350.0,
    3100.0,
    4700.0,
  };

  /**
   * Output value for each table index, rising to 100 and staying at 100 for the upper entries.
   */
  private static final double[] valuesForLevels = new double[]{
    0.0,
    0.0,
    0.0,
    0.0,
    0.0,
    0.0,
    1.0,
    1.0,
    1.0,
    1.0,
    2.0,
    2.0,
    3.0,
    4.0,
    5.0,
    5.0,
    6.0,
    7.0,
    8.0,
    10.0,
    12.0,
    14.0,
    17.0,
    19.0,
    22.0,
    24.0,
    28.0,
    31.0,
    34.0,
    37.0,
    40.0,
    43.0,
    45.0,
    49.0,
    51.0,
    55.0,
    57.0,
    61.0,
    63.0,
    67.0,
    70.0,
    73.0,
    76.0,
    81.0,
    83.0,
    87.0,
    90.0,
    93.0,
    96.0,
    98.0,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
    100.00,
  };

  // Linear interpolation between the nearest table entries below and above the given lux
  public static int interpolateValue(long lux, long colorTemperature) {
    double[] lightLevels;
    // Below 3000 uses the low table, below 4500 the mid table, and from 4500 up the high table.
    if (colorTemperature < 3000) {
      lightLevels = lightLevelsLow;
    } else if (colorTemperature < 4500) {
      lightLevels = lightLevelsMid;
    } else {
      lightLevels = lightLevelsHigh;
    }
    double lowerLuxValue = 0;
    double lowerBrightness = 0;
    double upperLuxValue = 0;
    double upperBrightness = 0;

    // The downward scan finds the largest entry strictly below lux; the upward scan finds the
    // smallest entry at or above it.
    for (int i = lightLevels.length - 1; i >= 0; i--) {
      double lightLevel = lightLevels[i];
      if (lightLevel < lux) {
        lowerLuxValue = lightLevel;
        lowerBrightness = valuesForLevels[i];
        break;
      }
    }

    for (int i = 0; i < lightLevels.length; i++) {
      double lightLevel = lightLevels[i];
      if (lightLevel >= lux) {
        upperLuxValue = lightLevel;
        upperBrightness = valuesForLevels[i];
        break;
      }
    }

    // Example with the low table and lux 16: lower is 13.5 (value 3) and upper 17.5 (value 4).
    // That gives 3 + 2.5*1/4 = 3.625, rounded to 4. When lux equals an entry, the result is that
    // entry's value.
    return Math.min((int) Math.round(lowerBrightness + (lux - lowerLuxValue) * (upperBrightness - lowerBrightness) / (upperLuxValue - lowerLuxValue)), 100);
  }

  public static long calculateScore(int efficiency, int minutesRestlessActive) {
    // Zero efficiency is treated as 1 so the division below cannot divide by zero.
    if (efficiency == 0) {
      efficiency = 1;
    }

    // Example: efficiency 80 and 20 restless minutes give 20*3810/80 + 1391 = 2343.5, rounded to
    // 2344.
    double quality = minutesRestlessActive * 3810.0 / efficiency + 1391.0;

    return Math.round(quality);
  }

  public static long calculateWeightedScore(int deepSleep, int asleep, int minutesRestlessActive) {
    // Rounds before doubling, so the result is always even. Deep 100, asleep 400 and restless 30
    // give round(13.6+400-13.32) = 400, times 2 = 800.
    return Math.round(0.136 * deepSleep
      + 1.0 * asleep +
      (-0.444) * minutesRestlessActive
    ) * 2;
  }

  public static String temperatureToHexColor(long temperature) {
    // Snap temperatures between 6600 and 9000 to one end of that range
    if (temperature > 6600 && temperature < 7500) {
      temperature = 6600;
    } else if (temperature > 7499 && temperature < 9000) {
      temperature = 9000;
    }

    // Equals temperature / 100, so 6600 gives 66, where each channel switches formula.
    double temp = temperature / 10000.0 * 100;
    int red = (int) clampChannel(temp <= 66 ? 255 : 329.698727446 * Math.pow((temp - 60), -0.1332047592));
    int green = (int) clampChannel(temp <= 66 ? (99.4708025861 * Math.log(temp) - 161.1195681661) : (288.1221695283 * Math.pow((temp - 60), -0.0755148492)));
    int blue = (int) clampChannel(temp >= 66 ? 255 : temp <= 19 ? 0 : (138.5177312231 * Math.log(temp - 10) - 305.0447927307));

    // Channels are truncated to ints and printed as two lowercase hex digits each: 255, 128, 0
    // gives #ff8000.
    return String.format("#%02x%02x%02x", red, green, blue);
  }

  public static MinutesPair getDayMinutes(long start, long end, List<SleepRecord> records) {
    // Day uses threshold 70 over the given span, morning 90 over the 3 hours after start, and
    // night 20 over the 2 hours before end.
    return countMinutes(start, end, records, 70);
  }


  public static MinutesPair getMorningMinutes(long start, List<SleepRecord> records) {
    return countMinutes(start, start + 3 * 60 * 60 * 1000, records, 90);
  }

  public static MinutesPair getNightMinutes(long end, List<SleepRecord> records) {
    return countMinutes(end - 2 * 60 * 60 * 1000, end, records, 20);
  }

  /**
   * Each record with a timestamp in [start, end], inclusive, stands for the 15 seconds between two
   * log entries. A score above threshold adds to above, below adds to below, and equal adds to
   * neither. Example: 8 records above gives 2.0 minutes. An empty list gives (0, 0).
   */
  private static MinutesPair countMinutes(long start, long end, List<SleepRecord> records, int threshold) {
    int secondsAbove = 0;
    int secondsBelow = 0;
    for (SleepRecord record : records) {
      if (record.getTimestamp() >= start && record.getTimestamp() <= end) {
        if (interpolateValue(record.getCompositeScore(), record.getSecondaryScore()) > threshold) {
          secondsAbove = secondsAbove + 15;
        } else if (interpolateValue(record.getCompositeScore(), record.getSecondaryScore()) < threshold) {
          secondsBelow = secondsBelow + 15;
        }
      }
    }

    // Fractional minutes: 6 records above give 90 seconds, or 1.5.
    return new MinutesPair(secondsAbove / 60d, secondsBelow / 60d);
  }

  public static double getNightGoalPercentage(long sleepTime, List<SleepRecord> allRecords, int nightGoal) {
    MinutesPair pair = getNightMinutes(sleepTime, allRecords);
    double minutesBelow = pair.getMinutesBelow();
    double percentage = minutesBelow / nightGoal;
    Log.d("LYSSensorDataHelper", "Night goal - percentage:" + percentage + " nightGoal: " + nightGoal + " minutesBelow: " + minutesBelow);
    // Night progress uses minutes below the threshold, while morning and day use minutes above it.
    return Math.min(percentage * 100, 100);
  }

}
