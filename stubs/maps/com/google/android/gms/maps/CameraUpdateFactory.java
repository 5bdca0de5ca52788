// Stand-in for Google Play services' CameraUpdateFactory: only the members this app calls. Not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Makes camera moves.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(LatLng position, float zoom) {
        return new CameraUpdate(new CameraPosition(position, zoom));
    }
}
