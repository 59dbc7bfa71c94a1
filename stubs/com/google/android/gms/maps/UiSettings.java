/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms:play-services maps), which can't be
 * had here. Written only from the app's callers (MapViewActivity turns zoom controls and rotate
 * gestures off). It only keeps the flags; both start enabled.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private volatile boolean zoomControlsEnabled = true;
    private volatile boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    /** Read-back. */
    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    /** Read-back. */
    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }
}
