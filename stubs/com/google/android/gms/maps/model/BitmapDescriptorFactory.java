/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms:play-services maps),
 * which can't be had here. Written only from the app's callers (MapViewActivity uses fromBitmap).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Works without MapsInitializer, unlike the library, which throws while the factory is
     * uninitialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
