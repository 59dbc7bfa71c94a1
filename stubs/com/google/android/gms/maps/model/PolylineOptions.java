/*
 * Stand-in for Google Maps' PolylineOptions (com.google.android.gms:play-services maps), which
 * can't be had here. Written only from the app's callers (MapViewActivity adds two points, sets a
 * colour and geodesic). GoogleMap.addPolyline copies these into a Polyline, whose getters read them
 * back.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<LatLng>();
    /** Black until the app sets a colour. */
    int color = 0xff000000;
    boolean geodesic;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
