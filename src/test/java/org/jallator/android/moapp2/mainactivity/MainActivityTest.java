/*
 * Robolectric tests of the main activity's web view flow, with a stub server that serves a
 * per-test copy of the stub files so tests may edit the configuration. launch builds the activity
 * with an optional intent and waits until the web view fragment has loaded a URL. shown, webView
 * and client reach into that fragment and its shadow web view. Tests call the web view client and
 * the JavaScript bridge directly, as the web view or page script would. The tests cover the start
 * page's headers, view intents, meta tag replies, load errors, link taps, location permission
 * answers and the settings list.
 */
package org.jallator.android.moapp2.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.R;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jallator.android.moapp2.push.FcmMessagingService;
import org.jallator.android.moapp2.webview.MetaTagUtils;
import org.jallator.android.moapp2.webview.WebViewFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "http://127.0.0.1:8089/index.html";

    private Path www;
    private StubServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // A fresh copy for each test, so that files rewritten by metaTagsApply do not leak into
        // other tests or into the source tree.
        www = AppTestSupport.copyOfWww();
        server = StubServer.start(www, AppTestSupport.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity launch(Intent intent) throws Exception {
        // A null intent launches the default start page. The wait needs both the fragment's view
        // and a recorded loadUrl call, so callers can read the loaded URL and headers at once.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null);
        return activity;
    }

    private WebViewFragment shown() {
        // Null until a fragment is added. The cast assumes the content container holds a web view
        // fragment.
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private WebView webView() {
        WebViewFragment fragment = shown();
        // Returns null instead of throwing while the fragment or its view is missing, so await
        // conditions can poll it safely across fragment replacements.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.webView);
    }

    private WebViewClient client() {
        // The client the fragment installed on its web view, taken from the shadow so tests can
        // invoke its callbacks by hand.
        return shadowOf(webView()).getWebViewClient();
    }

    @Test
    public void showsStartPageWithHeaders() throws Exception {
        launch(null);
        assertEquals(START, shadowOf(webView()).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView()).getLastAdditionalHttpHeaders();
        assertEquals("default", headers.get("X-Moapp-Service-Id"));
        // No location is known at launch, so the latitude header is absent.
        // grantedLocationPermissionReloadsPage checks it once a location exists.
        assertNull(headers.get("X-Moapp-Latitude"));
        // The title comes from the served config.json.
        assertEquals("MoApp Demo", activity.getTitle());
    }

    @Test
    public void viewIntentOpensItsUrl() throws Exception {
        // The VIEW intent's data is loaded in place of the start page.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/page2.html")));
        assertEquals("http://127.0.0.1:8089/page2.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void metaTagsApply() throws Exception {
        launch(null);
        // The object the fragment registered under this JavaScript interface name. Its get method
        // is then called by reflection, just as page script would call it.
        Object bridge = shadowOf(webView()).getJavascriptInterface("HWS_INJECT");
        Method get = MetaTagUtils.JavaScriptInterface.class.getMethod("get", String.class, String.class);
        // A reply that nothing asked for is dropped
        get.invoke(bridge, "moapp-local-data", "stray");
        // Starting a page load opens a round of expected replies. The local data checked later is
        // therefore the second reply, not the stray one.
        client().onPageFinished(webView(), START);
        // Each reply reaches its own tag's handler, in whatever order they come
        String navItems = android.util.Base64.encodeToString(
            "[{\"title\":\"Tagged\",\"url\":\"http://127.0.0.1:8089/page2.html\"}]".getBytes(), 0);
        // The token is set before the reset reply, because the POST to /token carries it in a
        // header. It is cleared afterwards so that it does not reach other tests.
        FcmMessagingService.setToken("current");
        get.invoke(bridge, "moapp-overwrite-nav-items", navItems);
        get.invoke(bridge, "moapp-pulltorefresh", "1");
        get.invoke(bridge, "moapp-reset-former-device-tokens", "1");
        get.invoke(bridge, "moapp-local-data", "stored");
        get.invoke(bridge, "moapp-config-last-change", "1");
        // Waits for the reset header as well, so the request read below is the one the reset reply
        // triggered.
        await(() -> server.requestHeaders("/token") != null
            && server.requestHeaders("/token").containsKey("X-Moapp-Reset-Former-Tokens"));
        FcmMessagingService.setToken(null);
        assertEquals("current", server.requestHeaders("/token").get("X-Moapp-Device-Token").get(0));
        LinearLayout navBar = activity.findViewById(R.id.nav_bar);
        await(() -> "Tagged".contentEquals(((Button) navBar.getChildAt(1)).getText()));
        // The bar ends up with two children, with the tagged item at index 1.
        assertEquals(2, navBar.getChildCount());
        // The pull-to-refresh reply of 1 enables the swipe layout that wraps the web view.
        assertTrue(((SwipeRefreshLayout) webView().getParent()).isEnabled());
        // Local data is stored under its tag name in the preferences file named by the fragment's
        // preferences key.
        assertEquals("stored", activity.getSharedPreferences(WebViewFragment.Companion.getPreferencesArgKey(),
            Context.MODE_PRIVATE).getString("moapp-local-data", null));
        // The poll interval of one second brings the changed configuration
        Path config = www.resolve("config.json");
        // Only the title text is replaced, so the file still parses as a configuration.
        Files.writeString(config, Files.readString(config).replace("MoApp Demo", "Changed"));
        await(() -> "Changed".contentEquals(activity.getTitle()));
        // A last change that is no number is ignored; nav items that are no Base64 clear the
        // page's nav items
        client().onPageFinished(webView(), START);
        get.invoke(bridge, "moapp-config-last-change", "gestern");
        get.invoke(bridge, "moapp-overwrite-nav-items", "x");
        // The count falls from two to one once the bad nav items clear the tagged item.
        await(() -> navBar.getChildCount() == 1);
    }

    @Test
    public void failingMainFrameShowsNoNetworkPage() throws Exception {
        launch(null);
        // Reported as an error on the main frame, since request() always says the request is for
        // the main frame.
        client().onReceivedError(webView(), request(Uri.parse(START)), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "refused";
            }
        });
        // The fragment swaps the failed page for the bundled no-network asset.
        assertEquals("file:///android_asset/no_network.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void tappedLinksGoThroughUriActionHandler() throws Exception {
        launch(null);
        // The hit test result marks the navigation as a tapped anchor. It is set again before the
        // second call, because webView() may return a different view once the first link has
        // opened.
        WebView.HitTestResult hit = new WebView.HitTestResult();
        hit.setType(WebView.HitTestResult.SRC_ANCHOR_TYPE);
        shadowOf(webView()).setHitTestResult(hit);
        // An openwebview link carries its target URL-encoded in the url parameter.
        client().shouldOverrideUrlLoading(webView(), request(Uri.parse("moapp://openwebview?url=http%3A%2F%2F127.0.0.1%3A8089%2Fpage2.html")));
        await(() -> webView() != null && "http://127.0.0.1:8089/page2.html".equals(shadowOf(webView()).getLastLoadedUrl()));
        shadowOf(webView()).setHitTestResult(hit);
        // A mailto link is not loaded in the web view; it is handed to another activity, which
        // shows up as the next started activity.
        client().shouldOverrideUrlLoading(webView(), request(Uri.parse("mailto:info@example.org")));
        assertEquals(Uri.parse("mailto:info@example.org"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void grantedLocationPermissionReloadsPage() throws Exception {
        launch(null);
        // An unchanged answer does not reload
        webView().loadUrl("about:blank");
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        await(() -> true);
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());

        // Asked again on the next load; the grant reloads the page with the location
        activity.clearPendingRequest();
        activity.reload(WebViewFragment.ReloadType.TabReload);
        // The location is set before the grant, so the reload's latitude header carries 52.5.
        AppTestSupport.simulateLocation(activity, 52.5, 13.4);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        await(() -> START.equals(shadowOf(webView()).getLastLoadedUrl()));
        assertEquals("52.5", shadowOf(webView()).getLastAdditionalHttpHeaders().get("X-Moapp-Latitude"));
    }

    private void answerPermissionRequest(int grant) {
        // Answers the last recorded request with a grant for the first permission and a denial for
        // the second, so the request is expected to name two permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { grant, PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void settingsListShowsSectionsEntriesAndIcons() throws Exception {
        launch(null);
        ListView list = activity.findViewById(R.id.settings_list);
        // Opening the menu fills the settings list.
        activity.findViewById(R.id.menu_button).performClick();
        // Two sections with three entries, and the disclaimer
        assertEquals(6, list.getAdapter().getCount());
        // Icons load asynchronously, so the wait polls until the drawable is set.
        View row = list.getAdapter().getView(1, null, list);
        ImageView icon = row.findViewById(android.R.id.icon);
        await(() -> icon.getDrawable() != null);
        // Recycled for the next entry, the row drops the icon until that entry's own arrives
        list.getAdapter().getView(2, row, list);
        assertNull(icon.getDrawable());
        await(() -> icon.getDrawable() != null);
        // The item at position 2 is expected to open page2.html.
        shadowOf(list).performItemClick(2);
        await(() -> webView() != null && "http://127.0.0.1:8089/page2.html".equals(shadowOf(webView()).getLastLoadedUrl()));
    }

    private static WebResourceRequest request(Uri uri) {
        // A minimal request for calling the client's callbacks directly: always the main frame,
        // with a gesture, GET and no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
