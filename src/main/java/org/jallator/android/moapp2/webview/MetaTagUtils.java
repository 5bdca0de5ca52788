/*
 * Reads the content attribute of named meta tags from the page shown in a WebView. injectScript
 * adds a getHWSContent function to the page head. requestContent registers a Handler under the tag
 * name and evaluates a call to that function. The page passes the result back through the
 * HWS_INJECT bridge, whose get method removes the handler and posts the value to it, and
 * ContentCallback unwraps that message for receivers. The handler map is shared between the
 * callers of requestContent and the bridge's thread, so both sides lock it.
 */
package org.jallator.android.moapp2.webview;

import util.EncodingUtil;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MetaTagUtils {
    private final WebView webView;
    private final Map<String, Handler> pendingHandlers;

    public MetaTagUtils(WebView webView) {
        this.pendingHandlers = new HashMap<>();

        this.webView = webView;

        // Both the bridge and the javascript: URLs below need scripting, so construction fails
        // without it.
        if (!webView.getSettings().getJavaScriptEnabled()) {
            throw new RuntimeException("Javascript must be activated");
        }

        webView.addJavascriptInterface(new JavaScriptInterface(), "HWS_INJECT");
    }

    public static JSONArray decodeBase64Json(String string)
            throws JSONException {
        // The Base64 bytes are decoded as UTF-8 and must form a JSON array, otherwise
        // JSONException is thrown.
        return new JSONArray(EncodingUtil.decode(Base64.decode(string, Base64.DEFAULT), "UTF-8"));
    }

    /**
     * The handler is registered under the tag's name before the call, and the reply names the tag
     * again, so a lost or stray reply cannot reach another tag's handler. A newer request for the
     * same name replaces an older one. getHWSContent must already exist on the current page, which
     * means injectScript has to run first.
     */
    public void requestContent(String name, Handler callbackHandler) {
        synchronized (pendingHandlers) {
            pendingHandlers.put(name, callbackHandler);

            webView.loadUrl("javascript:HWS_INJECT.get('" + name + "', getHWSContent('" + name + "'))");
        }
    }

    public void injectScript() {
        // Matches the name case-insensitively and returns the content of the first match, or an
        // empty string when no meta tag has that name.
        String CONTENT_GETTER = "function getHWSContent(name) {" +
                "    var metas = document.getElementsByTagName('meta')," +
                "        meta, nameValue, contentValue;" +
                "    if (metas) {" +
                "        for (i = 0; i < metas.length; i++) {" +
                "            meta = metas[i];" +
                "            nameValue = meta.getAttribute('name');" +
                "            contentValue = meta.getAttribute('content');" +
                "            if (nameValue && nameValue.toUpperCase() === name.toUpperCase()) {" +
                "                return contentValue;" +
                "            }" +
                "        }" +
                "    }" +
                "    return '';" +
                "}";

        // The getter is pasted inside a double-quoted JavaScript string, which is why it uses only
        // single quotes and no line breaks; the page needs a head element.
        String jsTemplate = "var script = document.createElement(" +
                "'script');" +
                "script.type = 'text/javascript';" +
                "script.text = \"$JS$\";" +
                "document.getElementsByTagName('head')[0].appendChild(script);";

        String INJECTION_CODE  = jsTemplate.replace("$JS$", CONTENT_GETTER);

        webView.loadUrl("javascript:" + INJECTION_CODE);
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public void get(String name, String value) {
            // Bridge calls arrive on a WebView thread, and the Handler then delivers the value on
            // its own looper.
            synchronized (pendingHandlers) {
                // A reply for no pending request is dropped
                Handler handler = pendingHandlers.remove(name);

                if (handler != null) {
                    handler.sendMessage(ContentCallback.createMessage(value));
                }
            }
        }
    }

    public abstract static class ContentCallback implements Handler.Callback {
        public abstract void onContent(String value);

        @Override
        public final boolean handleMessage(Message msg) {
            onContent((String) msg.obj);
            return true;
        }

        public static Message createMessage(String item) {
            Message msg = new Message();
            msg.obj = item;
            return msg;
        }
    }
}
