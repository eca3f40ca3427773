/* Stand-in for the bounds builder under the short name an obfuscated build gave it. */
package com.google.android.gms.maps.model;

public class g extends LatLngBounds.Builder {
    public g a(LatLng point) {
        include(point);
        return this;
    }

    public LatLngBounds a() {
        return build();
    }
}
