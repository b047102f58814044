/*
 * Robolectric tests that drive the app through an AppHost acting as its page: requests go in with
 * ok (expects success) or error (expects a failure object), started activities are brought up with
 * followActivities, and listened events come back through events. Page traffic is observed through
 * the script log kept by PageRecordingWebView and the message listeners held by
 * ShadowWebViewCompat. Each test calls setupPin before any playback call it expects to succeed.
 */
package com.altevel.easyviewplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;

import com.altevel.easyviewplayer.stubs.ShadowWebViewCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Used both for setupPin and, once a PIN exists, for verifyPin.
     */
    private static final String PIN = "{\"pin\":\"123456\"}";
    /**
     * The first test expects the player page to hold a 20 * 1000 delay for this input, so a
     * requested delay of 99 seconds does not reach the page unchanged.
     */
    private static final String VIDEO = "{\"videoId\":\"dQw4w9WgXcQ\",\"title\":\"Song\",\"touchDelaySeconds\":99}";

    /**
     * Registers the listener before any request, so the event sent when a player opens is captured
     * too.
     */
    private static AppHost listening(String eventName) throws Exception {
        AppHost host = new AppHost(false);
        host.listen(eventName);
        return host;
    }

    @Test
    public void playYoutubeShowsThePlayerPageUntilBackOrClose() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        host.ok("playYoutube", VIDEO);
        // followActivities returns true only when it brought up a newly started activity.
        assertTrue(host.followActivities());
        ShadowWebView.LoadDataWithBaseURL page = host.playerPage();
        assertEquals("https://com.altevel.easyviewplayer/", page.baseUrl);
        assertTrue(page.data.contains("videoId: 'dQw4w9WgXcQ'"));
        assertTrue(page.data.contains("}, 20 * 1000);"));
        // The page must carry a 48-hex-digit nonce and no leftover %% placeholders.
        assertTrue(page.data.matches("(?s).*'nonce-[0-9a-f]{48}'.*"));
        assertFalse(page.data.contains("%%"));
        host.back();
        assertTrue(host.player.get().isFinishing());
        host.followActivities();

        // After the first setup, playback is unlocked with verifyPin.
        host.ok("verifyPin", PIN);
        host.ok("playYoutube", VIDEO);
        host.followActivities();
        WebView player = host.playerView();
        assertEquals("Song", player.getContentDescription());
        ((YouTubeActivity.CloseBridge) shadowOf(player).getJavascriptInterface("EasyViewNative")).close();
        // Runs the work queued on the main looper before checking that the player is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.player.get().isFinishing());
    }

    @Test
    public void playYoutubeRefusesBadIdsAndCallsFromBehind() throws Exception {
        AppHost host = new AppHost(false);
        // The id check runs before the foreground check: no PIN has been set yet, but the
        // malformed id still yields INVALID_VIDEO.
        assertEquals("INVALID_VIDEO", host.error("playYoutube", "{\"videoId\":\"dQw4w9WgXc<\"}").getString("code"));
        assertEquals("NOT_FOREGROUND", host.error("playYoutube", VIDEO).getString("code"));
        host.ok("setupPin", PIN);
        host.main.pause();
        assertEquals("NOT_FOREGROUND", host.error("openTvYoutube", VIDEO).getString("code"));
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }

    @Test
    public void onlyALongQuickStraightSwipeAfterTheDelayClosesThePlayer() throws Exception {
        AppHost host = listening("tvPlayerState");
        host.ok("setupPin", PIN);
        host.ok("openTvYoutube", "{\"videoId\":\"dQw4w9WgXcQ\",\"touchDelaySeconds\":1}");
        WebView page = host.pageWith("EasyViewTvState");
        // This swipe comes before the one-second touch delay ends, so it is ignored and the only
        // event is the one sent on opening.
        swipe(page, 200, 0, 300);
        assertEquals(1, host.events("tvPlayerState").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        swipe(page, 200, 0, 300);
        assertTrue(host.events("tvPlayerState").get(1).getBoolean("closed"));
        // With 2 as the fourth argument, the boundaries are a vertical travel of 170 (169 fails)
        // and a duration of 1200 ms (1201 fails). A 150 sideways drift on a 200 move fails, while
        // a 100 drift on a leftward 200 move passes.
        assertTrue(SwipeStopWebView.matches(0, -170, 1200, 2));
        assertFalse(SwipeStopWebView.matches(0, -169, 300, 2));
        assertFalse(SwipeStopWebView.matches(200, 0, 1201, 2));
        assertFalse(SwipeStopWebView.matches(200, 150, 300, 2));
        assertTrue(SwipeStopWebView.matches(-200, 100, 300, 2));
    }

    /**
     * Sends a DOWN at (100, 100) and an UP offset by dx, dy that is duration ms later, then idles
     * the main looper so queued handlers run.
     */
    private static void swipe(WebView view, float dx, float dy, long duration) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + duration, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tvPlayerQueuesCommandsUntilReadyAndReportsState() throws Exception {
        AppHost host = listening("tvPlayerState");
        host.ok("setupPin", PIN);
        host.ok("openTvYoutube", VIDEO);
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));
        assertEquals(-1, host.events("tvPlayerState").get(0).getInt("playerState"));
        host.ok("controlTvYoutube", "{\"command\":\"pause\"}");
        host.ok("controlTvYoutube", "{\"command\":\"volume\",\"value\":150}");
        host.ok("controlTvYoutube", "{\"command\":\"play\"}");
        // Commands sent before the page reports ready produce no script at all.
        assertTrue(PageRecordingWebView.SCRIPTS.stream().noneMatch(s -> s.contains("easyviewCommand")));

        WebView page = host.pageWith("EasyViewTvState");
        // Out-of-range state values check how the app clamps what it reports.
        host.deliver(page, "EasyViewTvState", AppHost.PLAYER_PAGE, "{\"ready\":true,\"playerState\":1,\"currentTime\":-3,"
            + "\"duration\":1e9,\"volume\":40,\"isMuted\":true,\"error\":\"" + "e".repeat(100) + "\"}");
        JSONObject state = host.events("tvPlayerState").get(1);
        assertTrue(state.getBoolean("playing"));
        // A negative time is reported as 0, a duration of 1e9 as 864000, and the 100-character
        // error is cut to 80.
        assertEquals(0, state.getDouble("currentTime"), 0);
        assertEquals(864_000, state.getDouble("duration"), 0);
        assertEquals(80, state.getString("error").length());
        List<String> commands = new ArrayList<>();
        for (String script : PageRecordingWebView.SCRIPTS) if (script.contains("easyviewCommand(")) commands.add(script);
        // Only volume and play reach the page, in that order. The earlier pause is never sent, and
        // volume 150 arrives as 100.0.
        assertEquals(List.of("window.easyviewCommand && window.easyviewCommand(\"volume\",100.0)",
            "window.easyviewCommand && window.easyviewCommand(\"play\",0.0)"), commands);

        host.back();
        List<JSONObject> all = host.events("tvPlayerState");
        assertTrue(all.get(all.size() - 1).getBoolean("closed"));
        // The three events are the opening state, the ready state and the closing event.
        assertEquals(2, all.size() - 1);
    }

    @Test
    public void tvPlayerRefusesBadControlsAndForeignMessages() throws Exception {
        AppHost host = listening("tvPlayerState");
        host.ok("setupPin", PIN);
        host.ok("openTvYoutube", VIDEO);
        assertEquals("INVALID_CONTROL", host.error("controlTvYoutube", "{\"command\":\"eject\"}").getString("code"));
        WebView page = host.pageWith("EasyViewTvState");
        String ready = "{\"ready\":true,\"playerState\":1}";
        // A message from another origin is ignored.
        host.deliver(page, "EasyViewTvState", Uri.parse("https://evil.example"), ready);
        ShadowWebViewCompat.listener(page, "EasyViewTvState")
            .onPostMessage(page, new WebMessageCompat(ready), AppHost.PLAYER_PAGE, false, null);
        assertEquals(1, host.events("tvPlayerState").size());
        host.ok("controlTvYoutube", "{\"command\":\"close\"}");
        assertTrue(host.events("tvPlayerState").get(1).getBoolean("closed"));
        // Closing takes the player's WebView out of its parent.
        assertNull(page.getParent());
    }

    @Test
    public void backGoesToThePageWhileLockedAndIsAndroidsOtherwise() throws Exception {
        AppHost host = listening("deviceEvent");
        host.ok("setupPin", PIN);
        // While the device is locked, back is sent to the page as a deviceEvent of type back, and
        // the activity stays open.
        host.back();
        List<JSONObject> events = host.events("deviceEvent");
        assertEquals("back", events.get(events.size() - 1).getString("type"));
        assertFalse(host.activity().isFinishing());
        host.ok("setDeviceLock", "{\"enabled\":false}");
        host.back();
        // Once unlocked, back is left to Android, which either finishes the activity or moves the
        // task to the back.
        assertTrue(host.activity().isFinishing() || shadowOf(host.activity()).isTaskMovedToBack());
    }
}
