/*
 * Inflates the map layout and holds typed references to its root frame, map view and style button.
 */
package databinding;

import app.R;

import com.androidmapsextensions.MapView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * View binding of map.xml.
 */
public final class MapBinding {
    private final FrameLayout rootView;
    public final MapView mapView;
    public final Button styleButton;

    private MapBinding(FrameLayout rootView, MapView mapView, Button styleButton) {
        this.rootView = rootView;
        this.mapView = mapView;
        this.styleButton = styleButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MapBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.map, parent, attachToParent);
        // inflate returns the parent when attaching, so the root frame is found by its id rather
        // than cast from the result.
        FrameLayout layout = root.findViewById(R.id.mapRoot);
        // Both children are looked up inside the root frame.
        return new MapBinding(layout, layout.findViewById(R.id.mapView), layout.findViewById(R.id.styleButton));
    }
}
