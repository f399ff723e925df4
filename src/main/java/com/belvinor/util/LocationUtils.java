/*
 * Computes the distance from the device location to a point and formats metres as kilometres or
 * miles.
 */
package com.belvinor.util;

import android.location.Location;

import java.util.Locale;

public class LocationUtils {

	/** Distance from the device location; 0 when the location is not known. */
	public static double getDistanceInMeters(double lat, double lng, Location current) {
		if (current == null) {
			return 0;
		}
		float[] results = new float[1];
		Location.distanceBetween(current.getLatitude(), current.getLongitude(), lat, lng, results);
		return results[0];
	}

	/** Kilometres for "Km", miles for any other unit, followed by the unit. */
	public static String getDistance(double meters, String unit) {
		// Example: 2500 m with "Km" gives 2.5 and "2.5 Km"; with "mi", 2500 / 1609.344 ≈ 1.55,
		// printed "1.6 mi". Locale.US keeps the decimal point.
		double value = "Km".equalsIgnoreCase(unit) ? meters / 1000 : meters / 1609.344;
		return String.format(Locale.US, "%.1f %s", value, unit);
	}
}
