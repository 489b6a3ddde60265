package taxi.cloudcab.aircab;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

/**
 * The start: shows the customer's trips, and a trip opened from them on the booking screen. The
 * booking and waiting screens of the larger program are not part of this one, so both bring back
 * the trips list.
 */
public class MainActivity extends AppCompatActivity implements
        TripsFragment.OnTripsFragmentInteractionListener, NavFragment.OnNavFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            show(TripsFragment.newInstance());
        }
    }

    // NavFragment calls back from OkHttp's thread, so fragments change on the UI thread
    private void show(final Fragment fragment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment).commit();
            }
        });
    }

    @Override
    public void waitingDone(JSONObject data) {
        show(NavFragment.newInstance(data.toString()));
    }

    @Override
    public void openBookFrag() {
        show(TripsFragment.newInstance());
    }

    @Override
    public void openWaitFrag(String guid) {
        openBookFrag();
    }

    @Override
    public void signoutApp() {
        FirebaseAuth.getInstance().signOut();
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
