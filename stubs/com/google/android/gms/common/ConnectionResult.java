/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services),
 * which can't be had here. Written only from the app's callers (MapViewActivity compares the
 * result of GooglePlayServicesUtil.isGooglePlayServicesAvailable against SUCCESS in a switch).
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Google Play services is available. A compile-time constant: the app uses it as a case label. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
