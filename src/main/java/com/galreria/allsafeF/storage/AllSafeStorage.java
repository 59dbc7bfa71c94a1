/*
 * Keeps the app's settings and account values in one private SharedPreferences file, shared
 * through a single process-wide instance. Every getter and setter takes a Context only to reach
 * that file. The first call caches the file from the application context, so contexts passed later
 * are ignored. Setters write through commit(), which blocks until the write ends and returns
 * whether it succeeded. Getters fall back to a fixed default when a key was never written or after
 * clear(), and the Step and SOSNoti constants are the values callers pass to setStep and
 * setSOSNoti.
 */
package com.galreria.allsafeF.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AllSafeStorage
{
	/**
	 * Keys are opaque slot names; renaming any of them strands the value already saved under the
	 * old key on installed devices.
	 */
	private static final String KEY_COUPLE_NUMBER = "data3";
	private static final String KEY_PASSWORD = "data2";
	private static final String KEY_EMAIL = "data1";
	private static final String KEY_STEP = "step";
	private static final String KEY_AUTO_LOGIN = "data4";
	private static final String KEY_MY_LOCATION = "data5";
	private static final String KEY_BLUETOOTH = "data6";
	private static final String KEY_SOS_NOTI = "data7";
	private static final String KEY_MAP_SETTING = "data8";

	private final static String NAME = "AllSafe.Preferences";
	private static AllSafeStorage INSTANCE;
	private final static String KEY_COUPLE_NAME = "data9";
	private final static String KEY_MY_NAME = "data10";
	private final static String KEY_MY_NUMBER = "data11";
	private final static String KEY_MY_IMAGE = "data12";
	private final static String KEY_LAST_NOTICE = "data13";
	private final static String KEY_BLUETOOTH_CONNECT = "data14";

	/**
	 * Null until the first accessor call; after that every read and every edit goes through this
	 * cached object.
	 */
	private SharedPreferences xSharedPreferences = null;

	private AllSafeStorage()
	{
		super();
	}

	/**
	 * Double-checked creation under the class lock, so concurrent first calls still yield one
	 * object.
	 */
	public static AllSafeStorage getInstance()
	{
		if (INSTANCE == null)
		{
			synchronized (AllSafeStorage.class)
			{
				if (INSTANCE == null)
					INSTANCE = new AllSafeStorage();
			}
		}
		return INSTANCE;
	}

	/**
	 * Uses the application context rather than the caller's, so the cached object never keeps a
	 * reference to an Activity that passed itself in.
	 */
	private SharedPreferences getSharedPreferences(Context context)
	{
		if (xSharedPreferences == null)
			xSharedPreferences = context.getApplicationContext()
					.getSharedPreferences(NAME, Context.MODE_PRIVATE);

		return xSharedPreferences;
	}

	/**
	 * Each call opens a fresh Editor, and every setter commits its single put at once, so values
	 * are never batched into one write.
	 */
	private SharedPreferences.Editor getEditor(Context context)
	{
		return getSharedPreferences(context).edit();
	}

	/**
	 * Removes every key, including step and login values, so all getters return their defaults
	 * afterwards.
	 */
	public boolean clear(Context context)
	{
		return getEditor(context).clear().commit();
	}

	public boolean setStep(Context context, int step)
	{
		return getEditor(context).putInt(KEY_STEP, step).commit();
	}

	public int getStep(Context context)
	{
		// Reads Step.NONE (0) when nothing was stored, such as on first launch or after clear().
		return getSharedPreferences(context).getInt(KEY_STEP, Step.NONE);
	}

	public boolean setCoupleNumber(Context context, String toNumber)
	{
		return getEditor(context).putString(KEY_COUPLE_NUMBER, toNumber).commit();
	}

	public String getCoupleNumber(Context context)
	{
		return getSharedPreferences(context).getString(KEY_COUPLE_NUMBER, "");
	}
	
	public boolean setCoupleName(Context context, String name)
	{
		return getEditor(context).putString(KEY_COUPLE_NAME, name).commit();
	}

	public String getCoupleName(Context context)
	{
		return getSharedPreferences(context).getString(KEY_COUPLE_NAME, "");
	}

	public boolean setAutoLogin(Context context, boolean isAutoLogin)
	{
		return getEditor(context).putBoolean(KEY_AUTO_LOGIN, isAutoLogin).commit();
	}

	public boolean isAutoLogin(Context context)
	{
		return getSharedPreferences(context).getBoolean(KEY_AUTO_LOGIN, false);
	}

	public boolean setMyLocation(Context context, boolean isMyLocationEnable)
	{
		return getEditor(context).putBoolean(KEY_MY_LOCATION, isMyLocationEnable)
				.commit();
	}

	public boolean isMyLocation(Context context)
	{
		return getSharedPreferences(context).getBoolean(KEY_MY_LOCATION, false);
	}

	public boolean setBluetooth(Context context, boolean isBluetooth)
	{
		return getEditor(context).putBoolean(KEY_BLUETOOTH, isBluetooth).commit();
	}

	public boolean isBluetooth(Context context)
	{
		return getSharedPreferences(context).getBoolean(KEY_BLUETOOTH, false);
	}

	public boolean setSOSNoti(Context context, String sosNoti)
	{
		return getEditor(context).putString(KEY_SOS_NOTI, sosNoti).commit();
	}

	public String getSOSNoti(Context context)
	{
		// An unset choice reads as SOSNoti.SOUND_VIBRATE ("11").
		return getSharedPreferences(context).getString(KEY_SOS_NOTI, SOSNoti.SOUND_VIBRATE);
	}

	public boolean setMapSetting(Context context, int mapSetting)
	{
		return getEditor(context).putInt(KEY_MAP_SETTING, mapSetting).commit();
	}

	public int getMapSetting(Context context)
	{
		// A never-set map setting reads back as 1.
		return getSharedPreferences(context).getInt(KEY_MAP_SETTING, 1);
	}

	public boolean setEmail(Context context, String email)
	{
		return getEditor(context).putString(KEY_EMAIL, email).commit();
	}

	public String getEmail(Context context)
	{
		return getSharedPreferences(context).getString(KEY_EMAIL, "");
	}

	public boolean setPassword(Context context, String password)
	{
		return getEditor(context).putString(KEY_PASSWORD, password).commit();
	}

	public String getPassword(Context context)
	{
		return getSharedPreferences(context).getString(KEY_PASSWORD, "");
	}
	
	public boolean setMyName(Context context, String name)
	{
		return getEditor(context).putString(KEY_MY_NAME, name).commit();
	}

	public String getMyName(Context context)
	{
		return getSharedPreferences(context).getString(KEY_MY_NAME, "");
	}
	
	public boolean setMyNumber(Context context, String number)
	{
		return getEditor(context).putString(KEY_MY_NUMBER, number).commit();
	}

	public String getMyNumber(Context context)
	{
		return getSharedPreferences(context).getString(KEY_MY_NUMBER, "");
	}
	
	public boolean setMyImage(Context context, String path)
	{
		return getEditor(context).putString(KEY_MY_IMAGE, path).commit();
	}

	public String getMyImage(Context context)
	{
		return getSharedPreferences(context).getString(KEY_MY_IMAGE, "");
	}

	public boolean setLastNotice(Context context, String idx)
	{
		return getEditor(context).putString(KEY_LAST_NOTICE, idx).commit();
	}

	public String getLastNotice(Context context)
	{
		// The default "-1" makes any non-negative notice index count as new in isNewNotice.
		return getSharedPreferences(context).getString(KEY_LAST_NOTICE, "-1");
	}

	/**
	 * Compares as integers, not text: with "9" stored, idx "10" is new even though "10" sorts
	 * before "9" as a string. With "5" stored, idx "5" is not new, because equal does not count.
	 * The try covers only parsing idx, so an idx such as "abc" yields false.
	 */
	public boolean isNewNotice(Context context, String idx)
	{
		int lastNotice = Integer.parseInt(getLastNotice(context));
		boolean result = false;

		try
		{
			if (Integer.parseInt(idx)  > lastNotice)
				result = true;
		}
		catch (Exception e)
		{
			result = false;
		}

		return result;
	}
	
	public boolean setBluetoothConnect(Context context, boolean isBluetoothConnect)
	{
		return getEditor(context).putBoolean(KEY_BLUETOOTH_CONNECT, isBluetoothConnect)
				.commit();
	}
	
	public boolean isBluetoothConnect(Context context)
	{
		return getSharedPreferences(context).getBoolean(KEY_BLUETOOTH_CONNECT, false);
	}

	/**
	 * Int codes for setStep; they are compile-time constants, so callers read them as
	 * AllSafeStorage.Step.NONE without an instance.
	 */
	public class Step
	{

		public static final int NONE = 0;
		public static final int CREATE_ACCOUNT = 1;
		public static final int SERVICE_IDLE = 2;
		public static final int SERVICE_COMPLETE = 3;
	}

	/**
	 * String codes for setSOSNoti, compared as strings, so only these exact values are meaningful.
	 */
	public class SOSNoti
	{

		public static final String MUTE = "00";
		public static final String SOUND = "01";
		public static final String VIBRATE = "10";
		public static final String SOUND_VIBRATE = "11";
	}
}
