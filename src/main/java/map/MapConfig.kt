package map

import android.content.Context
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import java.net.URL
import org.json.JSONObject
import uriaction.CustomUriAction

/**
 * Map configuration loaded from a map mode's URL, in the format
 * `{"camera": {"lat", "lng", "zoom"}, "markers": [{"title", "lat", "lng", "url"}]}`. The camera is
 * optional; a marker's absolute URL is opened when the marker is tapped.
 *
 * @param context           Context, not needed by this format.
 * @param json              Configuration JSON.
 * @param customUriAction   Action that opened the map, not needed by this format.
 * @throws java.net.MalformedURLException   If a marker URL is malformed.
 * @throws org.json.JSONException           If a value is missing or of the wrong type.
 */
class MapConfig(context: Context, json: JSONObject, customUriAction: CustomUriAction) {

    /**
     * A marker drawn on the map.
     */
    class Marker(val title: String, val position: LatLng, val url: URL)

    // Camera to start with, null to start at the user's location
    val camera: CameraPosition? = json.optJSONObject("camera")?.let {
        CameraPosition(LatLng(it.getDouble("lat"), it.getDouble("lng")), it.getDouble("zoom").toFloat())
    }

    val markers: List<Marker> = json.getJSONArray("markers").let { markers ->
        (0 until markers.length()).map { index ->
            markers.getJSONObject(index).let {
                Marker(it.getString("title"), LatLng(it.getDouble("lat"), it.getDouble("lng")),
                    URL(it.getString("url")))
            }
        }
    }
}
