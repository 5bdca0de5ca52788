/*
 * Feeds a settings list with three kinds of rows: a header for each TabMenuSection, a selectable
 * row for each TabMenuEntry under it, and one disclaimer row after everything. The constructor
 * flattens the configuration's sections into one list. getCount, getItemViewType, isEnabled and
 * getView all index into that list and treat the position just past its end as the disclaimer.
 * Entry rows take their colors, typeface and text size from the ServerConfiguration. They also
 * start an asynchronous icon download, whose result is applied only if the row still shows the
 * same entry.
 */
package org.jallator.android.moapp2.mainactivity;

import app.R;

import config.ServerConfiguration;
import config.TabMenuEntry;
import config.TabMenuSection;

import network.BackgroundTask;
import network.FileDownloadTask;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows are told apart by the tag on their view: entry rows carry a TabViewHolder, section rows a
 * SectionViewHolder and disclaimer rows no tag. getView checks that tag before it reuses a
 * recycled view.
 */
public class SettingsListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the rows in display order as TabMenuSection and TabMenuEntry objects; for example,
     * sections A with entries a1, a2 and B with b1 give [A, a1, a2, B, b1].
     */
    private final List<Object> items;

    private ServerConfiguration settings;

    public SettingsListAdapter(Context context, ServerConfiguration settings) {
        this.items = new ArrayList<>();

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

        this.settings = settings;

        // Flatten the sections: each section is followed by its entries
        for (TabMenuSection section : settings.sections) {
            this.items.add(section);
            this.items.addAll(section.getEntries());
        }
    }

    /**
     * StateListDrawable takes the first state set that matches. So a pressed row shows the
     * highlight color and a row that is neither pressed nor activated shows normalColor. An
     * activated row falls through to the empty set and is highlighted as well.
     */
    private StateListDrawable createBackground(int normalColor) {
        StateListDrawable background = new StateListDrawable();
        background.addState(
            new int[] { android.R.attr.state_pressed },
            new ColorDrawable(settings.highlightColor));
        background.addState(
            new int[] { -android.R.attr.state_activated },
            new ColorDrawable(normalColor));
        background.addState(
            new int[] { },
            new ColorDrawable(settings.highlightColor));
        return background;
    }

    /**
     * Uses the same state order as createBackground, so text gets highlightTextColor when the row
     * is pressed or activated and textColor otherwise, matching its background.
     */
    private ColorStateList createTextColorList() {
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_pressed },
            new int[] { -android.R.attr.state_activated },
            new int[] {},
        };
        int[] colors = new int[] {
            settings.highlightTextColor, settings.textColor, settings.highlightTextColor };
        return new ColorStateList(states, colors);
    }

    /**
     * Returns the position of a section or entry in the flattened list, or -1 when it is absent;
     * with the example list, b1 is at 4.
     */
    public int indexOfItem(Object item) {
        return items.indexOf(item);
    }

    @Override
    public int getCount() {
        // One extra row for the disclaimer at the end
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    enum ViewType {
        TAB_SETTING, SECTION, DISCLAIMER
    }

    @Override
    public int getItemViewType(int position) {
        // With the five-item example, getCount is 6 and position 5 is the disclaimer.
        if (position >= items.size()) {
            return ViewType.DISCLAIMER.ordinal();
        }

        Object object = items.get(position);
        if (object instanceof TabMenuEntry) {
            return ViewType.TAB_SETTING.ordinal();
        } else {
            return ViewType.SECTION.ordinal();
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Only entry rows can be clicked or selected; section headers and the disclaimer cannot.
        return position < items.size() && items.get(position) instanceof TabMenuEntry;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position >= items.size()) {
            // A recycled view with a tag belongs to a section or entry row, so a fresh disclaimer
            // is inflated instead.
            if (convertView == null || convertView.getTag() != null) {
                convertView = inflater.inflate(
                    R.layout.settings_disclaimer, parent, false);
            }

            return convertView;
        }

        final Object item = getItem(position);
        if (item instanceof TabMenuEntry) {
            TabViewHolder viewHolder;
            // The tag check keeps a section or disclaimer view from being reused as an entry row.
            if (convertView == null || !(convertView.getTag() instanceof TabViewHolder)) {
                convertView = inflater.inflate(
                    R.layout.settings_tab_item, parent, false);
                viewHolder = new TabViewHolder(
                    convertView.findViewById(android.R.id.text1),
                    convertView.findViewById(android.R.id.icon));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TabViewHolder) convertView.getTag();
            }

            // The holder records the entry it now shows so that a late icon download can tell
            // whether the row was recycled.
            viewHolder.setEntry((TabMenuEntry) item);

            viewHolder.titleView.setText(viewHolder.getEntry().title);
            viewHolder.titleView.setTextColor(createTextColorList());

            Typeface typeface = settings.typeface;
            if (typeface != null) {
                viewHolder.titleView.setTypeface(typeface);
            }

            // A size of zero or less leaves the layout's own text size in place.
            int textSize = settings.textSize;
            if (textSize > 0) {
                viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            // Transparent is set first so that a recycled view which had the alternate color loses
            // it before the section lookup below.
            convertView.setBackground(createBackground(Color.TRANSPARENT));

            // Every other entry within a section gets the alternate row color
            for (TabMenuSection section : settings.sections) {
                int index = section.getEntries().indexOf(item);
                if (index == -1) {
                    continue;
                }

                // Positions 0, 2, 4 and so on within a section get alternateRowColor; an entry
                // found in no section keeps the transparent background.
                if (index % 2 == 0) {
                    convertView.setBackground(createBackground(
                        settings.alternateRowColor));
                }
                break;
            }

            // A recycled row still shows the previous entry's icon until this entry's one arrives
            viewHolder.iconView.setImageDrawable(null);

            File file = viewHolder.getEntry().getIconFile(context);
            URL iconUrl = viewHolder.getEntry().getIconUrl(context);

            // A download starts only when the entry gives both a target file and a source URL;
            // otherwise the icon stays empty.
            if (file != null && iconUrl != null) {
                final View rowView = convertView;
                final TabMenuEntry entry = viewHolder.getEntry();
                FileDownloadTask downloadTask = new FileDownloadTask(iconUrl, file);
                // The Handler is created on the thread that calls getView, and the callback casts
                // its result to Bitmap.
                downloadTask.start(context, settings, new Handler(new BackgroundTask.ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        setBitmap((Bitmap) result);
                    }

                    public void setBitmap(Bitmap bitmap) {
                        // The row may have been recycled for another entry meanwhile
                        if (rowView.getTag() instanceof TabViewHolder) {
                            TabViewHolder holder = (TabViewHolder) rowView.getTag();
                            // Compares by identity, so only the very entry object that started the
                            // download receives the icon.
                            if (holder.getEntry() == entry) {
                                holder.iconView.setImageBitmap(bitmap);
                            }
                        }
                    }
                }));
            }
        } else {
            SectionViewHolder viewHolder;
            if (convertView == null || !(convertView.getTag() instanceof SectionViewHolder)) {
                convertView = inflater.inflate(
                    R.layout.settings_section_item, parent, false);
                viewHolder = new SectionViewHolder(
                    convertView.findViewById(R.id.section_title));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SectionViewHolder) convertView.getTag();
            }

            TabMenuSection section = (TabMenuSection) item;

            viewHolder.textView.setText(section.getTitle());
            // Section titles use the plain textColor with no state list, because these rows are
            // not enabled.
            viewHolder.textView.setTextColor(settings.textColor);
        }
        return convertView;
    }

    /**
     * Caches the title and icon views of an entry row and records which TabMenuEntry the row
     * currently shows.
     */
    public static class TabViewHolder {
        final TextView titleView;
        final ImageView iconView;

        private TabMenuEntry entry;

        private TabViewHolder(TextView titleView, ImageView iconView) {
            this.titleView = titleView;
            this.iconView = iconView;
        }

        public TabMenuEntry getEntry() {
            return entry;
        }

        public void setEntry(TabMenuEntry entry) {
            this.entry = entry;
        }
    }

    /**
     * Caches the title view of a section row.
     */
    private static class SectionViewHolder {
        final TextView textView;

        private SectionViewHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
