/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services maps), which
 * can't be had here. Written only from the app's callers (MapViewActivity makes one with
 * BitmapDescriptorFactory.fromBitmap for a marker icon). It keeps the Bitmap it was built from so
 * a test can read the icon back.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Read-back: the Bitmap this descriptor was built from (the same object, not a copy; note the
     * app may recycle it later when it draws the next icon).
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
