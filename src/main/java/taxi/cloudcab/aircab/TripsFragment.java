/*
 * Shows the signed-in customer's trips in three tabbed lists: active, booked and history. Each
 * resume sets up the three RecyclerViews, hides the action bar, wires the tabs, then asks Firebase
 * for a fresh ID token and fetches the trip history with OkHttp. The JSON array in the response is
 * split into three arrays by status and "isBookedCall". Each array gets its own MyAdapter,
 * installed on the UI thread. The tab listener and handleResponse share one empty-list message
 * view. Tapping a card for an unfinished trip hands its JSON to the host activity through
 * OnTripsFragmentInteractionListener.
 */
package taxi.cloudcab.aircab;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.cloudcab.aircab.util.Globals;

public class TripsFragment extends Fragment{
    /**
     * Set in onAttach and cleared in onDetach. Card clicks check it for null before calling, so a
     * click after detaching does nothing.
     */
    private OnTripsFragmentInteractionListener mListener;
    private final static String ARG_PARAM1 = "param1";
    private final static String ARG_PARAM2 = "param2";

    /**
     * Root view from onCreateView. Every later view lookup goes through it, so onResume and the
     * UI-thread part of handleResponse expect it to be set.
     */
    private View myView;

    /**
     * The three lists fill the same area. The tab listener keeps exactly one of them visible for
     * positions 0 to 2.
     */
    private RecyclerView trips_recycler;
    private RecyclerView trips_recycler_booked;
    private RecyclerView trips_recycler_complete;

    /**
     * Replaced by new instances on every server response. Until the first response arrives, the
     * recyclers have no adapter at all.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mBookedAdapter;
    private RecyclerView.Adapter mCompleteAdapter;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.LayoutManager mBookedLayoutManager;
    private RecyclerView.LayoutManager mCompleteLayoutManager;

    /**
     * Read once in onCreate. getTrips calls getIdToken on it with no null check, so the fragment
     * expects a signed-in user.
     */
    FirebaseUser user;

    /**
     * The host activity must implement this, or onAttach throws. waitingDone receives the full
     * JSON object of a tapped trip that is not finished.
     */
    public interface OnTripsFragmentInteractionListener{
        void signoutApp();
        void waitingDone(JSONObject data);
    }

    /**
     * Takes no arguments, so no Bundle is set on the fragment.
     */
    public static TripsFragment newInstance() {
        TripsFragment fragment = new TripsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myView = inflater.inflate(R.layout.fragment_trips, container, false);
        return myView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("TaxiApp", "NavFragment clearing menu");
        // Clearing first drops items already placed by the activity or other fragments, so only
        // trip_menu entries remain.
        menu.clear();
        inflater.inflate(R.menu.trip_menu, menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time rather than at the first card click.
        if(context instanceof OnTripsFragmentInteractionListener){
            mListener = (OnTripsFragmentInteractionListener) context;
        }else{
            throw new RuntimeException(context.toString() + " must implement OnTripsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a click handled after detach skips the callback, because
        // the click handler checks for null.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getActivity().getWindow().
                    setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        // Views are looked up again and layout managers rebuilt on every resume. setLayoutPadding
        // must run after these lookups, since it pads the fields set here.
        trips_recycler = myView.findViewById(R.id.trips_recycler);
        trips_recycler_booked = myView.findViewById(R.id.trips_recycler_booked);
        trips_recycler_complete = myView.findViewById(R.id.trips_recycler_complete);
        setLayoutPadding();
        // Tells each RecyclerView that its own size does not change with adapter contents, so item
        // changes do not trigger a full relayout.
        trips_recycler.setHasFixedSize(true);
        trips_recycler_booked.setHasFixedSize(true);
        trips_recycler_complete.setHasFixedSize(true);
        // Each RecyclerView needs its own LayoutManager. One instance cannot be attached to two
        // recyclers, hence three managers.
        mLayoutManager = new LinearLayoutManager(getContext());
        mBookedLayoutManager = new LinearLayoutManager(getContext());
        mCompleteLayoutManager = new LinearLayoutManager(getContext());
        trips_recycler.setLayoutManager(mLayoutManager);
        trips_recycler_booked.setLayoutManager(mBookedLayoutManager);
        trips_recycler_complete.setLayoutManager(mCompleteLayoutManager);
        // Tabs are wired before the fetch because handleResponse reads the selected tab position
        // to pick the empty-list message. getTrips runs on every resume, so returning to the
        // fragment reloads the lists.
        setupTabs();
        getTrips();
    }

    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) myView.findViewById(R.id.trips_tablayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                /* if tab is selected, switch the visibility state of the recyclerviews to
                 * display the correct items*/
                switch (tab.getPosition()) {
                    // Position 0 is active, 1 is booked and 2 is history. Before the first
                    // response the adapters are null, so the empty-list message is left unchanged.
                    case 0:
                        trips_recycler.setVisibility(View.VISIBLE);
                        trips_recycler_booked.setVisibility(View.GONE);
                        trips_recycler_complete.setVisibility(View.GONE);
                        if(trips_recycler.getAdapter() != null){
                            //show the warning message if applicable
                            int itemCount = trips_recycler.getAdapter().getItemCount();
                            setWarningMessage(itemCount, "No currently active trips found");
                        }
                        break;
                    case 1:
                        trips_recycler.setVisibility(View.GONE);
                        trips_recycler_booked.setVisibility(View.VISIBLE);
                        trips_recycler_complete.setVisibility(View.GONE);
                        if(trips_recycler_booked.getAdapter() != null){
                            //show the warning message if applicable
                            int itemCount = trips_recycler_booked.getAdapter().getItemCount();
                            setWarningMessage(itemCount, "No booked trips found");
                        }
                        break;
                    case 2:
                        trips_recycler.setVisibility(View.GONE);
                        trips_recycler_booked.setVisibility(View.GONE);
                        trips_recycler_complete.setVisibility(View.VISIBLE);
                        if(trips_recycler_complete.getAdapter() != null){
                            //show the warning message if applicable
                            int itemCount = trips_recycler_complete.getAdapter().getItemCount();
                            setWarningMessage(itemCount, "No history found");
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                /* not used in this implementation */
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                /* not used in this implementation */
            }
        });
        //set default selected tab to tab zero
        tabLayout.getTabAt(0).select();
    }

    /*
     * method is used to set the warning message to the appropriate message
     * depending on the state of the tab specified by itemCount and warningMessage
     * */
    private void setWarningMessage(int itemCount, String warningMessage) {
        // One message view serves all three tabs, so whoever calls last decides its state. For
        // example, a count of 0 on the booked tab shows "No booked trips found", and any count
        // above 0 hides the view. The text is only updated when the view is shown.
        View noHistoryRl = myView.findViewById(R.id.trips_frag_no_history);
        final TextView noHistoryTv = (TextView)myView.findViewById(R.id.trips_frag_no_history_tv);
        if(itemCount == 0){
            noHistoryRl.setVisibility(View.VISIBLE);
            noHistoryTv.setText(warningMessage);
        }else{
            noHistoryRl.setVisibility(View.GONE);
        }
    }

    //pads the lists at the top by the status bar height
    private void setLayoutPadding() {
        // Each list's top is padded by the status bar height found below, or by 0 when it cannot
        // be found.
        trips_recycler.setPadding(0, getStatusBarHeight(), 0, 0);
        trips_recycler_booked.setPadding(0, getStatusBarHeight(), 0, 0);
        trips_recycler_complete.setPadding(0, getStatusBarHeight(), 0, 0);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name. getIdentifier returns 0 when no such resource
        // exists, so the result stays 0 and no padding is added.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onStop() {
        // Pairs with the hide() in onResume, so screens shown after this fragment get the action
        // bar back.
        super.onStop();
        //unhide the actionbar
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }


    /*
     * Makes request to the remote url to get the customer's trip history. Upon response
     * from the server, handleResponse is called and JSON is passed through. */
    private void getTrips(){
        // The address is passed through Globals.serverUrl before use.
        final String url = "https://dispatch.taxiservice.example/customer_app_get_customer_hist?domain=rideco.example";
        // Passing true forces a token refresh instead of using a cached token. The completion
        // listener is registered without an executor, so it runs on the main thread.
        user.getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(final Task<GetTokenResult> task) {
                        // If getting the token fails, nothing further happens, and the lists keep
                        // whatever adapters they had.
                        if(task.isSuccessful() == true){
                            final String interactionToken =  task.getResult().getToken();
                            // A new client is built for each fetch.
                            OkHttpClient client = new OkHttpClient();
                            String authString = Credentials.basic("", "");
                            //build the request with the token for authorization
                            Request request = new Request.Builder()
                                    .url(Globals.serverUrl(url))
                                    .header("Authorization", "Basic " + interactionToken)
                                    .header("Content-Type", "application/json;charset=UTF-8")
                                    .build();
                            //execute the request
                            client.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // OkHttp calls this on a background thread. That is why
                                    // handleResponse does its parsing here and posts the view
                                    // updates to the UI thread. The whole body is read into one
                                    // string before parsing.
                                    handleResponse(response.body().string());
                                }
                            });
                        }
                    }
                });
    }

    /*
     * parses active trips from the customer's trip history
     * @param jsonArr is the trip history as a JSONArray
     * @returns JSONArray value of all trips with key "status" has a value other than
     *          complete, noCall, and deleted, and that are not booked calls*/
    private JSONArray getCurrentTrips(JSONArray jsonArr){
        // Example: a trip with status "enRoute" and no "isBookedCall" goes here, but the same trip
        // with "isBookedCall" true goes to getBookedTrips instead. Entries with no "status" key
        // are skipped here and by both other filters. A malformed entry throws JSONException,
        // which is caught for that entry alone, and the loop goes on. A null input gives an empty
        // array.
        JSONArray retJsonArr = new JSONArray();
        if(jsonArr != null){
            for(int i=0; i < jsonArr.length(); i++){
                try {
                    JSONObject data = jsonArr.getJSONObject(i);
                    if(data.has("status")){
                        String status = data.getString("status");
                        if(!(status.equals("complete") || status.equals("noCall") || status.equals("deleted"))){
                            if(data.has("isBookedCall")){
                                if(!data.getBoolean("isBookedCall")){
                                    retJsonArr.put(data);
                                }
                            }else{
                                retJsonArr.put(data);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return retJsonArr;
    }

    /*
     * parses booked trips from the customer's trip history
     * @param jsonArr is the trip history as a JSONArray
     * @returns JSONArray value of all trips with key "status" has a value other than
     *          complete, noCall, deleted and with key "isBookedCall" with a value of "true"
     * */
    private JSONArray getBookedTrips(JSONArray jsonArr){
        // A trip counts as booked only when "isBookedCall" is present and true. Together with the
        // other two filters, every entry that has a status and an absent or readable
        // "isBookedCall" lands in exactly one list.
        JSONArray retJsonArr = new JSONArray();
        if(jsonArr != null){
            for(int i=0; i < jsonArr.length(); i++){
                try {
                    JSONObject data = jsonArr.getJSONObject(i);
                    if(data.has("status")){
                        String status = data.getString("status");
                        if(!(status.equals("complete") || status.equals("noCall") || status.equals("deleted"))){
                            if(data.has("isBookedCall")){
                                if(data.getBoolean("isBookedCall")){
                                    retJsonArr.put(data);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return retJsonArr;
    }

    /*
     * parses complete trips from the customer's trip history
     * @param jsonArr is the trip history as a JSONArray
     * @returns JSONArray value of all trips with key "status" has a value of
     *          complete, noCall, or deleted*/
    private JSONArray getCompleteTrips(JSONArray jsonArr){
        // Only exact, case-sensitive matches of the three finished statuses pass. The booked flag
        // is not checked, so finished booked trips also end up in history.
        JSONArray retJsonArr = new JSONArray();
        if(jsonArr != null){
            for(int i=0; i < jsonArr.length(); i++){
                try {
                    JSONObject data = jsonArr.getJSONObject(i);
                    if(data.has("status")){
                        String status = data.getString("status");
                        if(status.equals("complete") || status.equals("noCall") || status.equals("deleted")){
                            retJsonArr.put(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return retJsonArr;
    }

    /*
     * Callback function for the getTrips method. Data is parsed and passed to the three recyclerviews
     * used in the tab layout.
     * @param response is the raw API response from the server */
    private void handleResponse(final String response){
        try {
            Log.d("TaxiApp", "Respoonse: " + response);
            // Throws JSONException if the body is not a JSON array, for example an error object.
            // The catch below then prints it, and no list is updated.
            final JSONArray data = new JSONArray(response);
            final JSONArray trips_current = getCurrentTrips(data);
            final JSONArray trips_booked = getBookedTrips(data);
            final JSONArray trips_complete = getCompleteTrips(data);

            Log.d("TaxiApp", data.toString());
            // getActivity returns null once the fragment is detached. A response that arrives
            // after that is parsed and then dropped.
            Activity act = getActivity();
            if(act != null){
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter = new MyAdapter(trips_current);
                        mBookedAdapter = new MyAdapter(trips_booked);
                        mCompleteAdapter = new MyAdapter(trips_complete);
                        // The switch below sets the message again for the selected tab. For
                        // example, with tab 2 selected and no finished trips, the final text is
                        // "No history found" whatever this call showed.
                        setWarningMessage(mAdapter.getItemCount(), "No currently active trips found");
                        trips_recycler.setAdapter(mAdapter);
                        trips_recycler_booked.setAdapter(mBookedAdapter);
                        trips_recycler_complete.setAdapter(mCompleteAdapter);
                        // The selected position is read on the UI thread after the adapters are
                        // installed, so the message matches the list the user is currently
                        // viewing.
                        TabLayout tabLayout = (TabLayout) myView.findViewById(R.id.trips_tablayout);
                        int selectedPosition = tabLayout.getSelectedTabPosition();
                        /*check to see if the no data available message should be set
                         * every time the dataset changes*/
                        switch (selectedPosition){
                            case 0:
                                int itemCount = trips_recycler.getAdapter().getItemCount();
                                setWarningMessage(itemCount, "No currently active trips found");
                                break;
                            case 1:
                                int itemCountBooked = trips_recycler_booked.getAdapter().getItemCount();
                                setWarningMessage(itemCountBooked, "No booked trips found");
                                break;
                            case 2:
                                int itemCountComplete = trips_recycler_complete.getAdapter().getItemCount();
                                setWarningMessage(itemCountComplete, "No history found");
                                break;
                                default:
                                    break;
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //recyclerview adapter class used to render each card in the list of trips
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
        /**
         * The filtered array from handleResponse, read by index in onBindViewHolder and counted by
         * getItemCount.
         */
        private JSONArray mDataset;

        /**
         * Holds the card views. Its data field is set on every bind and read by the click handler,
         * so a click always uses the trip the card was last bound to.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTextViewName, mTextViewAddr, mTextViewStatus, mTextViewBooked, mTextViewNotes, mTextViewCreated;
            public ImageView mImageViewPlace;
            public JSONObject data;
            public MapFragment map;
            public ViewHolder(View v) {
                super(v);
                mTextViewName = (TextView)v.findViewById(R.id.trip_card_name_tv);
                mTextViewAddr = (TextView)v.findViewById(R.id.trip_card_addr_tv);
                mTextViewStatus = (TextView)v.findViewById(R.id.trip_card_status_tv);
                mTextViewBooked = (TextView)v.findViewById(R.id.trip_card_booked_time);
                mTextViewNotes = (TextView)v.findViewById(R.id.trip_card_notes);
                mTextViewCreated = (TextView)v.findViewById(R.id.trip_card_created_time);
                mImageViewPlace = (ImageView)v.findViewById(R.id.trip_card_rating_img);
                // Icons are set once per holder when it is created and stay in place through every
                // later rebind.
                setDrawableLeft_tv(mTextViewNotes, R.drawable.ic_edit_black_24dp);
                setDrawableLeft_tv(mTextViewBooked, R.drawable.ic_event_black_24dp);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // data is still null if the card was tapped before any bind set it.
                        if(data != null){
                            Log.d("TaxiApp", "data was not null!");
                            // If "status" is missing, getString throws and this default stays.
                            // Because the default matches none of the finished statuses, the trip
                            // is still passed to the listener.
                            String status = "";
                            try {
                                status = data.getString("status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d("TaxiApp", "Data is: " + data.toString());
                            // Taps on deleted, complete and noCall trips do nothing, so only trips
                            // that are still open reach waitingDone.
                            if(!(status.equals("deleted") ||
                                    status.equals("complete") ||
                                    status.equals("noCall"))){
                                if(mListener != null){
                                    mListener.waitingDone(data);
                                }
                            }
                        }else{
                            Log.d("TaxiApp", "data was null");
                        }
                    }
                });
            }

            /*adds drawable image to the left of a textview specified by resId*/
            public void setDrawableLeft_tv(TextView tv, int resId){
                // getCompoundDrawables returns left, top, right and bottom in that order. The
                // existing top, right and bottom drawables are passed back unchanged, so only the
                // left one is replaced, sized to its intrinsic bounds.
                VectorDrawableCompat vdcLeft = VectorDrawableCompat.create(tv.getResources(), resId, tv.getContext().getTheme());
                Drawable tvRight = tv.getCompoundDrawables()[2];
                Drawable tvTop = tv.getCompoundDrawables()[1];
                Drawable tvBottom = tv.getCompoundDrawables()[3];
                tv.setCompoundDrawablesWithIntrinsicBounds(vdcLeft, tvTop, tvRight, tvBottom);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.trip_card, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        public MyAdapter(JSONArray myDataset) {
            mDataset = myDataset;
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            JSONObject data;
            String addrName = "";
            String streetNumber = "";
            String route = "";
            String status = "";

            // A recycled holder still shows the lines of the trip it was bound to before, so they
            // start hidden and each step below shows its own.
            holder.mTextViewAddr.setVisibility(View.GONE);
            holder.mTextViewBooked.setVisibility(View.GONE);
            holder.mTextViewNotes.setVisibility(View.GONE);
            holder.mTextViewCreated.setVisibility(View.GONE);

            // This is one try block for the whole card. The first missing key or unparsable date
            // skips every later step, and the lines not yet filled stay hidden. The keys
            // "address" (at least one entry), "street_number", "route", "isBookedCall" and "notes"
            // must be present, and getBoolean throws when "isBookedCall" is absent.
            try {
                data = mDataset.getJSONObject(position);
                Log.d("TaxiApp", "Data: " + data.toString());
                holder.data = data;
                JSONArray addrs = data.getJSONArray("address");
                JSONObject addrObj = addrs.getJSONObject(0);
                // "name" is optional, but "street_number" and "route" are read with getString and
                // must be present.
                if(addrObj.has("name")){
                    addrName = addrObj.getString("name");
                }
                streetNumber = addrObj.getString("street_number");
                route = addrObj.getString("route");
                // With no name, the title is built from the address, for example "12" and "Main
                // St" give "12 Main St". If the name is "Central Station" and does not contain the
                // route, the name becomes the title and the second line shows "12 Main St". If the
                // name does contain the route, only the name is shown.
                if(addrName.equals("")){
                    addrName = streetNumber + " " + route;
                }else if(!(addrName.contains(route))){
                    Log.d("TaxiApp", "checking name ok");
                    holder.mTextViewAddr.setVisibility(View.VISIBLE);
                    holder.mTextViewAddr.setText(streetNumber + " " + route);
                }
                if(data.has("status")){
                    status = data.getString("status");
                }

                // The pattern expects milliseconds and a literal trailing Z. Because the Z is
                // matched as plain text and not read as a zone, the parser is set to GMT
                // explicitly. The display formatter uses the device's zone.
                final String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                final String displayFormat = "d MMM h:mm a";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
                SimpleDateFormat simpleDateFormatDisplay = new SimpleDateFormat(displayFormat);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                simpleDateFormatDisplay.setTimeZone(TimeZone.getDefault());
                Date bookedTimeDate, createdTime;

                if(data.getBoolean("isBookedCall") == true){
                    // "bookedTime" is required when the trip is booked. If it is missing or does
                    // not match the pattern, the notes and created lines are skipped for this
                    // card.
                    bookedTimeDate = simpleDateFormat.parse(data.getString("bookedTime"));
                    holder.mTextViewBooked.setVisibility(View.VISIBLE);
                    holder.mTextViewBooked.setText(simpleDateFormatDisplay.format(bookedTimeDate));
                }else{
                    holder.mTextViewBooked.setVisibility(View.GONE);
                }

                String notes = data.getString("notes");
                if(notes.equals("")){
                    holder.mTextViewNotes.setVisibility(View.GONE);
                }else{
                    holder.mTextViewNotes.setVisibility(View.VISIBLE);
                    holder.mTextViewNotes.setText(notes);
                }
                if(data.has("created")){
                    // "created" is optional. getDateString picks between a time and a date
                    // depending on how old it is.
                    createdTime = simpleDateFormat.parse(data.getString("created"));
                    holder.mTextViewCreated.setVisibility(View.VISIBLE);
                    holder.mTextViewCreated.setText(getDateString(createdTime));
                }else{
                    holder.mTextViewCreated.setVisibility(View.GONE);
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }

            // These lines run even after an exception, so the card shows whatever title and status
            // were read before the failure, possibly none.
            holder.mTextViewName.setText(addrName);
            // Canceled and declined trips are shown as waiting. Every other status is shown as its
            // raw value.
            if(status.equals("canceled") || status.equals("declined")){
                status = "Please wait..";
            }
            holder.mTextViewStatus.setText(status);

            if (status.equals("accepted")){
                status = "";
            }
            else if (status.equals("enRoute")){
                status = "";
            }
        }

        /*called in onBindViewHolder to return a string representation of date
         * @param theDate is a Date object to interpret as a string
         * @returns a string representation of date
         */
        private String getDateString(Date theDate){
            // Both formatters use the device's default zone. Times older than 86,400,000 ms, which
            // is 24 hours, show as month and day. Anything newer, exactly 24 hours old, or in the
            // future shows as a clock time. For example, 30 hours ago gives "MMM d" and 2 hours
            // ago gives "h:mm a".
            SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("h:mm a");
            SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("MMM d");

            long milliseconds_day = 86400000;
            long time_difference = System.currentTimeMillis() - theDate.getTime();
            if(time_difference > milliseconds_day){
                return simpleDateFormatDate.format(theDate);
            }
            return simpleDateFormatTime.format(theDate);

        }

        @Override
        public int getItemCount() {
            // This count decides whether the empty-list message shows, both in the tab listener
            // and in handleResponse.
            return mDataset.length();
        }
    }
}
