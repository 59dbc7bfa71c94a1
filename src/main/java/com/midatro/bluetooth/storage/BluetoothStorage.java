/*
 * Keeps the chosen device address in a private SharedPreferences file behind a process-wide
 * singleton. The preferences are loaded lazily from the first context passed in and then cached.
 * Writes use commit, so they run synchronously and return whether they succeeded.
 */
package com.midatro.bluetooth.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class BluetoothStorage {
	
	private static BluetoothStorage INSTANCE = null;
	
	public static BluetoothStorage get() {
		if (INSTANCE == null) {
			synchronized (BluetoothStorage.class) {
				if (INSTANCE == null) {
					INSTANCE = new BluetoothStorage();
				}
			}
		}
		return INSTANCE;
	}
	
	private static final String NAME = "com.midatro.BluetoothStorage.Preferences";
	
	private SharedPreferences xSharedPreferences;
	
	/**
	 * Only the first caller's context is used; later contexts are ignored once the preferences are
	 * cached.
	 */
	public SharedPreferences getSharedPreferences(Context context) {
		if (xSharedPreferences == null) {
			xSharedPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		}
		return xSharedPreferences;
	}
	
	public SharedPreferences.Editor getEditor(Context context) {
		return getSharedPreferences(context).edit();
	}
	
	public boolean clear(Context context) {
		// Removes every key in this preferences file, not just the address.
		return getEditor(context).clear().commit();
	}

    /*INSERT*/

    private static final String KEY_ADDRESS = "address";

    public boolean setAddress(Context context, String address) {
        return getEditor(context).putString(KEY_ADDRESS, address).commit();
    }

    /*SELECT*/

    public String getAddress(Context context) {
        // Returns "" when no address was ever set or after clearAddress, which
        // BluetoothStateReceiver treats as no device.
        return getSharedPreferences(context).getString(KEY_ADDRESS, "");
    }

    /*REMOVE*/

    public boolean clearAddress(Context context) {
        // Stores "" rather than removing the key; getAddress returns the same value either way.
        return getEditor(context).putString(KEY_ADDRESS, "").commit();
    }
}
