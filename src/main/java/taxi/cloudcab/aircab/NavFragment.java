/*
 * Shows a booked taxi trip on a map with pickup and cab markers, plus a bottom sheet with driver
 * details, and polls the server every 10 seconds for the booking's state. The booking JSON passed
 * to newInstance is parsed in onCreate. On each onResume, parseJsonDispatch turns it into
 * dispatch_dt, which fills the bottom sheet and markers. After that, the handler loop runs
 * checkDispatch, getBookingData, handleResponse and parseJsonDispatch to refresh the same shared
 * state. onResume starts the poll, the sheet and a new map fragment, and onMapReady later supplies
 * the map. onPause stops the poll and drops the map and markers, so later callbacks find them null
 * and skip drawing.
 */
package taxi.cloudcab.aircab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.cloudcab.aircab.util.Dispatch;
import taxi.cloudcab.aircab.util.Globals;

/**
 * The host activity must implement OnNavFragmentInteractionListener, because onAttach throws
 * otherwise; navigation away from the trip (booking screen, wait screen, sign-out) always goes
 * through that listener.
 */
public class NavFragment extends Fragment implements OnMapReadyCallback {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    /**
     * The booking JSON given at creation. onResume re-parses this same object each time; poll
     * results update dispatch_dt but never replace this field.
     */
    private JSONObject dispatch;
    private String bookingGuid;

    /**
     * Set in onAttach and cleared in onDetach; callers null-check it because network and Snackbar
     * callbacks can arrive after the fragment has detached.
     */
    private OnNavFragmentInteractionListener mListener;
    private FirebaseAnalytics mFirebaseAnalytics;

    View myView;
    View bottomSheet;
    BottomSheetBehavior bottomSheetBehavior;

    /**
     * Each marker is null while it is not on the map. onPause removes both and nulls them, and
     * updateMarkers creates them again on the next poll.
     */
    Marker pickup;
    Marker cab;
    /**
     * Created in onResume and set to null in onPause, so a non-null handler means polling may be
     * scheduled.
     */
    Handler ha;

    /**
     * Set by onMapReady and cleared in onPause; every map use checks it for null first.
     */
    GoogleMap map;
    boolean mapReady = false;

    /**
     * Counts poll responses whose status is "deleted". The count is never reset, and at 50 (about
     * 50 × 10 s of polling) handleResponse stops the poll loop.
     */
    int deletedCounter = 0;

    /**
     * Read on the OkHttp callback thread so a response that arrives after onPause is dropped
     * instead of touching views.
     */
    private boolean fragPaused = false;

    /**
     * Current parsed booking state, replaced on every parse. The bottom sheet, markers, camera and
     * cancel request all read it when they run, so they see the latest poll.
     */
    Dispatch dispatch_dt;

    /**
     * Poll loop. It reposts itself right after starting the asynchronous check, so checks start
     * every 10 s however long a request takes. It stops only when onPause or handleResponse clears
     * the handler's queue.
     */
    Runnable r = new Runnable() {
        @Override
        public void run() {
            checkDispatch();
            ha.postDelayed(r, 10000);
        }
    };

    /**
     * Fetched on each onResume; when it is null, checkDispatch signs the app out instead of
     * polling.
     */
    FirebaseUser user;

    public NavFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment NavFragment.
     */

    public static NavFragment newInstance(String jsonData){
        // The JSON goes into the arguments bundle so the framework can hand it back to onCreate if
        // it recreates the fragment.
        Log.d("CabApp", "NavFragment->newInstance(): " + jsonData);
        NavFragment fragment = new NavFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, jsonData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CabApp", "onCreate");
        // If the string fails to parse, dispatch stays null and is still passed to
        // parseJsonDispatch on resume.
        if (getArguments() != null) {
            try {
                dispatch = new JSONObject(getArguments().getString(ARG_PARAM1));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("CabApp", "onCreateView NavFragment");

        // Without this the fragment's onCreateOptionsMenu would not be called and the trip menu
        // would not appear.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        myView = inflater.inflate(R.layout.fragment_nav, container, false);

        return myView;
    }

    // Make sure previous options are removed, overwrite with nav ones
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Log.d("CabApp", "NavFragment clearing menu");
        // Clearing first drops items added by the activity or other fragments, so only the trip
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.trip_menu, menu);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("CabApp", "onAttach");
        super.onAttach(context);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        if (context instanceof OnNavFragmentInteractionListener) {
            mListener = (OnNavFragmentInteractionListener) context;
        } else {
            // Failing at attach makes a missing interface show up at once, not later when a
            // callback tries to navigate.
            throw new RuntimeException(context.toString() + " must implement OnNavFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d("CabApp", "onDetach");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        Log.d("CabApp", "onResume");
        super.onResume();
        // Lets getBookingData's responses be processed again after a pause.
        fragPaused = false;

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getActivity(),
                    R.color.colorPrimaryTransparent));
        }

        user = FirebaseAuth.getInstance().getCurrentUser();

        // The handler is bound to the main thread, so r and checkDispatch run there; the first
        // check comes 1 s after resume and later ones every 10 s.
        ha = new Handler();
        ha.postDelayed(r, 1000);

        // Parsing must come first because createBottomSheet and setupMap read dispatch_dt. The map
        // is still null here, so updateMarkers draws nothing; markers appear on the first poll
        // after onMapReady.
        parseJsonDispatch(dispatch);
        createBottomSheet();

        setupMap();

        final TextView driverName_tv = (TextView) myView.findViewById(R.id.bottom_sheet_driver_name_tv);
        final TextView driverVehicle_tv = (TextView) myView.findViewById(R.id.bottom_sheet_driver_vehicle_tv);
        final TextView status_tv = (TextView) myView.findViewById(R.id.bottom_sheet_driver_status_tv);
        final TextView distance_tv = (TextView) myView.findViewById(R.id.bottom_sheet_driver_distance_tv);

        // Person image
        setDrawableLeft_tv(driverName_tv, R.drawable.ic_person_black_24dp);
        // Car icon
        setDrawableLeft_tv(driverVehicle_tv, R.drawable.ic_local_taxi_black_24dp);
        // Info Icon
        setDrawableLeft_tv(status_tv, R.drawable.ic_info_outline_black_24dp);
        // Near Me Icon
        setDrawableLeft_tv(distance_tv, R.drawable.ic_near_me_black_24dp);
    }

    /**
     * Replaces only the left compound drawable. getCompoundDrawables returns left, top, right,
     * bottom, so indexes 1–3 keep the other sides. VectorDrawableCompat is used so vector
     * resources load on older API levels as well.
     */
    public void setDrawableLeft_tv(TextView tv, int id){
        VectorDrawableCompat left_icon_vdc = VectorDrawableCompat.create(tv.getResources(),
                id, tv.getContext().getTheme());
        Drawable[] compoundDrawables = tv.getCompoundDrawables();
        tv.setCompoundDrawablesWithIntrinsicBounds(left_icon_vdc, compoundDrawables[1], compoundDrawables[2],
                compoundDrawables[3]);
    }

    @Override
    public void onPause() {
        Log.d("CabApp", "onPause");
        super.onPause();
        // Marks the fragment paused first, so any response that arrives from now on is ignored.
        fragPaused = true;

        if(ha != null){
            // Removes the pending run of r, which ends the poll loop until the next onResume.
            ha.removeCallbacksAndMessages(null);
        }

        ha = null;

        if(cab != null) {
            cab.remove();
        }
        if(pickup != null) {
            pickup.remove();
        }
        cab = null;
        pickup = null;

        // Dropping the map makes runnables and sheet callbacks that are already queued skip
        // drawing; onResume builds a new map fragment anyway.
        map = null;
    }

    /**
     * Waits for a layout pass in which the title has a non-zero height, then removes its own
     * listener so it runs once. It sets the sheet's peek height to that height, so the collapsed
     * sheet shows exactly the title.
     */
    private void setRealPeekHeight() {
        final View measuredView = myView.findViewById(R.id.nav_bottom_sheet_title);
        ViewTreeObserver treeObserver = measuredView.getViewTreeObserver();

        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (measuredView.getHeight() > 0) {
                    measuredView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    View v = myView.findViewById(R.id.nav_bottom_sheet_title);
                    BottomSheetBehavior.from(myView.findViewById(R.id.bottom_sheet)).setPeekHeight(v.getHeight());
                }
            }
        });
    }

    /**
     * Builds the starting camera from the pickup and cab positions, disables all gestures and
     * controls so only centerMap moves the camera, and limits zoom to 10–16.
     */
    private void setupMap() {
        Log.d("CabApp", "setupMap");
        SupportMapFragment mapFragment;
        LatLngBounds.Builder builder = LatLngBounds.builder();

        if(dispatch_dt != null && dispatch_dt.addr != null) {
            builder.include(dispatch_dt.addr.latlng);
        }
        if(dispatch_dt != null && dispatch_dt.cab != null) {
            builder.include(dispatch_dt.cab.latlng);
        }

        LatLngBounds bounds = builder.build();

        // Set up initial camera position for map
        CameraPosition camera = CameraPosition.builder()
                .target(bounds.getCenter()) // This gets set later on by the center function
                .zoom(15)
                .build();

        GoogleMapOptions gmOpt = new GoogleMapOptions();
        gmOpt.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .scrollGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(false)
                .minZoomPreference(10)
                .maxZoomPreference(16)
                .camera(camera);

        // A new map fragment replaces whatever the R.id.map container held, and getMapAsync later
        // calls onMapReady on this fragment.
        mapFragment = SupportMapFragment.newInstance(gmOpt);
        mapFragment.getMapAsync(this);
        FragmentTransaction fragmentTransaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mapFragment);
        fragmentTransaction.commit();
    }

    private void createBottomSheet(){
        Log.d("CabApp", "createBottomSheet");
        // Set Toolbar's title to dispatch_dt.addr.name if non-null
        if(dispatch_dt != null && dispatch_dt.addr != null) {
            TextView tv = (TextView) myView.findViewById(R.id.bottom_sheet_toolbar_title_tv);
            tv.setText(dispatch_dt.addr.name);
        }

        bottomSheet = myView.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        // Fixed 200 px peek used until setRealPeekHeight measures the title.
        bottomSheetBehavior.setPeekHeight(200);

        // Match the peek height to the title once it has been laid out
        setRealPeekHeight();

        // In both callbacks the padding is the parent's height minus the sheet's top, which is the
        // part of the sheet on screen. For example, with a parent 1800 px tall and the sheet top
        // at 1200 px, the padding is 600 px, so the camera centers in the top 1200 px.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // override the onStateChanged() and onSlide() to observe changes in the state.
            @Override
            public void onStateChanged(View view, int i) {
                // Works with both STATE_EXPANDED and STATE_COLLAPSED
                if((i == BottomSheetBehavior.STATE_EXPANDED || i == BottomSheetBehavior.STATE_COLLAPSED)
                        && map != null) {
                    View bottomSheet = ((View) view.getParent());
                    int peekOffset = bottomSheet.getHeight() - view.getTop();
                    // keep the map's bottom padding clear of the visible part of the sheet
                    map.setPadding(0, 0, 0, peekOffset);

                    // Re-centering only when the sheet settles avoids animating the camera on
                    // every slide step.
                    centerMap();
                }
            }

            @Override
            public void onSlide(View view, float v) {
                View bottomSheet = ((View) view.getParent());
                int peekOffset = bottomSheet.getHeight() - view.getTop();

                if(map != null) {
                    map.setPadding(0, 0, 0, peekOffset);
                }

                // Determine how far it's been pulled up, update bg transparency
                View bgView = myView.findViewById(R.id.nav_bottom_sheet_title_bg);
                // The slide offset is 0 when collapsed and 1 when expanded, so the title
                // background fades in as the sheet is pulled up.
                bgView.setAlpha(v);
            }
        });

        // The sheet starts expanded. centerMap here does nothing while the map is still null,
        // which is the case during onResume.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        myView.findViewById(R.id.nav_bottom_sheet_title).setAlpha(1);

        centerMap();

        Button cancelBtn = (Button) myView.findViewById(R.id.bottom_sheet_cancel_btn);

        // Once cancel button is pressed ask the user to confirm cancelling
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCancel();
            }
        });
    }

    /**
     * Only the YES button leads to cancelDispatch; NO and dismissing the dialog leave the booking
     * alone. Nothing is shown if the fragment has no activity.
     */
    private void confirmCancel() {
        // Init this fragment's activity
        if(getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Are you sure you want to cancel?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelDispatch();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // just close the dialog
                }
            });
            builder.show();
        }
    }

    /**
     * Hides the cancel button so it cannot be tapped again during the request. The button returns
     * on token failure, network failure or an error status. A successful cancel opens the booking
     * screen through the listener.
     */
    private void cancelDispatch(){
        mFirebaseAnalytics.logEvent("cloudcab_customer_cancel_trip", null);
        Button cancel = (Button) myView.findViewById(R.id.bottom_sheet_cancel_btn);
        cancel.setVisibility(View.GONE);

        // getIdToken(true) forces a fresh token, which is sent as the Authorization header
        // together with the booking guid and assignedTo.
        user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String tok = task.getResult().getToken();

                    Request request = new Request.Builder()
                            .url(Globals.serverUrl("https://dispatch.taxi-dispatch.example/customer_app_cancel_customer_booking?domain=fleet.example&guid=" + dispatch_dt.guid
                                    + "&assignedTo=" + dispatch_dt.assignedTo))
                            .header("Authorization", "Basic " + tok)
                            .header("Content-Type", "application/json;charset=UTF-8")
                            .build();

                    OkHttpClient client = new OkHttpClient();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            // callback runs off the UI thread, so show the button again from there
                            cancel.post(new Runnable() {
                                @Override
                                public void run() {
                                    cancel.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The status code can still be read after the body is closed, so
                            // closing first is fine here.
                            response.close();
                            // An error status means the server did not cancel, so the button shows
                            // again as when the request fails.
                            if (!response.isSuccessful()) {
                                onFailure(call, new IOException("Cancel: HTTP " + response.code()));
                            } else if (mListener != null) {
                                mListener.openBookFrag();
                            }
                        }
                    });

                } else {
                    Log.w("CabApp", "Token: Exception");
                    task.getException().printStackTrace();
                    // This listener runs on the main thread, so the button can be shown directly
                    // without posting.
                    cancel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called once the map fragment has created its map. Until this runs, map is null and marker
     * and camera updates are skipped.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d("CabApp", "onMapReady");
        mapReady = true;
        this.map = map;

        // Set bottom padding to the visible height of the bottom sheet so the camera
        // centers both markers in the uncovered part of the map
        View bottomSheet = myView.findViewById(R.id.bottom_sheet);
        // Uses the same visible-height formula as the sheet callbacks; if layout has not happened
        // yet, both heights are 0 and the padding is 0.
        int peekOffset = ((View) bottomSheet.getParent()).getHeight() - bottomSheet.getTop();
        this.map.setPadding(0, 0, 0, peekOffset);
    }

    /**
     * Runs on the main thread from onResume and on an OkHttp thread from handleResponse, so every
     * view change is posted through runOnUiThread. For "complete" or "deleted", a Snackbar shows
     * the new status and opens the booking screen when it is dismissed.
     */
    private void parseJsonDispatch(JSONObject j){
        Log.d("CabApp", "parseJsonDispatch");
        dispatch_dt = new Dispatch(j);

        if(dispatch_dt.status.equals("complete") || dispatch_dt.status.equals("deleted")){
            Activity a = getActivity();
            if(a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar s =
                                Snackbar.make(myView, "Dispatch status changed to " +
                                        dispatch_dt.status, Snackbar.LENGTH_LONG);

                        s.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                if (mListener != null) {
                                    mListener.openBookFrag();
                                }
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {

                            }
                        });

                        s.show();
                    }
                });
            }
        }

        // Both updates post runnables that read dispatch_dt when they run, not when they are
        // posted.
        updateBottomSheet();
        updateMarkers();
    }

    /**
     * The statuses accepted, enRoute, pickedUp and complete show the driver block; any other
     * status shows the waiting text. Driver details are filled whenever a cab is present, even
     * while they are hidden.
     */
    private void updateBottomSheet() {
        Log.d("CabApp", "updateBottomSheet");
        if(dispatch_dt != null) {
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View driverInfo = myView.findViewById(R.id.bottom_sheet_driver_info);
                        View driverWait = myView.findViewById(R.id.bottom_sheet_wait_text_tv);
                        // Switch between the waiting text and the driver details
                        if (!dispatch_dt.status.equals("accepted") &&
                                !dispatch_dt.status.equals("enRoute") &&
                                !dispatch_dt.status.equals("pickedUp") &&
                                !dispatch_dt.status.equals("complete")) {
                            // hide Driver Name, etc. and show waiting text view
                            driverInfo.setVisibility(View.GONE);
                            driverWait.setVisibility(View.VISIBLE);
                        } else {
                            driverInfo.setVisibility(View.VISIBLE);
                            driverWait.setVisibility(View.GONE);
                        }

                        // Can be complete and a cab has been assigned
                        if (dispatch_dt.cab != null) {
                            TextView driverName = (TextView) myView.findViewById(R.id.bottom_sheet_driver_name_tv);
                            TextView driverVehicle = (TextView) myView.findViewById(R.id.bottom_sheet_driver_vehicle_tv);
                            TextView status = (TextView) myView.findViewById(R.id.bottom_sheet_driver_status_tv);
                            TextView distance = (TextView) myView.findViewById(R.id.bottom_sheet_driver_distance_tv);

                            driverName.setText(dispatch_dt.cab.driverName);
                            driverVehicle.setText(dispatch_dt.cab.nickname);
                            // The permit suffix is appended only when permitId has text.
                            if (!dispatch_dt.cab.permitId.equals("")) {
                                driverVehicle.append(" (Permit ID: " + dispatch_dt.cab.permitId + ")");
                            }
                            status.setText(dispatch_dt.cab.status);

                            if (dispatch_dt.addr != null) {
                                Location n = Globals.latLngToLocation(dispatch_dt.addr.latlng);
                                Location c = Globals.latLngToLocation(dispatch_dt.cab.latlng);

                                DecimalFormat decim = new DecimalFormat("##0.00");
                                // distanceTo gives metres, so dividing by 1000 gives km with two
                                // decimals; for example, 1234.5 m shows as "1.23km".
                                distance.setText(decim.format(n.distanceTo(c) / 1000.0f) + "km");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The map is checked before posting and again inside the runnable, because onPause can null it
     * in between.
     */
    private void updateMarkers(){
        Log.d("CabApp", "updateMarkers");
        if(map != null) {
            Activity a = getActivity();
            if(a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("CabApp", "updateMarkers inside run");
                        // onPause may have dropped the map since this was posted.
                        if(map == null) {
                            return;
                        }
                        if(dispatch_dt != null && dispatch_dt.addr != null &&
                                dispatch_dt.addr.latlng != null) {
                            Log.d("CabApp", "test pickupMarker");
                            if (pickup == null) {
                                // A pickup marker is created only before the passenger is picked
                                // up. An existing one is moved to the latest pickup position.
                                if (!dispatch_dt.status.equals("pickedUp") &&
                                        !dispatch_dt.status.equals("complete")) {
                                    Log.d("CabApp", "new pickupMarker");
                                    MarkerOptions mo = new MarkerOptions();
                                    mo.position(dispatch_dt.addr.latlng);
                                    mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person_pin_circle_black_48dp));

                                    pickup = map.addMarker(mo);
                                }
                            } else {
                                Log.d("CabApp", "move pickupMarker");
                                pickup.setPosition(dispatch_dt.addr.latlng);

                            }

                            // handles case when this get into this state while the pickup marker
                            // has already been created in a previous state
                            if (pickup != null && dispatch_dt.status.equals("pickedUp")) {
                                // remove it from map and destroy
                                pickup.remove();
                                pickup = null;
                            }
                        }

                        // The cab marker is created on the first cab position, then moved on each
                        // poll so it follows the car.
                        if(dispatch_dt != null && dispatch_dt.cab != null &&
                                dispatch_dt.cab.latlng != null) {
                            if (cab == null) {
                                Log.d("CabApp", "new cabMarker");

                                MarkerOptions mo = new MarkerOptions();
                                mo.position(dispatch_dt.cab.latlng);
                                mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_circle_pin));
                                cab = map.addMarker(mo);
                            } else {
                                Log.d("CabApp", "move cabMarker");
                                cab.setPosition(dispatch_dt.cab.latlng);
                            }
                        }

                        // Re-fits the camera after each marker update so both points stay in view.
                        centerMap();
                    }
                });
            }
        }
    }

    /**
     * Fits the camera to the cab and pickup positions that exist, with 170 px around them inside
     * the sheet padding. If only one exists, the bounds shrink to a point and the zoom limit of 16
     * from setupMap applies. With neither, the camera stays put.
     */
    private void centerMap() {
        Log.d("CabApp", "centerMap");
        if(map != null) {
            LatLngBounds.Builder builder = LatLngBounds.builder();

            boolean hasCab = (dispatch_dt != null && dispatch_dt.cab != null &&
                    dispatch_dt.cab.latlng != null);
            boolean hasPickup = (dispatch_dt != null && dispatch_dt.addr != null &&
                    dispatch_dt.addr.latlng != null);

            if (hasCab) {
                builder.include(dispatch_dt.cab.latlng);
            }
            if (hasPickup) {
                builder.include(dispatch_dt.addr.latlng);
            }

            if (hasCab || hasPickup) {
                LatLngBounds bounds = builder.build();

                // padding around the bounds in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 170);
                map.animateCamera(cu);
            }
        }
    }

    /**
     * A signed-in user leads to a forced token refresh and then a booking fetch. With no user,
     * polling signs the app out through the listener.
     */
    private void checkDispatch(){
        Log.d("CabApp", "checkDispatch");
        if(user != null) {
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String tok = task.getResult().getToken();

                        getBookingData(tok);
                        Log.w("CabApp", "Token: received");
                    } else {
                        Log.w("CabApp", "Token: Exception");
                        task.getException().printStackTrace();
                    }
                }
            });
        }else if(mListener != null){
            mListener.signoutApp();
        }
    }

    /**
     * Sends a GET for the current booking guid with the token as the Authorization header. The
     * response is read on the OkHttp thread and passed on only while the fragment is not paused;
     * failures are just logged, and the next poll retries.
     */
    private void getBookingData(String tok){
        Log.d("CabApp", "getBookingData");

        String url = "https://dispatch.taxi-dispatch.example/customer_app_get_customer_booking?domain=fleet.example&guid=";
        String username = "";
        String password = "";
        Credentials.basic(username, password);

        Log.d("CabApp", "Requesting: " + url + dispatch_dt.guid);

        Request request = new Request.Builder()
                .url(Globals.serverUrl(url + dispatch_dt.guid))
                .header("Authorization", "Basic " + tok)
                .header("Content-Type", "application/json;charset=UTF-8")
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(!fragPaused) {
                    handleResponse(response.body().string());
                }
                response.close();
            }
        });
    }

    /**
     * Expects a JSON array and uses only its first element; an empty array or bad JSON changes
     * nothing. The first element is parsed before any status action, so the screen shows the new
     * state first.
     */
    private void handleResponse(String response) {
        Log.d("CabApp", "handleResponse");

        Log.d("CabApp", "Dispatch Resp: " + response);

        try {
            JSONArray jArr = new JSONArray(response);

            if (jArr.length() > 0) {
                JSONObject j = jArr.getJSONObject(0);
                String status = j.getString("status");

                parseJsonDispatch(j);

                if(status.equals("deleted")){
                    ++deletedCounter;
                }

                // A "canceled" booking that carries a guid hands control to the wait screen with
                // that guid.
                if(status.equals("canceled") &&
                        mListener != null && j.has("guid")){
                    mListener.openWaitFrag(j.getString("guid"));
                }

                // By the time a response arrives, r has already reposted itself, so clearing the
                // queue cancels that pending run and ends polling. This happens on "complete" or
                // after 50 "deleted" responses.
                if(status.equals("complete") || deletedCounter >= 50) {
                    if(ha != null) {
                        ha.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity; this fragment calls openBookFrag, openWaitFrag and
     * signoutApp through it.
     */
    public interface OnNavFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void openBookFrag();
        void openWaitFrag(String guid);
        void signoutApp();
    }
}
