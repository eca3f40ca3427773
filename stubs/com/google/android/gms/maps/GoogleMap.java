/*
 * Stand-in for Google Play services' map: each marker is a line with its title in the fragment's
 * view, and tapping it calls the info-window listener. Camera moves are accepted and not drawn.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    LinearLayout markerList;
    private OnInfoWindowClickListener infoWindowClickListener;

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getTitle());
        TextView line = new TextView(markerList.getContext());
        line.setText(marker.getTitle());
        line.setPadding(16, 16, 16, 16);
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        markerList.addView(line);
        return marker;
    }

    public void clear() {
        markerList.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }
}
