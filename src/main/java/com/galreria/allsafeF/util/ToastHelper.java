/*
 * A process-wide singleton that shows toasts through the application context. Before each new
 * toast it cancels the previous one, so only the latest message stays on screen instead of
 * queueing behind older ones.
 */
package com.galreria.allsafeF.util;

import android.content.Context;
import android.widget.Toast;

import com.galreria.allsafeF.base.BaseContext;

public class ToastHelper extends BaseContext {
	private static ToastHelper INSTANCE;
	private Toast xToast;

	private ToastHelper(Context context) {
		super(context);
	}

	/**
	 * Only the first call's context builds the instance; later context arguments are ignored.
	 */
	public static ToastHelper getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized(ToastHelper.class) {
				if (INSTANCE == null) {
					INSTANCE = new ToastHelper(context);
				}
			}
		}

		return INSTANCE;
	}

	public void show(int resId) {
		show(resId, Toast.LENGTH_SHORT);
	}

	public void show(int resId, int duration) {
		// Cancels the previous toast so that rapid calls replace it rather than wait behind it.
		cancel(xToast);

		xToast = Toast.makeText(getApplicationContext(), resId, duration);
		xToast.show();
	}

	public void show(String message) {
		show(message, Toast.LENGTH_SHORT);
	}

	public void show(String message, int duration) {
		cancel(xToast);

		xToast = Toast.makeText(getApplicationContext(), message, duration);
		xToast.show();
	}

   public void cancel(Toast toast) {
	   if (toast != null) {
		   toast.cancel();
	   }
   }
}
