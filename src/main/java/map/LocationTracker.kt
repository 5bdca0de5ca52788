package map

import android.location.Location
import com.androidmapsextensions.MapView
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

/**
 * Moves the map camera to the configuration's camera or, without one, to the user's location.
 *
 * @param mapConfig     Map configuration, null if none was loaded.
 * @param mapView       Map view.
 * @param location      User's location; a time of 0 means it has no fix.
 */
class LocationTracker(
    private val mapConfig: MapConfig?, private val mapView: MapView, private val location: Location?) {

    companion object {
        // Zoom level at the user's location
        private const val locationZoom = 15f
    }

    // Tracking flag
    private var started = false

    /**
     * Moves the camera once the map is ready, unless stopped before.
     */
    fun start() {
        started = true
        mapView.getExtendedMapAsync { map ->
            if (started) {
                cameraUpdate()?.let { map.moveCamera(it) }
            }
        }
    }

    /**
     * Stops tracking.
     */
    fun stop() {
        started = false
    }

    private fun cameraUpdate(): CameraUpdate? =
        mapConfig?.camera?.let { CameraUpdateFactory.newCameraPosition(it) }
            ?: location?.takeIf { it.time != 0L }?.let {
                CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), locationZoom)
            }
}
