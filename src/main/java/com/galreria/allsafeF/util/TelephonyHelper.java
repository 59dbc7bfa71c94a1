/*
 * A lazily created, process-wide singleton around the system TelephonyManager. The manager is
 * fetched on first use from whichever context arrives first and is reused after that. The class
 * reads the SIM country, the call state and the line's own number, and it adds or removes a call
 * state listener.
 */
package com.galreria.allsafeF.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class TelephonyHelper {
	private static TelephonyHelper INSTANCE;
	private TelephonyManager xTelephonyManager;
	
	private TelephonyHelper() { }
	
	public static TelephonyHelper getInstance() {
		if (INSTANCE == null) {
			synchronized(TelephonyHelper.class) {
				if (INSTANCE == null) {
					INSTANCE = new TelephonyHelper();
				}
			}
		}
		
		return INSTANCE;
	}
	
	public TelephonyManager getTelephonyManager(Context context) {
		if (xTelephonyManager == null) {
			// Uses the application context, so the cached manager does not keep an activity alive.
			xTelephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		return xTelephonyManager;
	}
	
	public String getSimCountryISO(Context context) {
		// Uppercased; for example, "kr" becomes "KR".
		return getTelephonyManager(context).getSimCountryIso().toUpperCase();
	}
	
	public void startCallStateListener(Context context, PhoneStateListener l) {
		getTelephonyManager(context).listen(l, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void stopCallStateListener(Context context, PhoneStateListener l) {
		// LISTEN_NONE stops updates to l, so pass the same instance that was given to
		// startCallStateListener.
		getTelephonyManager(context).listen(l, PhoneStateListener.LISTEN_NONE);
	}
	
	public int getCallState(Context context) {
		return getTelephonyManager(context).getCallState();
	}
	
	public String getPhoneNumber(Context context) {
		String number = getTelephonyManager(context).getLine1Number();
		
		if (number == null) {
			// A missing number yields an empty string, never null.
			number = "";
		} else {
			// Strips dashes and replaces "+82" with "0" before formatting; for example,
			// "+82-10-0000-0000" becomes "01000000000".
			number = PhoneNumberUtils.formatNumber(number.replace("-", "").replace("+82", "0"));
		}
		 
		return number;
	}

	public boolean isCallStateIdle(Context context) {
		return getTelephonyManager(context).getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}
}
