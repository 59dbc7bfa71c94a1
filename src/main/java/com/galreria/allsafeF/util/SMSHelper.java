package com.galreria.allsafeF.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.galreria.allsafeF.base.BaseContext;

public class SMSHelper extends BaseContext {
	private static final String ACTION_SMS_SEND = "com.galreria.allsafeF.SMSHelper.action.SMS_SEND";
	private static int sendCount = 0;
	private OnSMSResult xOnSMSResult;

	public SMSHelper(Context context, OnSMSResult l) {
		super(context);

		xOnSMSResult = l;
	}

	public void sendSMS(String phoneNumber, String message) {
		// Each send registers its own one-shot receiver under its own action, so it hears only its
		// own sent broadcast. It unregisters itself then and reports the result code, which is
		// RESULT_OK on success.
		String action = ACTION_SMS_SEND + "." + sendCount++;
		PendingIntent sentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(action), 0);
		BroadcastReceiver sendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				getApplicationContext().unregisterReceiver(this);

				if (xOnSMSResult != null) {
					xOnSMSResult.onResult(getResultCode());
				}
			}
		};

		// Registered before sending so the sent broadcast cannot arrive unheard.
		getApplicationContext().registerReceiver(sendReceiver, new IntentFilter(action));
		
		SmsManager manager = SmsManager.getDefault();
		manager.sendTextMessage(phoneNumber, null, message, sentIntent, null);
	}
	
	public interface OnSMSResult {
		void onResult(int resultCode);
	}
}
