/*
 * Robolectric tests of the view model that exposes the server configuration as observable state.
 * They check that it emits the loaded configuration, picks up changes by polling, and keeps its
 * last value when a later load fails. Before each test a per-test copy of the stub files is
 * served, and a headless fragment is added to a bare activity to provide the view model store. The
 * test then waits for the first configuration. setPollInterval drives polling, and it is set to 0
 * after each test before the server stops.
 */
package org.jallator.android.moapp2.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static testsupport.AppTestSupport.await;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.MainApplication;
import common.Preferences;
import config.ServerConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import repository.ServerConfigurationRepository;

import stubserver.StubServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigViewModelTest {
    private Path www;
    private StubServer server;
    private ServerConfigViewModel viewModel;

    @Before
    public void createViewModel() throws Exception {
        www = AppTestSupport.copyOfWww();
        server = StubServer.start(www, AppTestSupport.PORT);
        // A fragment added without a container has no view; it serves only as the store and as the
        // source of the creation extras the factory needs.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        viewModel = new ViewModelProvider(fragment.getViewModelStore(), ServerConfigViewModel.getFactory(),
            fragment.getDefaultViewModelCreationExtras()).get(ServerConfigViewModel.class);
        await(() -> viewModel.getServerConfig().getValue() != null);
    }

    @After
    public void stopServer() {
        // The interval is set to 0 before the server stops, so polling started by a test does not
        // carry on against a stopped server.
        viewModel.setPollInterval(0);
        server.stop();
    }

    private void changeConfig(String from, String to) throws Exception {
        Path config = www.resolve("config.json");
        // Edits the served copy by plain text replacement, so the change appears on the next poll.
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    public void emitsLoadedConfigurationAndPolledChanges() throws Exception {
        ServerConfiguration config = viewModel.getServerConfig().getValue();
        assertEquals("MoApp Demo", config.title);
        assertEquals("http://127.0.0.1:8089/index.html", config.getStartUrl());
        // The first entry of the first section carries the icon served by the stub server.
        assertEquals("http://127.0.0.1:8089/icon.png",
            config.sections.get(0).getEntries().get(0).getIconUrl(null).toString());

        changeConfig("MoApp Demo", "Changed");
        // A one-second poll picks up the edited file.
        viewModel.setPollInterval(1);
        await(() -> "Changed".equals(viewModel.getServerConfig().getValue().title));
    }

    @Test
    public void unparsableConfigurationKeepsTheLastOne() throws Exception {
        ServerConfiguration config = viewModel.getServerConfig().getValue();
        // Kept so the identity check below can detect that a new poll has fetched the broken file.
        Map<String, List<String>> lastRequest = server.requestHeaders("/config.json");
        Files.writeString(www.resolve("config.json"), "{broken");
        viewModel.setPollInterval(1);
        await(() -> server.requestHeaders("/config.json") != lastRequest);
        // The pause leaves time for any late emission, before checking that the value is still the
        // very same object.
        Thread.sleep(200);
        assertSame(config, viewModel.getServerConfig().getValue());

        File kept = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
            ServerConfiguration.FILE_NAME);
        // The stored copy holds the URL on its first line and the JSON after it. With broken JSON,
        // load throws JSONException instead of returning a configuration.
        Files.writeString(kept.toPath(), "http://127.0.0.1:8089/config.json\n{broken");
        assertThrows(JSONException.class,
            () -> ServerConfiguration.load(org.robolectric.RuntimeEnvironment.getApplication()));
    }

    @Test
    public void malformedConfigurationUrlIsLoggedAndKeepsTheLastOne() throws Exception {
        ServerConfiguration config = viewModel.getServerConfig().getValue();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // Stores a value that is no URL under the tab settings key, so the reload fails with
        // MalformedURLException, which is logged under the repository's tag.
        Preferences.putString(application, ServerConfigurationRepository.TABSETTINGS_URL, "kein-url");
        application.getServerConfigurationRepository().reload();
        await(() -> ShadowLog.getLogsForTag("ServerConfigurationRepository").stream()
            .anyMatch(log -> log.throwable instanceof MalformedURLException));
        // The failed reload leaves the earlier configuration object in place.
        assertSame(config, viewModel.getServerConfig().getValue());
    }
}
