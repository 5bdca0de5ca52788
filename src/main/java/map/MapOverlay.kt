package map

import android.content.Context
import android.net.Uri
import app.ralvanix.NavigationHost
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.MapView
import com.androidmapsextensions.Marker
import com.androidmapsextensions.MarkerOptions
import config.ServerConfiguration
import java.net.URL

/**
 * Draws a map configuration's markers on the map. A tapped marker's URL is opened through the
 * host.
 *
 * @param context       Context, not needed by the overlay.
 * @param style         Server configuration, not needed by the overlay.
 * @param host          Host that opens the marker URLs.
 * @param mapConfig     Map configuration to draw.
 * @param mapView       Map view.
 */
class MapOverlay(
    context: Context,
    style: ServerConfiguration,
    private val host: NavigationHost,
    mapConfig: MapConfig,
    mapView: MapView) {

    // Markers added to the map
    private val markers = mutableListOf<Marker>()

    // Map, set once ready
    private var map: GoogleMap? = null

    init {
        mapView.getExtendedMapAsync { map ->
            this.map = map
            mapConfig.markers.forEach {
                markers.add(map.addMarker(
                    MarkerOptions().position(it.position).title(it.title).data(it.url)))
            }
            // Markers without a URL, such as waypoints, keep the default behaviour.
            map.setOnMarkerClickListener { marker ->
                (marker.data as? URL)?.let { host.handleUri(Uri.parse(it.toString())) } != null
            }
        }
    }

    /**
     * Takes the markers and the tap listener off the map.
     */
    fun release() {
        markers.forEach { it.remove() }
        markers.clear()
        map?.setOnMarkerClickListener(null)
        map = null
    }
}
