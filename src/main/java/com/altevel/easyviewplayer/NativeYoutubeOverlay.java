/*
 * Shows a full-screen YouTube player over the host activity by loading a bundled HTML page into a
 * SwipeStopWebView and passing state between the page and a Listener. The constructor fills the
 * page's placeholders, configures and attaches the view, then reports an idle state. The page
 * later posts JSON state messages, which are clamped and forwarded to listener.state. Calls to
 * command wait in pending until the page reports ready, then replay in order as JavaScript calls.
 * A swipe, the page's close bridge or a "close" command all lead to listener.close, and destroy
 * tears everything down once, after which the methods and callbacks return early.
 */
package com.altevel.easyviewplayer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class NativeYoutubeOverlay {
    interface Listener { void close(); void state(JSObject state); }

    @SuppressLint("SetJavaScriptEnabled")
    NativeYoutubeOverlay(
        MainActivity activity,
        String videoId,
        String title,
        int touchDelaySeconds,
        Listener listener
    ) throws Exception {
        // Fails before storing any state when the WebView cannot register message listeners,
        // because player state reports arrive only through addWebMessageListener.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new IllegalStateException("Update Android System WebView to use the TV player.");
        }

        this.activity = activity;
        this.videoId = videoId;
        this.listener = listener;

        String html;
        // The template is read whole into memory and decoded as UTF-8 before any placeholder is
        // replaced.
        try (InputStream source = activity.getAssets().open("easyview-youtube.html");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1; ) output.write(buffer, 0, count);
            html = output.toString(StandardCharsets.UTF_8.name());
        }

        // The 24 random bytes become a 48-character hex string; masking with 0xff turns each byte
        // into 0 to 255, printed as exactly two digits.
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        StringBuilder nonce = new StringBuilder();
        for (byte value : random) nonce.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Each placeholder is replaced at every occurrence, and videoId is inserted exactly as the
        // caller gave it.
        html = html.replace("%%VIDEO_ID%%", videoId)
            .replace("%%DELAY%%", Integer.toString(touchDelaySeconds))
            .replace("%%NONCE%%", nonce.toString());

        try {
            // A recognised swipe goes straight to listener.close, the same path as a "close"
            // command.
            view = new SwipeStopWebView(activity, touchDelaySeconds, listener::close);
            view.setBackgroundColor(Color.BLACK);
            view.setContentDescription(title);
            view.setKeepScreenOn(true);
            WebSettings s = view.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setSupportMultipleWindows(false);
            view.addJavascriptInterface(new CloseBridge(), "EasyViewNative");
            // Player state reports are accepted only from the page's own main frame.
            WebViewCompat.addWebMessageListener(view, "EasyViewTvState",
                Collections.singleton(ORIGIN),
                (webView, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    if (!isMainFrame || !"https".equals(sourceOrigin.getScheme()) ||
                        !ORIGIN.substring(8).equals(sourceOrigin.getHost()) ||
                        (sourceOrigin.getPort() != -1 && sourceOrigin.getPort() != 443) || destroyed) return;
                    String data = message.getData();
                    // Null payloads and payloads over 2048 characters are dropped before parsing;
                    // malformed JSON is swallowed by the catch below.
                    if (data == null || data.length() > 2048) return;
                    try {
                        JSONObject incoming = new JSONObject(data);
                        // becameReady is true only on a change from not ready to ready; a later
                        // report with ready false makes new commands queue again.
                        boolean becameReady = !ready && incoming.optBoolean("ready", false);
                        ready = incoming.optBoolean("ready", false);
                        // playerState is -1 when absent, and playing is true only for state 1.
                        int player = incoming.optInt("playerState", -1);
                        JSObject payload = new JSObject()
                            .put("videoId", videoId)
                            .put("playing", player == 1)
                            .put("playerState", player)
                            .put("currentTime", number(incoming, "currentTime", 0.0, 864_000.0))
                            .put("duration", number(incoming, "duration", 0.0, 864_000.0))
                            .put("volume", number(incoming, "volume", 0.0, 100.0))
                            .put("isMuted", incoming.optBoolean("isMuted", false));
                        String error = incoming.optString("error", "");
                        // Error text is cut to its first 80 characters.
                        if (!error.isEmpty()) payload.put("error", error.substring(0, Math.min(80, error.length())));
                        listener.state(payload);
                        if (becameReady) {
                            // The queue is copied and cleared before replay, so nothing replays
                            // twice and the loop runs over a snapshot even if pending changes
                            // while commands run.
                            Map<String, Double> queued = new LinkedHashMap<>(pending);
                            pending.clear();
                            for (Map.Entry<String, Double> entry : queued.entrySet()) command(entry.getKey(), entry.getValue());
                        }
                    } catch (Exception ignored) {}
                });
            view.setWebChromeClient(new WebChromeClient());
            view.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                    // Returning true cancels a load. Main-frame navigation never leaves the
                    // injected page, and subframes load only over https from the two YouTube
                    // hosts.
                    if (request.isForMainFrame()) return true;
                    Uri url = request.getUrl();
                    return !("https".equals(url.getScheme()) &&
                        ("www.youtube.com".equals(url.getHost()) || "www.youtube-nocookie.com".equals(url.getHost())));
                }
                // The older String overload carries no frame information, so it blocks every load.
                @Override public boolean shouldOverrideUrlLoading(WebView webView, String url) { return true; }
            });
            // The view is laid over the activity's existing content at full size and takes focus.
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.requestFocus();
            // ORIGIN as base URL gives the page the same origin that the message listener accepts.
            view.loadDataWithBaseURL(ORIGIN + "/", html, "text/html", "UTF-8", ORIGIN + "/");
            // An idle state is reported at once, so the listener has a value before the page's
            // first report.
            listener.state(new JSObject().put("videoId", videoId).put("playing", false)
                .put("playerState", -1).put("currentTime", 0).put("duration", 0)
                .put("volume", 100).put("isMuted", false));
        } catch (Exception error) {
            // destroy(false) releases whatever was built so far without sending a closed state; it
            // also copes with a null view if the WebView itself failed to construct.
            destroy(false);
            throw error;
        }
    }

    /**
     * Example: once ready, command("play", 0) runs window.easyviewCommand("play",0.0).
     * JSONObject.quote escapes the name, and the && guard skips the call if the page has not
     * defined the function.
     */
    void command(String name, double value) {
        if (destroyed) return;
        if ("close".equals(name)) { listener.close(); return; }
        // Before ready, play and pause cancel each other. A repeated name keeps one entry in its
        // first place with the newest value, so a name queued with 30 and then 60 replays once
        // with 60.
        if (!ready) {
            if ("play".equals(name)) pending.remove("pause");
            if ("pause".equals(name)) pending.remove("play");
            pending.put(name, value);
            return;
        }
        view.evaluateJavascript("window.easyviewCommand && window.easyviewCommand(" +
            JSONObject.quote(name) + "," + value + ")", null);
    }

    /**
     * The pause command is sent first, or queued if the page is not ready, and then the WebView
     * itself is suspended.
     */
    void pause() {
        if (view == null || destroyed) return;
        command("pause", 0);
        view.onPause();
    }

    void resume() {
        if (view == null || destroyed) return;
        view.onResume();
    }

    /**
     * The destroyed flag makes repeat calls do nothing. Both bridges are removed, the view is
     * detached from its parent and then destroyed, and notify adds a final state with closed set
     * to true.
     */
    void destroy(boolean notify) {
        if (destroyed) return;
        destroyed = true;
        if (view != null) {
            view.removeJavascriptInterface("EasyViewNative");
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.removeWebMessageListener(view, "EasyViewTvState");
            view.stopLoading();
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
            view = null;
        }
        pending.clear();
        if (notify) listener.state(new JSObject().put("videoId", videoId).put("playing", false)
            .put("playerState", -1).put("currentTime", 0).put("duration", 0).put("volume", 100)
            .put("isMuted", false).put("closed", true));
    }

    public final class CloseBridge {
        /**
         * Page calls arrive on a WebView thread, so close is posted to the UI thread, and
         * destroyed is checked there because destroy may run in between.
         */
        @JavascriptInterface public void close() {
            activity.runOnUiThread(() -> { if (!destroyed) listener.close(); });
        }
    }

    /**
     * A missing key gives min, and so does a NaN or infinite value; other values are clamped, e.g.
     * volume 150 gives 100 and currentTime -5 gives 0.
     */
    private static double number(JSONObject object, String name, double min, double max) {
        double value = object.optDouble(name, min);
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }

    private static final String ORIGIN = "https://com.altevel.easyviewplayer";
    private final MainActivity activity;
    private final Listener listener;
    private final String videoId;
    /**
     * Commands waiting for ready, keyed by name in first-queued order.
     */
    private final Map<String, Double> pending = new LinkedHashMap<>();
    private WebView view;
    private boolean ready;
    private boolean destroyed;
}
