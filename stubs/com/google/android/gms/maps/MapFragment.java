// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
// Only named by the trips list, which never creates one.
package com.google.android.gms.maps;

public class MapFragment {
}
