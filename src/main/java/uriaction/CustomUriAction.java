/*
 * Parses a URI once into its scheme, the host used as action and a map of query parameters, and
 * crosses Parcels as nothing but the URI, parsed again on arrival.
 */
package uriaction;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A URI split into its scheme, its action (the host of moapp://ACTION?...) and its query
 * parameters.
 */
public class CustomUriAction implements Parcelable {
    public final Uri uri;
    public final String scheme;
    public final String action;
    public final Map<String, String> parameters = new HashMap<>();

    public CustomUriAction(Uri uri) {
        this.uri = uri;
        this.scheme = uri.getScheme();
        this.action = uri.getHost();
        // Opaque URIs such as mailto: cannot be asked for query parameters, so they keep an empty
        // map; a repeated name keeps its first value.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                parameters.put(name, uri.getQueryParameter(name));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the URI is written; createFromParcel builds every other field from it again.
        Uri.writeToParcel(dest, uri);
    }

    public static final Creator<CustomUriAction> CREATOR = new Creator<CustomUriAction>() {
        @Override
        public CustomUriAction createFromParcel(Parcel in) {
            return new CustomUriAction(Uri.CREATOR.createFromParcel(in));
        }

        @Override
        public CustomUriAction[] newArray(int size) {
            return new CustomUriAction[size];
        }
    };
}
