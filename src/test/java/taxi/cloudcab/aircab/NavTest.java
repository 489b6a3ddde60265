/*
 * Drives the booking screen against the dispatch server through AppRun. Each test opens a trip
 * from the trips list, edits the trips array held in memory and rewrites the server's data file
 * with it, then lets UI time pass so that the screen's next request picks the change up.
 * Assertions read the screen's views, the markers and camera the map records, and the fields
 * NavFragment exposes for its handler, its Runnable and the last reply. Edits go to a temporary
 * copy written in start, never to the sample file itself.
 */
package taxi.cloudcab.aircab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavTest {
    /**
     * The temporary copy of the sample that the server reads; rewriting it is how a test changes
     * the server's next replies.
     */
    private File data;
    /**
     * Parsed from the sample once; its JSONObjects are edited in place and the whole array is
     * written back to data.
     */
    private JSONArray trips;
    private AppRun run;

    @Before
    public void start() throws Exception {
        trips = AppRun.trips(AppRun.SAMPLE);
        data = AppRun.data(trips);
        run = new AppRun(data);
    }

    @After
    public void close() {
        // Stops the server and clears the two system properties, so the next test starts with its
        // own server and signed-in customer.
        run.close();
    }

    private String shows(int id) {
        return AppRun.text(run.activity.findViewById(id));
    }

    private boolean visible(int id) {
        return run.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The server's next replies about the opened trip give it this status
    private void setStatus(JSONObject trip, String status) throws Exception {
        trip.put("status", status);
        // The whole array is rewritten, so earlier edits to other trips in the same test stay in
        // the file.
        AppRun.write(data, trips);
    }

    private String notice() {
        // The snackbar's text view exists only once the notice is shown, so this waits for it
        // before reading.
        run.until(() -> run.activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return shows(com.google.android.material.R.id.snackbar_text);
    }

    private AlertDialog askToCancel() {
        run.activity.findViewById(R.id.bottom_sheet_cancel_btn).performClick();
        // The dialog read back is the latest one Robolectric saw shown, which is the one the
        // cancel button just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to cancel?", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void trackingABooking() throws Exception {
        // The first Active card opens trips[0], which is accepted and has one cab, so driver
        // details show rather than the waiting text.
        NavFragment nav = run.open(0);
        assertEquals("Gare Centrale", shows(R.id.bottom_sheet_toolbar_title_tv));
        run.until(() -> visible(R.id.bottom_sheet_driver_info));
        assertFalse(visible(R.id.bottom_sheet_wait_text_tv));
        assertEquals("Marc Tremblay", shows(R.id.bottom_sheet_driver_name_tv));
        assertEquals("Car 12 (Permit ID: T-4471)", shows(R.id.bottom_sheet_driver_vehicle_tv));
        assertEquals("enRoute", shows(R.id.bottom_sheet_driver_status_tv));
        assertEquals("1.41km", shows(R.id.bottom_sheet_driver_distance_tv));

        // A second of UI time lets the screen's scheduled work run; the map then holds exactly two
        // markers, the pickup first and the cab second.
        run.pass(1000);
        run.until(() -> nav.map != null && nav.map.markers.size() == 2);
        GoogleMap map = nav.map;
        Marker pickup = map.markers.get(0);
        Marker cab = map.markers.get(1);
        assertEquals(R.drawable.ic_person_pin_circle_black_48dp, pickup.icon.resourceId);
        assertEquals(45.4996, pickup.position.latitude, 0);
        assertEquals(R.drawable.ic_taxi_circle_pin, cab.icon.resourceId);
        assertEquals(45.5088, map.camera.bounds.northeast.latitude, 0);
        assertEquals(-73.5665, map.camera.bounds.southwest.longitude, 0);
        assertEquals(170, map.camera.padding);
        // Index 3 of the padding array is the bottom edge, set through setPadding(left, top,
        // right, bottom).
        assertTrue(map.padding[3] > 0);

        JSONObject cabData = trips.getJSONObject(0).getJSONArray("cab").getJSONObject(0);
        cabData.put("latitude", 45.5030).put("longitude", -73.5600);
        AppRun.write(data, trips);
        // Ten seconds make the next request fall due; the cab marker taken above is moved, not
        // replaced, so its own position reaches 45.5030.
        run.pass(10000);
        run.until(() -> cab.position.latitude == 45.5030);
        assertEquals("0.63km", shows(R.id.bottom_sheet_driver_distance_tv));

        // A reply that came in just before the screen paused is shown after it, with no map
        cabData.put("latitude", 45.5040);
        AppRun.write(data, trips);
        // Kept to tell, by reference, when the next reply has replaced the stored dispatch.
        Object before = nav.dispatch_dt;
        run.pass(10000);
        // Spins on the test thread without idling the UI looper, so the reply is stored while
        // anything it posts to the UI thread waits until after the pause.
        while (nav.dispatch_dt == before) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // pass(0) then runs that queued work on the paused screen.
        run.controller.pause();
        run.pass(0);

        // Written after the pause; twenty seconds later the stored reply still holds 45.5040, so
        // no request replaced it while paused.
        cabData.put("latitude", 45.51);
        AppRun.write(data, trips);
        run.pass(20000);
        Thread.sleep(500);
        run.pass(0);
        assertEquals(45.5040, nav.dispatch_dt.cab.latitude, 0);
    }

    @Test
    public void completedBookingShowsNoticeThenTrips() throws Exception {
        NavFragment nav = run.open(0);
        setStatus(trips.getJSONObject(0), "complete");
        run.pass(1000);
        assertEquals("Dispatch status changed to complete", notice());
        // Requests have stopped once the handler holds no pending r; the five seconds after that
        // let the trips list come back.
        run.until(() -> !nav.ha.hasCallbacks(nav.r));
        run.pass(5000);
        run.until(() -> run.shown() instanceof TripsFragment);
    }

    @Test
    public void cancellingABooking() throws Exception {
        run.open(0);
        // Fetched before confirming, because the view leaves the screen with NavFragment and is
        // still read afterwards.
        View cancel = run.activity.findViewById(R.id.bottom_sheet_cancel_btn);
        askToCancel().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.until(() -> run.shown() instanceof TripsFragment);
        assertEquals(View.GONE, cancel.getVisibility());
        // The trip now heads the History tab, so the server recorded the cancellation.
        assertEquals("Gare Centrale", run.tab(2).get(0).split(" \\| ")[0]);
    }

    @Test
    public void nobodySignedInSignsOut() throws Exception {
        // The trips list loads while the customer is still signed in, so only the booking screen's
        // requests find nobody.
        run.selectTab(0);
        System.clearProperty("firebase.user");
        run.open(0);
        run.pass(1000);
        assertTrue(run.activity.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void waitingTextUntilAcceptedThenDriverDetails() throws Exception {
        // The second Active card's trip has no cab yet, so the waiting text shows instead of
        // driver details.
        run.open(1);
        run.until(() -> visible(R.id.bottom_sheet_wait_text_tv));
        assertFalse(visible(R.id.bottom_sheet_driver_info));

        // Trip 4's cab array is copied in, so the next reply names that driver; the vehicle line
        // shows the nickname alone, without the permit suffix seen in trackingABooking.
        trips.getJSONObject(1).put("cab", trips.getJSONObject(4).getJSONArray("cab"));
        setStatus(trips.getJSONObject(1), "enRoute");
        run.pass(1000);
        run.until(() -> visible(R.id.bottom_sheet_driver_info));
        assertFalse(visible(R.id.bottom_sheet_wait_text_tv));
        assertEquals("Car 7", shows(R.id.bottom_sheet_driver_vehicle_tv));
    }

    @Test
    public void pickupMarkerGoesOncePickedUp() throws Exception {
        NavFragment nav = run.open(0);
        run.pass(1000);
        run.until(() -> nav.map != null && nav.map.markers.size() == 2);
        setStatus(trips.getJSONObject(0), "pickedUp");
        // Checked over two requests, so a later reply does not add the pickup marker back.
        for (int poll = 0; poll < 2; poll++) {
            run.pass(10000);
            run.until(() -> nav.map.markers.size() == 1);
            assertEquals(R.drawable.ic_taxi_circle_pin, nav.map.markers.get(0).icon.resourceId);
        }
    }

    @Test
    public void canceledReplyOpensWaitingAndOnlyFiftyDeletedRepliesStopPolling() throws Exception {
        run.open(0);
        // A canceled reply leaves the booking screen; MainActivity's openWaitFrag shows the trips
        // list.
        setStatus(trips.getJSONObject(0), "canceled");
        run.pass(1000);
        run.until(() -> run.shown() instanceof TripsFragment);

        NavFragment first = run.open(0);
        setStatus(trips.getJSONObject(0), "deleted");
        run.pass(1000);
        assertEquals("Dispatch status changed to deleted", notice());
        // One deleted reply only raises the count and leaves r pending, so requests go on.
        run.until(() -> first.deletedCounter == 1);
        assertTrue(first.ha.hasCallbacks(first.r));
        run.pass(5000);

        NavFragment last = run.open(0);
        // Starting at 49 makes the next deleted reply the fiftieth, which stops requests without
        // fifty rounds; rewriting the file lets that reply come.
        last.deletedCounter = 49;
        setStatus(trips.getJSONObject(1), "deleted");
        run.pass(1000);
        run.until(() -> last.deletedCounter == 50 && !last.ha.hasCallbacks(last.r));
    }

    @Test
    public void cancelAnsweredNoOrUnsentKeepsTheBooking() throws Exception {
        run.open(0);
        // Answering No leaves the button showing and the trip's status in the server's file
        // unchanged.
        askToCancel().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.until(() -> true);
        assertTrue(visible(R.id.bottom_sheet_cancel_btn));
        assertEquals("accepted", AppRun.trips(data).getJSONObject(0).getString("status"));

        // With the server stopped the cancel request fails; the button comes back and the booking
        // screen stays.
        run.server.stop();
        View cancel = run.activity.findViewById(R.id.bottom_sheet_cancel_btn);
        askToCancel().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.until(() -> cancel.getVisibility() == View.VISIBLE);
        assertTrue(run.shown() instanceof NavFragment);
    }
}
