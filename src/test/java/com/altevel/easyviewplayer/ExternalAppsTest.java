/*
 * Registers fake apps with Robolectric's package manager and checks what the bridge calls do with
 * them. beginExternalAuth and finishExternalAuth set aside the device lock for an outside sign-in
 * and bring it back through a handoff token. launchProvider opens only a provider's own https
 * links and reports missing, failed, opened, home or locked. On a TV the provider's TV app comes
 * first, and openAppUpdate tries the store before a browser. Each started activity is read from
 * the shadow activity's queue of started intents.
 */
package com.altevel.easyviewplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppsTest {
    private static final String PIN = "{\"pin\":\"123456\"}";

    /** Tells the package manager that an app with this filter is installed. */
    private static void install(String packageName, String action, String category, String scheme, String host) {
        // The activity class name only needs to be unique within each fake package.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity resolve only to filters that list
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(category);
        // A null scheme and host leave the filter without data, as for a launcher-only app.
        if (scheme != null) filter.addDataScheme(scheme);
        if (host != null) filter.addDataAuthority(host, null);
        // The activity is registered before its filter is attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static String launch(AppHost host, String provider, String url) throws Exception {
        // Returns only the status string from the resolved data.
        return host.ok("launchProvider", "{\"provider\":\"" + provider + "\",\"url\":\"" + url + "\"}").getString("status");
    }

    @Test
    public void googleSignInPausesTheLockAndTheHandoffRestoresIt() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        JSONObject begun = host.ok("beginExternalAuth", "{}");
        // Beginning a sign-in turns the lock off and marks it pending. The reply wraps the status
        // and carries the handoff token that finishing needs.
        assertFalse(begun.getJSONObject("status").getBoolean("active"));
        assertTrue(begun.getJSONObject("status").getBoolean("externalAuthPending"));
        // Stopping and restarting the activity stands in for going to the sign-in screen and
        // coming back.
        host.main.pause().stop();
        host.main.restart().resume();
        // Finishing with the same token and success true brings the lock back and keeps the
        // caregiver unlocked.
        JSONObject finished = host.ok("finishExternalAuth", "{\"handoff\":\"" + begun.getString("handoff") + "\",\"success\":true}");
        assertTrue(finished.getBoolean("active"));
        assertTrue(finished.getBoolean("authorized"));
        assertFalse(finished.getBoolean("externalAuthPending"));
    }

    @Test
    public void handoffRules() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        host.ok("lockCaregiver", "{}");
        assertEquals("CAREGIVER_LOCKED", host.error("beginExternalAuth", "{}").getString("code"));

        host.ok("verifyPin", PIN);
        host.ok("beginExternalAuth", "{}");
        // A token that does not match is rejected with this message and locks the caregiver, so
        // each later case unlocks again first.
        JSONObject wrong = host.error("finishExternalAuth", "{\"handoff\":\"other\",\"success\":true}");
        assertEquals("Google sign-in handoff expired. Unlock caregiver settings and try again.", wrong.getString("message"));
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));

        host.ok("verifyPin", PIN);
        String handoff = host.ok("beginExternalAuth", "{}").getString("handoff");
        // success false resolves, but it still locks the caregiver.
        host.ok("finishExternalAuth", "{\"handoff\":\"" + handoff + "\",\"success\":false}");
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));

        host.ok("verifyPin", PIN);
        handoff = host.ok("beginExternalAuth", "{}").getString("handoff");
        // After five minutes the unlock has ended, so even the matching token is rejected with
        // CAREGIVER_LOCKED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals("CAREGIVER_LOCKED", host.error("finishExternalAuth", "{\"handoff\":\"" + handoff + "\",\"success\":true}").getString("code"));

        host.ok("verifyPin", PIN);
        // Once the window loses focus, the lock cannot be released for sign-in; the call fails
        // with AUTH_RELEASE_FAILED and leaves nothing pending.
        host.main.windowFocusChanged(false);
        assertEquals("AUTH_RELEASE_FAILED", host.error("beginExternalAuth", "{}").getString("code"));
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("externalAuthPending"));
    }

    @Test
    public void launchProviderOpensOnlyTheProvidersOwnLinks() throws Exception {
        AppHost host = new AppHost(false);
        // No app handles the link, so the status is missing.
        assertEquals("missing", launch(host, "youtube", "https://www.youtube.com/watch?v=abc"));
        // The plain-http, foreign-host, userinfo and non-default-port links all give failed before
        // any app is installed, so the URL check comes before the app lookup.
        for (String url : new String[] { "http://www.youtube.com/", "https://evil.example/", "https://me@youtube.com/",
            "https://youtube.com:8443/" }) {
            assertEquals(url, "failed", launch(host, "youtube", url));
        }
        // An unknown provider gives failed even with a valid link.
        assertEquals("failed", launch(host, "hulu", "https://www.youtube.com/"));

        install("com.netflix.mediaclient", Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "https", "www.netflix.com");
        assertEquals("opened", launch(host, "netflix", "https://www.netflix.com/title/1"));
        Intent opened = shadowOf(host.activity()).getNextStartedActivity();
        // The started intent names the provider's package rather than leaving the choice to a
        // chooser.
        assertEquals("com.netflix.mediaclient", opened.getPackage());
        install("au.com.stan.and", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null, null);
        // An app that only has a launcher entry and no link filter gives home.
        assertEquals("home", launch(host, "stan", "https://play.stan.com.au/programs/1"));

        host.ok("setupPin", PIN);
        // Once a PIN is set, the device lock is on, and launches answer locked.
        assertEquals("locked", launch(host, "netflix", "https://www.netflix.com/title/1"));
    }

    @Test
    public void onATvTheTvAppComesFirst() throws Exception {
        AppHost host = new AppHost(true);
        install("com.google.android.youtube", Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "https", "youtu.be");
        install("com.google.android.youtube.tv", Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "https", "youtu.be");
        // With both apps able to open the link, the TV host picks the TV package.
        assertEquals("opened", launch(host, "youtube", "https://youtu.be/abc"));
        assertEquals("com.google.android.youtube.tv", shadowOf(host.activity()).getNextStartedActivity().getPackage());
    }

    @Test
    public void openAppUpdateTriesTheStoreThenTheWeb() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        // With neither a store nor a browser installed, the status is missing and the device lock
        // stays on.
        assertEquals("missing", host.ok("openAppUpdate", "{}").getString("status"));
        assertTrue(host.ok("getDeviceStatus", "{}").getBoolean("active"));

        install("com.android.chrome", Intent.ACTION_VIEW, Intent.CATEGORY_BROWSABLE, "https", "play.google.com");
        assertEquals("opened", host.ok("openAppUpdate", "{}").getString("status"));
        // With only a browser that handles the store's web host, the update opens as an https
        // link.
        assertEquals("https", shadowOf(host.activity()).getNextStartedActivity().getData().getScheme());
        install("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market", "details");
        assertEquals("opened", host.ok("openAppUpdate", "{}").getString("status"));
        // Once a market handler exists, it is tried first, with a market details URI that carries
        // the app's id.
        assertEquals("market://details?id=com.altevel.easyviewplayer",
            shadowOf(host.activity()).getNextStartedActivity().getDataString());

        host.main.pause();
        assertEquals("failed", host.ok("openAppUpdate", "{}").getString("status"));
        // While paused, the call gives failed and starts nothing.
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }
}
