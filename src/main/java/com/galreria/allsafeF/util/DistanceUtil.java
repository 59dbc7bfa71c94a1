/*
 * Formats a distance given in meters as text with one decimal, switching to kilometers only above
 * 1000; for example, 1500 becomes "1.5Km", while exactly 1000 stays "1000.0m".
 */
package com.galreria.allsafeF.util;

public class DistanceUtil {
	private static final int KM = 1000;

	public static String getDistanceText(float pDistance) {
		String unit = "m";

		if (pDistance > KM) {
			pDistance/= KM;
			unit = "Km";
		}

		return String.format("%.1f%s", pDistance, unit);
	}
}
