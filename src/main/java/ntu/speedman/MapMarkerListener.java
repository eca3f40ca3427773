package ntu.speedman;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows the info panel in place of the map, filled with the located record whose date and time
 * make the tapped marker's title.
 */
public class MapMarkerListener implements GoogleMap.OnInfoWindowClickListener {
    /** The info panel's views, in DataFragment.showEntry's order. */
    private static final int[] INFO_IDS = {R.id.show_date_map, R.id.show_time_map, R.id.show_ping_map,
            R.id.show_download_speed_map, R.id.show_upload_speed_map, R.id.show_network_type_map,
            R.id.show_public_ip_map, R.id.show_private_ip_map, R.id.show_latitude_map, R.id.show_longitude_map};

    private final MapActivity activity;

    public MapMarkerListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        for (DataEntry record : activity.database.getAllDataEntry()) {
            if (record.latitude != -1 && record.longitude != -1
                    && marker.getTitle().equals(record.date + " " + record.time)) {
                DataFragment.showEntry(activity.infoView, INFO_IDS, record,
                        activity.getSharedPreferences("DATA", 0).getInt("SPEED_UNIT", R.id.unit_first));
                activity.mapFragment.getView().setVisibility(View.GONE);
                activity.infoView.setVisibility(View.VISIBLE);
                return;
            }
        }
    }
}
