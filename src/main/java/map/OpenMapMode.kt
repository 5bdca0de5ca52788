package map

import java.io.Serializable
import java.net.URL

/**
 * Map fragment mode that shows the map configuration loaded from a URL.
 *
 * @param url   Map configuration URL.
 */
class OpenMapMode(val url: URL) : Serializable
