/*
 * Connects the web layer to native device protection. It covers caregiver PIN setup and checks,
 * lock toggling, a hand-off for an outside sign-in, nearby TV discovery and advertising, and
 * YouTube playback on phones and TVs. Every device operation goes through the controller held by
 * MainActivity. Work that touches the UI runs on the UI thread. PIN operations capture an
 * authorization epoch on the calling thread, then run on a single worker thread. State changes are
 * reported to JavaScript as "deviceEvent" events of type "status" or "back", and TV player state
 * as "tvPlayerState".
 */
package com.altevel.easyviewplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "DeviceLock")
public class DeviceLockPlugin extends Plugin {
    /**
     * The release poll checks every 50 ms for at most 40 rounds, about 2000 ms of waiting. A
     * successful check is confirmed once more after a 300 ms settle delay.
     */
    private static final int AUTH_RELEASE_CHECK_MS = 50;
    private static final int AUTH_RELEASE_SETTLE_MS = 300;
    private static final int AUTH_RELEASE_MAX_CHECKS = 40;
    /**
     * Schedules the delayed release re-checks on the main looper; handleOnDestroy clears any that
     * are still pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs queued PIN setup, verify and exit tasks one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private NearbyTvDiscovery nearby;

    /**
     * Created lazily on first use, so handleOnDestroy closes it only if some call created it.
     */
    private NearbyTvDiscovery nearby() {
        if (nearby == null) nearby = new NearbyTvDiscovery(getContext());
        return nearby;
    }

    /**
     * Casts the host activity to MainActivity; any other activity type throws ClassCastException
     * here.
     */
    private DeviceLockController device() { return ((MainActivity) getActivity()).deviceLock(); }

    /**
     * Sent after each state-changing call, and by MainActivity on resume, pause and stop, so the
     * web layer can refresh from one event shape.
     */
    void emitStatus() {
        notifyListeners("deviceEvent", new JSObject().put("type", "status").put("status", device().status()));
    }

    /**
     * MainActivity calls this when back is pressed while the lock applies, so the web layer
     * decides what back means.
     */
    void emitBack() { notifyListeners("deviceEvent", new JSObject().put("type", "back")); }

    @PluginMethod
    public void nearbyTvs(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Discovery needs an authorized caregiver. snapshot() is read right after start(), so
            // the call returns without waiting for discovery to find anything.
            if (!device().authorized()) { call.reject("Unlock caregiver settings."); return; }
            nearby().start(); call.resolve(nearby().snapshot());
        });
    }

    @PluginMethod
    public void stopNearbyTvs(PluginCall call) { getActivity().runOnUiThread(() -> { nearby().stop(); call.resolve(); }); }

    @PluginMethod
    public void advertiseTv(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // optBoolean yields false when "isTv" is absent, so any status without that key is
            // refused. The advertised name defaults to "EasyView TV".
            if (!device().status().optBoolean("isTv")) { call.reject("TV receiver required."); return; }
            nearby().advertise(call.getString("name", "EasyView TV")); call.resolve();
        });
    }

    @PluginMethod
    public void stopAdvertisingTv(PluginCall call) {
        getActivity().runOnUiThread(() -> { nearby().stopAdvertising(); call.resolve(); });
    }

    @PluginMethod
    public void getDeviceStatus(PluginCall call) { getActivity().runOnUiThread(() -> call.resolve(device().status())); }

    @PluginMethod
    public void setupPin(PluginCall call) {
        // The epoch is captured before the task is queued. If capturing it throws, the call is
        // rejected and nothing reaches the worker.
        String pin = call.getString("pin", "");
        long epoch;
        try { epoch = device().captureAuthorizationEpoch(); }
        catch (Exception e) { reject(call, e); return; }
        // After the worker stores the PIN, the lock is applied on the UI thread, the call resolves
        // with fresh status, and a status event follows.
        worker.execute(() -> {
            try {
                device().setupPin(pin, epoch);
                getActivity().runOnUiThread(() -> {
                    device().applyLock();
                    call.resolve(device().status());
                    emitStatus();
                });
            } catch (Exception e) { reject(call, e); }
        });
    }

    @PluginMethod
    public void verifyPin(PluginCall call) {
        String pin = call.getString("pin", "");
        long epoch;
        try { epoch = device().captureAuthorizationEpoch(); }
        catch (Exception e) { reject(call, e); return; }
        worker.execute(() -> {
            try {
                // A wrong PIN is reported inside the returned object (exitApp reads its "ok" and
                // "retryAfter"), and the result is resolved unchanged.
                JSObject result = device().verifyPin(pin, epoch);
                getActivity().runOnUiThread(() -> { call.resolve(result); emitStatus(); });
            } catch (Exception e) { reject(call, e); }
        });
    }

    @PluginMethod
    public void lockCaregiver(PluginCall call) {
        // Runs on the thread that delivered the call, without being posted to the UI thread.
        device().lockCaregiver();
        call.resolve();
        emitStatus();
    }

    @PluginMethod
    public void beginExternalAuth(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The controller returns a handoff token, and polling then starts with the full check
            // budget and no settle pass done yet.
            try { waitForExternalAuthRelease(call, device().beginExternalAuth(), AUTH_RELEASE_MAX_CHECKS, false); }
            catch (Exception e) { reject(call, e); }
        });
    }

    /**
     * Re-posts itself until the controller reports release. Trace: ready on the first check, then
     * a 300 ms settle, then ready again resolves. If release is lost during the settle, remaining
     * is unchanged and polling resumes with remaining minus one. When remaining reaches 0 and
     * release is still not ready, the hand-off fails.
     */
    private void waitForExternalAuthRelease(PluginCall call, String handoff, int remaining, boolean stabilized) {
        // If the activity is gone or finishing, the call is rejected without ending the hand-off.
        if (getActivity() == null || getActivity().isFinishing()) {
            call.reject("Return to EasyView and try Google sign-in again.", "AUTH_RELEASE_FAILED");
            return;
        }
        if (device().externalAuthReleaseReady()) {
            if (!stabilized) {
                // Check once more after a short settle delay before resolving.
                mainHandler.postDelayed(() -> waitForExternalAuthRelease(call, handoff, remaining, true),
                        AUTH_RELEASE_SETTLE_MS);
                return;
            }
            // The handoff token is returned so the web layer can pass it back to
            // finishExternalAuth.
            call.resolve(new JSObject().put("handoff", handoff).put("status", device().status()));
            emitStatus();
            return;
        }
        if (remaining <= 0) {
            // Ends the hand-off without authorizing. Errors from this step are swallowed so the
            // rejection below is still sent.
            try { device().finishExternalAuth(handoff, false); } catch (Exception ignored) {}
            call.reject("Android could not pause screen pinning. Dismiss any system pinning prompt and try again.", "AUTH_RELEASE_FAILED");
            emitStatus();
            return;
        }
        mainHandler.postDelayed(() -> waitForExternalAuthRelease(call, handoff, remaining - 1, false),
                AUTH_RELEASE_CHECK_MS);
    }

    @PluginMethod
    public void finishExternalAuth(PluginCall call) {
        String handoff = call.getString("handoff", "");
        // A missing or null "success" counts as false, so only an explicit true authorizes the
        // caregiver.
        boolean authorizeCaregiver = Boolean.TRUE.equals(call.getBoolean("success", false));
        getActivity().runOnUiThread(() -> {
            try {
                device().finishExternalAuth(handoff, authorizeCaregiver);
                call.resolve(device().status());
                emitStatus();
            } catch (Exception e) { reject(call, e); }
        });
    }

    @PluginMethod
    public void setDeviceLock(PluginCall call) {
        // A missing "enabled" defaults to true, so a bare call turns the lock on.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        getActivity().runOnUiThread(() -> {
            try { device().setLock(enabled); call.resolve(device().status()); emitStatus(); }
            catch (Exception e) { reject(call, e); }
        });
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        // Uses the same epoch-then-worker pattern as verifyPin, and exitVerified later receives
        // the very epoch that was verified.
        String pin = call.getString("pin", "");
        long epoch;
        try { epoch = device().captureAuthorizationEpoch(); }
        catch (Exception e) { reject(call, e); return; }
        worker.execute(() -> {
            try {
                JSObject verified = device().verifyPin(pin, epoch);
                // Any value of "ok" other than true fails. For example, retryAfter 30 gives "Try
                // again in 30 seconds.", while 0 or missing gives "Incorrect PIN.", both with code
                // PIN_REJECTED.
                if (!Boolean.TRUE.equals(verified.getBoolean("ok"))) {
                    int retry = verified.optInt("retryAfter", 0);
                    call.reject(retry > 0 ? "Try again in " + retry + " seconds." : "Incorrect PIN.", "PIN_REJECTED");
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    try { device().exitVerified(epoch); call.resolve(); }
                    catch (Exception exit) { reject(call, exit); }
                });
            } catch (Exception e) { reject(call, e); }
        });
    }

    @PluginMethod
    public void launchProvider(PluginCall call) {
        // The controller's result is wrapped under "status". A missing provider or url becomes an
        // empty string.
        getActivity().runOnUiThread(() -> call.resolve(new JSObject()
                .put("status", device().launchProvider(call.getString("provider", ""), call.getString("url", "")))));
    }

    @PluginMethod
    public void setTesterCaregiverBypass(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            try {
                device().setTesterCaregiverBypass(enabled);
                call.resolve(device().status());
                emitStatus();
            } catch (Exception e) { reject(call, e); }
        });
    }

    @PluginMethod
    public void openAppUpdate(PluginCall call) {
        getActivity().runOnUiThread(() -> call.resolve(new JSObject().put("status", device().openAppUpdate())));
    }

    @PluginMethod
    public void playYoutube(PluginCall call) {
        String videoId = call.getString("videoId", "");
        // The ID must be exactly 11 characters of letters, digits, "_" or "-", and it is checked
        // before any UI work.
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) { call.reject("Choose a valid YouTube video.", "INVALID_VIDEO"); return; }
        String title = call.getString("title", "YouTube video");
        // The delay is clamped to 0..20 with a default of 5. For example, 45 becomes 20 and -3
        // becomes 0.
        int touchDelay = Math.max(0, Math.min(20, call.getInt("touchDelaySeconds", 5)));
        getActivity().runOnUiThread(() -> {
            if (!device().canStartPlayback()) { call.reject("Return to EasyView to choose a video.", "NOT_FOREGROUND"); return; }
            Intent intent = new Intent(getActivity(), YouTubeActivity.class)
                    .putExtra("videoId", videoId)
                    .putExtra("title", title.substring(0, Math.min(120, title.length())))
                    .putExtra("touchDelaySeconds", touchDelay);
            try {
                getActivity().startActivity(intent);
                call.resolve();
            } catch (RuntimeException e) { call.reject("YouTube playback could not open.", "PLAYBACK_FAILED"); }
        });
    }

    @PluginMethod
    public void openTvYoutube(PluginCall call) {
        String videoId = call.getString("videoId", "");
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) { call.reject("Choose a valid YouTube video.", "INVALID_VIDEO"); return; }
        String title = call.getString("title", "YouTube video");
        int touchDelay = Math.max(0, Math.min(20, call.getInt("touchDelaySeconds", 5)));
        getActivity().runOnUiThread(() -> {
            if (!device().canStartPlayback()) { call.reject("Return to EasyView to choose a video.", "NOT_FOREGROUND"); return; }
            MainActivity activity = (MainActivity) getActivity();
            try {
                // Player state updates are forwarded as "tvPlayerState" events. A close request
                // from the overlay closes the player and notifies.
                activity.openTvPlayer(videoId, title.substring(0, Math.min(120, title.length())), touchDelay,
                        new NativeYoutubeOverlay.Listener() {
                            @Override public void state(JSObject value) { notifyListeners("tvPlayerState", value); }
                            @Override public void close() { activity.closeTvPlayer(true); }
                        });
                call.resolve();
                // A status event is emitted because openTvPlayer also locks caregiver settings.
                emitStatus();
            } catch (Exception e) {
                call.reject("The TV player could not open. Check Android System WebView is up to date.", "PLAYBACK_FAILED");
            }
        });
    }

    @PluginMethod
    public void controlTvYoutube(PluginCall call) {
        String command = call.getString("command", "");
        // Only these six commands are accepted; anything else, including an empty string, is
        // rejected.
        if (!"play".equals(command) && !"pause".equals(command) && !"seek".equals(command)
                && !"volume".equals(command) && !"mute".equals(command) && !"close".equals(command)) {
            call.reject("Unsupported TV player control.", "INVALID_CONTROL");
            return;
        }
        Double providedValue = call.getDouble("value", 0.0);
        // NaN and infinite values are refused before clamping.
        if (!Double.isFinite(providedValue)) { call.reject("Invalid player value.", "INVALID_CONTROL"); return; }
        // Seek values are clamped to 0..864000 and every other command to 0..100. For example,
        // volume 150 becomes 100 and seek -5 becomes 0.
        double value = Math.max(0, Math.min("seek".equals(command) ? 864_000 : 100, providedValue));
        getActivity().runOnUiThread(() -> {
            // A "close" command is forwarded regardless of canStartPlayback, so the player can
            // still be shut.
            if (!"close".equals(command) && !device().canStartPlayback()) { call.reject("Return to EasyView to use the TV player.", "NOT_FOREGROUND"); return; }
            ((MainActivity) getActivity()).controlTvPlayer(command, value);
            call.resolve();
        });
    }

    /**
     * A SecurityException maps to CAREGIVER_LOCKED and anything else to DEVICE_ERROR. A null
     * message falls back to generic text.
     */
    private void reject(PluginCall call, Exception e) {
        String code = e instanceof SecurityException ? "CAREGIVER_LOCKED" : "DEVICE_ERROR";
        call.reject(e.getMessage() == null ? "Device protection could not be updated." : e.getMessage(), code);
    }

    @Override
    protected void handleOnDestroy() {
        // Drops pending release re-checks so no polling runs after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        if (nearby != null) nearby.close();
        // shutdownNow interrupts a running PIN task and discards queued ones.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
