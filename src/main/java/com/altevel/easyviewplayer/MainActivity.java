/*
 * Hosts the Capacitor bridge and owns the single lock controller and the native TV player overlay.
 * It sends lifecycle changes to the controller and the player, and emits a status event to the web
 * layer after resume, pause and stop. Back presses go first to closing an open player, then to the
 * web layer while the lock applies, and otherwise to default handling.
 */
package com.altevel.easyviewplayer;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    private DeviceLockController deviceLock;
    /**
     * Non-null only while a TV player is open; closeTvPlayer clears it.
     */
    private NativeYoutubeOverlay tvPlayer;

    DeviceLockController deviceLock() { return deviceLock; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller and plugin are set up before super.onCreate, because Capacitor plugins
        // must be registered before the bridge is built.
        deviceLock = new DeviceLockController(this);
        registerPlugin(DeviceLockPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // While locked, back is consumed and reported to the web layer. Otherwise the callback
            // disables itself, re-dispatches so the default back action runs, then re-enables
            // itself for the next press.
            @Override public void handleOnBackPressed() {
                if (tvPlayer != null) {
                    closeTvPlayer(true);
                } else if (deviceLock.shouldLock()) {
                    DeviceLockPlugin plugin = devicePlugin();
                    if (plugin != null) plugin.emitBack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    void openTvPlayer(String videoId, String title, int touchDelaySeconds, NativeYoutubeOverlay.Listener listener) throws Exception {
        // Closes any open player without notifying, so at most one overlay exists at a time.
        closeTvPlayer(false);
        // Opening the TV player always locks caregiver settings.
        deviceLock.lockCaregiver();
        tvPlayer = new NativeYoutubeOverlay(this, videoId, title, touchDelaySeconds, listener);
        // If the constructor throws, caregiver settings stay locked and the exception reaches the
        // plugin, which rejects with PLAYBACK_FAILED.
        deviceLock.applyWindow();
    }

    void controlTvPlayer(String action, double value) {
        if ("close".equals(action)) closeTvPlayer(true);
        else if (tvPlayer != null) tvPlayer.command(action, value);
    }

    void closeTvPlayer(boolean notify) {
        if (tvPlayer == null) return;
        NativeYoutubeOverlay closing = tvPlayer;
        // The field is cleared before destroy, so any re-entrant close, such as through the
        // listener, returns early.
        tvPlayer = null;
        closing.destroy(notify);
        // Gives keyboard and remote focus back to the WebView after the overlay is gone.
        if (getBridge() != null) getBridge().getWebView().requestFocus();
    }

    private DeviceLockPlugin devicePlugin() {
        // Returns null before the bridge exists or when no DeviceLock plugin is loaded; callers
        // skip the event in that case.
        if (getBridge() == null) return null;
        PluginHandle handle = getBridge().getPlugin("DeviceLock");
        return handle != null && handle.getInstance() instanceof DeviceLockPlugin
                ? (DeviceLockPlugin) handle.getInstance() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (deviceLock != null) deviceLock.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tvPlayer != null) tvPlayer.resume();
        if (deviceLock != null) deviceLock.onResume();
        DeviceLockPlugin plugin = devicePlugin();
        if (plugin != null) plugin.emitStatus();
    }

    @Override
    public void onPause() {
        // The player and controller are paused before super.onPause, and the status event goes out
        // first.
        if (tvPlayer != null) tvPlayer.pause();
        if (deviceLock != null) deviceLock.onPause();
        DeviceLockPlugin plugin = devicePlugin();
        if (plugin != null) plugin.emitStatus();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (deviceLock != null) deviceLock.onStop();
        DeviceLockPlugin plugin = devicePlugin();
        if (plugin != null) plugin.emitStatus();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window settings are reapplied each time focus returns.
        if (hasFocus && deviceLock != null) deviceLock.applyWindow();
    }

    @Override
    public void onDestroy() {
        // Notifies the listener so the web layer learns the player closed.
        closeTvPlayer(true);
        super.onDestroy();
    }

}
