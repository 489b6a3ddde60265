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

    // The request URL on the server that the system property aircab.server names (e.g.
    // http://127.0.0.1:8080), keeping path and query; unset, the URL as it is
    public static String serverUrl(String url) {
        String server = System.getProperty("aircab.server");
        return server == null ? url : server + url.substring(url.indexOf('/', "https://".length()));
    }
}
