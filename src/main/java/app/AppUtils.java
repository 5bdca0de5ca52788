package app;

import config.ServerConfiguration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the app's manifest.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Returns the application's meta-data value for the key, or null.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the configuration's title, or the app's label without one.
     */
    public static String getAppTitle(Context context, ServerConfiguration config) {
        if (config != null && config.title != null) {
            return config.title;
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
