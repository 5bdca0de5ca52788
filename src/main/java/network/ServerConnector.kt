package network

import android.content.Context
import android.location.Location
import config.ServerConfiguration
import tools.LocationHeaders
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

/**
 * Opens connections to the app's server with the app's headers.
 */
object ServerConnector {

    /** Sets up a request before it is sent, such as its method. */
    fun interface RequestConfigurator {
        @Throws(ProtocolException::class)
        fun configure(connection: HttpURLConnection)
    }

    /**
     * Returns a connection to [url] carrying the headers of [LocationHeaders], set up by
     * [configurator]; the caller sends the request by writing or reading it.
     */
    @Throws(IOException::class)
    fun open(context: Context, config: ServerConfiguration?, location: Location?, url: URL,
             configurator: RequestConfigurator?): HttpURLConnection {
        val connection = url.openConnection() as HttpURLConnection
        for ((name, value) in LocationHeaders.create(context, config, location, url)) {
            connection.setRequestProperty(name, value)
        }
        configurator?.configure(connection)
        return connection
    }
}
