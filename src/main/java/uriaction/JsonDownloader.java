/*
 * Fetches a single JSON object as a BackgroundTask: download creates the task with the location
 * and URL and hands it to start with the context, configuration and handler. run performs the
 * request, and Callback turns the untyped result into the onJsonLoaded call.
 */
package uriaction;

import config.ServerConfiguration;

import network.BackgroundTask;
import network.ServerConnector;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Downloads a JSON object from the app's server.
 */
public class JsonDownloader extends BackgroundTask {
    private final Location location;
    private final URL url;

    private JsonDownloader(Location location, URL url) {
        this.location = location;
        this.url = url;
    }

    /**
     * The handler's {@link Callback} receives the object, or null when loading or parsing failed.
     */
    public static void download(Context context, ServerConfiguration config, Location location, URL url, Handler handler) {
        new JsonDownloader(location, url).start(context, config, handler);
    }

    @Override
    protected Object run(Context context, ServerConfiguration config) throws Exception {
        // The location and configuration go to ServerConnector along with the request.
        HttpURLConnection connection = ServerConnector.INSTANCE.open(context, config, location, url, null);
        try (InputStream in = connection.getInputStream()) {
            // The body is read whole and decoded as UTF-8 whatever charset the response declares;
            // text that is not a JSON object makes run throw JSONException.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on failure, so no connection is left open.
            connection.disconnect();
        }
    }

    public abstract static class Callback extends BackgroundTask.ResultCallback {
        public abstract void onJsonLoaded(JSONObject json);

        @Override
        public final void onResult(Object result) {
            onJsonLoaded((JSONObject) result);
        }
    }
}
