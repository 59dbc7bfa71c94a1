/*
 * Small text conversions: a boolean to "T" or "F", and a Unix time in seconds, given as a string,
 * to "yyyy-MM-dd HH:mm" text.
 */
package com.galreria.allsafeF.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringHelper {
	public static String getTextBoolean(boolean bool) {
		return bool ? "T" : "F";
	}
	
	public static String getStringToDate(String time){
		Long timeLong = Long.parseLong(time);
		// Seconds to milliseconds; for example, "60" becomes 60000, one minute after the epoch.
		timeLong *= 1000L;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.KOREA);
		return dateFormat.format(timeLong);
	}
	
}
