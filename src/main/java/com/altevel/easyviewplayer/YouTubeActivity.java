/*
 * Runs the bundled YouTube player page as a full-screen activity of its own, taking the video id,
 * title and touch delay from the launching intent. onCreate checks the input and builds a
 * SwipeStopWebView, then fills the page template and loads it under the app origin. A swipe, the
 * page's close bridge and the back button all finish the activity. Lifecycle methods keep system
 * bars hidden, pause the page along with the activity and release the view on destroy. If setup
 * fails, an empty black screen is shown instead.
 */
package com.altevel.easyviewplayer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class YouTubeActivity extends ComponentActivity {

    private static final String APP_ORIGIN = "https://com.altevel.easyviewplayer/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String videoId = getIntent().getStringExtra("videoId");
        // A missing id, or one that is not exactly 11 letters, digits, '_' or '-', closes the
        // activity before any view is made, so only those characters reach the template.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) {
            finish();
            return;
        }
        int touchDelaySeconds = getIntent().getIntExtra("touchDelaySeconds", 5);
        // The delay defaults to 5 and is clamped to 0 to 20, e.g. 30 becomes 20 and -3 becomes 0.
        final int delay = Math.max(0, Math.min(20, touchDelaySeconds));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().setStatusBarColor(Color.BLACK);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

        try {
            // playerView is assigned first, so the catch below can destroy a partly configured
            // view.
            playerView = new SwipeStopWebView(this, delay, this::finish);
            playerView.setBackgroundColor(Color.BLACK);
            playerView.setContentDescription(getIntent().getStringExtra("title"));

            WebSettings s = playerView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setSupportMultipleWindows(false);

            playerView.addJavascriptInterface(new CloseBridge(), "EasyViewNative");
            playerView.setWebChromeClient(new WebChromeClient());
            playerView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true blocks the load. Main-frame navigation never leaves the
                    // injected page, and subframes load only over https from the two YouTube
                    // hosts.
                    if (request.isForMainFrame()) return true;
                    Uri u = request.getUrl();
                    return !("https".equals(u.getScheme()) &&
                        ("www.youtube.com".equals(u.getHost()) ||
                            "www.youtube-nocookie.com".equals(u.getHost())));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });

            // The 24 random bytes become a 48-character hex string, each byte masked to 0 to 255
            // and printed as two digits.
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            StringBuilder nonce = new StringBuilder();
            for (byte b : random) nonce.append(String.format(Locale.ROOT, "%02x", b & 0xff));

            // The clamped delay, not the raw extra, goes into the page.
            String html = readPlayerHtml()
                .replace("%%VIDEO_ID%%", videoId)
                .replace("%%DELAY%%", Integer.toString(delay))
                .replace("%%NONCE%%", nonce.toString());
            setContentView(playerView);
            // APP_ORIGIN as base URL gives the injected page that https origin.
            playerView.loadDataWithBaseURL(APP_ORIGIN, html, "text/html", "UTF-8", APP_ORIGIN);
        } catch (Exception error) {
            // On any failure the WebView is destroyed and an empty black layout takes its place,
            // so the activity stays open with nothing playing.
            if (playerView != null) {
                playerView.destroy();
                playerView = null;
            }
            LinearLayout empty = new LinearLayout(this);
            empty.setGravity(Gravity.CENTER);
            empty.setBackgroundColor(Color.BLACK);
            setContentView(empty);
        }
        // Runs on both paths, so the fallback screen is full-screen too.
        immersive();
    }

    private String readPlayerHtml() throws Exception {
        try (InputStream source = getAssets().open("easyview-youtube.html");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private void immersive() {
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The bars are hidden, and an edge swipe shows them only for a short time.
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Hidden bars are applied again each time the window regains focus.
        if (focused) immersive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null) playerView.onResume();
        immersive();
    }

    @Override
    protected void onPause() {
        if (playerView != null) {
            // The page is asked to pause before the WebView is paused; the && guard skips the call
            // if the page defines no such function.
            playerView.evaluateJavascript("window.easyviewPause && window.easyviewPause()", null);
            playerView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            // The bridge is removed and loading stopped before the view is destroyed, and
            // playerView is then set to null.
            playerView.removeJavascriptInterface("EasyViewNative");
            playerView.stopLoading();
            playerView.destroy();
            playerView = null;
        }
        super.onDestroy();
    }

    public final class CloseBridge {
        @JavascriptInterface
        public void close() {
            // Bridge calls arrive off the UI thread, so finish is posted to it.
            runOnUiThread(YouTubeActivity.this::finish);
        }
    }

    private WebView playerView;
}
