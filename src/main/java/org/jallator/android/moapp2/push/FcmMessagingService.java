/*
 * Turns push data messages into system notifications and reports the device's messaging token to a
 * server. onMessageReceived converts the data map into a JSONObject and reads a title, a body, an
 * optional "openurl" that becomes the tap target and an optional "img" large icon. When the title
 * is missing, the app title from the stored configuration is used instead, and a message with an
 * empty or missing body posts nothing. Notifications go to the "channel_general" channel, which
 * createNotificationChannel must have created on Android 8 and later. onNewToken keeps the token
 * in a static field and POSTs to the URL taken from the TOKEN_URL manifest metadata.
 */
package org.jallator.android.moapp2.push;

import app.AppUtils;
import app.R;

import config.ServerConfiguration;

import network.ServerConnector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String logTag = FcmMessagingService.class.getName();

    /**
     * Static, so getToken returns the last token to any caller in the process; it is null until
     * setToken runs.
     */
    private static String fcmToken;

    /**
     * A missing openurl gives the empty string, which new URL rejects, so the result is null and
     * the notification gets no tap target. Round-tripping through URL also rejects strings without
     * a known protocol.
     */
    private static Uri parseOpenUrl(JSONObject message) {
        String result = message.optString("openurl", "");
        try {
            result = new URL(result).toExternalForm();
            return Uri.parse(result);
        } catch (MalformedURLException e) {
            Log.e(logTag, "Invalid openurl URL " + result);
            return null;
        }
    }

    /**
     * Runs the request on the calling thread. It returns without contacting the server when the
     * metadata URL is missing or invalid, or when settings are null, such as when the
     * configuration could not be loaded.
     */
    public static void sendTokenToServer(Context context, ServerConfiguration settings) {
        URL url = null;
        try {
            url = new URL(AppUtils.getMetaData(context,"com.jallator.android.moapp2.TOKEN_URL"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url == null || settings == null) {
            return;
        }

        HttpURLConnection c = null;
        try {
            c = ServerConnector.INSTANCE.open(context, settings,
                null, url,
                new ServerConnector.RequestConfigurator() {
                    @Override
                    public void configure(HttpURLConnection connection)
                            throws ProtocolException {
                        connection.setRequestMethod("POST");
                    }
                }
            );

            // Both 200 and 201 count as success; any other status is only logged, and I/O failures
            // are printed rather than thrown.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK &&
                    c.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                Log.e(logTag, "FCM token could not be sent: " + c.getResponseCode());
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public static void setToken(String token) {
        fcmToken = token;
    }

    private void showNotification(Context context, String title, String message, Bitmap icon, PendingIntent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(logTag, "NotificationManager not available");
            return;
        }

        Notification notification;

        NotificationCompat.Builder builder;
        // The channel id must match the one in createNotificationChannel; older versions use the
        // builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "channel_general");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder
            .setContentIntent(intent)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(icon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(message)
            )
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notification = builder.build();

        // The id is the current time truncated to an int, so notifications posted at different
        // milliseconds get distinct ids and stack instead of replacing each other.
        notificationManager.notify((int)System.currentTimeMillis(), notification);
    }

    /**
     * Creates the channel the notifications are posted to. Only Android 8 and later know channels.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_general",
                context.getString(R.string.channel_general_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static PendingIntent createContentIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setData(uri);

        // Intents that differ only in their data URI count as different, so each distinct open URL
        // gets its own PendingIntent under request code 0, while a repeated URL updates the
        // existing one.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Downloads synchronously on the calling thread. A missing "img" key, an invalid URL or a
     * failed download all fall back to the bundled large icon.
     */
    private static Bitmap loadNotificationImage(JSONObject message, Resources resources) {
        try {
            String imageUrl = message.getString("img");
            try (InputStream in = new URL(imageUrl).openConnection().getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (JSONException e) {
            // No image given; fall back to the default icon
        } catch (MalformedURLException e) {
            Log.e(logTag, "Invalid notification image url", e);
        } catch (IOException e) {
            Log.e(logTag, "Could not download notification image", e);
        }
        return BitmapFactory.decodeResource(resources, R.drawable.ic_notification_large);
    }

    /**
     * Returns null when "body" is missing, which makes onMessageReceived skip the notification.
     */
    private static String getBody(JSONObject message) {
        String body = null;
        try {
            body = message.getString("body");
        } catch (JSONException e) {
            Log.e(logTag, "Could not get notification body", e);
        }
        return body;
    }

    /**
     * The last configuration the app loaded, or null when it cannot be loaded.
     */
    private static ServerConfiguration loadSettings(Context context) {
        ServerConfiguration settings = null;
        try {
            settings = ServerConfiguration.load(context);
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return settings;
    }

    private static String getTitle(Context context, JSONObject message) {
        // The fallback argument is evaluated first, so the configuration is loaded from storage
        // for every message, even when a title is present.
        return message.optString("title", AppUtils.getAppTitle(context, loadSettings(context)));
    }

    public static String getToken() {
        return fcmToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with an empty data map are ignored.
        if (remoteMessage.getData().size() > 0) {
            // Every value in the data map is a string, so all keys below are read as strings.
            JSONObject message = new JSONObject(remoteMessage.getData());

            final String title = getTitle(this, message);
            final String body = getBody(message);

            final Uri openUrl = parseOpenUrl(message);
            Bitmap icon = loadNotificationImage(message, getResources());

            if (!TextUtils.isEmpty(body)) {
                showNotification(
                    this, title, body, icon,
                    openUrl == null ? null : createContentIntent(this, openUrl));
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        setToken(token);
        // When loadSettings returns null, sendTokenToServer ends early and the token is kept only
        // in memory.
        sendTokenToServer(this, loadSettings(this));
    }
}
