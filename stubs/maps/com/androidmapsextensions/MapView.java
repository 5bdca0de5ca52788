// Stand-in for android-maps-extensions' MapView: an empty view holding a GoogleMap stand-in, no
// rendering. Not the real library.
package com.androidmapsextensions;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A map view; it draws nothing and keeps its map's state in memory.
 */
public class MapView extends FrameLayout {
    private static final String cameraKey = "MapView.camera";

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Restores the camera saved by {@link #onSaveInstanceState(Bundle)}, if any.
     */
    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(cameraKey);
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Saves the camera, if it was moved.
     */
    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        if (camera != null) {
            outState.putDoubleArray(cameraKey, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
        }
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /**
     * Hands the map to the callback from the main looper.
     */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
