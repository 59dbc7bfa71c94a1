/*
 * Wraps android.util.Log so that every method does nothing while the static DEBUG flag is false.
 * The flag starts true, and setDebug changes it for the whole process. Overloads without a tag
 * argument log under the fixed "AllSafe" tag; the tagless d overloads pass through the tagged
 * ones.
 */
package com.galreria.allsafeF.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "AllSafe";

	private static boolean DEBUG = true;

	public static void setDebug(boolean debug) {
		DEBUG = debug;
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (DEBUG) { Log.d(tag, msg, tr); }
	}

	public static void d(String tag, String msg) {
		if (DEBUG) { Log.d(tag, msg); }
	}

	public static void d(String msg, Throwable tr) {
		if (DEBUG) { d(TAG, msg, tr); }
	}
	
	public static void d(String msg) {
		if (DEBUG) { d(TAG, msg); }
	}
	
	public static void e(String msg, Throwable tr) {
		if (DEBUG) { Log.e(TAG, msg, tr); }
	}
	
	public static void e(String msg) {
		if (DEBUG) { Log.e(TAG, msg); }
	}
	
	public static void i(String msg, Throwable tr) {
		if (DEBUG) { Log.i(TAG, msg, tr); }
	}
	
	public static void i(String msg) {
		if (DEBUG) { Log.i(TAG, msg); }
	}

	public static void v(String msg, Throwable tr) {
		if (DEBUG) { Log.v(TAG, msg, tr); }
	}

	public static void v(String msg) {
		if (DEBUG) { Log.v(TAG, msg); }
	}
}
