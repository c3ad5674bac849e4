/*
 * Stand-in for com.solar.times.SunCalculator, a library no registry serves. It hands the work on
 * to com.luckycatlabs SunriseSunsetCalculator, which computes the official sunrise and sunset.
 */
package com.solar.times;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.solar.times.model.GeoPoint;

import java.util.Calendar;
import java.util.TimeZone;

public class SunCalculator {

    private final SunriseSunsetCalculator calculator;

    private final TimeZone timeZone;

    public SunCalculator(GeoPoint geoPoint, TimeZone timeZone) {
        this.timeZone = timeZone;
        calculator = new SunriseSunsetCalculator(
                new Location(geoPoint.getLatitude(), geoPoint.getLongitude()), timeZone);
    }

    /**
     * Sunrise on the calendar day of date, in the time zone given to the constructor; null where
     * the sun does not rise that day.
     */
    public Calendar getSunrise(Calendar date) {
        return atInstant(calculator.getOfficialSunriseCalendarForDate((Calendar) date.clone()));
    }

    /**
     * Sunset on the calendar day of date, in the time zone given to the constructor; null where
     * the sun does not set that day.
     */
    public Calendar getSunset(Calendar date) {
        return atInstant(calculator.getOfficialSunsetCalendarForDate((Calendar) date.clone()));
    }

    /**
     * The calculator leaves its result's fields uncomputed; the caller gets the instant itself, so
     * a later setTimeZone keeps it.
     */
    private Calendar atInstant(Calendar event) {
        if (event == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(event.getTimeInMillis());
        return calendar;
    }
}
