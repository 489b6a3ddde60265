/*
 * Checks the trips list on the server's sample data and on edited copies: how trips split into the
 * Active, Booked and History tabs, each tab's empty message, which cards open the booking screen,
 * and the lines each card shows. Each test starts its own AppRun, which close stops.
 */
package taxi.cloudcab.aircab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    private static final long HOUR = 3600000;
    private AppRun run;

    @After
    public void close() {
        run.close();
    }

    /**
     * A card's first line is its place name, split off at the " | " separator that AppRun.tab
     * joins lines with.
     */
    private static List<String> names(List<String> cards) {
        List<String> names = new ArrayList<>();
        for (String card : cards) {
            names.add(card.split(" \\| ")[0]);
        }
        return names;
    }

    /**
     * Formats in the default time zone and locale, which the expected card text is built in.
     */
    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    @Test
    public void tripsListSplitsTheTripsIntoTabs() throws Exception {
        run = new AppRun(AppRun.SAMPLE);
        assertEquals(List.of("Gare Centrale", "1455 Boulevard De Maisonneuve Ouest", "Marché Jean-Talon"),
                names(run.tab(0)));
        assertEquals(List.of("Aéroport Montréal-Trudeau"), names(run.tab(1)));
        assertEquals(List.of("3575 Avenue Du Parc", "Centre Bell"), names(run.tab(2)));
    }

    @Test
    public void emptyTabsShowTheirMessages() throws Exception {
        // With an empty trips array each tab holds only its message and no cards.
        run = new AppRun(AppRun.data(new JSONArray()));
        assertEquals(List.of("No currently active trips found"), run.tab(0));
        assertEquals(List.of("No booked trips found"), run.tab(1));
        assertEquals(List.of("No history found"), run.tab(2));
    }

    @Test
    public void tappingATripOpensItUnlessItIsOver() throws Exception {
        run = new AppRun(AppRun.SAMPLE);
        // A History card's tap is ignored: after one idle the trips list is still shown.
        run.selectTab(2).findViewHolderForAdapterPosition(0).itemView.performClick();
        run.until(() -> true);
        assertTrue(run.shown() instanceof TripsFragment);

        run.open(0);
        assertEquals("Gare Centrale", AppRun.text(run.activity.findViewById(R.id.bottom_sheet_toolbar_title_tv)));
    }

    @Test
    public void cardsShowTheirTripsDetails() throws Exception {
        // The server's timestamp form, read in GMT, so that a Date written here comes back as the
        // same instant.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        server.setTimeZone(TimeZone.getTimeZone("GMT"));
        // An hour-old trip shows only its time, as "h:mm a"; a 48-hour-old one shows month and
        // day, as "MMM d".
        Date hourAgo = new Date(System.currentTimeMillis() - HOUR);
        Date daysAgo = new Date(System.currentTimeMillis() - 48 * HOUR);
        JSONArray trips = AppRun.trips(AppRun.SAMPLE);
        trips.getJSONObject(0).put("created", server.format(hourAgo));
        // Declined and without isBookedCall, the card drops to its name and the waiting text.
        trips.getJSONObject(1).put("status", "declined").remove("isBookedCall");
        trips.getJSONObject(2).put("created", server.format(daysAgo));
        run = new AppRun(AppRun.data(trips));

        List<String> active = run.tab(0);
        assertEquals("Gare Centrale | 895 Rue De La Gauchetière Ouest | accepted | Two suitcases | "
                + format("h:mm a", hourAgo), active.get(0));
        assertEquals("1455 Boulevard De Maisonneuve Ouest | Please wait..", active.get(1));
        assertTrue(active.get(2).startsWith("Marché Jean-Talon | 7070 Avenue Henri-Julien | Please wait.. | "));
        // The booked time comes from a fixed server stamp, so only its local rendering varies from
        // run to run.
        assertEquals("Aéroport Montréal-Trudeau | 975 Boulevard Roméo-Vachon Nord | pending | "
                + format("d MMM h:mm a", server.parse("2026-12-24T13:30:00.000Z")) + " | Flight AC 870 | "
                + format("MMM d", daysAgo), run.tab(1).get(0));
        assertTrue(run.tab(2).get(0).startsWith("3575 Avenue Du Parc | complete | "));
        // A History card shows exactly three lines: name, status and one more.
        assertEquals(3, run.tab(2).get(0).split(" \\| ").length);
    }
}
