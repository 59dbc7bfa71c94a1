/*
 * Stand-in for the GCM client library's GCMRegistrar (gcm.jar, com.google.android.gcm), which
 * can't be had here (and neither can Google's GCM service). Written only from the app's callers
 * (GCMIntentService: register, getRegistrationId, setRegisteredOnServer, unregister, onDestroy).
 *
 * As with GCM, register and unregister answer later, on another thread, through the app's
 * GCMIntentService (see GcmStandIn, which plays GCM's service in-process). The registration id is
 * kept in the app's SharedPreferences. Once an id exists, pushes queued for it on the replacement
 * server (system property "allsafe.url") are polled and delivered as GCM messages.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Asks for a registration id. Returns at once; the id arrives later through the app's
     * GCMIntentService.onRegistered (the same id again if one is already stored).
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        GcmStandIn.requestRegistration(context);
    }

    /**
     * Asks to drop the registration. Returns at once; later the stored id is cleared and the app's
     * GCMIntentService.onUnregistered is called.
     */
    public static void unregister(Context context) {
        GcmStandIn.requestUnregistration(context);
    }

    /** The stored registration id, or "" when not registered. Starts the push poller if there is one. */
    public static String getRegistrationId(Context context) {
        String regId = readRegistrationId(context);
        if (regId.length() > 0) {
            GcmStandIn.ensurePoller(context);
        }
        return regId;
    }

    /** Records whether the app's own server knows the registration id (kept in the same preferences). */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    /** Stops the push poller. Registration stays as it is. */
    public static void onDestroy(Context context) {
        GcmStandIn.stopPoller();
    }

    // ---- used by GCMBaseIntentService and GcmStandIn ----

    static String readRegistrationId(Context context) {
        String regId = preferences(context).getString(PROPERTY_REG_ID, "");
        return regId == null ? "" : regId;
    }

    static void storeRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        GcmStandIn.ensurePoller(context);
    }

    /** Clears the stored id and returns the old one ("" if there was none). */
    static String clearRegistrationId(Context context) {
        String old = readRegistrationId(context);
        preferences(context).edit().remove(PROPERTY_REG_ID).commit();
        GcmStandIn.stopPoller();
        return old;
    }

    private static SharedPreferences preferences(Context context) {
        return GcmStandIn.appContext(context).getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
