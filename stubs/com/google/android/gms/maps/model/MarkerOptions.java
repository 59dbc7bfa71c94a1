/*
 * Stand-in for Google Maps' MarkerOptions (com.google.android.gms:play-services maps), which can't
 * be had here. Written only from the app's callers (MapViewActivity sets position, title or icon).
 * GoogleMap.addMarker copies these into a Marker, whose getters read them back.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
