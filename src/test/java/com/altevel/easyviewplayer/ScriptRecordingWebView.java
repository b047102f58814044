package com.altevel.easyviewplayer;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Robolectric's WebView keeps only the last script it ran; this keeps every one, in order. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }

    @Resetter
    public static void clearScripts() {
        SCRIPTS.clear();
    }
}
