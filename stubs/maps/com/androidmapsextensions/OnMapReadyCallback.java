// Stand-in for android-maps-extensions' OnMapReadyCallback: only the members this app calls. Not the real library.
package com.androidmapsextensions;

/**
 * Receives the map once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
