/*
 * Hosts one content fragment in R.id.content, builds the nav bar and settings list from each
 * server configuration, and is the NavigationHost and LocationProvider that UriActionHandler calls
 * back into. onCreate wires the views, attaches the handler, initializes the application and
 * observes the configuration flow, while the lifecycle callbacks pass resume, pause, saved state,
 * activity results and destruction on to the handler. Nav buttons, settings entries, intent data
 * and the start page all go through showFragment, which hides the settings list and replaces the
 * content fragment. Location answers go back to the caller as a Handler message.
 */
package org.jallator.android.moapp2.mainactivity;

import app.AppUtils;
import app.MainApplication;
import app.R;
import app.ralvanix.MultiplePermissionsContract;
import app.ralvanix.MultiplePermissionsResult;
import app.ralvanix.NavigationHost;
import app.ralvanix.UriActionHandler;

import config.ServerConfiguration;
import config.TabMenuEntry;

import location.LocationProvider;

import util.LogTags;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.FlowLiveDataConversions;

import java.net.MalformedURLException;

import model.NavItem;

import org.jallator.android.moapp2.push.FcmMessagingService;
import org.jallator.android.moapp2.webview.WebViewFragment;

/**
 * The app's only activity: shows the configured pages, the nav items and the settings list, and
 * carries out what the pages ask for.
 */
public class MainActivity extends FragmentActivity implements NavigationHost, LocationProvider {
    /**
     * Both permissions are asked for together, and requestLocation counts either one being granted
     * as enough.
     */
    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private UriActionHandler uriActionHandler;
    private ProgressBar loadingBar;
    private LinearLayout navBar;
    private ListView settingsList;
    private ServerConfiguration serverConfiguration;
    /**
     * Keeps repeated location requests from launching the permission dialog again and again; only
     * clearPendingRequest resets it.
     */
    private boolean locationPermissionsAsked;
    /**
     * Lets only one configuration per activity instance start the token upload, the first that
     * arrives while FcmMessagingService already has a token; a recreated activity starts again
     * with false.
     */
    private boolean tokenSent;

    // A request whose answer changed a grant reloads the page
    private final ActivityResultLauncher<String[]> permissionsLauncher = registerForActivityResult(
        new MultiplePermissionsContract(), result -> {
            // Comparing the grants from before and after the request means a dialog closed with
            // nothing changed causes no reload.
            MultiplePermissionsResult grants = (MultiplePermissionsResult) result;
            if (!grants.getOldResults().equals(grants.getNewResults())) {
                reload(WebViewFragment.ReloadType.PermissionsChanged);
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadingBar = findViewById(R.id.loading);
        navBar = findViewById(R.id.nav_bar);
        settingsList = findViewById(R.id.settings_list);
        // Toggles the list between visible and gone; showFragment hides it again whenever a page
        // is shown.
        findViewById(R.id.menu_button).setOnClickListener(view -> settingsList.setVisibility(
            settingsList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        settingsList.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            // Only entry rows open a page; any other row the adapter returns, such as a section
            // title, does nothing when tapped.
            if (item instanceof TabMenuEntry) {
                showFragment(WebViewFragment.Companion.newInstance(Uri.parse(((TabMenuEntry) item).url)));
            }
        });

        MainApplication application = (MainApplication) getApplication();
        uriActionHandler = new UriActionHandler(application);
        // Attached before the application is initialized and before any page is shown, with the
        // saved state that onSaveInstanceState wrote through the handler; the activity is passed
        // as both host and location provider.
        uriActionHandler.attach(this, savedInstanceState, this);
        application.initialize();
        // Only on a fresh start: after recreation the fragment manager brings back the shown
        // fragment, and showing the intent's URI again would replace it.
        if (savedInstanceState == null && getIntent().getData() != null) {
            showFragment(WebViewFragment.Companion.newInstance(getIntent().getData()));
        }
        // Each configuration is shown; the first one also brings the start page, unless a page
        // is already shown, and sends a known push token.
        FlowLiveDataConversions.asLiveData(application.getServerConfigurationRepository().getServerConfig())
            .observe(this, config -> {
                // Runs for every emitted configuration; for example, after reloadConfiguration has
                // removed the page, the content is empty, so the next configuration that arrives
                // brings its start page.
                setServerConfiguration(config);
                String startUrl = config.getStartUrl();
                if (getSupportFragmentManager().findFragmentById(R.id.content) == null && startUrl != null) {
                    showFragment(WebViewFragment.Companion.newInstance(Uri.parse(startUrl)));
                }
                if (!tokenSent && FcmMessagingService.getToken() != null) {
                    tokenSent = true;
                    // The upload runs on its own thread, away from the main thread this observer
                    // is called on, and uses the configuration that triggered it.
                    new Thread(() -> FcmMessagingService.sendTokenToServer(application, config)).start();
                }
            });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without data leaves the current page as it is.
        if (intent.getData() != null) {
            showFragment(WebViewFragment.Companion.newInstance(intent.getData()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is handed over again on each resume, as both host and location provider.
        uriActionHandler.resume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uriActionHandler.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the handler keep its pending action in the bundle that onCreate later passes to
        // attach.
        uriActionHandler.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uriActionHandler.detachHost();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started with a request code reach the handler here, after the
        // framework has handled them.
        uriActionHandler.setActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showLoading() {
        // Resetting to 0 keeps a new load from showing the previous load's final progress.
        loadingBar.setProgress(0);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Shows the page's load progress.
     */
    @Override
    public void setLoadingProgress(int progress) {
        loadingBar.setProgress(progress);
    }

    @Override
    public void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no app handles the URI, it is only logged and the current page stays.
            Log.e(LogTags.of(this), "No app for " + uri);
        }
    }

    /**
     * Opens the page in a task of its own.
     */
    @Override
    public void openStandalone(Uri uri) {
        // Together these flags start a new MainActivity in a separate task on every call, even for
        // the same URI; that instance shows the URI through the intent-data branch in onCreate.
        startActivity(new Intent(Intent.ACTION_VIEW, uri, this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
    }

    @Override
    public void showFragment(Fragment fragment) {
        settingsList.setVisibility(View.GONE);
        // commit is asynchronous, so the new fragment is in place only once the main looper has
        // run, which is why the tests idle it after each link.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    public void reload(WebViewFragment.ReloadType type) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Only a web page can reload; with a map fragment or empty content the request is dropped.
        if (fragment instanceof WebViewFragment) {
            ((WebViewFragment) fragment).reload(type);
        }
    }

    /**
     * Lets the next location request ask for the permissions again.
     */
    @Override
    public void clearPendingRequest() {
        locationPermissionsAsked = false;
    }

    @Override
    public void requestPermissions(String[] locationPermissions) {
        // The answer arrives in the callback registered on permissionsLauncher, which reloads the
        // page if any grant changed.
        permissionsLauncher.launch(locationPermissions);
    }

    /**
     * Shows the configuration's title, nav items and settings list.
     */
    @Override
    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
        setTitle(AppUtils.getAppTitle(this, serverConfiguration));
        // Child 0 comes from the layout and is kept; every earlier button is removed, so with
        // three nav items the bar holds four children and the next configuration starts again from
        // one.
        navBar.removeViews(1, navBar.getChildCount() - 1);
        for (NavItem item : serverConfiguration.navItems) {
            Button button = new Button(this);
            button.setText(item.title);
            button.setBackgroundColor(serverConfiguration.buttonColor);
            button.setTextColor(serverConfiguration.buttonTextColor);
            // Each listener captures its own item, so a button always opens the URL it was built
            // with.
            button.setOnClickListener(view -> showFragment(WebViewFragment.Companion.newInstance(Uri.parse(item.url))));
            navBar.addView(button);
        }
        // A new adapter for each configuration replaces the old rows completely.
        settingsList.setAdapter(new SettingsListAdapter(this, serverConfiguration));
    }

    /**
     * After switchconfig: loads the configuration again and shows its start page.
     */
    @Override
    public void reloadConfiguration() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) {
            // Leaves the content empty, so the configuration observer in onCreate shows the new
            // start page once the reloaded configuration arrives.
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        ((MainApplication) getApplication()).getServerConfigurationRepository().reload();
    }

    /**
     * Carries out a link tapped in the page.
     */
    @Override
    public void handleUri(Uri uri) {
        // Links tapped before the first configuration has arrived are dropped, since the handler
        // needs one.
        if (serverConfiguration == null) {
            return;
        }
        try {
            uriActionHandler.handleUri(this, serverConfiguration, uri);
        } catch (MalformedURLException e) {
            // A malformed URL in a parameter is only logged; the page and the activity stay as
            // they are.
            Log.e(LogTags.of(this), "Invalid URL in " + uri, e);
        }
    }

    /**
     * Answers with the last known location; without the permissions, or without a fix, with a
     * location of time 0. Without the permissions they are asked for once.
     */
    @Override
    public void requestLocation(Context context, Handler handler) {
        boolean granted = false;
        for (String permission : LOCATION_PERMISSIONS) {
            // OR-ed, so with only fine location granted, granted is still true.
            granted |= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        // The dialog is launched at most once until clearPendingRequest; this call answers
        // straight away, without waiting for the user.
        if (!granted && !locationPermissionsAsked) {
            locationPermissionsAsked = true;
            requestPermissions(LOCATION_PERMISSIONS);
        }
        // A new Location has time 0, which LocationHeaders reads as having no fix.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        if (granted) {
            LocationManager manager = getSystemService(LocationManager.class);
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the newest fix across the enabled providers: with fixes at times 100 and
                // 200, the one at 200 is sent.
                if (last != null && last.getTime() > location.getTime()) {
                    location = last;
                }
            }
        }
        // Sent in every case, as message 0 with the location as its object.
        handler.sendMessage(handler.obtainMessage(0, location));
    }
}
