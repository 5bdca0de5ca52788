package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: a copy of the stand-in server's files, waiting for the app and a location
 * fix.
 */
public final class AppTestSupport {
    /** The port the app's manifest names. */
    public static final int PORT = 8089;

    private AppTestSupport() {
    }

    /**
     * Returns a copy of stubs/server/www that a test may change.
     */
    public static Path copyOfWww() throws IOException {
        Path root = Files.createTempDirectory("www");
        try (Stream<Path> files = Files.list(Path.of("stubs/server/www"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, root.resolve(file.getFileName()));
            }
        }
        return root;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Grants the fine location permission and gives the app a fix at the given place.
     */
    public static void simulateLocation(Context context, double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(1000);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
    }
}
