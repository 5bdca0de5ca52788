/*
 * Parses one tab-menu section: a required title and an optional entries array, with each entry
 * resolved against the same base URL.
 */
package config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled section of the tab menu with its entries.
 */
public class TabMenuSection {
    private final String title;
    private final List<TabMenuEntry> entries = new ArrayList<>();

    public TabMenuSection(JSONObject json, URL base) throws JSONException, MalformedURLException {
        title = json.getString("title");
        JSONArray array = json.optJSONArray("entries");
        // A missing entries array leaves the section empty, which getStartUrl skips.
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(new TabMenuEntry(array.getJSONObject(i), base));
        }
    }

    public String getTitle() {
        return title;
    }

    public List<TabMenuEntry> getEntries() {
        // Returns the list itself, so callers share its contents.
        return entries;
    }
}
