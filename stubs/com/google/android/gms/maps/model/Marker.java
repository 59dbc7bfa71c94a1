/*
 * Stand-in for Google Maps' Marker (com.google.android.gms:play-services maps), which can't be had
 * here. Written only from the app's callers (MapViewActivity moves markers, changes their title or
 * icon and shows or hides them). Nothing is drawn; the getters read back the marker's state.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private volatile LatLng position;
    private volatile String title;
    private volatile BitmapDescriptor icon;
    private volatile boolean visible = true;

    /** Made by GoogleMap.addMarker from the options the app passed. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Read-back. */
    public LatLng getPosition() {
        return position;
    }

    /** Read-back: null when the app gave the marker an icon instead of a title. */
    public String getTitle() {
        return title;
    }

    /** Read-back: null for the default marker icon. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Read-back: markers start visible. */
    public boolean isVisible() {
        return visible;
    }
}
