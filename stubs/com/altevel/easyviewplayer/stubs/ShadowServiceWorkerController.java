// Stand-in for the WebView's service worker controller, which Robolectric's host cannot create
// (WebViewFactory has no provider there). Applied to every run through robolectric.properties.
package com.altevel.easyviewplayer.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    /** No service workers run in this host, so the client that Capacitor hands in is never asked. */
    static final class Controller extends ServiceWorkerController {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("No service worker settings in this host.");
        }

        /**
         * The client is dropped; the real controller keeps it.
         */
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }
}
