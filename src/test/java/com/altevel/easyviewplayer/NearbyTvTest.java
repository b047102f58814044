/*
 * Plays the network through Robolectric's NsdManager and WifiManager shadows and checks discovery
 * and advertising of EasyView TVs. The test finds the discovery listener that the app registered,
 * calls its found, lost and failure callbacks itself, and reads the devices and issue fields of
 * nearbyTvs. On a TV host, advertiseTv registers a named service; the test reaches it through the
 * shadow's registration listeners. Discovery must hold one multicast lock and release it when it
 * stops, fails or the activity is destroyed.
 */
package com.altevel.easyviewplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NearbyTvTest {
    /**
     * Listeners are registered under this type with its trailing dot; found services below report
     * it without the dot.
     */
    private static final String TYPE = "_easyview._tcp.";

    private static ShadowNsdManager nsd() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
    }

    private static int discoveries() {
        // The shadow returns null for a type that has never had a listener, which counts as zero.
        return nsd().getDiscoveryListeners(TYPE) == null ? 0 : nsd().getDiscoveryListeners(TYPE).size();
    }

    /**
     * Locks held now. A released lock that is then finalized releases itself again, and Robolectric
     * counts that too, so the count can fall below zero.
     */
    private static int multicastLocks() {
        return Math.max(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).getActiveLockCount());
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        return service;
    }

    @Test
    public void nearbyTvsListsTheTvsFoundOnTheNetwork() throws Exception {
        AppHost host = new AppHost(false);
        // Discovery needs an unlocked caregiver, and setupPin gives one.
        assertEquals("Unlock caregiver settings.", host.error("nearbyTvs", "{}").getString("message"));
        host.ok("setupPin", "{\"pin\":\"123456\"}");
        JSONObject none = host.ok("nearbyTvs", "{}");
        assertEquals(0, none.getJSONArray("devices").length());
        assertEquals("", none.getString("issue"));
        // Starting discovery takes one multicast lock.
        assertEquals(1, multicastLocks());

        // The app's single discovery listener, which the test calls as the network would.
        NsdManager.DiscoveryListener network = nsd().getDiscoveryListeners(TYPE).get(0);
        network.onServiceFound(service("EasyView - Den", "_easyview._tcp"));
        // A service of another type is dropped, so only the EasyView one is listed, by its full
        // service name.
        network.onServiceFound(service("Printer", "_ipp._tcp"));
        JSONObject found = host.ok("nearbyTvs", "{}");
        // A second nearbyTvs call reuses the running discovery instead of starting another.
        assertEquals(1, discoveries());
        assertEquals(1, found.getJSONArray("devices").length());
        assertEquals("EasyView - Den", found.getJSONArray("devices").getJSONObject(0).getString("name"));
        // A lost service leaves the list at once.
        network.onServiceLost(service("EasyView - Den", "_easyview._tcp"));
        assertEquals(0, host.ok("nearbyTvs", "{}").getJSONArray("devices").length());

        host.ok("stopNearbyTvs", "{}");
        assertEquals(0, discoveries());
        assertEquals(0, multicastLocks());

        // A separate discovery on the application context, outside the activity. A start failure
        // must drop its listener and lock and leave this issue in snapshot.
        NearbyTvDiscovery failing = new NearbyTvDiscovery(RuntimeEnvironment.getApplication());
        failing.start();
        nsd().getDiscoveryListeners(TYPE).get(0).onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals(0, discoveries());
        assertEquals(0, multicastLocks());
        assertEquals("Local discovery unavailable. Use the code on your TV.", failing.snapshot().getString("issue"));
    }

    @Test
    public void aTvAdvertisesItselfUntilStopped() throws Exception {
        // A phone host refuses to advertise.
        assertEquals("TV receiver required.", new AppHost(false).error("advertiseTv", "{\"name\":\"Den\"}").getString("message"));
        AppHost host = new AppHost(true);
        host.ok("advertiseTv", "{\"name\":\"Den\"}");
        NsdServiceInfo den = service("EasyView - Den", TYPE);
        // The first registration is found by the service name, which adds the EasyView prefix to
        // the given name.
        NsdManager.RegistrationListener first = nsd().getRegistrationListener(den);
        String name = "Living room with a very long name, cut";
        host.ok("advertiseTv", "{\"name\":\"" + name + "\"}");
        // Advertising again replaces the earlier registration rather than adding a second one.
        assertNull(nsd().getRegistrationListener(den));
        // The 38-character name is cut to its first 35 characters, "Living room with a very long
        // name, " with its trailing space.
        NsdServiceInfo living = service("EasyView - " + name.substring(0, 35), TYPE);
        NsdServiceInfo registered = nsd().getRegisteredServiceInfo(nsd().getRegistrationListener(living));
        // The registered service gives port 443 and a transport attribute of https-relay.
        assertEquals(443, registered.getPort());
        assertEquals("https-relay", new String(registered.getAttributes().get("transport"), StandardCharsets.UTF_8));
        assertNotNull(first);

        host.ok("setupPin", "{\"pin\":\"123456\"}");
        host.ok("nearbyTvs", "{}");
        // A registration failure is shown on the next nearbyTvs reply as this issue.
        nsd().getRegistrationListener(living).onRegistrationFailed(living, NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals("TV discovery unavailable; use the pairing code.", host.ok("nearbyTvs", "{}").getString("issue"));
        host.ok("stopAdvertisingTv", "{}");
        // Stopping unregisters the current service.
        assertNull(nsd().getRegistrationListener(living));
    }

    @Test
    public void closingTheAppEndsDiscoveryAndAdvertising() throws Exception {
        AppHost host = new AppHost(true);
        host.ok("setupPin", "{\"pin\":\"123456\"}");
        host.ok("nearbyTvs", "{}");
        host.ok("advertiseTv", "{\"name\":\"Den\"}");
        // Destroying the activity stops both discovery and advertising and releases the multicast
        // lock.
        host.main.pause().stop().destroy();
        assertEquals(0, discoveries());
        assertNull(nsd().getRegistrationListener(service("EasyView - Den", TYPE)));
        assertEquals(0, multicastLocks());
    }
}
