/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services maps), which can't
 * be had here. Written only from the app's callers (MapViewActivity builds one with
 * CameraUpdateFactory.newLatLngZoom and passes it to GoogleMap.animateCamera). It holds the
 * target and zoom for GoogleMap to keep.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
