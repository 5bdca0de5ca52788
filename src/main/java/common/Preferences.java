/*
 * Keeps string preferences in one private per-app file named after the package, opened anew by
 * each accessor.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public final class Preferences {

    private Preferences() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * apply persists asynchronously, and reads in this process see the value at once.
     */
    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Null when the key is absent.
        return get(context).getString(key, null);
    }
}
