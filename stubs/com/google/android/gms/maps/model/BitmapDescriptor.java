// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
package com.google.android.gms.maps.model;

// The image of a marker: the drawable resource it comes from.
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
