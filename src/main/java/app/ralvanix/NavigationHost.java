/*
 * Callback surface that a UI component implements for UriActionHandler: loading state, fragment
 * and WebView navigation, opening links externally or standalone, reloads and configuration
 * changes, plus platform access such as starting activities and querying packages.
 */
package app.ralvanix;

import config.ServerConfiguration;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResultRegistry;
import androidx.fragment.app.Fragment;

import org.jallator.android.moapp2.webview.WebViewFragment;

public interface NavigationHost {

    void showLoading();

    void hideLoading();

    void openExternal(Uri uri);

    void openStandalone(Uri uri);

    void showFragment(Fragment fragment);

    void reload(WebViewFragment.ReloadType type);

    void clearPendingRequest();

    void setLoadingProgress(int progress);

    void requestPermissions(String[] locationPermissions);

    void setServerConfiguration(ServerConfiguration serverConfiguration);

    void reloadConfiguration();

    PackageManager getPackageManager();

    void finish();

    ActivityResultRegistry getActivityResultRegistry();

    /**
     * A scan started with request code 2000 is only acted on if its result is passed back to
     * UriActionHandler.setActivityResult.
     */
    void startActivityForResult(Intent intent, int requestCode);

    void startActivity(Intent intent);

    void handleUri(Uri uri);
}
