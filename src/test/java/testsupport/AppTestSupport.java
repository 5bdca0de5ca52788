package testsupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: a copy of the stand-in server's files and waiting for the app.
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
}
