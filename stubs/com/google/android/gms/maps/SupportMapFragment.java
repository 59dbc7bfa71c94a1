/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms:play-services maps),
 * which can't be had here. Written only from the app's callers: the layout declares
 * <fragment android:name="com.google.android.gms.maps.SupportMapFragment" android:id="@+id/GoogleMap">
 * and MapViewActivity finds it by id and calls getMap(). No map is drawn: the view is a blank
 * FrameLayout, and the GoogleMap only records what the app does to it so it can be read back.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    /** Public no-argument constructor, needed to inflate the fragment from a layout. */
    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater != null ? inflater.getContext() : getActivity());
    }

    /** The fragment's map; the same instance every time. */
    public final GoogleMap getMap() {
        // Returns a map even before onCreateView has run, unlike the library, whose getMap returns
        // null until the map view is ready.
        synchronized (this) {
            if (map == null) {
                map = new GoogleMap();
            }
            return map;
        }
    }
}
