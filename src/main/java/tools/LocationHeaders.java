package tools;

import app.AppUtils;

import common.Preferences;

import config.ServerConfiguration;

import android.content.Context;
import android.location.Location;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jallator.android.moapp2.push.FcmMessagingService;

/**
 * The headers the app sends with each request to its server: the service id, the push token
 * and the user's location.
 */
public final class LocationHeaders {
    public static final String SERVICE_ID = "com.jallator.android.moapp2.SERVICE_ID";

    private LocationHeaders() {
    }

    /**
     * The location is sent only when it holds a fix (a time other than 0).
     */
    public static Map<String, String> create(Context context, ServerConfiguration config, Location location, URL url) {
        Map<String, String> headers = new HashMap<>();
        String serviceId = Preferences.getString(context, SERVICE_ID);
        headers.put("X-Moapp-Service-Id", serviceId != null ? serviceId : AppUtils.getMetaData(context, SERVICE_ID));
        String token = FcmMessagingService.getToken();
        if (token != null) {
            headers.put("X-Moapp-Device-Token", token);
        }
        if (location != null && location.getTime() != 0) {
            headers.put("X-Moapp-Latitude", String.valueOf(location.getLatitude()));
            headers.put("X-Moapp-Longitude", String.valueOf(location.getLongitude()));
        }
        return headers;
    }
}
