/*
 * Turns URIs raised by the web UI into in-app navigation, external apps, downloads, shares, map
 * screens, image uploads and config switches, all routed through whichever NavigationHost is
 * bound. handleUri sorts by scheme: http-prefixed URIs open in the WebView, moapp URIs go to
 * handleMoappAction, which dispatches on the action name and its query parameters, and anything
 * else opens externally. attach or resume sets the host and detachHost clears it; while it is null
 * the navigation steps are skipped. A QR scan is launched with request code 2000, and its result
 * is stored by setActivityResult and only handled at the next resume.
 */
package app.ralvanix;

import common.Drawables;
import common.Preferences;
import common.ServiceLocator;

import config.ServerConfiguration;

import map.MapFragment;
import map.MarkWaypointMode;
import map.OpenMapMode;

import model.BaseModel;

import uriaction.ContactIntents;
import uriaction.CustomUriAction;
import uriaction.EventIntents;
import uriaction.JsonDownloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.service.chooser.ChooserAction;
import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jallator.android.moapp2.broadcastreceiver.DownloadBroadcastReceiver;
import org.jallator.android.moapp2.push.FcmMessagingService;
import org.jallator.android.moapp2.webview.WebViewFragment;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles URIs triggered from the web UI and forwards the resulting navigation
 * to the {@link NavigationHost}.
 *
 * <p>Activity results are stored until the host resumes.</p>
 */
public final class UriActionHandler {

    /**
     * Shared Companion instance; the class has no fields or methods besides its constructors.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Holds only the latest activity result: setActivityResult overwrites it and handleScanResult
     * clears it once read.
     */
    private ActivityResultData pendingActivityResult;
    /**
     * Created once per handler and re-pointed at each new host through attach and resume; it is
     * also forwarded pause and state saving.
     */
    private final ImageUploader imageUploader;
    /**
     * The current UI host, or null while detached. Navigation calls check it and are skipped when
     * it is null, but preference writes, shares, downloads and uploads still run without it.
     */
    private NavigationHost navigationHost;

    /**
     * @param serviceLocator passed on to the image uploader
     */
    public UriActionHandler(ServiceLocator serviceLocator) {
        Intrinsics.checkNotNullParameter(serviceLocator, "serviceLocator");
        imageUploader = new ImageUploader(serviceLocator);
    }

    /**
     * Static accessor used by the anonymous callbacks, so they read the host as it is when they
     * run, not as it was when the download started.
     */
    public static final NavigationHost getNavigationHost(UriActionHandler handler) {
        return handler.navigationHost;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Minimal metadata about Activity results.
     */
    private static final class ActivityResultData extends BaseModel {
        /**
         * The request code given to startActivityForResult; handleScanResult only acts on 2000.
         */
        private final int requestCode;
        private final int resultCode;
        /**
         * May be null when the finished activity returned no data; handleScanResult treats that as
         * having no scan text.
         */
        private final Intent data;

        public ActivityResultData(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public final int getRequestCode() {
            return requestCode;
        }

        public final int getResultCode() {
            return resultCode;
        }

        public final Intent getData() {
            return data;
        }

        /**
         * Value equality over both codes and the data intent; areEqual counts two null intents as
         * equal.
         */
        @Override
        public boolean equals(Object other) {

            if (this == other) {

                return true;

            }

            if (!(other instanceof ActivityResultData)) {

                return false;

            }

            ActivityResultData otherActivityResult = (ActivityResultData) other;

            if (this.requestCode != otherActivityResult.requestCode) {
                return false;
            }

            if (this.resultCode != otherActivityResult.resultCode) {
                return false;
            }


            if (!Intrinsics.areEqual(this.data, otherActivityResult.data)) {
                return false;
            }

            return true;

        }

        /**
         * Combines the three fields with the usual multiplier of 31. For example, codes 2000 and
         * -1 with null data give (2000*31 - 1)*31 + 0 = 1921969.
         */
        @Override
        public int hashCode() {

            int result = Integer.hashCode(this.requestCode);

            result = 31 * result + Integer.hashCode(this.resultCode);

            result = 31 * result + (this.data == null ? 0 : this.data.hashCode());

            return result;

        }

        @Override
        public String toString() {
            return "OnActivityResultData(requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + ")";
        }
    }

    /**
     * Downloads server content and converts it into a native calendar insert intent.
     */
    private void insertEvent(Context context, ServerConfiguration serverConfiguration, URL url) {
        // The callback runs only for a non-null payload and looks up the host again, because the
        // page may have been detached during the download.
        fetchAndDispatch(context, serverConfiguration, url, new JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) throws ParseException, JSONException {
                NavigationHost host = UriActionHandler.getNavigationHost(UriActionHandler.this);
                if (host != null && jsonObject != null) {
                    // Parse errors thrown while building the intent propagate to fetchAndDispatch,
                    // which logs them and starts nothing.
                    Intent intent = EventIntents.createInsertEventIntent(jsonObject);
                    Intrinsics.checkNotNullExpressionValue(intent, "createInsertEventIntent(...)");
                    host.startActivity(intent);
                }
            }
        });
    }

    /**
     * Downloads server content and converts it into a native contact intent.
     */
    private void insertContact(Context context, ServerConfiguration serverConfiguration, URL url) {
        // Same flow as insertEvent, except the JSON becomes an insert-or-edit contact intent.
        fetchAndDispatch(context, serverConfiguration, url, new JsonCallback() {
            @Override
            public void onResult(JSONObject jsonObject) throws JSONException {
                NavigationHost host = UriActionHandler.getNavigationHost(UriActionHandler.this);
                if (host != null && jsonObject != null) {
                    Intent intent = ContactIntents.createInsertOrEditContactIntent(jsonObject);
                    Intrinsics.checkNotNullExpressionValue(intent, "createInsertOrEditContactIntent(...)");
                    host.startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows loading state, fetches JSON payload, hides loading state, then forwards the result.
     */
    private void fetchAndDispatch(Context context, ServerConfiguration serverConfiguration, URL url, JsonCallback callback) {
        // Loading is shown on the host bound now but hidden on whichever host is bound when the
        // reply arrives, which may differ or be null.
        NavigationHost host = navigationHost;
        if (host != null) {
            host.showLoading();
        }
        // The callback is wrapped in a Handler bound to the main looper, so any message delivered
        // through it is handled on the UI thread.
        JsonDownloader.download(context, serverConfiguration, null, url, new Handler(Looper.getMainLooper(), new JsonDownloader.Callback() {
            @Override
            public void onJsonLoaded(JSONObject json) {
                NavigationHost navigationHost = UriActionHandler.getNavigationHost(UriActionHandler.this);
                // Loading is hidden before the null check, so a failed download with a null
                // payload still clears the indicator.
                if (navigationHost != null) {
                    navigationHost.hideLoading();
                }
                // A null payload ends the flow without calling the callback.
                if (json != null) {
                    try {
                        callback.onResult(json);
                    }
                    catch(JSONException e) {

                        // JSON and date parse failures are only logged; nothing is started, and
                        // the loading state has already been hidden.
                        e.printStackTrace();

                    } catch(ParseException e) {

                        e.printStackTrace();

                    }
                }
            }
        }));
    }

    /**
     * Callback contract for asynchronous JSON downloads that may throw parse failures.
     */
    private interface JsonCallback {
        /**
         * Lets callbacks throw the checked parse exceptions so that fetchAndDispatch handles them
         * in one place.
         */
        void onResult(JSONObject json) throws ParseException, JSONException;
    }

    /**
     * Starts a file download by sending the download receiver's pending intent.
     */
    private void downloadFile(Context context, URL url, String title) {
        // The receiver's pending intent is fired right away instead of being handed to another
        // app.
        try {
            PendingIntent pendingIntent = DownloadBroadcastReceiver.Companion.createPendingIntent(context, url, title);
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent escapes unwrapped as the original checked exception and
            // leaves through handleUri, even though handleUri does not declare it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception is thrown as it is. The
        // RuntimeException return type lets callers write throw, and the method never returns a
        // value.
        throw (T) thrown;
    }

    /**
     * Rebinds the handler to a visible UI component.
     */
    public void attach(Context context, Bundle savedInstanceState, NavigationHost callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Only the uploader receives savedInstanceState; the handler keeps no saved state of its
        // own, so a stored activity result does not survive a process restart.
        this.navigationHost = callback;
        this.imageUploader.attach(context, savedInstanceState, callback);
    }

    /**
     * Detaches the current UI host.
     */
    public void detachHost() {
        // Only the host is dropped; a stored activity result stays, so a later resume still
        // handles a pending scan.
        this.navigationHost = null;
    }

    /**
     * Stores an activity result until the host resumes.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        // A second result before the next resume replaces the first. Results with any request code
        // are stored, but only a successful scan is acted on.
        this.pendingActivityResult = new ActivityResultData(requestCode, resultCode, data);
    }

    /**
     * Parses and executes a scheme-specific action triggered from the web UI.
     */
    public void handleUri(Context context, ServerConfiguration serverConfiguration, Uri uri) throws MalformedURLException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(serverConfiguration, "serverConfiguration");
        Intrinsics.checkNotNullParameter(uri, "uri");

        CustomUriAction uriAction = new CustomUriAction(uri);
        String scheme = uriAction.scheme;
        if (scheme != null) {
            // The test is case-sensitive and checks only the prefix, so http, https and any scheme
            // starting with those letters open in the WebView.
            if (StringsKt.startsWith(scheme, "http", false)) {
                openInWebView(uri);
                return;
            }
            // Only the exact lowercase scheme moapp reaches the action table.
            if (uriAction.scheme.contentEquals("moapp")) {
                // A malformed url parameter in an openmap, markwaypoint, playmedia, downloadfile,
                // share, addaddress or addevent action makes this call throw
                // MalformedURLException.
                handleMoappAction(context, serverConfiguration, uriAction);
                return;
            }
            // Any other scheme is handed to the host to open outside the app, and so is a URI
            // without a scheme, below.
            NavigationHost navigationHost = this.navigationHost;
            if (navigationHost != null) {
                navigationHost.openExternal(uri);
                return;
            }
            return;
        }
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            navigationHost.openExternal(uri);
        }
    }

    /**
     * Rebinds the host on resume and handles a stored QR-scan result.
     */
    public void resume(Context context, NavigationHost callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The host must be bound before handleScanResult runs, because opening the scanned URL
        // goes through it.
        this.navigationHost = callback;
        this.imageUploader.resume(context, callback);
        handleScanResult();
    }

    /**
     * Pauses the image uploader.
     */
    public void pause() {
        this.imageUploader.pause();
    }

    /**
     * Saves the image uploader's state.
     */
    public void saveState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        this.imageUploader.saveState(outState);
    }

    /**
     * Action names are compared case-sensitively. A missing or unknown action falls back to
     * opening the whole URI externally, while a known action with missing required parameters does
     * nothing.
     */
    private void handleMoappAction(Context context, ServerConfiguration serverConfiguration, CustomUriAction customUriAction) throws MalformedURLException {
        if (customUriAction.action == null) {
            NavigationHost navigationHost = this.navigationHost;
            if (navigationHost != null) {
                Uri uri = customUriAction.uri;
                Intrinsics.checkNotNullExpressionValue(uri, "uri");
                navigationHost.openExternal(uri);
                return;
            }
            return;
        }
        if (customUriAction.action.contentEquals("openwebview")) {
            String urlParam = customUriAction.parameters.get("url");
            // A missing or empty url parameter ends the action silently.
            if (!TextUtils.isEmpty(urlParam)) {
                Uri viewUri = Uri.parse(urlParam);
                String mode = customUriAction.parameters.get("mode");
                if (Intrinsics.areEqual(mode, "external")) {
                    NavigationHost navigationHost = this.navigationHost;
                    if (navigationHost != null) {
                        Intrinsics.checkNotNull(viewUri);
                        navigationHost.openExternal(viewUri);
                        return;
                    }
                    return;
                }
                if (Intrinsics.areEqual(mode, "standalone")) {
                    NavigationHost navigationHost = this.navigationHost;
                    if (navigationHost != null) {
                        Intrinsics.checkNotNull(viewUri);
                        navigationHost.openStandalone(viewUri);
                        return;
                    }
                    return;
                }
                Intrinsics.checkNotNull(viewUri);
                openInWebView(viewUri);
                return;
            }
            return;
        }
        if (customUriAction.action.contentEquals("reload")) {
            reload(WebViewFragment.ReloadType.UriAction);
            return;
        }
        if (customUriAction.action.contentEquals("openmap")) {
            String mapUrl = customUriAction.parameters.get("url");
            if (TextUtils.isEmpty(mapUrl)) {
                return;
            }
            // new URL throws MalformedURLException for a value such as abc, and the exception
            // propagates out of handleUri.
            openCustomAction(new OpenMapMode(new URL(mapUrl)), customUriAction);
            return;
        }
        if (customUriAction.action.contentEquals("markwaypoint")) {
            // Only redirectURL is required; the map config and waypoint URLs become null when
            // missing or empty.
            String redirectUrl = customUriAction.parameters.get("redirectURL");
            if (TextUtils.isEmpty(redirectUrl)) {
                return;
            }
            String mapConfigParameter = customUriAction.parameters.get("mapconfigURL");
            URL mapConfigUrl = TextUtils.isEmpty(mapConfigParameter) ? null : new URL(mapConfigParameter);
            String markWaypointParameter = customUriAction.parameters.get("markwaypointURL");
            URL markWaypointUrl = TextUtils.isEmpty(markWaypointParameter) ? null : new URL(markWaypointParameter);
            openCustomAction(new MarkWaypointMode(mapConfigUrl, markWaypointUrl, new URL(redirectUrl)), customUriAction);
            return;
        }
        if (customUriAction.action.contentEquals("uploadimage")) {
            String uploadUrl = customUriAction.parameters.get("uploadURL");
            String redirectUrl = customUriAction.parameters.get("redirectURL");
            // Both URLs must be present. They are parsed as Uri, so no MalformedURLException can
            // come from here.
            if (TextUtils.isEmpty(uploadUrl) || TextUtils.isEmpty(redirectUrl)) {
                return;
            }
            Uri uploadUri = Uri.parse(uploadUrl);
            Uri redirectUri = Uri.parse(redirectUrl);
            Intrinsics.checkNotNull(uploadUri);
            Intrinsics.checkNotNull(redirectUri);
            imageUploader.upload(context, uploadUri, redirectUri);
            return;
        }
        if (customUriAction.action.contentEquals("playmedia")) {
            String mediaQuery = customUriAction.parameters.get("url");
            String mimeTypeQuery = customUriAction.parameters.get("mime_type");
            // The media URL and its MIME type are both needed to find matching players.
            if (TextUtils.isEmpty(mediaQuery) || TextUtils.isEmpty(mimeTypeQuery)) {
                return;
            }
            URL mediaQueryData = new URL(mediaQuery);
            Intrinsics.checkNotNull(mimeTypeQuery);
            playMedia(mediaQueryData, mimeTypeQuery);
            return;
        }
        if (customUriAction.action.contentEquals("downloadfile")) {
            String downloadQuery = customUriAction.parameters.get("url");
            String downloadQueryTitle = customUriAction.parameters.get("filename");
            // The filename is required here, unlike share, where it is optional.
            if (TextUtils.isEmpty(downloadQuery) || TextUtils.isEmpty(downloadQueryTitle)) {
                return;
            }
            Intrinsics.checkNotNull(downloadQueryTitle);
            downloadFile(context, new URL(downloadQuery), downloadQueryTitle);
            return;
        }
        if (customUriAction.action.contentEquals("share")) {
            String shareQuery = customUriAction.parameters.get("url");
            String shareQueryTitle = customUriAction.parameters.get("filename");
            // Only url is required. The filename becomes the chooser title and, when non-empty on
            // API 34 and later, also enables a download action.
            if (TextUtils.isEmpty(shareQuery)) {
                return;
            }
            shareUrl(context, new URL(shareQuery), "text/plain", shareQueryTitle);
            return;
        }
        if (customUriAction.action.contentEquals("addaddress")) {
            String contactUrl = customUriAction.parameters.get("url");
            if (TextUtils.isEmpty(contactUrl)) {
                return;
            }
            insertContact(context, serverConfiguration, new URL(contactUrl));
            return;
        }
        if (customUriAction.action.contentEquals("addevent")) {
            String eventUrl = customUriAction.parameters.get("url");
            if (TextUtils.isEmpty(eventUrl)) {
                return;
            }
            insertEvent(context, serverConfiguration, new URL(eventUrl));
            return;
        }
        if (customUriAction.action.contentEquals("switchconfig")) {
            String serviceIdentifier = customUriAction.parameters.get("service_id");
            String tabSettingsURL = customUriAction.parameters.get("tabsettings_url");
            // Only null is rejected, so empty service_id or tabsettings_url values are still
            // stored.
            if (serviceIdentifier == null || tabSettingsURL == null) {
                return;
            }
            switchConfig(context, serviceIdentifier, tabSettingsURL);
            return;
        }
        if (customUriAction.action.contentEquals("openreader")) {
            scanQrCode();
            return;
        }
        // Unknown action names fall back to opening the full original URI externally.
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            Uri uri = customUriAction.uri;
            Intrinsics.checkNotNullExpressionValue(uri, "uri");
            navigationHost.openExternal(uri);
        }
    }

    /**
     * Starts QR scanning through installed scanner app or Play Store fallback.
     */
    private void scanQrCode() {
        Uri marketUri;
        try {
            // handleScanResult reads the SCAN_RESULT extra from the reply to this intent.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            NavigationHost navigationHost = this.navigationHost;
            if (navigationHost != null) {
                // Request code 2000 is what handleScanResult checks for. If the host's call
                // throws, for example when no app handles the scan intent, the catch opens the
                // scanner's store listing instead.
                navigationHost.startActivityForResult(intent, 2000);
                return;
            }
            // With no host, nothing is started and no result will arrive.
            return;
        } catch (Exception e) {
            marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
            NavigationHost navigationHost = this.navigationHost;
            if (navigationHost != null) {
                navigationHost.startActivity(marketIntent);
                return;
            }
            return;
        }
    }

    /**
     * Consumes a stored QR-scan result and opens it in the WebView stack if it contains a URL.
     */
    private void handleScanResult() {
        ActivityResultData pendingActivityResult = this.pendingActivityResult;
        if (pendingActivityResult != null) {
            Intrinsics.checkNotNull(pendingActivityResult);
            int requestCode = pendingActivityResult.getRequestCode();
            int resultCode = pendingActivityResult.getResultCode();
            Intent data = pendingActivityResult.getData();
            // Cleared before the checks so each stored result is handled at most once; results for
            // other request codes are simply dropped.
            this.pendingActivityResult = null;
            // Only a RESULT_OK result for request code 2000 continues, so a cancelled scan is
            // ignored.
            if (requestCode != 2000 || resultCode != Activity.RESULT_OK) {
                return;
            }
            String url = data != null ? data.getStringExtra("SCAN_RESULT") : null;
            // Missing data or an empty SCAN_RESULT ends the handling here.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            try {
                URL checkURL = new URL(url);
                Uri uri = Uri.parse(checkURL.toString());
                Intrinsics.checkNotNull(uri);
                openInWebView(uri);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the new service id and tab settings URL and notifies the host.
     */
    private void switchConfig(Context context, String serviceID, String tabSettingsUrl) {
        // Both values are written before the host is asked to reload its configuration. They are
        // written even with no host bound, in which case no reload happens.
        Preferences.putString(context, "com.jallator.android.moapp2.SERVICE_ID", serviceID);
        Preferences.putString(context, "com.jallator.android.moapp2.TABSETTINGS_URL", tabSettingsUrl);
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            navigationHost.reloadConfiguration();
        }
    }

    /**
     * Asks the host to show a map fragment for the given mode.
     */
    public void openCustomAction(Serializable mode, CustomUriAction customUriAction) {
        // Here mode is the OpenMapMode or MarkWaypointMode built in handleMoappAction; it goes to
        // the map fragment together with the action that produced it.
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(customUriAction, "customUriAction");
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            navigationHost.showFragment(MapFragment.Factory.newInstance(mode, customUriAction));
        }
    }

    /**
     * Shares a URL; on Android 14+ the chooser also offers opening it in the app
     * and, when a file name is given, downloading it.
     */
    private void shareUrl(Context context, URL url, String contentType, String title) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.setType(contentType);
        // The link is shared as plain text, not as the file it points to.
        intent.putExtra("android.intent.extra.TEXT", url.toString());
        // The title, possibly null, becomes the chooser's title.
        Intent shareIntent = Intent.createChooser(intent, title);
        // Custom chooser actions exist only from API 34, so older versions get the plain chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            LintSuppressions.suppressNewApi();
            // The first action always offers to open the URL inside the app, through the content
            // intent built by FcmMessagingService.
            List<ChooserAction> customActions = CollectionsKt.mutableListOf(new ChooserAction[]{ChooserActionFactory.createChooserAction(Icon.createWithResource(context, Drawables.actionIcon), "In App anzeigen", FcmMessagingService.createContentIntent(context, Uri.parse(url.toString()))).build()});
            // The download action needs a file name, so it is added only for a non-null, non-empty
            // title.
            if (!(title == null || title.length() == 0)) {
                LintSuppressions.suppressNewApi();
                customActions.add(ChooserActionFactory.createChooserAction(Icon.createWithResource(context, Drawables.actionIcon), "Herunterladen", DownloadBroadcastReceiver.Companion.createPendingIntent(context, url, title)).build());
            }
            // The list is converted to a ChooserAction array, the type this extra expects.
            shareIntent.putExtra("android.intent.extra.CHOOSER_CUSTOM_ACTIONS", customActions.toArray(new ChooserAction[0]));
        }
        // Started on the given context rather than the host, so sharing works even while no host
        // is bound.
        context.startActivity(shareIntent);
    }



    /**
     * Presents available external apps for a media URL in a chooser.
     */
    private void playMedia(URL url, String mediaMimeType) {
        List<Intent> playMediaIntents = new ArrayList<>();
        Intent playMediaIntent = new Intent("android.intent.action.VIEW");
        playMediaIntent.setDataAndType(Uri.parse(url.toString()), mediaMimeType);
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            // Only activities that accept the VIEW intent with this data and MIME type as a
            // default action are offered. With no host or no match, nothing happens.
            List<ResolveInfo> resolveInfos = navigationHost.getPackageManager().queryIntentActivities(playMediaIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Intrinsics.checkNotNullExpressionValue(resolveInfos, "queryIntentActivities(...)");
            for (ResolveInfo resolveInfo : resolveInfos) {
                // Each copy is pinned to one resolved activity, so the chooser lists them as
                // explicit choices.
                Intent mediaIntent = new Intent(playMediaIntent);
                mediaIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                mediaIntent.setPackage(resolveInfo.activityInfo.packageName);
                playMediaIntents.add(mediaIntent);
            }
            if (playMediaIntents.size() > 0) {
                // The last target becomes the chooser's main intent and is removed so it is not
                // listed twice; the rest go in as initial intents. For example, players A, B and C
                // give chooser target C with initial intents A and B, and a single player gives an
                // empty initial list.
                Intent chooserIntent = Intent.createChooser(playMediaIntents.get(playMediaIntents.size() - 1), "\u00d6ffnen in");
                playMediaIntents.remove(playMediaIntents.size() - 1);
                chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", playMediaIntents.toArray(new Parcelable[0]));
                navigationHost.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Asks the host to show a URL in the WebView.
     */
    public void openInWebView(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            // Each call creates a new WebView fragment for the URI; how it is shown is up to the
            // host.
            navigationHost.showFragment(WebViewFragment.Companion.newInstance(uri));
        }
    }

    /**
     * Asks the host to reload or apply a UriAction to the selected web view.
     */
    public void reload(WebViewFragment.ReloadType type) {
        Intrinsics.checkNotNullParameter(type, "type");
        NavigationHost navigationHost = this.navigationHost;
        if (navigationHost != null) {
            // The request is only forwarded; with no host bound it is lost.
            navigationHost.reload(type);
        }
    }
}
