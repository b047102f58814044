// Stand-in for the WebView's feature list: this host's WebView has web message listeners (see
// ShadowWebViewCompat) and nothing else. Applied to every run through robolectric.properties.
package com.altevel.easyviewplayer.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        // Other features read false here, unlike a real WebView.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
