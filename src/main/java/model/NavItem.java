package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the navigation bar: a title and the page it opens.
 */
public class NavItem {
    public final String title;
    public final String url;

    public NavItem(JSONObject json) throws JSONException {
        title = json.getString("title");
        url = json.getString("url");
    }
}
