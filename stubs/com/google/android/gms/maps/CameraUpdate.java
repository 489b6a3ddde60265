// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

// A move of the camera so that the bounds show, with padding in pixels around them.
public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
