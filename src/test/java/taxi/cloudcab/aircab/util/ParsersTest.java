/*
 * Builds the server's JSON for an address, a cab and a dispatch, then checks what Address, Cab and
 * Dispatch read from it. Address is also built from an Android geocoder result and from a Places
 * Place. The cases cover a full entry, fallbacks for names that are absent or blank, and entries
 * missing a key, where the assertions expect some fields kept and others left unset rather than an
 * exception.
 */
package taxi.cloudcab.aircab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Holds every key the address tests rely on, with name as given, so a test can blank the name
     * or remove one key.
     */
    static JSONObject address(String name) throws JSONException {
        return new JSONObject().put("latitude", 45.5).put("longitude", -73.6).put("name", name)
                .put("street_number", "12").put("route", "Main St").put("googleID", "g1")
                .put("_id", "a1").put("locality", "Springfield")
                .put("administrative_area_level_1", "IL").put("postal_code", "62701")
                .put("country", "US");
    }

    static JSONObject cab() throws JSONException {
        return new JSONObject().put("_id", "c1").put("domain", "fleet").put("user", "driver7")
                .put("status", "enRoute").put("latitude", 45.51).put("longitude", -73.61)
                .put("speed", 12.7).put("heading", 90).put("accuracy", 5)
                .put("updated", "2026-12-17T10:00:00.000Z")
                .put("heartbeat", "2026-12-17T10:00:05.000Z");
    }

    static JSONObject dispatch() throws JSONException {
        return new JSONObject().put("guid", "d1").put("domain", "fleet").put("status", "accepted")
                .put("notes", "").put("assignedTo", "driver7").put("dispatchType", "app")
                .put("created", "2026-12-17T09:55:00.000Z")
                .put("bookedTime", "2026-12-17T09:55:00.000Z").put("isBookedCall", true);
    }

    @Test
    public void addressFromServerJson() throws JSONException {
        // Read from server JSON, an address is never a mobile one.
        Address named = new Address(new JSONArray().put(address("Airport")));
        assertEquals("Airport", named.name);
        assertEquals(-73.6, named.latlng.longitude, 0);
        assertEquals("62701", named.postal_code);
        assertFalse(named.isMobileAddress);

        // An empty name falls back to street number and route joined by a space, as in "12 Main
        // St".
        assertEquals("12 Main St", new Address(new JSONArray().put(address(""))).name);

        // Without _id the constructor does not throw; googleID is still read while locality stays
        // null.
        JSONObject noId = address("Airport");
        noId.remove("_id");
        Address partial = new Address(new JSONArray().put(noId));
        assertEquals("g1", partial.googleID);
        assertNull(partial.locality);
    }

    @Test
    public void addressFromGeocoder() {
        android.location.Address geocoded = new android.location.Address(Locale.US);
        geocoded.setAddressLine(0, "12 Main St, Springfield");
        geocoded.setAddressLine(1, "USA");
        // Without coordinates latlng stays at 0 and the address is mobile; name is the first line
        // up to its comma, and address joins every line, each followed by a space.
        Address noCoordinates = new Address(geocoded);
        assertEquals("12 Main St", noCoordinates.name);
        assertEquals("12 Main St, Springfield USA ", noCoordinates.address);
        assertEquals(0, noCoordinates.latlng.latitude, 0);
        assertTrue(noCoordinates.isMobileAddress);

        // Once coordinates are set they pass through to latlng.
        geocoded.setLatitude(45.5);
        geocoded.setLongitude(-73.6);
        assertEquals(-73.6, new Address(geocoded).latlng.longitude, 0);
    }

    @Test
    public void addressFromPlace() {
        Place place = Place.builder().setId("p1").setLocation(new LatLng(45.5, -73.6))
                .setDisplayName("Airport").setFormattedAddress("1 Airport Rd, Springfield").build();
        // A Place gives its id as googleID, its location as latitude, and its display name and
        // formatted address as they are.
        Address address = new Address(place);
        assertEquals("p1", address.googleID);
        assertEquals(45.5, address.latitude, 0);
        assertEquals("Airport", address.name);
        assertEquals("1 Airport Rd, Springfield", address.address);
    }

    @Test
    public void cabFromServerJson() throws JSONException {
        // With no firstName or nickname, both driverName and nickname fall back to user, and
        // permitId is empty.
        Cab unnamed = new Cab(new JSONArray().put(cab()));
        assertEquals("driver7", unnamed.driverName);
        assertEquals("driver7", unnamed.nickname);
        assertEquals("", unnamed.permitId);
        assertEquals(12.7, unnamed.speed, 0);
        // updated is read as UTC: 1797501600000 is the epoch milliseconds of the cab's updated
        // stamp.
        assertEquals(1797501600000L, unnamed.updated.getTime());

        Cab named = new Cab(new JSONArray().put(cab().put("firstName", "Ann")
                .put("nickname", "Car 7").put("permitID", "P-42")));
        // firstName is followed by a space in driverName; nickname and permitID are taken as
        // given.
        assertEquals("Ann ", named.driverName);
        assertEquals("Car 7", named.nickname);
        assertEquals("P-42", named.permitId);

        // Missing speed: driverName is set, but updated stays null.
        JSONObject noSpeed = cab();
        noSpeed.remove("speed");
        Cab partial = new Cab(new JSONArray().put(noSpeed));
        assertEquals("driver7", partial.driverName);
        assertNull(partial.updated);
    }

    @Test
    public void dispatchFromServerJson() throws JSONException {
        // addr and cab come from the first entries of the address and cab arrays.
        Dispatch full = new Dispatch(dispatch().put("address", new JSONArray().put(address("Airport")))
                .put("cab", new JSONArray().put(cab())));
        assertEquals("Airport", full.addr.name);
        assertEquals("driver7", full.cab.user);
        assertTrue(full.isBookedCall);
        // created is read as UTC: 1797501300000 is 300000 ms (five minutes) before the cab's
        // updated time, as the two stamps differ by five minutes.
        assertEquals(1797501300000L, full.created.getTime());

        // An empty address array, with no cab array at all, leaves both addr and cab null.
        Dispatch without = new Dispatch(dispatch().put("address", new JSONArray()));
        assertNull(without.addr);
        assertNull(without.cab);

        // Missing notes: status is kept, while created, isBookedCall and addr stay at their
        // defaults even though their keys are present.
        JSONObject noNotes = dispatch().put("address", new JSONArray().put(address("Airport")));
        noNotes.remove("notes");
        Dispatch partial = new Dispatch(noNotes);
        assertEquals("accepted", partial.status);
        assertNull(partial.created);
        assertFalse(partial.isBookedCall);
        assertNull(partial.addr);
    }
}
