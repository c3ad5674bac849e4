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

    public SunCalculator(GeoPoint geoPoint, TimeZone timeZone) {
        calculator = new SunriseSunsetCalculator(
                new Location(geoPoint.getLatitude(), geoPoint.getLongitude()), timeZone);
    }

    /**
     * Sunrise on the calendar day of date, in the time zone given to the constructor.
     */
    public Calendar getSunrise(Calendar date) {
        return calculator.getOfficialSunriseCalendarForDate(date);
    }

    /**
     * Sunset on the calendar day of date, in the time zone given to the constructor.
     */
    public Calendar getSunset(Calendar date) {
        return calculator.getOfficialSunsetCalendarForDate(date);
    }
}
