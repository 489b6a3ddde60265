// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
