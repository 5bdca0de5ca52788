package map

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.ralvanix.NavigationHost
import com.androidmapsextensions.GoogleMap
import com.androidmapsextensions.MapView
import com.androidmapsextensions.MarkerOptions
import com.google.android.gms.maps.model.LatLng
import config.ServerConfiguration
import java.net.URL
import network.BackgroundTask
import network.ServerConnector
import org.json.JSONObject

/**
 * Cycles the map type for the style button. A tap on the map marks a waypoint there, posts it to
 * the mode's waypoint URL, if any, and then opens the mode's redirect URL in the app.
 *
 * @param context       Context for posting the waypoint.
 * @param style         Server configuration for posting the waypoint.
 * @param host          Host that opens the redirect URL.
 * @param mapView       Map view.
 * @param mode          Waypoint mode.
 */
class StyleHelper(
    private val context: Context,
    private val style: ServerConfiguration,
    private val host: NavigationHost,
    mapView: MapView,
    private val mode: MarkWaypointMode) {

    companion object {
        // Map types in the order the style button cycles through them
        private val mapTypes = intArrayOf(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN)
    }

    // Map, set once ready
    private var map: GoogleMap? = null

    init {
        mapView.getExtendedMapAsync { map ->
            this.map = map
            map.setOnMapClickListener { markWaypoint(map, it) }
        }
    }

    /**
     * Switches the map to the next map type. Does nothing before the map is ready.
     */
    fun cycleStyle() {
        map?.let { it.mapType = mapTypes[(mapTypes.indexOf(it.mapType) + 1) % mapTypes.size] }
    }

    /**
     * Stops marking waypoints.
     */
    fun destroy() {
        map?.setOnMapClickListener(null)
        map = null
    }

    private fun markWaypoint(map: GoogleMap, position: LatLng) {
        map.addMarker(MarkerOptions().position(position))
        // The redirect follows a successful post; a failed post is logged by the task.
        mode.markWaypointUrl?.let { url ->
            WaypointTask(url, position).start(context, style, Handler(Looper.getMainLooper(),
                object : BackgroundTask.ResultCallback() {
                    override fun onResult(result: Any?) {
                        if (result != null) {
                            openRedirect()
                        }
                    }
                }))
        } ?: openRedirect()
    }

    private fun openRedirect() {
        host.handleUri(Uri.parse(mode.redirectUrl.toString()))
    }

    /**
     * Posts a waypoint as `{"lat", "lng"}`.
     */
    private class WaypointTask(private val url: URL, private val position: LatLng) :
        BackgroundTask() {

        override fun run(context: Context, config: ServerConfiguration): Any {
            val connection = ServerConnector.open(context, config, null, url) {
                it.requestMethod = "POST"
                it.doOutput = true
                it.setRequestProperty("Content-Type", "application/json")
            }
            try {
                connection.outputStream.use {
                    it.write(JSONObject().put("lat", position.latitude)
                        .put("lng", position.longitude).toString().toByteArray())
                }
                // Reading the response throws for an error status.
                connection.inputStream.close()
            } finally {
                connection.disconnect()
            }
            return position
        }
    }
}
