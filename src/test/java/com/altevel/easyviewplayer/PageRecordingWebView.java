package com.altevel.easyviewplayer;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's WebView keeps only the last script it ran; this keeps every one, in order, and
 * hands the replies that Capacitor's bridge runs as window.Capacitor.fromNative(…) to the page.
 */
@Implements(WebView.class)
public class PageRecordingWebView extends ShadowWebView {
    /**
     * A script counts as a reply only if it starts with this prefix; other scripts go only to
     * SCRIPTS.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
    /** Every message the app sent to a page, in order. */
    static final List<String> TO_PAGE = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super keeps Robolectric's own record of the last script, so the shadow's usual lookups
        // still work.
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
        // Strips the prefix and the final character, so "window.Capacitor.fromNative({…})" records
        // "{…}".
        if (script.startsWith(FROM_NATIVE)) TO_PAGE.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
    }

    /**
     * Both lists are static and outlast any WebView; this is the only place they are emptied.
     */
    static void clear() {
        SCRIPTS.clear();
        TO_PAGE.clear();
    }
}
