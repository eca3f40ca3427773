/* Stand-in for Google Play services' map marker. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;

    public Marker(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
