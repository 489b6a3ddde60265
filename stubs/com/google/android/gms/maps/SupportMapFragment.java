// Stand-in for Google Maps, whose real library draws nothing without Google Play services.
// Once the fragment's (empty) view exists and has been laid out, it hands each waiting callback
// its GoogleMap, later on the UI thread, as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (getView() != null) {
            handOut();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        handOut();
    }

    private void handOut() {
        getView().post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : waiting) {
                    callback.onMapReady(map);
                }
                waiting.clear();
            }
        });
    }
}
