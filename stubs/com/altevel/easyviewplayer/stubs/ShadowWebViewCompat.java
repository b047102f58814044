// Stand-in for the WebView's web message listeners, which Robolectric's WebView lacks: each
// listener is kept by WebView and name, and the host finds it with listener() to deliver what a
// page posts. Applied to every run through robolectric.properties.
package com.altevel.easyviewplayer.stubs;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS =
        Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> allowedOriginRules,
                                                WebViewCompat.WebMessageListener listener) {
        // allowedOriginRules is ignored, unlike the real WebView, which filters by origin.
        LISTENERS.computeIfAbsent(view, key -> new ConcurrentHashMap<>()).put(name, listener);
    }

    @Implementation
    protected static void removeWebMessageListener(WebView view, String name) {
        Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(view);
        if (named != null) named.remove(name);
    }

    /** The listener a page in this WebView reaches as window[name], or null. */
    public static WebViewCompat.WebMessageListener listener(WebView view, String name) {
        Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(view);
        return named == null ? null : named.get(name);
    }
}
