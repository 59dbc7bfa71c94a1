/*
 * Stand-in for Google Maps' Polyline (com.google.android.gms:play-services maps), which can't be
 * had here. Written only from the app's callers (MapViewActivity replaces its points and shows or
 * hides it). Nothing is drawn; the getters read back the line's state.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private volatile List<LatLng> points;
    private final int color;
    private final boolean geodesic;
    private volatile boolean visible = true;

    /** Made by GoogleMap.addPolyline from the options the app passed. */
    public Polyline(PolylineOptions options) {
        this.points = copy(options.points);
        this.color = options.color;
        this.geodesic = options.geodesic;
    }

    public void setPoints(List<LatLng> points) {
        this.points = copy(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Read-back: the line's points, in order (a copy). */
    public List<LatLng> getPoints() {
        return points;
    }

    /** Read-back: ARGB colour. */
    public int getColor() {
        return color;
    }

    /** Read-back. */
    public boolean isGeodesic() {
        return geodesic;
    }

    /** Read-back: polylines start visible. */
    public boolean isVisible() {
        return visible;
    }

    private static List<LatLng> copy(List<LatLng> source) {
        return Collections.unmodifiableList(new ArrayList<LatLng>(source));
    }
}
