// Stand-in for android-maps-extensions' Marker: only the members this app calls. Not the real library.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * A marker on a map, with the data object the app attached to it.
 */
public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public Object getData() {
        return options.data;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        map.markers.remove(this);
    }
}
