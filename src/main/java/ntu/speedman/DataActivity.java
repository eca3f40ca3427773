/*
 * Shows one speed-test record passed in the launching intent's extras: date, time, ping, download
 * and upload speed, network type, public and private address, and coordinates. The speed unit
 * comes from the SPEED_UNIT entry of the "DATA" preferences, which is also read by Main and
 * written from the settings screen. Everything is read and drawn once, in onCreate.
 */
package ntu.speedman;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.text.DecimalFormat;

public class DataActivity extends Activity {
	private SharedPreferences prefs;
	/**
	 * The "#0.00" pattern always prints two decimals and at least one integer digit, e.g. 0.5 →
	 * "0.50" and 1234.567 → "1234.57".
	 */
	private static String twoDecimal(double number){
		DecimalFormat df = new DecimalFormat("#0.00");
		return df.format(number);	
	}
	/**
	 * The "#.000000" pattern prints six decimals but forces no integer digit, so 12.3456789 →
	 * "12.345679" while 0.5 → ".500000".
	 */
	private static String coordinate(double number){
		DecimalFormat df = new DecimalFormat("#.000000");
		return df.format(number);	
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		prefs = getSharedPreferences("DATA", 0);
		// The stored value is the id of one of the settings screen's radio buttons; with no value
		// yet, the first unit is used.
		int selectedUnit = prefs.getInt("SPEED_UNIT", R.id.unit_first);
		
		
		
		TextView date = (TextView) this.findViewById(R.id.show_date);
		TextView time = (TextView) this.findViewById(R.id.show_time);
		TextView ping = (TextView) this.findViewById(R.id.show_ping);
		TextView ds = (TextView) this.findViewById(R.id.show_download_speed);
		TextView us = (TextView) this.findViewById(R.id.show_upload_speed);
		TextView networkType = (TextView) this.findViewById(R.id.show_network_type);
		TextView ipaddress = (TextView) this.findViewById(R.id.show_public_ip);
		TextView ipaddress_local = (TextView) this.findViewById(R.id.show_private_ip);
		TextView latitude = (TextView) this.findViewById(R.id.show_latitude);
		TextView longitude = (TextView) this.findViewById(R.id.show_longitude);
		Bundle extras = getIntent().getExtras();		
		date.setText(extras.getString("date"));		
		time.setText(extras.getString("time"));
		// Float.toString keeps at least one decimal, e.g. 35 → "35.0 ms".
		ping.setText(Float.toString(extras.getFloat("ping")) + " ms");
		// Stored speeds are scaled per unit before formatting, e.g. 2048 gives "2.00 Mbps"
		// (÷1024), "256.00 kBps" (÷8), or "2048.00 kbps" unchanged for any other stored id.
		if(selectedUnit == R.id.unit_first){
			ds.setText(twoDecimal(extras.getDouble("download_speed")/1024) + 
					" Mbps");		
			us.setText(twoDecimal(extras.getDouble("upload_speed")/1024) + 
					" Mbps");		
		}else if(selectedUnit == R.id.unit_second){
			ds.setText(twoDecimal(extras.getDouble("download_speed")/8) + 
					" kBps");		
			us.setText(twoDecimal(extras.getDouble("upload_speed")/8) + 
					" kBps");	
			
		}else{
			ds.setText(twoDecimal(extras.getDouble("download_speed")) + 
					" kbps");		
			us.setText(twoDecimal(extras.getDouble("upload_speed")) + 
					" kbps");	
		}
		networkType.setText(extras.getString("network_type"));
		ipaddress.setText(extras.getString("public_ip"));
		ipaddress_local.setText(extras.getString("private_ip"));
		// The int cast truncates toward zero, so "None" appears whenever both values lie in (-2,
		// -1], e.g. -1.4 and -1.7, not only at exactly -1; if just one matches, both numbers are
		// shown.
		if((int)extras.getDouble("latitude") == -1 && (int)extras.getDouble("longitude") == -1){
			latitude.setText("None");
			longitude.setText("None");
		}
		else{
			latitude.setText(coordinate(extras.getDouble("latitude")));
			longitude.setText(coordinate(extras.getDouble("longitude")));
		}
		
		
		
	}

}
