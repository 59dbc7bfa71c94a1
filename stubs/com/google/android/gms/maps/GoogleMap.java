/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services maps), which can't be
 * had here. Written only from the app's callers (MapViewActivity): setMapType, getUiSettings,
 * animateCamera, addMarker, addPolyline. Nothing is drawn; the map keeps its state so that a
 * screen's result can be read back through the plain getters marked "Read-back".
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Any thread may call this map, unlike the library's GoogleMap, which throws when used off the
 * main thread.
 */
public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();

    /** 1 (the normal map) until the app sets another type. */
    private volatile int mapType = 1;
    private volatile LatLng cameraTarget;
    private volatile float cameraZoom;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera at once (no animation is played). */
    public void animateCamera(CameraUpdate update) {
        synchronized (this) {
            cameraTarget = update.target;
            cameraZoom = update.zoom;
        }
    }

    /**
     * Options without a position are accepted, unlike the library, which throws
     * IllegalArgumentException when the position is null.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        synchronized (polylines) {
            polylines.add(polyline);
        }
        return polyline;
    }

    // ---- Read-back ----

    /** Read-back: the last map type set (1 if never set). */
    public int getMapType() {
        return mapType;
    }

    /** Read-back: every marker added, in order (a copy). */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return Collections.unmodifiableList(new ArrayList<Marker>(markers));
        }
    }

    /** Read-back: every polyline added, in order (a copy). */
    public List<Polyline> getPolylines() {
        synchronized (polylines) {
            return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
        }
    }

    /** Read-back: where the camera was last moved to; null until the app moves it. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Read-back: the zoom the camera was last moved to; 0 until the app moves it. */
    public float getCameraZoom() {
        return cameraZoom;
    }
}
