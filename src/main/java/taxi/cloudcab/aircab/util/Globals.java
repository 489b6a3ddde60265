package taxi.cloudcab.aircab.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Helpers shared by the screens.
 */
public class Globals {

    // A Location at the given point, so that distances can be measured with distanceTo
    public static Location latLngToLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }
}
