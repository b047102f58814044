/*
 * Checks what turning the device lock on and off does to the activity: lock task mode, the
 * keep-screen-on window flag and the status bars. It also checks what the page must do first
 * (unlock the caregiver and have a PIN). It sets Robolectric's shadows to cover a device-owner
 * admin, a locked keyguard and the tester bypass, and it reads the dedicated, active and issue
 * fields. The shadow setup must come before AppHost is built, because the activity reads it as it
 * starts.
 */
package com.altevel.easyviewplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {
    private static final String PIN = "{\"pin\":\"123456\"}";

    private static boolean screenKeptOn(MainActivity activity) {
        // Tests the keep-screen-on bit of the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static boolean barsShown(MainActivity activity) {
        // The status bars count as shown when they are among the inset types the window asks to
        // make visible; the lock hides them.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0;
    }

    @Test
    public void setDeviceLockHoldsAndReleasesTheScreen() throws Exception {
        AppHost host = new AppHost(false);
        MainActivity activity = host.activity();
        host.ok("setupPin", PIN);
        JSONObject on = host.ok("setDeviceLock", "{\"enabled\":true}");
        assertTrue(on.getBoolean("active"));
        assertTrue(shadowOf(activity).isLockTask());
        assertTrue(screenKeptOn(activity));
        assertFalse(barsShown(activity));

        JSONObject off = host.ok("setDeviceLock", "{\"enabled\":false}");
        assertFalse(off.getBoolean("active"));
        assertFalse(off.getBoolean("lockEnabled"));
        assertFalse(shadowOf(activity).isLockTask());
        assertFalse(screenKeptOn(activity));
        assertTrue(barsShown(activity));

        host.ok("setDeviceLock", "{\"enabled\":true}");
        // Ends lock task mode and clears the flag behind the controller's back. Because the lock
        // is still enabled, a pause and resume must put the flag back.
        activity.stopLockTask();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        host.main.pause();
        host.main.resume();
        assertTrue(screenKeptOn(activity));
    }

    @Test
    public void setDeviceLockNeedsAnUnlockedCaregiverAndAPin() throws Exception {
        AppHost host = new AppHost(false);
        // The caregiver check runs before the PIN check: with no PIN and no unlock the code is
        // CAREGIVER_LOCKED, and only once the bypass unlocks the caregiver does the missing-PIN
        // message appear.
        assertEquals("CAREGIVER_LOCKED", host.error("setDeviceLock", "{\"enabled\":true}").getString("code"));
        host.ok("setTesterCaregiverBypass", "{\"enabled\":true}");
        assertEquals("Create a caregiver PIN first.", host.error("setDeviceLock", "{\"enabled\":true}").getString("message"));
        host.ok("setTesterCaregiverBypass", "{\"enabled\":false}");
        host.ok("setupPin", PIN);
        host.ok("lockCaregiver", "{}");
        assertEquals("CAREGIVER_LOCKED", host.error("setDeviceLock", "{\"enabled\":false}").getString("code"));
        // The refused call to turn the lock off leaves lockEnabled true.
        assertTrue(host.ok("getDeviceStatus", "{}").getBoolean("lockEnabled"));
    }

    @Test
    public void aDeviceOwnerGetsTheDedicatedLock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager policy = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(context, EasyViewAdminReceiver.class);
        // Makes the app's admin receiver the device owner before the activity starts, so the lock
        // runs as dedicated and the app's package becomes the only lock-task package.
        shadowOf(policy).setDeviceOwner(admin);
        AppHost host = new AppHost(false);
        JSONObject status = host.ok("setupPin", PIN);
        assertTrue(status.getBoolean("dedicated"));
        assertTrue(status.getBoolean("active"));
        // An empty issue means nothing blocked the lock.
        assertEquals("", status.getString("issue"));
        assertArrayEquals(new String[] { context.getPackageName() }, policy.getLockTaskPackages(admin));
    }

    @Test
    public void aLockedKeyguardLeavesTheLockOff() throws Exception {
        // With the keyguard locked, setupPin still resolves, but the lock stays off and issue
        // explains why.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        JSONObject status = new AppHost(false).ok("setupPin", PIN);
        assertFalse(status.getBoolean("active"));
        assertEquals("Unlock the Android device before starting device lock.", status.getString("issue"));
    }

    @Test
    public void testerCaregiverAccessUnlocksAndReleasesTheLock() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        host.ok("lockCaregiver", "{}");
        JSONObject on = host.ok("setTesterCaregiverBypass", "{\"enabled\":true}");
        assertTrue(on.getBoolean("testerCaregiverBypass"));
        assertTrue(on.getBoolean("authorized"));
        // The bypass unlocks the caregiver and also releases the lock and the screen; turning the
        // bypass off locks the caregiver and brings the lock back.
        assertFalse(on.getBoolean("active"));
        assertFalse(screenKeptOn(host.activity()));
        JSONObject off = host.ok("setTesterCaregiverBypass", "{\"enabled\":false}");
        assertFalse(off.getBoolean("authorized"));
        assertTrue(off.getBoolean("active"));
    }
}
