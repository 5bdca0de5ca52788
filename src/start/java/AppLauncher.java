/*
 * Starts the stub server on the test port, builds and sets up MainActivity, and waits until the
 * content's web view has loaded a page. It then prints the title, the loaded URL with its extra
 * headers, each nav button and each settings row. The server is stopped in finally, whether the
 * run passes or fails.
 */
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.R;

import config.TabMenuEntry;
import config.TabMenuSection;

import java.nio.file.Path;

import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import testsupport.AppTestSupport;

/**
 * The start: runs the stand-in server and launches MainActivity under Robolectric as Android
 * would, then prints what the screen holds. `mvn -B test -Dtest=AppLauncher`
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Path.of("stubs/server/www"), AppTestSupport.PORT);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View content = activity.findViewById(R.id.content);
            // The configuration loads in the background, so the web view and its first URL appear
            // only later; await polls until both are there.
            AppTestSupport.await(() -> {
                WebView webView = content.findViewById(R.id.webView);
                return webView != null && shadowOf(webView).getLastLoadedUrl() != null;
            });
            WebView webView = content.findViewById(R.id.webView);
            System.out.println("== " + activity.getTitle());
            System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Headers: " + shadowOf(webView).getLastAdditionalHttpHeaders());
            LinearLayout navBar = activity.findViewById(R.id.nav_bar);
            // Starts at 1 because child 0 of the nav bar comes from the layout and
            // setServerConfiguration adds the buttons after it.
            for (int i = 1; i < navBar.getChildCount(); i++) {
                System.out.println("Nav item: " + ((Button) navBar.getChildAt(i)).getText());
            }
            ListAdapter settings = ((ListView) activity.findViewById(R.id.settings_list)).getAdapter();
            for (int i = 0; i < settings.getCount(); i++) {
                Object item = settings.getItem(i);
                // Rows are section titles, entries with their URL, or anything else, which is
                // printed as the settings disclaimer.
                System.out.println(item instanceof TabMenuSection ? "Section: " + ((TabMenuSection) item).getTitle()
                    : item instanceof TabMenuEntry ? "  Entry: " + ((TabMenuEntry) item).title + " -> " + ((TabMenuEntry) item).url
                    : "  (" + activity.getString(R.string.settings_disclaimer) + ")");
            }
        } finally {
            server.stop();
        }
    }
}
