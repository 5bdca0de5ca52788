/*
 * Builds the app's look and menus from a server JSON object, falling back to fixed defaults for
 * absent colours and fields. The constructor resolves every nav item, section entry and icon URL
 * against a base URL, so relative links in the JSON point beside the configuration itself. load
 * rebuilds a configuration from the cached file, whose first line is that base URL and whose
 * remainder is the JSON; getStartUrl then picks the first page to show.
 */
package config;

import model.NavItem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server configuration: colours, font, nav items and the tab menu, parsed from the server's
 * JSON. URLs in it are resolved against the configuration's own URL.
 */
public class ServerConfiguration {
    /**
     * The last configuration loaded from the server is kept in this file, with its URL on the
     * first line.
     */
    public static final String FILE_NAME = "server_configuration.json";

    public final String title;
    public final int backgroundColor;
    public final int buttonColor;
    public final int buttonTextColor;
    public final int highlightColor;
    public final int highlightTextColor;
    public final int textColor;
    public final int alternateRowColor;
    public final Typeface typeface;
    public final int textSize;
    public List<NavItem> navItems;
    public final List<TabMenuSection> sections;

    public ServerConfiguration(JSONObject json, URL base) throws JSONException, MalformedURLException {
        // optString with a null fallback leaves title null when absent, which makes AppUtils fall
        // back to the app label.
        title = json.optString("title", null);
        backgroundColor = color(json, "backgroundColor", Color.WHITE);
        buttonColor = color(json, "buttonColor", Color.DKGRAY);
        buttonTextColor = color(json, "buttonTextColor", Color.WHITE);
        highlightColor = color(json, "highlightColor", Color.DKGRAY);
        highlightTextColor = color(json, "highlightTextColor", Color.WHITE);
        textColor = color(json, "textColor", Color.BLACK);
        alternateRowColor = color(json, "alternateRowColor", Color.TRANSPARENT);
        String fontFamily = json.optString("fontFamily", null);
        // No fontFamily leaves typeface null, just as a textSize of 0 marks an absent size.
        typeface = fontFamily == null ? null : Typeface.create(fontFamily, Typeface.NORMAL);
        textSize = json.optInt("textSize", 0);

        navItems = new ArrayList<>();
        JSONArray items = json.optJSONArray("navItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Rewrites the item's url in place to an absolute one before NavItem reads it; a base
            // ending in /app/config.json with url "page" gives /app/page.
            item.put("url", new URL(base, item.getString("url")).toString());
            navItems.add(new NavItem(item));
        }

        sections = new ArrayList<>();
        JSONArray sectionArray = json.optJSONArray("sections");
        for (int i = 0; sectionArray != null && i < sectionArray.length(); i++) {
            sections.add(new TabMenuSection(sectionArray.getJSONObject(i), base));
        }
    }

    private static int color(JSONObject json, String name, int defaultColor) {
        String value = json.optString(name, null);
        // parseColor takes forms like "#RRGGBB"; an unparsable string throws
        // IllegalArgumentException and aborts the whole constructor.
        return value == null ? defaultColor : Color.parseColor(value);
    }

    /**
     * Returns the last configuration loaded from the server.
     */
    public static ServerConfiguration load(Context context) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(
            new File(context.getFilesDir(), FILE_NAME).toPath()), StandardCharsets.UTF_8);
        // The file must hold a newline: the text before it is the base URL, and the rest is the
        // JSON.
        int lineEnd = text.indexOf('\n');
        return new ServerConfiguration(
            new JSONObject(text.substring(lineEnd + 1)), new URL(text.substring(0, lineEnd)));
    }

    /**
     * Returns the page shown first: the first entry of the tab menu, or null without entries.
     */
    public String getStartUrl() {
        // Skips empty sections; with section A having no entries and B having entries x and y, the
        // result is x's URL.
        for (TabMenuSection section : sections) {
            if (!section.getEntries().isEmpty()) {
                return section.getEntries().get(0).url;
            }
        }
        return null;
    }
}
