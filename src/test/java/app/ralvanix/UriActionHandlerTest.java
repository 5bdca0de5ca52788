/*
 * Drives UriActionHandler end to end through MainActivity: each test taps moapp links with
 * handleUri against the stub server and checks, through Robolectric shadows, the shown fragment,
 * the started intents, the download requests, the stored preferences and the bodies the server
 * received. The server is shared by the whole class, while each test gets a fresh activity with
 * location granted and waits for the start page. Helpers idle the main looper after each link and
 * wait for activity starts that come from worker threads.
 */
package app.ralvanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.service.chooser.ChooserAction;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.R;

import common.Preferences;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import map.MapFragment;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.webview.WebViewFragment;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class UriActionHandlerTest {
    /**
     * The files the links point to are served by the server that startServer starts.
     */
    private static final String HOST = "http://127.0.0.1:8089/";
    private static final String PAGE = HOST + "page2.html";
    private static final String FILE = HOST + "report.pdf";

    private static StubServer server;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(Path.of("stubs/server/www"), AppTestSupport.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startActivity() throws Exception {
        // Pages ask for the location permission otherwise
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The start page shows once the activity has the configuration that links need
        await(() -> content() != null);
        // Runs the work the start page posted, so each test begins with a settled main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Lets worker threads run, then idles the main looper. */
    private static void idle(long millis) {
        try {
            // Gives worker threads, such as downloads and uploads, time to finish before the main
            // looper is idled.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A tapped link. */
    private void open(String uri) {
        activity.handleUri(Uri.parse(uri));
        // The link's fragment transaction is applied only when the looper runs, so content() sees
        // the new page only after this.
        ShadowLooper.idleMainLooper();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private boolean showsPage(String uri) {
        // The whole URI string must match, so PAGE with ?appreload=true appended does not count.
        return content() instanceof WebViewFragment && ((WebViewFragment) content()).getUri().toString().equals(uri);
    }

    private Intent started() throws Exception {
        // Some actions start their activity only after a download on another thread;
        // getNextStartedActivity also removes the intent, so the next call sees the one that
        // follows.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void installApp(Intent handled, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example";
        info.activityInfo.name = "com.example." + name;
        // Makes the package manager resolve the intent, so actions that look for a handling app
        // find one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(handled, info);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @Test
    public void opensPagesInAppOrOutside() throws Exception {
        // Without a mode the page opens in the app, and reload loads it again with appreload=true
        // appended.
        open("moapp://openwebview?url=" + PAGE);
        assertTrue(showsPage(PAGE));
        WebView webView = content().requireView().findViewById(R.id.webView);
        await(() -> PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
        open("moapp://reload");
        await(() -> (PAGE + "?appreload=true").equals(shadowOf(webView).getLastLoadedUrl()));
        // A plain http link is shown in the app as well.
        open(HOST + "index.html");
        assertTrue(showsPage(HOST + "index.html"));

        open("moapp://openwebview?mode=external&url=" + PAGE);
        Intent external = started();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(PAGE, external.getDataString());
        open("moapp://openwebview?mode=standalone&url=" + PAGE);
        Intent standalone = started();
        assertEquals(MainActivity.class.getName(), standalone.getComponent().getClassName());
        assertEquals(PAGE, standalone.getDataString());
        // A mailto link, an unknown action and a moapp URI with no action are each handed to
        // another app with the URI unchanged.
        for (String other : new String[] {"mailto:info@example.org", "moapp://unknown?x=1", "moapp://"}) {
            open(other);
            assertEquals(other, started().getDataString());
        }
    }

    @Test
    public void showsMaps() {
        open("moapp://openmap?url=" + HOST + "map.json");
        assertTrue(content() instanceof MapFragment);
        open("moapp://markwaypoint?redirectURL=" + PAGE + "&markwaypointURL=" + HOST + "waypoint");
        assertTrue(content() instanceof MapFragment);
    }

    @Test
    public void uploadsPickedImageAcrossRecreationAndPause() throws Exception {
        // The server must receive exactly these bytes, with the type that the provider reports.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // The provider serves only to report image/png for the picked URI, which becomes the
        // upload's Content-Type; the bytes come from the registered input stream.
        ShadowContentResolver.registerProviderInternal("images", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return "image/png"; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri image = Uri.parse("content://images/1");
        shadowOf(activity.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));

        open("moapp://uploadimage?uploadURL=" + HOST + "upload&redirectURL=" + PAGE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picker covers the app, which is recreated meanwhile; the result arrives before resume
        controller.recreate();
        activity = controller.get();
        controller.pause();
        // Delivered to the new activity while it is paused: the upload is made at once, but the
        // redirect to PAGE waits until resume.
        activity.getActivityResultRegistry().dispatchResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        await(() -> server.requestBody("/upload") != null);
        idle(300);
        assertFalse(showsPage(PAGE));
        controller.resume();
        await(() -> showsPage(PAGE));
        assertArrayEquals(png, server.requestBody("/upload"));
        assertEquals("image/png", server.requestHeaders("/upload").get("Content-Type").get(0));
    }

    @Test
    public void handsMediaDownloadsAndSharingToOtherApps() throws Exception {
        String media = HOST + "clip.mp4";
        open("moapp://playmedia?mime_type=video/mp4&url=" + media);
        // With no app that plays the clip, playmedia starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        installApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(media), "video/mp4"), "Player");
        open("moapp://playmedia?mime_type=video/mp4&url=" + media);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.example.Player", play.getComponent().getClassName());
        assertEquals(media, play.getDataString());

        open("moapp://downloadfile?filename=report.pdf&url=" + FILE);
        // The request is queued from another thread, so the count is polled; its title is the
        // filename and it goes to the Download directory.
        await(() -> downloads().getRequestCount() == 1);
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(FILE, shadowOf(request).getUri().toString());
        assertEquals("report.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));

        open("moapp://share?url=" + FILE);
        // Without a filename the chooser offers one custom action, with a filename two, checked
        // here in order with their labels and URLs.
        assertEquals(1, shareActions().length);
        open("moapp://share?filename=report.pdf&url=" + FILE);
        ChooserAction[] actions = shareActions();
        assertEquals("In App anzeigen", actions[0].getLabel());
        assertEquals(FILE, shadowOf(actions[0].getAction()).getSavedIntent().getDataString());
        assertEquals("Herunterladen", actions[1].getLabel());
        assertEquals(FILE, shadowOf(actions[1].getAction()).getSavedIntent().getDataString());
    }

    private ChooserAction[] shareActions() throws Exception {
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(FILE, send.getStringExtra(Intent.EXTRA_TEXT));
        return chooser.getParcelableArrayExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS, ChooserAction.class);
    }

    @Test
    public void insertsContactsAndEventsFromServer() throws Exception {
        // The started intent has the shape ContactIntents builds from the downloaded contact JSON.
        open("moapp://addaddress?url=" + HOST + "contact.json");
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, contact.getType());
        assertEquals("Erika Mustermann", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        open("moapp://addevent?url=" + HOST + "event.json");
        Intent event = started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Stadtfest", event.getStringExtra(CalendarContract.Events.TITLE));
        // The calendar's month argument is zero-based, and like EventIntents it works in the
        // default time zone, so both give the same millisecond value.
        assertEquals(new GregorianCalendar(2025, 5, 21, 14, 0).getTimeInMillis(),
            event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void switchesConfigAndScansCodes() throws Exception {
        // Both values land in Preferences under the keys that LocationHeaders and
        // ServerConfigurationRepository read.
        open("moapp://switchconfig?service_id=city2&tabsettings_url=" + HOST + "config.json");
        assertEquals("city2", Preferences.getString(activity, "com.jallator.android.moapp2.SERVICE_ID"));
        assertEquals(HOST + "config.json", Preferences.getString(activity, "com.jallator.android.moapp2.TABSETTINGS_URL"));

        open("moapp://openreader");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // Pausing before the result and resuming after it is what happens when a scanner covers
        // the app; the scanned URL is then shown in the app.
        controller.pause();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", PAGE));
        controller.resume();
        await(() -> showsPage(PAGE));

        // No scanner: the market page
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
        installApp(market, "Store");
        open("moapp://openreader");
        assertEquals(market.getData(), started().getData());
    }

    @Test
    public void missingParametersLeaveActionsUndone() {
        Fragment shown = content();
        // Each link lacks a parameter its action needs; for example, switchconfig without
        // tabsettings_url must leave the service id unset.
        for (String uri : new String[] {"openwebview", "openmap", "markwaypoint?mapconfigURL=" + HOST,
                "uploadimage?uploadURL=" + HOST + "upload", "playmedia?url=" + FILE, "downloadfile?url=" + FILE,
                "share?filename=a", "addaddress", "addevent", "switchconfig?service_id=x"}) {
            open("moapp://" + uri);
        }
        // Waits for any background download to end before checking that nothing happened.
        idle(300);
        assertSame(shown, content());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, downloads().getRequestCount());
        assertNull(Preferences.getString(activity, "com.jallator.android.moapp2.SERVICE_ID"));
    }
}
