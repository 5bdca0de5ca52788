/*
 * Robolectric tests of the push messaging service: data messages become notifications, and new
 * tokens are posted to the server once a configuration exists. The stub server runs once for the
 * whole class. Each test gets a freshly created service, and the static token is cleared after it.
 * receive builds a RemoteMessage from key/value pairs, clears earlier notifications and returns
 * the first one posted. loadConfiguration initializes the application and polls until the server
 * configuration is present.
 */
package org.jallator.android.moapp2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import app.MainApplication;
import app.R;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;
import java.util.List;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.webview.WebViewFragment;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import state.ServerConfigState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    private static final String PAGE = "http://127.0.0.1:8089/page2.html";

    /**
     * Static, because the server is started once for the class and not for each test.
     */
    private static StubServer server;

    private FcmMessagingService service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(Path.of("stubs/server/www"), 8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void forgetToken() {
        // The token lives in a static on the service class, so without this it would carry over
        // into the next test.
        FcmMessagingService.setToken(null);
    }

    @Before
    public void createService() {
        service = Robolectric.buildService(FcmMessagingService.class).create().get();
    }

    /** Delivers a data message; returns the notification it posted, or null. */
    private Notification receive(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are read as key/value pairs; for example ("title", "News", "body", "Read
        // this") gives title=News and body=Read this. An odd count would throw on the last key.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // Cleared first, so that the first posted notification belongs to this message and not to
        // an earlier one.
        notificationManager().cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private NotificationManager notificationManager() {
        return service.getSystemService(NotificationManager.class);
    }

    private static int largeIconColor(Notification notification) {
        // Reads the top-left pixel of the large icon bitmap, so tests can tell the served image
        // from the bundled icon by color.
        return notification.getLargeIcon().getBitmap().getPixel(0, 0);
    }

    /** Loads the configuration from the server as the app does, and waits for it. */
    private void loadConfiguration() throws InterruptedException {
        MainApplication application = (MainApplication) service.getApplication();
        application.initialize();
        ServerConfigState config = application.getServerConfigurationRepository().getServerConfig();
        // Polls up to 100 times at 50 ms, so for about five seconds at most. On timeout it returns
        // quietly and the later assertions fail instead.
        for (int i = 0; i < 100 && config.getValue() == null; i++) {
            Thread.sleep(50);
        }
    }

    /** The device token of the last POST to /token, or null. */
    private static String sentToken() {
        // Null when no request to /token was recorded, or when that request had no token header.
        List<String> token = server.requestHeaders("/token") == null ? null
            : server.requestHeaders("/token").get("X-moapp-device-token");
        return token == null ? null : token.get(0);
    }

    @Test
    public void dataMessageNotificationOpensThePage() {
        Notification notification = receive("title", "News", "body", "Read this",
            "openurl", PAGE, "img", "http://127.0.0.1:8089/icon.png");

        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read this", notification.extras.getString(Notification.EXTRA_TEXT));
        // The image at the img URL becomes the large icon.
        assertEquals(Color.rgb(0x2e, 0x7d, 0x32), largeIconColor(notification));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse(PAGE), intent.getData());

        // Launching with the content intent and idling the main looper should show the page the
        // message named.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager()
            .findFragmentById(R.id.content);
        assertEquals(Uri.parse(PAGE), fragment.getUri());
    }

    @Test
    public void incompleteMessages() throws Exception {
        // A message without a body posts nothing.
        assertEquals(null, receive("title", "News", "openurl", PAGE));

        // the app's title, then the configuration's; a bad image gives the bundled icon
        Notification notification = receive("body", "Text", "img", "http://127.0.0.1:8089/none.png");
        assertEquals("MoApp", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Color.rgb(33, 150, 243), largeIconColor(notification));
        // Without openurl the notification has no content intent.
        assertEquals(null, notification.contentIntent);
        loadConfiguration();
        notification = receive("body", "Text");
        assertEquals("MoApp Demo", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenIsSentOnceAConfigurationWasLoaded() throws Exception {
        service.onNewToken("token-1");
        assertEquals("token-1", FcmMessagingService.getToken());
        // Before any configuration was loaded, the token is kept but not sent.
        assertNotEquals("token-1", sentToken());

        loadConfiguration();
        service.onNewToken("token-2");
        assertEquals("token-2", sentToken());

        // Points the token URL in the application metadata at a path the stub server does not
        // serve. The service is expected to log the 404 status under its class name.
        shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName())
            .applicationInfo.metaData.putString("com.jallator.android.moapp2.TOKEN_URL",
                "http://127.0.0.1:8089/none");
        service.onNewToken("token-3");
        assertTrue(ShadowLog.getLogsForTag(FcmMessagingService.class.getName()).stream()
            .anyMatch(log -> log.msg.equals("FCM token could not be sent: 404")));
    }
}
