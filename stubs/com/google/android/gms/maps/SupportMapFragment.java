/*
 * Stand-in for Google Play services' map fragment, which no registry here serves. It draws no map:
 * its view lists the markers' titles, and tapping a title calls the info-window listener.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markerList = new LinearLayout(getActivity());
        markerList.setOrientation(LinearLayout.VERTICAL);
        map.markerList = markerList;
        return markerList;
    }

    /** Like the real one, answers on the main thread after the caller has returned. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public GoogleMap getMap() {
        return map;
    }
}
