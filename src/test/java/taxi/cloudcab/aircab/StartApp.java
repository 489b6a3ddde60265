package taxi.cloudcab.aircab;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): runs the app in its host on the dispatch server stand-in's sample data,
 * or on -Dtrips=FILE, and prints what each tab of the trips list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        AppRun run = new AppRun(new File(System.getProperty("trips", AppRun.SAMPLE.getPath())));
        TabLayout tabs = run.activity.findViewById(R.id.trips_tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println(tabs.getTabAt(i).getText());
            for (String card : run.tab(i)) {
                System.out.println("    " + card);
            }
        }
        run.close();
    }
}
