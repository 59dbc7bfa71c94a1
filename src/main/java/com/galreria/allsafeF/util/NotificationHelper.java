/*
 * Posts a push message as an auto-cancelling status bar notification that opens pushIntent when
 * tapped. Sound and vibration follow the stored SOSNoti setting. It can also clear all of the
 * app's notifications. When the caller reports that the app was killed, it turns the screen on for
 * about five seconds through a wake lock that is created once and kept in a static field.
 */
package com.galreria.allsafeF.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.network.push.bean.PushBean;
import com.galreria.allsafeF.storage.AllSafeStorage;

public class NotificationHelper {
	private static final String WAKELOCK_NAME = "NotificationHelper";
	/**
	 * Wake lock timeout in milliseconds; acquire(WAKE_TIME) releases the lock on its own after
	 * this time.
	 */
	private static final int WAKE_TIME = 5000;

	private static PowerManager.WakeLock xWakeLock;

	public static void generateNotification(Context context, PushBean msg, boolean killed,Intent pushIntent) {

		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, msg.message, when);
		String title = context.getString(com.galreria.allsafeF.R.string.app_name);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the newest
		// pushIntent extras replace earlier ones.
		PendingIntent intent = PendingIntent.getActivity(context, 0, pushIntent , PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, msg.message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// "x1" enables the custom sound, "1x" vibration
		String soundType = AllSafeStorage.getInstance().getSOSNoti(context.getApplicationContext());
		if (soundType.equals(AllSafeStorage.SOSNoti.SOUND_VIBRATE) || soundType.equals(AllSafeStorage.SOSNoti.SOUND)){ 
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.siren); 
        	}
		if (soundType.equals(AllSafeStorage.SOSNoti.SOUND_VIBRATE) || soundType.equals(AllSafeStorage.SOSNoti.VIBRATE)){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// msgType is the notification id, so a new push of the same type replaces the shown one
		// instead of stacking beside it.
		notificationManager.notify(msg.msgType,notification);

		if (killed) {
			wakeUp(context);
		}
	}

	public static void removeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app posted, whatever its msgType.
		notificationManager.cancelAll();
	}

	private static void wakeUp(Context context) {
		// The lock is built from the application context, so it does not keep the caller's context
		// alive through the static field.
		if (xWakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			xWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKELOCK_NAME);
		}

		// The isHeld check skips acquiring again while the lock is held, so a push that arrives
		// within the five seconds does not extend the wake time.
		if ((xWakeLock != null) && !xWakeLock.isHeld()) {
			xWakeLock.acquire(WAKE_TIME);
		}
	}
}
