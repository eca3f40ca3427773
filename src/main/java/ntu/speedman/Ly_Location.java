/*
 * Location callback that remembers the latest fix and the provider that reported it. Status and
 * provider changes are ignored.
 */
package ntu.speedman;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last location fix that any provider reported.
 */
public class Ly_Location implements LocationListener {
    /**
     * Stays false until the first fix arrives. UploadTask checks it to choose between these
     * coordinates and -1.
     */
    public boolean mHaveLocation = false;
    public double myLatitude;
    public double myLongitude;
    public String myProvider;

    @Override
    public void onLocationChanged(Location location) {
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        myProvider = location.getProvider();
        mHaveLocation = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
