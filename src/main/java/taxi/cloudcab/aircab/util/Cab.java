/*
 * Turns the first object of a JSON array from the server into a cab record with position, driver
 * identity, motion data and two timestamps. Optional name fields default to empty strings, and
 * nickname and driverName are derived only after all four have been read. Timestamps are parsed as
 * GMT. A missing required key or an unparseable date stops parsing at that point, and the
 * remaining fields stay unset.
 */
package taxi.cloudcab.aircab.util;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cab {

    // Variables
    public String id;
    public String domain;
    public String user;
    public String status;

    public double latitude;
    public double longitude;
    public LatLng latlng;

    public String firstName = "";
    public String lastName = "";
    public String permitId = "";
    public String nickname = "";

    public String driverName = ""; // For convenience, concatenation of firstName and lastName, or user if both are empty

    public double speed;
    public double heading;
    public int accuracy;

    // Date format
    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mm a");

    // Dates
    public Date updated;
    public Date heartbeat;

    public Cab(JSONArray array){

        // The formats are instance fields, so their time zones are set here on each new Cab before
        // any parsing happens.
        inputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputDateFormat.setTimeZone(TimeZone.getDefault());

        if (array != null) {
            if (array.length() > 0) {
                try {
                    JSONObject cab = array.getJSONObject(0);

                    id = cab.getString("_id");
                    domain = cab.getString("domain");
                    user = cab.getString("user");
                    status = cab.getString("status");
                    latitude = cab.getDouble("latitude");
                    longitude = cab.getDouble("longitude");
                    latlng = new LatLng(latitude, longitude);
                    if (cab.has("firstName")) {
                        firstName = cab.getString("firstName");
                    }
                    if (cab.has("lastName")) {
                        lastName = cab.getString("lastName");
                    }
                    if (cab.has("permitID")) {
                        permitId = cab.getString("permitID");
                    }
                    if (cab.has("nickname")) {
                        nickname = cab.getString("nickname");
                    }

                    // An empty or absent nickname falls back to the user value.
                    if (nickname.equals("")) {
                        nickname = user;
                    }

                    // If either name part is present, both are joined with one space, so only
                    // firstName "A" gives "A ". With neither part present, the user value is used.
                    if ((firstName.equals("")) && (lastName.equals(""))) {
                        driverName = user;
                    } else {
                        driverName = firstName + " " + lastName;
                    }

                    // speed, heading and accuracy are required. A missing one throws, which leaves
                    // both dates null.
                    speed = cab.getDouble("speed");
                    heading = cab.getDouble("heading");
                    accuracy = cab.getInt("accuracy");

                    String dateUpdated = cab.getString("updated");
                    String dateHeartbeat = cab.getString("heartbeat");

                    // Expects UTC text with milliseconds and a literal Z. If updated parses but
                    // heartbeat does not, updated is kept and heartbeat stays null.
                    updated = inputDateFormat.parse(dateUpdated);
                    heartbeat = inputDateFormat.parse(dateHeartbeat);

                } catch (JSONException | ParseException e) {

                    e.printStackTrace();
                }
            }
        }
    }
}
