/*
 * Keeps an Android activity in lock-task mode (full kiosk when the app is device owner, screen
 * pinning otherwise) and guards caregiver actions with a salted PIN kept in private
 * SharedPreferences. A correct PIN opens a five-minute caregiver window timed on the
 * elapsed-realtime clock, and lockCaregiver closes it early. PIN setup and verification run in two
 * phases: the caller first captures an authorization epoch, and each phase checks it again, so any
 * lockCaregiver call in between aborts the flow. A Google sign-in handoff briefly releases the
 * lock and shows the system bars, guarded by a random nonce that expires after five minutes. The
 * onResume, onPause and onStop methods track foreground state and either reapply the lock or
 * revoke authorization.
 */
package com.altevel.easyviewplayer;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

final class DeviceLockController {
  /**
   * Five minutes in milliseconds (5 × 60,000 = 300,000), the lifetime of a sign-in handoff nonce.
   */
  private static final long EXTERNAL_AUTH_TIMEOUT_MS = 5 * 60_000L;

  private final MainActivity activity;
  private final SharedPreferences prefs;
  private final DevicePolicyManager policy;
  private final ComponentName admin;
  /**
   * Written by onResume and onPause without the monitor and read by synchronized and
   * unsynchronized methods, so volatile makes each write visible to them.
   */
  private volatile boolean foreground;
  /**
   * Set once screen pinning has been requested, so that applyLock does not ask for system
   * confirmation on every resume. Paths that want pinning tried again clear it.
   */
  private boolean pinningRequested;
  /**
   * True after a verified exit. It turns off shouldLock and blocks epoch capture until onStart
   * clears it.
   */
  private boolean sessionExited;
  private boolean restoreLockAfterExternalAuth;
  /**
   * Elapsed-realtime deadline of caregiver authorization; zero means locked.
   */
  private long authorizedUntil;
  /**
   * Incremented by every lockCaregiver call, so epochs captured earlier fail requireEpoch.
   */
  private long authorizationEpoch;
  private long externalAuthUntil;
  /**
   * Message about the last lock attempt, reported by status(); empty when there is none.
   */
  private String lockIssue = "";
  /**
   * Nonce of the pending sign-in handoff; empty means no handoff is pending.
   */
  private String externalAuthHandoff = "";

  DeviceLockController(MainActivity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("easyview_device_lock", Context.MODE_PRIVATE);
    policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    admin = new ComponentName(activity, EasyViewAdminReceiver.class);
  }

  synchronized boolean hasPin() {
    return prefs.contains("pin_hash");
  }

  synchronized boolean testerCaregiverBypass() {
    return prefs.getBoolean("tester_caregiver_bypass", false);
  }

  /**
   * The bypass flag wins. Otherwise a PIN verified at 1,000,000 ms elapsed stays valid until
   * 1,300,000 ms.
   */
  synchronized boolean authorized() {
    return testerCaregiverBypass()
        || authorizedUntil > SystemClock.elapsedRealtime();
  }

  synchronized void lockCaregiver() {
    authorizedUntil = 0;
    authorizationEpoch += 1L;
  }

  /**
   * Expiry is checked lazily. The first caller after the deadline clears the handoff and drops
   * caregiver authorization, so an abandoned sign-in does not leave the settings unlocked.
   */
  private synchronized boolean externalAuthPending() {
    if (externalAuthHandoff.isEmpty()) return false;
    if (SystemClock.elapsedRealtime() <= externalAuthUntil) return true;
    externalAuthHandoff = "";
    externalAuthUntil = 0;
    restoreLockAfterExternalAuth = false;
    lockCaregiver();
    return false;
  }

  synchronized long captureAuthorizationEpoch() {
    if (!foreground || sessionExited) {
      throw new SecurityException("Return to EasyView and enter the caregiver PIN.");
    }
    return authorizationEpoch;
  }

  /**
   * A mismatch means lockCaregiver ran after the epoch was captured, for example because the app
   * paused while a PIN was being hashed.
   */
  private synchronized void requireEpoch(long epoch) {
    if (epoch != authorizationEpoch || !foreground || sessionExited) {
      throw new SecurityException(
          "EasyView was left during PIN entry. Enter the PIN again.");
    }
  }

  /**
   * Not synchronized; it reads foreground and sessionExited without the monitor.
   */
  boolean canStartPlayback() {
    return foreground && !sessionExited && hasPin();
  }

  synchronized boolean lockEnabled() {
    return prefs.getBoolean("lock_enabled", true);
  }

  boolean shouldLock() {
    return hasPin()
        && lockEnabled()
        && !testerCaregiverBypass()
        && !sessionExited;
  }

  /**
   * Only a device owner can allowlist itself for full lock-task mode; other installs fall back to
   * screen pinning.
   */
  private boolean dedicated() {
    return policy.isDeviceOwnerApp(activity.getPackageName());
  }

  private int lockState() {
    return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
        .getLockTaskModeState();
  }

  private boolean isTv() {
    UiModeManager mode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
    // Because && binds tighter than ||, this is the UI-mode check, or the leanback feature, or the
    // television feature.
    return mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
        || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
  }

  synchronized JSObject status() {
    // The lock state is read once so that active and pinned agree. externalAuthPending runs before
    // authorized(), so an expired handoff has already revoked authorization when the status is
    // built.
    final int state = lockState();
    final boolean externalPending = externalAuthPending();
    return new JSObject()
        .put("native", true)
        .put("hasPin", hasPin())
        .put("lockEnabled", lockEnabled())
        .put("active", state != ActivityManager.LOCK_TASK_MODE_NONE)
        .put("dedicated", dedicated())
        .put("pinned", state == ActivityManager.LOCK_TASK_MODE_PINNED)
        .put("authorized", authorized())
        .put("testerCaregiverBypass", testerCaregiverBypass())
        .put("externalAuthPending", externalPending)
        .put("isTv", isTv())
        .put("issue", lockIssue);
  }

  synchronized String beginExternalAuth() {
    if (!foreground || sessionExited || !authorized()) {
      throw new SecurityException("Unlock caregiver settings before connecting Google.");
    }
    // 24 random bytes encode to exactly 32 URL-safe Base64 characters, with no padding or line
    // breaks.
    byte[] nonce = new byte[24];
    new SecureRandom().nextBytes(nonce);
    externalAuthHandoff = Base64.encodeToString(
        nonce,
        Base64.URL_SAFE | Base64.NO_WRAP
    );
    externalAuthUntil = SystemClock.elapsedRealtime() + EXTERNAL_AUTH_TIMEOUT_MS;
    // Records whether a lock was active, so finishExternalAuth can restore it.
    restoreLockAfterExternalAuth = lockState() != ActivityManager.LOCK_TASK_MODE_NONE;
    pinningRequested = false;
    try {
      if (lockState() != ActivityManager.LOCK_TASK_MODE_NONE) stopLock();
      applyExternalAuthWindow();
    } catch (RuntimeException error) {
      externalAuthHandoff = "";
      externalAuthUntil = 0;
      restoreLockAfterExternalAuth = false;
      lockCaregiver();
      applyLock();
      throw error;
    }
    return externalAuthHandoff;
  }

  /**
   * Ready only while the handoff is live, the task is out of lock mode and the window has focus.
   */
  synchronized boolean externalAuthReleaseReady() {
    return externalAuthPending()
        && lockState() == ActivityManager.LOCK_TASK_MODE_NONE
        && activity.hasWindowFocus();
  }

  synchronized void finishExternalAuth(String handoff, boolean authorizeCaregiver) {
    // The handoff state is cleared whatever the outcome, so each nonce works at most once. An
    // invalid or declined sign-in also drops authorization.
    final boolean valid = externalAuthPending()
        && handoff != null
        && handoff.equals(externalAuthHandoff);
    // Read before the next lines reset the field.
    final boolean shouldRestore = restoreLockAfterExternalAuth;
    externalAuthHandoff = "";
    externalAuthUntil = 0;
    restoreLockAfterExternalAuth = false;
    pinningRequested = false;
    if (!valid || !authorizeCaregiver) {
      lockCaregiver();
    }
    if (!valid) {
      throw new SecurityException(
          "Google sign-in handoff expired. Unlock caregiver settings and try again."
      );
    }
    // The lock comes back only if it was active at handoff time and is still enabled; otherwise
    // just the window is refreshed.
    if (shouldRestore && lockEnabled()) {
      applyLock();
    } else {
      applyWindow();
    }
  }

  /**
   * Hashing runs outside the monitor so a slow derive does not block other callers. The checks are
   * repeated inside the synchronized block because state may change meanwhile.
   */
  void setupPin(String pin, long epoch) throws Exception {
    requireEpoch(epoch);
    if (hasPin() && !authorized()) {
      throw new SecurityException(
          "Unlock caregiver settings before changing the PIN."
      );
    }
    if (!PinHasher.valid(pin)) {
      throw new IllegalArgumentException("Choose a six-digit PIN.");
    }
    byte[] salt = new byte[24];
    new SecureRandom().nextBytes(salt);
    byte[] hash = PinHasher.derive(pin, salt);
    synchronized (this) {
      requireEpoch(epoch);
      if (hasPin() && !authorized()) {
        throw new SecurityException("Enter the caregiver PIN again.");
      }
      // commit() writes synchronously and returns false on failure. The new salt and hash are
      // saved together with reset throttling counters, and success grants a fresh five-minute
      // window.
      if (!prefs.edit()
          .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
          .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
          .putInt("pin_failures", 0)
          .putLong("pin_locked_until", 0)
          .commit()) {
        throw new IOException("Could not save the caregiver PIN.");
      }
      authorizedUntil = SystemClock.elapsedRealtime() + 5 * 60_000L;
    }
  }

  JSObject verifyPin(String pin, long epoch) throws Exception {
    requireEpoch(epoch);
    // The lockout deadline is kept in wall-clock milliseconds because it lives in prefs, and
    // elapsedRealtime restarts at boot.
    final long now = System.currentTimeMillis();
    final long wait = prefs.getLong("pin_locked_until", 0) - now;
    if (wait > 0) {
      lockCaregiver();
      // Rounds up to whole seconds: 1 ms left gives (999 + 1) / 1000 = 1, and 60,000 ms gives 60.
      return new JSObject().put("ok", false).put("retryAfter", (999 + wait) / 1000);
    }
    // Without a stored PIN, ok is false and verify is never called.
    final boolean ok = hasPin() && PinHasher.verify(
        pin,
        Base64.decode(prefs.getString("pin_salt", ""), Base64.NO_WRAP),
        Base64.decode(prefs.getString("pin_hash", ""), Base64.NO_WRAP)
    );
    synchronized (this) {
      requireEpoch(epoch);
      // A fifth consecutive failure (4 stored, now 5) stores 0 failures and a deadline 60 s ahead.
      // A success stores 0 failures and no deadline.
      final int failed = ok ? 0 : prefs.getInt("pin_failures", 0) + 1;
      final long unlockAt = failed >= 5 ? System.currentTimeMillis() + 60_000L : 0;
      if (!prefs.edit()
          .putInt("pin_failures", failed >= 5 ? 0 : failed)
          .putLong("pin_locked_until", unlockAt)
          .commit()) {
        lockCaregiver();
        throw new IOException("Could not update PIN protection.");
      }
      // A wrong PIN also revokes any authorization that was still running.
      authorizedUntil = ok ? SystemClock.elapsedRealtime() + 5 * 60_000L : 0;
      return new JSObject().put("ok", ok).put("retryAfter", unlockAt == 0 ? 0 : 60);
    }
  }

  /**
   * Clears a verified exit when the activity starts again, so the following resume can relock.
   */
  void onStart() {
    if (sessionExited) {
      sessionExited = false;
      pinningRequested = false;
    }
  }

  /**
   * During a sign-in handoff the system bars stay visible and lock task is not restarted.
   */
  void onResume() {
    foreground = true;
    if (externalAuthPending()) {
      applyExternalAuthWindow();
    } else {
      applyLock();
    }
  }

  /**
   * Leaving the foreground revokes caregiver access unless a sign-in handoff is in progress.
   */
  void onPause() {
    foreground = false;
    if (!externalAuthPending()) lockCaregiver();
  }

  void onStop() {
    if (!externalAuthPending()) lockCaregiver();
  }

  /**
   * While the lock applies, the screen stays on and the system bars are hidden, with a swipe
   * showing them only briefly. Otherwise both are restored.
   */
  void applyWindow() {
    final boolean active = shouldLock();
    if (active) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    WindowInsetsControllerCompat insets =
        WindowCompat.getInsetsController(
            activity.getWindow(),
            activity.getWindow().getDecorView()
        );
    if (active) {
      insets.hide(WindowInsetsCompat.Type.systemBars());
      insets.setSystemBarsBehavior(
          WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      );
    } else {
      insets.show(WindowInsetsCompat.Type.systemBars());
    }
  }

  private void applyExternalAuthWindow() {
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    WindowInsetsControllerCompat insets =
        WindowCompat.getInsetsController(
            activity.getWindow(),
            activity.getWindow().getDecorView()
        );
    insets.show(WindowInsetsCompat.Type.systemBars());
  }

  /**
   * The window is always updated, but lock task starts only in the foreground when shouldLock
   * holds. It never starts over the keyguard.
   */
  void applyLock() {
    applyWindow();
    if (!foreground || !shouldLock()) return;
    KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    if (km.isKeyguardLocked()) {
      lockIssue = "Unlock the Android device before starting device lock.";
      return;
    }
    try {
      // As device owner it allowlists only this package, turns off all lock-task features on API
      // 28 and later, and starts lock task only if none is active. Running it again changes
      // nothing.
      if (dedicated()) {
        policy.setLockTaskPackages(admin, new String[] { activity.getPackageName() });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          policy.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
        }
        if (lockState() == ActivityManager.LOCK_TASK_MODE_NONE) activity.startLockTask();
        lockIssue = "";
      } else if (lockState() == ActivityManager.LOCK_TASK_MODE_NONE && !pinningRequested) {
        pinningRequested = true;
        activity.startLockTask();
        lockIssue =
            "Android screen pinning requires system confirmation and retains a system escape gesture.";
      }
    } catch (RuntimeException e) {
      lockIssue = "Android could not start device lock. A caregiver can retry in settings.";
    }
  }

  /**
   * Disabling releases the lock before saving. If the save fails, applyLock reapplies the lock
   * from the stored, unchanged setting.
   */
  void setLock(boolean enabled) throws Exception {
    if (!authorized()) throw new SecurityException("Enter the caregiver PIN again.");
    if (!hasPin()) throw new SecurityException("Create a caregiver PIN first.");
    if (!enabled) stopLock();
    if (!prefs.edit().putBoolean("lock_enabled", enabled).commit()) {
      applyLock();
      throw new IOException("Could not save device lock.");
    }
    pinningRequested = false;
    if (enabled) {
      sessionExited = false;
      applyLock();
    } else {
      applyWindow();
    }
  }

  /**
   * The flag is saved first. Enabling releases the lock, while disabling drops authorization and
   * clears an exit before applyLock runs.
   */
  void setTesterCaregiverBypass(boolean enabled) throws Exception {
    if (!prefs.edit().putBoolean("tester_caregiver_bypass", enabled).commit()) {
      throw new IOException("Could not save tester caregiver access.");
    }
    pinningRequested = false;
    if (enabled) {
      try {
        stopLock();
      } catch (RuntimeException ignored) {
        // Releasing the lock is best effort here; the bypass stays saved.
      }
    } else {
      lockCaregiver();
      sessionExited = false;
    }
    applyLock();
  }

  void exitVerified(long epoch) {
    requireEpoch(epoch);
    if (!authorized()) throw new SecurityException("Enter the caregiver PIN again.");
    // Set before stopLock so that shouldLock turns false, and rolled back if the release fails.
    // The task is then sent to the background with authorization revoked.
    sessionExited = true;
    try {
      stopLock();
    } catch (RuntimeException error) {
      sessionExited = false;
      throw error;
    }
    applyWindow();
    lockCaregiver();
    activity.moveTaskToBack(true);
  }

  /**
   * Records lockIssue before rethrowing, so status() can report the failure.
   */
  private void stopLock() {
    try {
      if (lockState() != ActivityManager.LOCK_TASK_MODE_NONE) activity.stopLockTask();
    } catch (RuntimeException error) {
      lockIssue = "Android could not release this task. Check dedicated-device policy.";
      throw error;
    }
  }

  /**
   * Releases the lock and shows the bars, then tries the Play Store app and then the web page. If
   * neither resolves, or an error occurs, the lock is reapplied. Returns "opened", "missing" or
   * "failed".
   */
  String openAppUpdate() {
    if (!foreground) return "failed";
    try {
      pinningRequested = false;
      if (lockState() != ActivityManager.LOCK_TASK_MODE_NONE) stopLock();
      applyExternalAuthWindow();
      Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
      Intent playStore = new Intent(Intent.ACTION_VIEW, marketUri)
          .setPackage("com.android.vending")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (playStore.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivity(playStore);
        return "opened";
      }
      Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id="
          + activity.getPackageName());
      Intent web = new Intent(Intent.ACTION_VIEW, webUri)
          .addCategory(Intent.CATEGORY_BROWSABLE);
      if (web.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivity(web);
        return "opened";
      }
      applyLock();
      return "missing";
    } catch (RuntimeException error) {
      applyLock();
      return "failed";
    }
  }

  String launchProvider(String provider, String rawUrl) {
    if (!foreground) return "failed";
    // Refuses with "locked" while the lock should apply or lock task is still active; URLs longer
    // than 2048 characters fail.
    if (shouldLock() || lockState() != ActivityManager.LOCK_TASK_MODE_NONE) return "locked";
    if (rawUrl == null || rawUrl.length() > 2048) return "failed";
    final Uri uri = Uri.parse(rawUrl);
    final String[] hosts;
    final String[] preferredPackages;
    // A null provider maps to "" and reaches the default branch, which returns "failed".
    switch (provider == null ? "" : provider) {
      case "youtube" -> {
        hosts = new String[] {
            "youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be"
        };
        // On TV the TV package is tried first.
        preferredPackages = isTv()
            ? new String[] { "com.google.android.youtube.tv", "com.google.android.youtube" }
            : new String[] { "com.google.android.youtube", "com.google.android.youtube.tv" };
      }
      case "netflix" -> {
        hosts = new String[] { "netflix.com", "www.netflix.com" };
        preferredPackages = isTv()
            ? new String[] { "com.netflix.ninja", "com.netflix.mediaclient" }
            : new String[] { "com.netflix.mediaclient", "com.netflix.ninja" };
      }
      case "disney" -> {
        hosts = new String[] { "disneyplus.com", "www.disneyplus.com" };
        preferredPackages = new String[] { "com.disney.disneyplus" };
      }
      case "stan" -> {
        hosts = new String[] {
            "stan.com.au", "www.stan.com.au", "play.stan.com.au"
        };
        preferredPackages = new String[] { "au.com.stan.and" };
      }
      default -> {
        return "failed";
      }
    }
    if (!"https".equals(uri.getScheme())
        || uri.getHost() == null
        || uri.getUserInfo() != null
        || uri.getPort() != -1 && uri.getPort() != 443
        || !Arrays.asList(hosts).contains(uri.getHost().toLowerCase(Locale.ROOT))) {
      return "failed";
    }
    // Each package is tried in order. A deep link bound to the package returns "opened". Failing
    // that, the leanback launcher (on TV) or the normal launcher returns "home". Errors move on to
    // the next package, and "missing" follows if none works.
    for (String packageName : preferredPackages) {
      Intent link = new Intent(Intent.ACTION_VIEW, uri)
          .setPackage(packageName)
          .addCategory(Intent.CATEGORY_BROWSABLE)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        if (link.resolveActivity(activity.getPackageManager()) != null) {
          activity.startActivity(link);
          return "opened";
        }
        Intent home = isTv()
            ? activity.getPackageManager().getLeanbackLaunchIntentForPackage(packageName)
            : null;
        if (home == null) {
          home = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (home != null) {
          home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(home);
          return "home";
        }
      } catch (RuntimeException ignored) {
        // Fall through to the next candidate package.
      }
    }
    return "missing";
  }
}
