/*
 * Robolectric tests that feed map links to the main activity, with a local stub server behind
 * them, and check the map that the map fragment sets up. Before each test the stub server starts,
 * and the activity is built and waited on until its start page's web view fragment is shown. open
 * hands a link URI to handleUri, waits for a new map fragment whose loading indicator is gone, and
 * then fetches the extended map asynchronously. Tests read markers, camera, style and the style
 * button from that map. They then follow marker or map taps back to a web view fragment and check
 * its URI argument.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.await;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.MainApplication;
import app.R;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.nio.file.Path;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.jallator.android.moapp2.webview.WebViewFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * Base URL of the stub server. Its port has to match AppTestSupport.PORT given to
     * StubServer.start, because map links and expected page URIs are built from this string.
     */
    private static final String SERVER = "http://127.0.0.1:8089/";

    private StubServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Serves the stub files straight from the source tree rather than from a copy, so these
        // tests must not write to them.
        server = StubServer.start(Path.of("stubs/server/www"), AppTestSupport.PORT);
        // setup() takes the activity through create, start and resume. The wait makes sure the
        // start page's web view fragment is in place, so open can tell when something replaces it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown() instanceof WebViewFragment);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The fragment in the content container, or null while none has been added.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Opens the URI as a tapped link does and returns the map once the fragment has set it up.
     */
    private GoogleMap open(String uri) throws Exception {
        // Remembered so that the wait below does not pass on the fragment already shown. A second
        // open of a map link would otherwise return the old map at once.
        Fragment before = shown();
        activity.handleUri(Uri.parse(uri));
        // Waiting for the view and for the loading indicator to be gone makes the assertions see
        // the map as set up after loading, not mid-way.
        await(() -> shown() != before && shown() instanceof MapFragment && shown().getView() != null
            && activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        // A one-element array lets the callback lambda store the map, since a lambda cannot assign
        // a local variable. The wait after it polls until the callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getExtendedMapAsync(ready -> map[0] = ready);
        await(() -> map[0] != null);
        return map[0];
    }

    private Uri shownPage() {
        // requireArguments throws if the shown fragment has no arguments, so this only suits
        // fragments opened with a URI.
        return shown().requireArguments().getParcelable(WebViewFragment.Companion.getUriArgKey());
    }

    @Test
    public void openMapDrawsConfigurationAndOpensTappedMarker() throws Exception {
        GoogleMap map = open("moapp://openmap?url=" + SERVER + "map.json");
        // The two markers, the first marker's title and the camera values all come from the served
        // map.json.
        assertEquals(2, map.getMarkers().size());
        assertEquals("Start", map.getMarkers().get(0).getTitle());
        CameraPosition camera = map.getCameraPosition();
        assertEquals(52.52, camera.target.latitude, 0);
        assertEquals(13.405, camera.target.longitude, 0);
        assertEquals(12, camera.zoom, 0);
        // In day mode no style is set; nightModeAppliesRawStyle expects one.
        assertNull(map.getMapStyle());
        // For a plain openmap link the style button stays hidden; only the waypoint flow shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.styleButton).getVisibility());

        // A reloaded configuration sets the map up again, in place of the first overlay
        Marker last = map.getMarkers().get(1);
        ((MainApplication) RuntimeEnvironment.getApplication()).getServerConfigurationRepository().reload();
        // The last marker is compared by identity. The count staying at 2 rather than growing to 4
        // shows that the reload replaced the first overlay instead of adding to it.
        await(() -> map.getMarkers().get(map.getMarkers().size() - 1) != last);
        assertEquals(2, map.getMarkers().size());

        // Invokes the listener directly, as a tap would; the assertions below expect the second
        // marker to link to page2.html.
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(1));
        await(() -> shown() instanceof WebViewFragment);
        assertEquals(Uri.parse(SERVER + "page2.html"), shownPage());
    }

    @Test
    public void markWaypointShowsStyleButtonAndMarksTappedPoint() throws Exception {
        // This location lets the second half check that, without a configuration, the camera goes
        // to 48.1 rather than to the configuration's 52.52.
        AppTestSupport.simulateLocation(activity, 48.1, 11.6);
        String waypoint = "moapp://markwaypoint?redirectURL=" + SERVER + "page2.html";

        // The configuration's camera comes before the user's location; the waypoint is posted,
        // then the redirect shown
        GoogleMap map = open(waypoint + "&mapconfigURL=" + SERVER + "map.json&markwaypointURL=" + SERVER + "waypoint");
        assertEquals(2, map.getMarkers().size());
        assertEquals(52.52, map.getCameraPosition().target.latitude, 0);
        Button button = activity.findViewById(R.id.styleButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) button.getBackground()).getColor());
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        // Each click steps the map type once, first to satellite and then to hybrid.
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // A map tap adds a third marker at the tapped point and posts it to the waypoint URL
        // before the redirect is shown.
        map.getOnMapClickListener().onMapClick(new LatLng(1.5, 2.5));
        assertEquals(3, map.getMarkers().size());
        await(() -> shown() instanceof WebViewFragment);
        // Comparing the body as a string makes key order and number format part of what is
        // checked, not just the values.
        assertEquals("{\"lat\":1.5,\"lng\":2.5}", new String(server.requestBody("/waypoint")));
        assertEquals(Uri.parse(SERVER + "page2.html"), shownPage());

        // Without a configuration: no overlay, the camera at the user's location; without a
        // waypoint URL the tap goes straight to the redirect
        map = open(waypoint);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(48.1, map.getCameraPosition().target.latitude, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.styleButton).getVisibility());
        map.getOnMapClickListener().onMapClick(new LatLng(1.5, 2.5));
        await(() -> shown() instanceof WebViewFragment);
        assertEquals(Uri.parse(SERVER + "page2.html"), shownPage());
    }

    @Test
    public void configurationThatDoesNotParseShowsMapWithoutOverlay() throws Exception {
        // Not JSON, and JSON that is no map configuration
        for (String file : new String[] { "index.html", "config.json" }) {
            // Each pass opens a fresh map fragment, because open waits for a fragment other than
            // the one shown before.
            GoogleMap map = open("moapp://openmap?url=" + SERVER + file);
            assertTrue(map.getMarkers().isEmpty());
            // When nothing could be parsed, the test expects no camera position at all rather than
            // a default one.
            assertNull(map.getCameraPosition());
        }
    }

    /**
     * The night qualifier makes the fragment apply a style; the check only looks for a stylers key
     * in its JSON. Coarse location is granted before open, so the my-location layer is expected to
     * be enabled.
     */
    @Test
    @Config(qualifiers = "night")
    public void nightModeAppliesRawStyle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GoogleMap map = open("moapp://openmap?url=" + SERVER + "map.json");
        assertTrue(map.getMapStyle().getJson().contains("\"stylers\""));
        assertTrue(map.isMyLocationEnabled());
    }
}
