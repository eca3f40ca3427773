/*
 * Marks stored test locations on a map. Each resume clears the map, centers it on a fixed point,
 * walks the records from DBHelper in the order returned, adds a marker for each record that has
 * coordinates up to the MARK_num preference (default 5), and fits the camera to those markers.
 * Info-window clicks go to MapMarkerListener. A back press shows the map and hides the info scroll
 * view instead of leaving.
 */
package ntu.speedman;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class MapActivity extends FragmentActivity {
	
	SupportMapFragment mapFragment;
	GoogleMap googleMap;
	ScrollView infoView;
	SharedPreferences prefs;
	DBHelper database = new DBHelper(this);
	List records;
	
	/**
	 * "#0.00" always gives two decimals with at least one integer digit, e.g. 0.5 → "0.50".
	 */
	static String twoDecimal(double number){
		DecimalFormat df = new DecimalFormat("#0.00");
		return df.format(number);
	}
	
	/**
	 * "#.000000" gives six decimals with no forced integer digit, e.g. 0.5 → ".500000".
	 */
	static String coordinate(double number){
		DecimalFormat df = new DecimalFormat("#.000000");
		return df.format(number);
	}
	
	/**
	 * super is not called, so a back press only swaps the info view back to the map and never
	 * leaves this screen.
	 */
	@Override
    public void onBackPressed() {
        mapFragment.getView().setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_map);
		 infoView = (ScrollView)findViewById(R.id.info);
		 mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		 googleMap = mapFragment.getMap();
		 googleMap.setOnInfoWindowClickListener(new MapMarkerListener(this));
	
	}
	 
	@Override
    public void onResume() {
        super.onResume();
        
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        
        mapFragment.getView().setVisibility(View.VISIBLE);
    	
        infoView.setVisibility(View.GONE);
        
		System.gc();
		// Clearing first stops markers from piling up across resumes, since every resume adds them
		// again.
		googleMap.clear();
		
		prefs = getSharedPreferences("DATA", 0);
		// The same preference is edited on the settings screen; 5 applies until it is stored.
		int mark_num = prefs.getInt("MARK_num", 5);
        Log.d("Main", "Number of mapmark is " + mark_num);

	    
        //Move the camera to NTU first
        LatLng NTU = new LatLng(25.019662, 121.539166);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(NTU));
        
		records = database.getAllDataEntry();
        int count = 0;
		// Only placed markers count toward the limit, e.g. with a limit of 5 and one record
		// lacking coordinates, six records are read.
		for(Iterator p = records.iterator();p.hasNext() && count < mark_num;){
			DataEntry record = (DataEntry) p.next();
			
			
			
			// Either coordinate being exactly -1 skips the record without counting it.
			if(record.latitude.doubleValue() == -1 || record.longitude.doubleValue() == -1)
				;
			
			else
    		{
    			googleMap.addMarker(new MarkerOptions()
        		.position(new LatLng(record.latitude, record.longitude))//將這個座標轉成google支援的經緯度
        		.title(record.date + " " + record.time));

            	builder.include(new LatLng(record.latitude, record.longitude));
            	
    			count++;
    		}
        }
		
		// LatLngBounds.Builder.build throws if no point was included, so the camera keeps its
		// fixed center when nothing was marked.
		if(count != 0){
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
			googleMap.animateCamera(cu);
		}
		
    }
	 
}
