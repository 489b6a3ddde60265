/*
 * Builds a location value from one of three sources: a Places result, an Android geocoder result,
 * or the first object of a JSON array from the server. Each constructor fills the public fields it
 * can, and the rest keep Java defaults (null or 0). The geocoder constructor relies on
 * parseGeocoderAddress, which writes name, address and coordinates straight into the fields while
 * also packing them into a Bundle. Only the Place and geocoder constructors set isMobileAddress.
 */
package taxi.cloudcab.aircab.util;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {

    private Place place;
    private android.location.Address geocoderAddress;
    /**
     * Set true by the Place and geocoder constructors; the JSON constructor leaves it false.
     */
    public boolean isMobileAddress = false;

    public String googleID;
    public double latitude;
    public double longitude;
    public LatLng latlng;
    public String name;
    public String address;
    public String street_number;
    public String route;
    public String id;
    public String locality;
    public String administrative_area_level_1;
    public String postal_code;
    public String country;

    // Parse the data from a Place object
    public Address(Place place){
        this.place = place;
        isMobileAddress = true;

        googleID = place.getId();
        latitude = place.getLocation().latitude;
        longitude = place.getLocation().longitude;
        latlng = place.getLocation();
        name = place.getDisplayName().toString();
        address = place.getFormattedAddress().toString();
    }

    // Parse the data from a geocoder object
    public Address(android.location.Address geocoded){
        geocoderAddress = geocoded;
        isMobileAddress = true;

        parseGeocoderAddress(geocoded);
    }

    // Parse the data from Cloud JSON reply
    public Address(JSONArray array){
        if (array != null) {
            if (array.length() > 0){
                try {
                    // Only the first element is read, and a null or empty array leaves every field
                    // at its default. If a key is missing, getString or getDouble throws and the
                    // catch prints the trace. Fields read before that key keep their values, and
                    // fields after it stay unset.
                    JSONObject jsonAddress = array.getJSONObject(0);
                    latitude = jsonAddress.getDouble("latitude");
                    longitude = jsonAddress.getDouble("longitude");
                    latlng = new LatLng(latitude, longitude);
                    name = jsonAddress.getString("name");
                    street_number = jsonAddress.getString("street_number");
                    route = jsonAddress.getString("route");

                    // This fallback relies on street_number and route having been read above: for
                    // example, "12" and "Main St" give "12 Main St".
                    if (name.equals("")) {
                        name = street_number + " " + route;
                    }

                    googleID = jsonAddress.getString("googleID");
                    id = jsonAddress.getString("_id");
                    locality = jsonAddress.getString("locality");
                    administrative_area_level_1 = jsonAddress.getString("administrative_area_level_1");
                    postal_code = jsonAddress.getString("postal_code");
                    country = jsonAddress.getString("country");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Parses a geocoder address.
     * Distils geocoded address into a bundle for easy read
     */
    private Bundle parseGeocoderAddress(android.location.Address address) {

        // Prepare bundle
        Bundle geocodedData = new Bundle();

        // Collect address pieces
        String startPoint = address.getAddressLine(0).split(",")[0];
        String addressString = "";
        int index = 0;
        // Collects lines until getAddressLine returns null past the last index. Each line is
        // followed by a space, so two lines "A" and "B" give "A B ".
        while (address.getAddressLine(index) !=  null) {
            addressString += address.getAddressLine(index);
            addressString += " ";
            index++;
        }

        // The coordinates stay 0,0 unless the geocoder supplied both latitude and longitude.
        double lat = 0;
        double lng = 0;
        if (address.hasLatitude() && address.hasLongitude()) {
            lat = address.getLatitude();
            lng = address.getLongitude();
        }

        Log.d("Cloudcab", "name: " + startPoint);
        Log.d("Cloudcab", "address: " + addressString);

        name = startPoint;
        this.address = addressString;
        this.latitude = lat;
        this.longitude = lng;
        // Built from the fields just assigned, so it always matches latitude and longitude.
        this.latlng = new LatLng(latitude, longitude);

        geocodedData.putString("name", startPoint);
        geocodedData.putString("address", addressString);
        geocodedData.putDouble("lat", lat);
        geocodedData.putDouble("lng", lng);
        return geocodedData;

    }
}
