/*
 * Registers the device for push messages and turns incoming messages into notifications and an SOS
 * broadcast. doRegistration either answers at once from a stored registration id or starts
 * registration and parks the listener in a static field. The first of onRegistered, onError or
 * onRecoverableError then delivers the outcome and clears that field. onMessage parses the JSON
 * payload on its own thread, routes by its msgType, and builds a LoginActivity intent carrying the
 * typed payload for the notification to open.
 */
package com.galreria.allsafeF;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galreria.allsafeF.activity.LoginActivity;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.network.push.Push;
import com.galreria.allsafeF.network.push.bean.PairingBean;
import com.galreria.allsafeF.network.push.bean.PushBean;
import com.galreria.allsafeF.network.push.bean.SOSBean;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.Logger;
import com.galreria.allsafeF.util.NotificationHelper;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String EXTRA_MESSAGE = "msg";

	public interface OnRegistrationListener {
		void onResult(String result);
		void onError(String error);
	}
	/**
	 * Only one pending listener is kept: a second doRegistration before the first answer replaces
	 * it, and the first caller never hears back.
	 */
	private static OnRegistrationListener xOnRegistrationListener;
	
	public GCMIntentService() {
		super(SENDER_ID);
	}
    
    public static void doRegistration(final Context context, final OnRegistrationListener listener) {
    	xOnRegistrationListener = listener;
		String sRegId = getRegId(context.getApplicationContext());
		Logger.d("regId = " + sRegId);
		// An empty id means no stored registration, so the result arrives later through
		// onRegistered or onError.
		if ( sRegId.equals(DEFINE.NIL) ) {
			Logger.d("GCMController.create : register");
			GCMRegistrar.register(context.getApplicationContext(), SENDER_ID);
		} else {
			// The field is cleared before the callback so a later service callback cannot invoke
			// this listener a second time.
			xOnRegistrationListener = null;
			listener.onResult(sRegId);
		}
    }
    
    public static String getRegId(Context context) {
		return GCMRegistrar.getRegistrationId(context.getApplicationContext());
    }
    

    /**
     * Server-side registration is marked off before unregistering; any exception is swallowed, so
     * callers get no signal of failure.
     */
    public static void destroy(Context context) {
		try {
			GCMRegistrar.setRegisteredOnServer(context, false);
			GCMRegistrar.unregister(context.getApplicationContext());
			GCMRegistrar.onDestroy(context.getApplicationContext());
			Logger.d("GCMController.destroy");
		} catch (Exception e) {
		}
 	}
 	
 	/**
	 * @param context
	 * @param regId ( GCM 서버로 부터 받은 key )
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		Logger.d("GCMIntentService.onRegistered : regId = " + regId);
		// The null check makes delivery one-shot: callbacks after the first outcome, or with no
		// pending request, only log.
		if (xOnRegistrationListener != null) {
			xOnRegistrationListener.onResult(regId);
			xOnRegistrationListener = null;
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Logger.d("GCMIntentService.onUnregistred");
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		Logger.d("com.galreria.allsafeF GCMIntentService.onMessage");
		// Parsing and the notification run on a separate thread, so onMessage returns as soon as
		// that thread starts.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Messages are dropped while the stored step is NONE, that is, until a login has
				// set a step.
				if ( AllSafeStorage.getInstance().getStep(getApplicationContext()) == AllSafeStorage.Step.NONE ) {
					return;
				}
				String sMesg = intent.getStringExtra(EXTRA_MESSAGE);
				
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				// The payload is parsed twice: first as PushBean to read msgType, then again as
				// the concrete bean for that type.
				PushBean xPushBean = gson.fromJson(sMesg, PushBean.class);
				Intent xPushIntent = new Intent(context, LoginActivity.class);
				xPushIntent.putExtra(LoginActivity.EXTRA_PUSH_TYPE, xPushBean.msgType);
				// Types other than SOS and PAIRING still produce a notification, but its intent
				// carries only the push type extra.
				switch (xPushBean.msgType) {
					case Push.SOS: {
						SOSBean xSOSBean = gson.fromJson(sMesg, SOSBean.class);
						xPushIntent.putExtra(LoginActivity.EXTRA_PUSH_DATA, xSOSBean);
						
						Intent xSOSIntent = new Intent();
						xSOSIntent.setAction(DEFINE.ACTION_RECEIVE_SOS);
						// With the package set and SOS_BROADCAST required, only receivers in this
						// package that hold the permission get the SOSBean.
						xSOSIntent.setPackage(context.getPackageName());
						xSOSIntent.putExtra(MapViewActivity.EXTRA_SOS_BEAN, xSOSBean);
						context.getApplicationContext().sendBroadcast(xSOSIntent, Manifest.permission.SOS_BROADCAST);
					} break;
					case Push.PAIRING: {
						PairingBean xPairingBean = gson.fromJson(sMesg, PairingBean.class);
						xPushIntent.putExtra(LoginActivity.EXTRA_PUSH_DATA, xPairingBean);
					} break;
				}
				// The same intent opens LoginActivity, which reads EXTRA_PUSH_TYPE and
				// EXTRA_PUSH_DATA to route after login.
				NotificationHelper.generateNotification(context.getApplicationContext(), xPushBean, true, xPushIntent);
			}
		});
		t.start();
	}

	@Override
	protected void onDeletedMessages(Context context, int totalDeleted) {
		Logger.d("GCMIntentService.onDeletedMessage");
	}

	@Override
	public void onError(Context context, String errorId) {
		// A non-recoverable error ends the pending request the same way as a recoverable one.
		Logger.d("GCMIntentService.onError : errorId = " + errorId);
		if (xOnRegistrationListener != null) {
			xOnRegistrationListener.onError(errorId);
			xOnRegistrationListener = null;
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Logger.d("GCMIntentService.onRecoverableError : errorId = " + errorId);
		// The listener hears one outcome only, so a registration that succeeds on a later retry
		// does not log in after the error was shown.
		if (xOnRegistrationListener != null) {
			xOnRegistrationListener.onError(errorId);
			xOnRegistrationListener = null;
		}
		return super.onRecoverableError(context, errorId);
	}
}
