/*
 * Stand-in for the GCM client library's GCMBaseIntentService (gcm.jar, com.google.android.gcm),
 * which can't be had here. Written only from the app's callers: GCMIntentService extends it,
 * passes its sender id to the constructor and overrides onRegistered, onUnregistered, onMessage,
 * onDeletedMessages, onError and onRecoverableError (calling super for the last).
 *
 * onHandleIntent turns GCM's intents into those calls, as the library does. The intents come
 * from GcmStandIn, which plays GCM's service in-process and hands them over on a worker thread;
 * starting the service normally (as an IntentService) works too.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

    static final String TAG = "GCMBaseIntentService";

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds == null ? new String[0] : senderIds.clone();
    }

    /** Called with the new registration id (already stored, so getRegistrationId returns it). */
    protected abstract void onRegistered(Context context, String registrationId);

    /** Called once unregistered, with the id that was dropped (already cleared). */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** Called for each pushed message; the payload is in the intent's extras (e.g. "msg"). */
    protected abstract void onMessage(Context context, Intent intent);

    /** Called when GCM reports that messages were deleted on the server. Does nothing by default. */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** Called for an unrecoverable registration error. */
    protected abstract void onError(Context context, String errorId);

    /**
     * Called for SERVICE_NOT_AVAILABLE. Returning true (the default) retries the operation later
     * with exponential backoff.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(context, intent);
        } else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra(EXTRA_SPECIAL_MESSAGE);
            if (VALUE_DELETED_MESSAGES.equals(messageType)) {
                onDeletedMessages(context, parseTotal(intent.getStringExtra(EXTRA_TOTAL_DELETED)));
            } else {
                onMessage(context, intent);
            }
        } else {
            Log.w(TAG, "Ignoring intent with action " + action);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
        String error = intent.getStringExtra(EXTRA_ERROR);

        if (registrationId != null) {
            GcmStandIn.resetBackoff();
            GCMRegistrar.storeRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            GcmStandIn.resetBackoff();
            String oldRegistrationId = GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, oldRegistrationId);
        } else if (error != null) {
            if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error)) {
                    GcmStandIn.scheduleRetry(context);
                } else {
                    Log.d(TAG, "Not retrying failed operation");
                }
            } else {
                onError(context, error);
            }
        } else {
            Log.w(TAG, "Registration intent without registration_id, unregistered or error");
        }
    }

    private static int parseTotal(String total) {
        if (total == null) {
            return 0;
        }
        try {
            return Integer.parseInt(total.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- used by GcmStandIn ----

    /** Attaches an instance made in-process (not started by the system) to the application context. */
    final void attachForDelivery(Context applicationContext) {
        attachBaseContext(applicationContext);
    }

    /** Hands one intent to this service, on the caller's (worker) thread. */
    final void deliver(Intent intent) {
        onHandleIntent(intent);
    }
}
