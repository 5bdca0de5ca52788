package map

import java.io.Serializable
import java.net.URL

/**
 * Map fragment mode with the style button, in which a tap on the map marks a waypoint.
 *
 * @param url               Map configuration URL, or null for a map without overlay.
 * @param markWaypointUrl   URL the marked waypoint is posted to, or null to post it nowhere.
 * @param redirectUrl       URL opened in the app once a waypoint is marked.
 */
class MarkWaypointMode(val url: URL?, val markWaypointUrl: URL?, val redirectUrl: URL) : Serializable
