/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms:play-services),
 * which can't be had here. Written only from the app's callers (MapViewActivity). The stand-in maps
 * in com.google.android.gms.maps always work, so availability always answers SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Always {@link ConnectionResult#SUCCESS}: the stand-in needs nothing installed on the device. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the error code. Only reached for a code other than SUCCESS, which
     * {@link #isGooglePlayServicesAvailable(Context)} never answers; requestCode is unused.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // The library's dialog leads the user to install or update Play services; this one only
        // closes on OK.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
