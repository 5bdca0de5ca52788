package config;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the tab menu: a page and the icon shown beside its title.
 */
public class TabMenuEntry {
    public final String title;
    public final String url;
    private final URL iconUrl;

    public TabMenuEntry(JSONObject json, URL base) throws JSONException, MalformedURLException {
        title = json.getString("title");
        url = new URL(base, json.getString("url")).toString();
        String icon = json.optString("icon", null);
        iconUrl = icon == null ? null : new URL(base, icon);
    }

    /**
     * Returns the cache file the icon is downloaded to, or null without an icon.
     */
    public File getIconFile(Context context) {
        return iconUrl == null ? null
            : new File(context.getCacheDir(), "icon-" + Integer.toHexString(iconUrl.toString().hashCode()));
    }

    public URL getIconUrl(Context context) {
        return iconUrl;
    }
}
