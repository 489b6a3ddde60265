package taxi.cloudcab.aircab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import taxi.cloudcab.dispatch.DispatchServer;

/**
 * The app as its host runs it: the dispatch server stand-in on a data file, its customer signed
 * in, and MainActivity started.
 */
final class AppRun {
    static final File SAMPLE = new File("stubs/trips.json");
    static final int[] TAB_LISTS = {R.id.trips_recycler, R.id.trips_recycler_booked,
            R.id.trips_recycler_complete};

    static final String CUSTOMER = "demo-customer";

    final DispatchServer server;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppRun(File trips) throws IOException {
        server = new DispatchServer(trips);
        System.setProperty("aircab.server", server.url());
        System.setProperty("firebase.user", CUSTOMER);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // The customer's trips in a data file, such as the sample, to edit and write with data()
    static JSONArray trips(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray(CUSTOMER);
    }

    // A data file in which the customer has these trips
    static File data(JSONArray trips) throws IOException, JSONException {
        File file = File.createTempFile("trips", ".json");
        file.deleteOnExit();
        write(file, trips);
        return file;
    }

    static void write(File file, JSONArray trips) throws IOException, JSONException {
        Files.write(file.toPath(), new JSONObject().put(CUSTOMER, trips).toString().getBytes(StandardCharsets.UTF_8));
    }

    void close() {
        server.stop();
        System.clearProperty("aircab.server");
        System.clearProperty("firebase.user");
    }

    // Runs the UI thread until done holds, for 10 seconds at most
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // Selects a tab once the trips have arrived, and returns its list
    RecyclerView selectTab(int position) {
        until(() -> shown() instanceof TripsFragment
                && activity.findViewById(R.id.trips_recycler) != null
                && ((RecyclerView) activity.findViewById(R.id.trips_recycler)).getAdapter() != null);
        ((TabLayout) activity.findViewById(R.id.trips_tablayout)).getTabAt(position).select();
        until(() -> true);
        return activity.findViewById(TAB_LISTS[position]);
    }

    // What a tab shows: the cards of each list on screen, each card's visible lines joined by
    // " | ", or the tab's empty message
    List<String> tab(int position) {
        selectTab(position);
        List<String> shown = new ArrayList<>();
        if (activity.findViewById(R.id.trips_frag_no_history).getVisibility() == View.VISIBLE) {
            shown.add(text(activity.findViewById(R.id.trips_frag_no_history_tv)));
        }
        for (int id : TAB_LISTS) {
            RecyclerView list = activity.findViewById(id);
            TripsFragment.MyAdapter adapter = (TripsFragment.MyAdapter) list.getAdapter();
            // One card, bound to each trip in turn, as the list recycles its cards
            TripsFragment.MyAdapter.ViewHolder card = adapter.createViewHolder(list, 0);
            for (int i = 0; list.getVisibility() == View.VISIBLE && i < adapter.getItemCount(); i++) {
                adapter.bindViewHolder(card, i);
                List<String> lines = new ArrayList<>();
                ViewGroup view = (ViewGroup) card.itemView;
                for (int c = 0; c < view.getChildCount(); c++) {
                    if (view.getChildAt(c) instanceof TextView && view.getChildAt(c).getVisibility() == View.VISIBLE) {
                        lines.add(text(view.getChildAt(c)));
                    }
                }
                shown.add(String.join(" | ", lines));
            }
        }
        return shown;
    }

    // Opens the trip at this place in the Active tab, as a tap on its card does
    NavFragment open(int position) {
        selectTab(0).findViewHolderForAdapterPosition(position).itemView.performClick();
        until(() -> shown() instanceof NavFragment);
        return (NavFragment) shown();
    }

    // Lets time pass on the UI thread, so that what falls due in it runs
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
