package com.altevel.easyviewplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.altevel.easyviewplayer.stubs.ShadowWebViewCompat;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part, for RunApp and the tests: starts MainActivity as Android does, acts as its
 * pages (posting what Capacitor's native-bridge.js and the player page post) and keeps every
 * message the app sends back to a page.
 */
final class AppHost {
    static final Uri APP_PAGE = Uri.parse("https://localhost");
    static final Uri PLAYER_PAGE = Uri.parse("https://com.altevel.easyviewplayer");

    /**
     * Shares PageRecordingWebView.TO_PAGE, which the constructor clears, so each host starts with
     * an empty record.
     */
    final List<String> received = PageRecordingWebView.TO_PAGE;
    final ActivityController<MainActivity> main;
    ActivityController<YouTubeActivity> player;
    private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) { received.add(message); }
        @Override public void postMessage(byte[] message) { received.add(new String(message, UTF_8)); }
    };
    /**
     * Numbers callbackIds; the pre-increment in call makes the first one "host1", and every id
     * stays unique within a host.
     */
    private int callbacks;

    AppHost(boolean tv) {
        PageRecordingWebView.clear();
        // Set before the activity is built, so the WebView package is already reported while
        // MainActivity sets up.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Leanback decides whether the device counts as a TV; it must be set before the build for
        // MainActivity to see it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        // Starts with window focus, as a shown activity has it; tests drop focus to reach the
        // paths that need it.
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    MainActivity activity() { return main.get(); }

    /** Calls a DeviceLock method as the page does and returns its reply. */
    JSONObject call(String method, String options) throws Exception {
        return post(message("host" + ++callbacks, method, options));
    }

    /** A DeviceLock call as Capacitor's native-bridge.js posts it. */
    private static String message(String callbackId, String method, String options) {
        // options goes in as raw JSON text and the other parts are not escaped, so none may
        // contain a quote.
        return "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"DeviceLock\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}";
    }

    /** The data of a call that must resolve. */
    JSONObject ok(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.optJSONObject("data");
    }

    /** The error ({message, code}) of a call that must be rejected. */
    JSONObject error(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        if (reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("error");
    }

    /** Adds a listener for the event as the page does; its events carry the event's name as callbackId. */
    void listen(String eventName) throws Exception {
        // The event name doubles as callbackId so events() can pick this listener's events out of
        // everything received.
        post(message(eventName, "addListener", "{\"eventName\":\"" + eventName + "\"}"));
    }

    /** The data of every event of that name the page has received, in order. */
    List<JSONObject> events(String eventName) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Walks a copy, since the list can still be appended to while this loop runs.
        for (String message : received.toArray(new String[0])) {
            JSONObject event = new JSONObject(message);
            if (eventName.equals(event.optString("callbackId"))) events.add(event.getJSONObject("data"));
        }
        return events;
    }

    /** Posts one message to the bridge and waits for its reply; addListener has none (null). */
    JSONObject post(String message) throws Exception {
        JSONObject call = new JSONObject(message);
        // Messages already received cannot be the reply, so the search starts here.
        int from = received.size();
        deliver(activity().getBridge().getWebView(), "androidBridge", APP_PAGE, message);
        CountDownLatch handled = new CountDownLatch(1);
        // A marker queued on the bridge after the call; once it has run, the bridge has at least
        // dispatched the message.
        activity().getBridge().execute(handled::countDown);
        boolean listener = "addListener".equals(call.optString("methodName"));
        // Up to 20 seconds of real time; each pass also moves the main looper's clock on by 10 ms.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (handled.getCount() > 0) continue;
            // addListener sends no reply, so being handled is enough.
            if (listener) return null;
            for (int i = from; i < received.size(); i++) {
                JSONObject reply = new JSONObject(received.get(i));
                if (reply.optString("callbackId").equals(call.getString("callbackId"))) {
                    // Lets main-thread work that the reply posted finish before the test goes on.
                    shadowOf(Looper.getMainLooper()).idle();
                    return reply;
                }
            }
            // A short real sleep gives the bridge's thread time to produce the reply.
            Thread.sleep(2);
        }
        throw new AssertionError("No reply to " + message);
    }

    /** Hands what a page posts to the WebView's listener of that name, as its main frame. */
    void deliver(WebView view, String name, Uri origin, String data) {
        WebViewCompat.WebMessageListener listener = ShadowWebViewCompat.listener(view, name);
        if (listener == null) throw new IllegalStateException("No " + name + " in this page.");
        // true marks the post as coming from the main frame; replies go to the recording page
        // proxy.
        listener.onPostMessage(view, new WebMessageCompat(data), origin, true, page);
        // Runs the main-thread work the listener posted before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView over MainActivity that has a listener of this name (the TV player's page). */
    WebView pageWith(String name) {
        for (WebView view : webViews(activity().getWindow().getDecorView(), new ArrayList<>())) {
            if (ShadowWebViewCompat.listener(view, name) != null) return view;
        }
        throw new IllegalStateException("No page has " + name + ".");
    }

    /** YouTubeActivity's player WebView. */
    WebView playerView() {
        // The first WebView in the player's view tree.
        return webViews(player.get().getWindow().getDecorView(), new ArrayList<>()).get(0);
    }

    /** The page YouTubeActivity loaded. */
    ShadowWebView.LoadDataWithBaseURL playerPage() {
        return shadowOf(playerView()).getLastLoadDataWithBaseURL();
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Android's back: to the player while it is open, else to MainActivity. */
    void back() {
        // While a player exists it takes back presses, and MainActivity gets none.
        if (player != null) player.get().getOnBackPressedDispatcher().onBackPressed();
        else activity().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does what Android does when the app starts YouTubeActivity (MainActivity paused, the player
     * shown, MainActivity stopped) or the player finishes (it goes, MainActivity comes back).
     * Returns true when a player was started.
     */
    boolean followActivities() {
        // A finishing player is torn down and MainActivity resumed before any new start is looked
        // at.
        if (player != null && player.get().isFinishing()) {
            player.pause().stop().destroy();
            player = null;
            main.restart().resume().windowFocusChanged(true);
        }
        Intent next = shadowOf(activity()).peekNextStartedActivity();
        // peek leaves other started intents, such as external apps, queued for the test to
        // inspect.
        if (next == null || next.getComponent() == null
            || !YouTubeActivity.class.getName().equals(next.getComponent().getClassName())) return false;
        shadowOf(activity()).getNextStartedActivity();
        // Pause, build the player, then stop: the order Android moves the two activities in.
        main.pause();
        player = Robolectric.buildActivity(YouTubeActivity.class, next).setup();
        main.stop();
        return true;
    }
}
