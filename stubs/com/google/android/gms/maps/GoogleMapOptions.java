// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
// A map that draws nothing has no use for these options: each setter only chains.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions minZoomPreference(float zoom) {
        return this;
    }

    public GoogleMapOptions maxZoomPreference(float zoom) {
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        return this;
    }
}
