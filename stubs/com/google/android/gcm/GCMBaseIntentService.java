/*
 * Stand-in for the GCM client library's GCMBaseIntentService, which can't be had here. The app's
 * GCMIntentService extends it; GCMRegistrar makes one instance and calls it on its worker thread.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** A pushed message; its payload is the extra "msg". */
    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** GCMRegistrar hands pushed messages here. */
    @Override
    protected final void onHandleIntent(Intent intent) {
        // Every intent goes to onMessage, unlike the library, which dispatches on the intent's
        // action to onRegistered, onUnregistered, onMessage or onError.
        onMessage(getApplicationContext(), intent);
    }

    /** Attaches an instance made by GCMRegistrar (not started by the system) to the application context. */
    final void attach(Context app) {
        attachBaseContext(app);
    }
}
