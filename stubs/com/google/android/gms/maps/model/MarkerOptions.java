/*
 * Stand-in for Google Play services' marker options. The stand-in map lists markers by title, so
 * the position is taken and not drawn.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String title;

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
