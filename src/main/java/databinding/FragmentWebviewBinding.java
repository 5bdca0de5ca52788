/*
 * Inflates the web view layout and keeps typed references to its pull-to-refresh container and its
 * web view.
 */
package databinding;

import app.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * View binding of fragment_webview.xml.
 */
public final class FragmentWebviewBinding {
    private final SwipeRefreshLayout rootView;
    public final SwipeRefreshLayout pullToRefreshLayout;
    public final WebView webView;

    private FragmentWebviewBinding(SwipeRefreshLayout rootView, WebView webView) {
        this.rootView = rootView;
        // The swipe layout is the root, so both fields hold the same view.
        this.pullToRefreshLayout = rootView;
        this.webView = webView;
    }

    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    public static FragmentWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_webview, parent, attachToParent);
        // Looked up by id because inflate returns the parent, not the layout, when attachToParent
        // is true.
        SwipeRefreshLayout layout = root.findViewById(R.id.pullToRefreshLayout);
        return new FragmentWebviewBinding(layout, layout.findViewById(R.id.webView));
    }
}
