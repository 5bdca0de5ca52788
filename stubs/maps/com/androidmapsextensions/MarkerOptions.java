// Stand-in for android-maps-extensions' MarkerOptions: only the members this app calls. Not the real library.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Describes a marker to add to a map.
 */
public class MarkerOptions {
    LatLng position;
    String title;
    Object data;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions data(Object data) {
        this.data = data;
        return this;
    }
}
