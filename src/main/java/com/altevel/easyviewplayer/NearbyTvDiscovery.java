/*
 * Advertises this player on the local network over DNS-SD and browses for services of the same
 * type, reporting found names and failure text through snapshot. Registration and discovery
 * callbacks update the issue fields under the instance lock, while found is a concurrent map
 * filled by discovery callbacks. advertise replaces any earlier registration, start runs at most
 * one discovery at a time, and close ends both.
 */
package com.altevel.easyviewplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("MissingPermission")
final class NearbyTvDiscovery {
    private static final String TYPE = "_easyview._tcp.";

    NearbyTvDiscovery(Context context) {
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    synchronized void advertise(String playerName) {
        // Any earlier registration is dropped first, so at most one is held, and the previous
        // failure text is cleared.
        stopAdvertising();
        advertisingIssue = "";
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceType(TYPE);
        // The player name is cut to 35 characters and to whole characters, so the full service name
        // stays within the 63-byte DNS-SD label limit.
        String label = playerName.substring(
            0,
            Math.min(35, playerName.length())
        );
        // A trailing high surrogate is dropped so no pair is split, and trimming goes on until the
        // whole name fits in 63 UTF-8 bytes. Example: 35 three-byte characters give 11 + 105 = 116
        // bytes, trimmed to 17 characters, 11 + 51 = 62 bytes.
        while (!label.isEmpty() && (Character.isHighSurrogate(label.charAt(label.length() - 1))
            || ("EasyView - " + label).getBytes(StandardCharsets.UTF_8).length > 63)) {
            label = label.substring(0, label.length() - 1);
        }
        service.setServiceName(
            "EasyView - " + label
        );
        service.setPort(443);
        service.setAttribute("transport", "https-relay");
        registration = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(final NsdServiceInfo serviceInfo) {}
            // A failed registration only records the message; registration stays set, so the next
            // advertise or close still tries to unregister it.
            @Override public void onRegistrationFailed(final NsdServiceInfo serviceInfo, final int error) {
                synchronized (NearbyTvDiscovery.this) { advertisingIssue = "TV discovery unavailable; use the pairing code."; }
            }
            @Override public void onServiceUnregistered(final NsdServiceInfo serviceInfo) {}
            @Override public void onUnregistrationFailed(final NsdServiceInfo serviceInfo, final int error) {}
        };
        try {
            manager.registerService(
                service,
                NsdManager.PROTOCOL_DNS_SD,
                registration
            );
        } catch (RuntimeException ignored) {
            // A failure thrown at once clears registration, so nothing is unregistered later.
            registration = null;
            advertisingIssue = "TV discovery unavailable; use the pairing code.";
        }
    }

    synchronized void start() {
        // Does nothing while a discovery is already running. A failure stays until a discovery starts.
        if (discovery != null) return;
        // found is cleared so each new discovery starts from an empty list.
        found.clear();
        discovery = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(final String serviceType) { synchronized (NearbyTvDiscovery.this) { discoveryIssue = ""; } }
            @Override public void onServiceFound(final NsdServiceInfo service) {
                // Matching by substring accepts the reported type with or without the trailing dot
                // used in TYPE. Names are keys, so a service found twice is listed once.
                if (service.getServiceType().contains("_easyview._tcp")) found.put(service.getServiceName(), true);
            }
            @Override public void onServiceLost(final NsdServiceInfo service) { found.remove(service.getServiceName()); }
            @Override public void onDiscoveryStopped(final String serviceType) {}
            @Override public void onStartDiscoveryFailed(final String serviceType, final int error) {
                synchronized (NearbyTvDiscovery.this) {
                    discoveryIssue = "Local discovery unavailable. Use the code on your TV.";
                    // stop clears discovery and found so a later start can try again; the lock is
                    // reentrant, so calling the synchronized stop here is allowed.
                    stop();
                }
            }
            @Override public void onStopDiscoveryFailed(final String serviceType, final int error) {}
        };
        try {
            // DNS-SD runs over multicast, which Wi-Fi receives only while a multicast lock is
            // held. With reference counting off, a single release frees the lock however many
            // times it was acquired.
            multicast = wifi.createMulticastLock("easyview-discovery");
            multicast.setReferenceCounted(false);
            multicast.acquire();
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
        } catch (RuntimeException ignored) {
            discoveryIssue = "Local discovery unavailable. Use the code on your TV.";
            // stop releases the lock if it was acquired before the failure.
            stop();
        }
    }

    synchronized JSObject snapshot() {
        JSArray devices = new JSArray();
        // The Map cast makes keySet bind to Map.keySet rather than the ConcurrentHashMap override.
        for (String name : ((Map<String, Boolean>) found).keySet()) devices.put(new JSObject().put("name", name));
        // Both messages are joined and trimmed, so the result is an empty string when there is no
        // issue and has no stray space when there is one.
        return new JSObject().put("devices", devices).put("issue", (discoveryIssue + " " + advertisingIssue).trim());
    }

    synchronized void stop() {
        // discovery is cleared before stopping, so start can run again even if
        // stopServiceDiscovery throws.
        NsdManager.DiscoveryListener active = discovery;
        discovery = null;
        if (active != null) {
            try { manager.stopServiceDiscovery(active); } catch (RuntimeException ignored) {}
        }
        if (multicast != null && multicast.isHeld()) multicast.release();
        multicast = null;
        found.clear();
    }

    /**
     * Not synchronized itself; advertise calls it while holding the lock.
     */
    void stopAdvertising() {
        if (registration != null) {
            try { manager.unregisterService(registration); } catch (RuntimeException ignored) {}
        }
        registration = null;
    }

    void close() { stop(); stopAdvertising(); }

    private final NsdManager manager;
    private final WifiManager wifi;
    /**
     * Found service names; every value is true and only marks presence.
     */
    private final ConcurrentHashMap<String, Boolean> found = new ConcurrentHashMap<>();
    private NsdManager.DiscoveryListener discovery;
    private NsdManager.RegistrationListener registration;
    private WifiManager.MulticastLock multicast;
    private String discoveryIssue = "";
    private String advertisingIssue = "";
}
