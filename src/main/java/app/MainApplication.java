package app;

import common.ServiceLocator;

import android.app.Application;
import android.webkit.CookieSyncManager;

import org.jallator.android.moapp2.push.FcmMessagingService;

import repository.ServerConfigurationRepository;

/**
 * The application: holds the server configuration repository.
 */
public class MainApplication extends Application implements ServiceLocator {
    private ServerConfigurationRepository repository;
    private boolean initialized;

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new ServerConfigurationRepository(this);
        // WebViewFragment syncs cookies through it after each page
        CookieSyncManager.createInstance(this);
        FcmMessagingService.createNotificationChannel(this);
    }

    @Override
    public ServerConfigurationRepository getServerConfigurationRepository() {
        return repository;
    }

    /**
     * Starts loading the server configuration, the first time only.
     */
    public void initialize() {
        if (!initialized) {
            initialized = true;
            repository.start();
        }
    }
}
