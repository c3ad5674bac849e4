/*
 * Stand-in for com.solar.times.model.GeoPoint, a library no registry serves. It holds the
 * latitude and longitude that DayFragment hands to SunCalculator.
 */
package com.solar.times.model;

public class GeoPoint {

    private final double latitude;

    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
