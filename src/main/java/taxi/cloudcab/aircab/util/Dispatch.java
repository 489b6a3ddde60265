/*
 * Parses one dispatch JSON object into job details, its timestamps, and optional nested Address
 * and Cab records built from the "address" and "cab" arrays. Keys are read in a fixed order. Any
 * JSONException or ParseException ends parsing at that point and leaves the remaining fields
 * unset.
 */
package taxi.cloudcab.aircab.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Dispatch {

    public String guid;
    public String domain;
    public String status;

    public Address addr;
    public Cab cab;

    public String notes;

    public boolean isBookedCall;
    public String assignedTo;
    public String dispatchType;

    public Date created;
    public Date bookedTime;

    // Date format
    SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mm a");

    public Dispatch(JSONObject object) {

        inputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputDateFormat.setTimeZone(TimeZone.getDefault());

        if (object != null) {

            try {
                guid = object.getString("guid");
                domain = object.getString("domain");
                status = object.getString("status");
                notes = object.getString("notes");
                assignedTo = object.getString("assignedTo");
                dispatchType = object.getString("dispatchType");
                String dispatchCreated = object.getString("created");
                String dispatchBookedTime = object.getString("bookedTime");
                // Both dates use the GMT input format. A bad created value also skips bookedTime,
                // isBookedCall and the nested records.
                created = inputDateFormat.parse(dispatchCreated);
                bookedTime = inputDateFormat.parse(dispatchBookedTime);
                isBookedCall = object.getBoolean("isBookedCall");

                // The has() check avoids an exception for an absent key, and the length check
                // keeps addr null for an empty array. Address itself reads only the first element.
                if ((object.has("address")) && (object.getJSONArray("address").length() > 0)) {
                    addr = new Address(object.getJSONArray("address"));
                }
                // Follows the same rule as the address: cab stays null when the key is absent or
                // the array is empty.
                if ((object.has("cab")) && (object.getJSONArray("cab").length() > 0)) {
                    cab = new Cab(object.getJSONArray("cab"));
                }

            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
