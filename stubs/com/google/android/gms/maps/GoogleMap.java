// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
// It draws nothing; it keeps its markers, padding and camera so that they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<Marker> markers = new ArrayList<>();
    public final int[] padding = new int[4];
    public CameraUpdate camera;

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }
}
