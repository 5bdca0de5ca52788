// Stand-in for Google Play services' CameraPosition: only the members this app calls. Not the real library.
package com.google.android.gms.maps.model;

/**
 * The point a map camera looks at and its zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
