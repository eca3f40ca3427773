/*
 * Shows stored test results as markers on a Google map and opens an entry's detail when its
 * marker's info window is tapped. onCreateView inflates the layout, asks the child
 * SupportMapFragment for the map asynchronously and takes the database helper from MainActivity.
 * onMapReady keeps the map, installs the tap handler and draws, and onResume redraws once the map
 * exists. Each drawing rereads the marker limit from the DATA preferences, so a changed setting
 * shows on the next redraw. A tap finds the entry from the date and time in the marker title,
 * hands it to the pager's listener and switches the pager to index 1.
 */
package ntu.speedman;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    public final static String tag = "MapFragment";
    int markNum;
    private static final String data = "DATA";
    private static final String speed_unit = "SPEED_UNIT";
    private static final String mark_num = "MARK_num";
    private MapView mMapView;
    private GoogleMap googleMap;
    GoogleMap gmap;
    SupportMapFragment mapFragment;


    // Infomation objects
    TextView date, time, download_speed, upload_speed,
            latitude,longitude,ping, private_ip, public_ip, network_type;
    ScrollView info;
    DataEntry mapData;
    DBHelper db;
    List<DataEntry> datalist;
    private SharedPreferences settings;
    /**
     * Set by the constructor or, after recreation, by the pager's adapter; the tap handler calls
     * it.
     */
    MainActivity.HistoryPageFragmentListener mListener;

    /**
     * Used when the platform recreates the fragment; the pager's adapter then hands it mListener.
     */
    public MapFragment(){

    }
    public MapFragment(MainActivity.HistoryPageFragmentListener listener) {
        Log.d(tag,"DataFragment listener Constructor");
        mListener = listener;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        info = (ScrollView) rootView.findViewById(R.id.info);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // The cast needs the host to be MainActivity, whose db is created in its onCreate.
        db = ((MainActivity)getActivity()).db;

        settings = getActivity().getSharedPreferences(data, 0);
        // Falls back to 5 markers when the setting has never been saved.
        markNum = settings.getInt(mark_num,5);


        date = (TextView) rootView.findViewById(R.id.show_date_map);
        time = (TextView) rootView.findViewById(R.id.show_time_map);
        ping = (TextView) rootView.findViewById(R.id.show_ping_map);
        download_speed = (TextView) rootView.findViewById(R.id.show_download_speed_map);
        upload_speed = (TextView) rootView.findViewById(R.id.show_upload_speed_map);
        network_type = (TextView) rootView.findViewById(R.id.show_network_type_map);
        public_ip = (TextView) rootView.findViewById(R.id.show_public_ip_map);
        private_ip = (TextView) rootView.findViewById(R.id.show_private_ip_map);
        latitude = (TextView) rootView.findViewById(R.id.show_latitude_map);
        longitude = (TextView) rootView.findViewById(R.id.show_longitude_map);


        return rootView;
    }

    @Override
    public  void onMapReady(GoogleMap map) {
        gmap = map;
        gmap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Log.d("map","maker's title = " +marker.getTitle());

                settings = getActivity().getSharedPreferences(data, 0);
                settings.getInt(speed_unit,R.id.unit_first);
                // The title is date, a space, then time, as setUpMap builds it, and matching needs
                // the stored values to begin with a space because one is put back here. For date "
                // D" and time " T" the title " D  T" splits into "", "D", "", "T", so indexes 1
                // and 3 with a space restored equal the stored strings.
                String[] title = marker.getTitle().split(" ");
                String date = " "+title[1];
                String time = " "+ title[3];
                Log.d("map","date = " + date + ", time = " + time);
                datalist = db.getAllDataEntry();
                // Only entries with a location are searched and the first whose date and time both
                // match is used; with no match the tap does nothing.
                for(DataEntry thisData:datalist){
                    if(thisData.latitude != -1 && thisData.longitude != -1){
                        if (thisData.date.equals(date) && thisData.time.equals(time)) {
                            Log.d("map", "Find correspond infomation");
                            // The listener swaps index 1 to this entry's detail page, and the
                            // pager then moves to that page.
                            mListener.onSwitchToNextFragment(thisData);
                            ((MainActivity)getActivity()).mViewPager.setCurrentItem(1);
                            break;
                        }
                    }
                }
            }
        });
        setUpMap();
    }
    @Override
     public void onResume(){
        super.onResume();
        Log.d(tag,"onResume");
        if(gmap != null)
            setUpMap();
    }

    /**
     * Redraws from scratch: shows the map, hides the info panel, clears old markers and rereads
     * the limit. Markers go to the first markNum entries with a location, in the order
     * getAllDataEntry returns them; entries whose latitude or longitude is -1 are skipped and not
     * counted. gmap must be set by onMapReady and the views by onCreateView before this runs.
     */
    public void setUpMap() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        View vd = mapFragment.getView();
        vd.setVisibility(View.VISIBLE);
        info.setVisibility(View.GONE);
        System.gc();
        if(gmap != null)
            gmap.clear();
        settings = getActivity().getSharedPreferences(data, 0);
        markNum = settings.getInt(mark_num,5);
        Log.d(tag,"Number of mapmark is " + markNum);
        // Starts from a fixed view at zoom 15, which remains when no entry has a location.
        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.019662,121.539166), 15));
        datalist = db.getAllDataEntry();
        int cnt = 0 ;
        for(DataEntry thisData:datalist){
            if (cnt >= markNum)
                break;
            if (thisData.latitude != -1 && thisData.longitude != -1) {
                gmap.addMarker(new MarkerOptions()
                        .position(new LatLng(thisData.latitude, thisData.longitude))
                        .title(thisData.date + " " + thisData.time));

                builder.include(new LatLng(thisData.latitude, thisData.longitude));
                cnt++;
            }
        }
        // With at least one marker the camera animates to fit all of them; the 185 by 185 size
        // with no padding makes the zoom fit the bounds into a 185 px square, and a single marker
        // gives bounds of one point.
        if (cnt != 0) {
            LatLngBounds bounds = builder.build();
            int width = 185;
            int height = 185;
            int padding = 0;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            gmap.animateCamera(cu);
        }
    }

    public Integer getMarkNum(){
        return markNum;
    }

    /**
     * For example 3.14159 gives "3.14" and 0.5 gives "0.50".
     */
    private String twoDecimal(double data){
        return new DecimalFormat("#0.00").format(data);
    }
    /**
     * Six decimals, and the optional integer digit drops a leading zero: 0.5 gives ".500000" and
     * 121.5 gives "121.500000".
     */
    private String coordinate(double data){
        return new DecimalFormat("#.000000").format(data);
    }

}
