// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
package com.google.android.gms.maps.model;

import java.util.List;

// A marker shown on a map until it is removed from it.
public final class Marker {
    public LatLng position;
    public final BitmapDescriptor icon;
    private final List<Marker> shownOn;

    public Marker(MarkerOptions options, List<Marker> shownOn) {
        position = options.position;
        icon = options.icon;
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
