/*
 * Fetches a URL into a cache file once and decodes that file to a Bitmap on BackgroundTask's
 * worker thread.
 */
package network;

import config.ServerConfiguration;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a file, unless it is already there, and delivers it as a Bitmap.
 */
public class FileDownloadTask extends BackgroundTask {
    private final URL url;
    private final File file;

    public FileDownloadTask(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    protected Object run(Context context, ServerConfiguration config) throws Exception {
        // An existing file is reused without a request.
        if (!file.exists()) {
            HttpURLConnection connection = ServerConnector.INSTANCE.open(context, config, null, url, null);
            try (InputStream in = connection.getInputStream()) {
                // Writing to a .part sibling and moving it into place means an interrupted
                // download never leaves a partial file under the final name.
                File part = new File(file.getPath() + ".part");
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
        }
        // decodeFile yields null when the file cannot be decoded as an image.
        return BitmapFactory.decodeFile(file.getPath());
    }
}
