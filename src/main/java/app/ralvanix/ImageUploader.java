package app.ralvanix;

import common.ServiceLocator;

import config.ServerConfiguration;

import network.BackgroundTask;
import network.ServerConnector;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jallator.android.moapp2.webview.WebViewFragment;

/**
 * Lets the user pick an image, posts it to an upload URL and then shows a redirect URL in the app.
 *
 * <p>A pending upload survives the activity being recreated. A redirect that is ready while the
 * host is paused is shown when it resumes.</p>
 */
public final class ImageUploader {
    private static final String pickKey = ImageUploader.class.getName() + ".pick";
    private static final String uploadUrlKey = ImageUploader.class.getName() + ".uploadURL";
    private static final String redirectUrlKey = ImageUploader.class.getName() + ".redirectURL";

    private final ServiceLocator serviceLocator;
    private ActivityResultLauncher<String> imagePicker;
    private NavigationHost navigationHost;
    private Uri uploadURL;
    private Uri redirectURL;
    private Uri finishedRedirectURL;

    /**
     * @param serviceLocator source of the current server configuration
     */
    public ImageUploader(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }

    /**
     * Binds to a new host, restores a pending upload and registers the image picker. A picked
     * image that arrived while the activity was gone is delivered during the registration.
     */
    public void attach(Context context, Bundle savedState, NavigationHost host) {
        navigationHost = host;
        if (savedState != null && savedState.containsKey(uploadUrlKey)) {
            uploadURL = Uri.parse(savedState.getString(uploadUrlKey));
            redirectURL = Uri.parse(savedState.getString(redirectUrlKey));
        }
        Context appContext = context.getApplicationContext();
        imagePicker = host.getActivityResultRegistry().register(
            pickKey, new ActivityResultContracts.GetContent(), image -> onImagePicked(appContext, image));
    }

    /**
     * Takes the host again and shows a redirect that became ready while paused.
     */
    public void resume(Context context, NavigationHost host) {
        navigationHost = host;
        if (finishedRedirectURL != null) {
            Uri redirect = finishedRedirectURL;
            finishedRedirectURL = null;
            showRedirect(redirect);
        }
    }

    /**
     * Drops the host, so that nothing is shown until it resumes.
     */
    public void pause() {
        navigationHost = null;
    }

    /**
     * Writes a pending upload's URLs.
     */
    public void saveState(Bundle outState) {
        if (uploadURL != null) {
            outState.putString(uploadUrlKey, uploadURL.toString());
            outState.putString(redirectUrlKey, redirectURL.toString());
        }
    }

    /**
     * Asks the user for an image to upload to uploadURL; redirectURL is shown once it is sent.
     */
    public void upload(Context context, Uri uploadURL, Uri redirectURL) {
        this.uploadURL = uploadURL;
        this.redirectURL = redirectURL;
        imagePicker.launch("image/*");
    }

    /**
     * Posts the picked image on a worker thread. Nothing is sent when the user picked none.
     */
    private void onImagePicked(Context context, Uri image) {
        Uri uploadURL = this.uploadURL;
        Uri redirectURL = this.redirectURL;
        this.uploadURL = null;
        this.redirectURL = null;
        if (image == null) {
            return;
        }
        ServerConfiguration config = serviceLocator.getServerConfigurationRepository().getServerConfig().getValue();
        new BackgroundTask() {
            @Override
            protected Object run(Context context, ServerConfiguration config) throws Exception {
                ContentResolver resolver = context.getContentResolver();
                String contentType = resolver.getType(image);
                HttpURLConnection connection = ServerConnector.INSTANCE.open(
                    context, config, null, new URL(uploadURL.toString()), c -> {
                        c.setRequestMethod("POST");
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", contentType);
                    });
                try {
                    try (InputStream in = resolver.openInputStream(image);
                         OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                            out.write(buffer, 0, count);
                        }
                    }
                    // Sends the request; the redirect page tells the user how it went.
                    connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
                return redirectURL;
            }
        }.start(context, config, new Handler(Looper.getMainLooper(), new BackgroundTask.ResultCallback() {
            @Override
            public void onResult(Object result) {
                if (result != null) {
                    showRedirect((Uri) result);
                }
            }
        }));
    }

    /**
     * Shows the redirect in the app, or keeps it for resume while there is no host.
     */
    private void showRedirect(Uri redirect) {
        if (navigationHost == null) {
            finishedRedirectURL = redirect;
            return;
        }
        navigationHost.showFragment(WebViewFragment.Companion.newInstance(redirect));
    }
}
