/*
 * Drives the caregiver PIN through bridge calls and checks what each step leaves behind: the
 * stored salt and hash, how long an unlock lasts, the lock on PIN changes, and the one-minute
 * lockout after repeated failures. It also checks that leaving the activity locks the caregiver
 * and voids PIN work begun before, and that exitApp releases the device lock only until the next
 * start. Time moves only when the test advances the main looper's clock.
 */
package com.altevel.easyviewplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaregiverPinTest {
    /**
     * Option objects as the page sends them for setupPin, verifyPin and exitApp.
     */
    private static final String PIN = "{\"pin\":\"123456\"}";
    private static final String WRONG = "{\"pin\":\"111111\"}";

    @Test
    public void setupPinStoresASaltedHashAndUnlocksForFiveMinutes() throws Exception {
        AppHost host = new AppHost(false);
        JSONObject status = host.ok("setupPin", PIN);
        assertTrue(status.getBoolean("hasPin"));
        assertTrue(status.getBoolean("authorized"));
        SharedPreferences prefs = host.activity().getSharedPreferences("easyview_device_lock", Context.MODE_PRIVATE);
        byte[] salt = Base64.decode(prefs.getString("pin_salt", ""), Base64.NO_WRAP);
        // The salt is stored as NO_WRAP Base64 under pin_salt and decodes to 24 bytes.
        assertEquals(24, salt.length);
        // Deriving again from the stored salt must give exactly the stored pin_hash, so the
        // preference holds the PBKDF2 output and not the PIN itself.
        assertArrayEquals(PinHasher.derive("123456", salt), Base64.decode(prefs.getString("pin_hash", ""), Base64.NO_WRAP));
        // Moving the looper clock forward five minutes runs the timed end of the unlock that
        // setupPin granted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));
    }

    @Test
    public void badPinsAndLockedChangesAreRefused() throws Exception {
        AppHost host = new AppHost(false);
        // A two-digit PIN fails the format check with this message before anything is stored.
        assertEquals("Choose a six-digit PIN.", host.error("setupPin", "{\"pin\":\"12\"}").getString("message"));
        host.ok("setupPin", PIN);
        host.ok("lockCaregiver", "{}");
        // After lockCaregiver a PIN change is rejected with CAREGIVER_LOCKED; verifyPin unlocks
        // again, and the change then goes through.
        assertEquals("CAREGIVER_LOCKED", host.error("setupPin", "{\"pin\":\"654321\"}").getString("code"));
        host.ok("verifyPin", PIN);
        host.ok("setupPin", "{\"pin\":\"654321\"}");
        assertTrue(host.ok("verifyPin", "{\"pin\":\"654321\"}").getBoolean("ok"));
    }

    @Test
    public void verifyPinUnlocksAndLockCaregiverLocks() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        // A wrong PIN resolves with ok false instead of rejecting, and it leaves the caregiver
        // locked.
        assertFalse(host.ok("verifyPin", WRONG).getBoolean("ok"));
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));
        assertTrue(host.ok("verifyPin", PIN).getBoolean("ok"));
        assertTrue(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));
        host.ok("lockCaregiver", "{}");
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("authorized"));
    }

    @Test
    public void theFifthFailureInARowLocksPinEntryForAMinute() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        // Four failures and then a success clear the count, so the next four failures still give
        // retryAfter 0; only the fifth failure in a row gives 60.
        for (int i = 0; i < 4; i++) assertEquals(0, host.ok("verifyPin", WRONG).getInt("retryAfter"));
        assertTrue(host.ok("verifyPin", PIN).getBoolean("ok"));
        for (int i = 0; i < 4; i++) assertEquals(0, host.ok("verifyPin", WRONG).getInt("retryAfter"));
        assertEquals(60, host.ok("verifyPin", WRONG).getInt("retryAfter"));
        JSONObject locked = host.ok("verifyPin", PIN);
        assertFalse(locked.getBoolean("ok"));
        // During the lockout even the right PIN resolves with ok false. The remaining seconds
        // count down, and above 55 leaves room for the test's own running time.
        assertTrue(locked.getInt("retryAfter") > 55);
        JSONObject exit = host.error("exitApp", PIN);
        assertEquals("PIN_REJECTED", exit.getString("code"));
        // exitApp shares the lockout and puts the remaining whole seconds, 56 to 60 here, into its
        // message.
        assertTrue(exit.getString("message"), exit.getString("message").matches("Try again in (5[6-9]|60) seconds\\."));
    }

    @Test
    public void leavingTheAppLocksTheCaregiverAndRefusesPinWorkTakenBefore() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        host.main.pause();
        // A pause alone is enough to drop the unlock that setupPin granted.
        assertFalse(host.activity().deviceLock().authorized());
        host.main.resume();
        host.ok("verifyPin", PIN);
        host.main.pause().stop();
        assertFalse(host.activity().deviceLock().authorized());
        host.main.resume();
        DeviceLockController lock = host.activity().deviceLock();
        // The epoch is taken while the activity is resumed. The pause that follows makes verifyPin
        // with that epoch throw, even though the PIN is right.
        long epoch = lock.captureAuthorizationEpoch();
        host.main.pause();
        SecurityException left = assertThrows(SecurityException.class, () -> lock.verifyPin("123456", epoch));
        assertEquals("EasyView was left during PIN entry. Enter the PIN again.", left.getMessage());
    }

    @Test
    public void exitAppWithTheRightPinReleasesTheLockUntilTheAppStartsAgain() throws Exception {
        AppHost host = new AppHost(false);
        host.ok("setupPin", PIN);
        assertTrue(host.ok("getDeviceStatus", "{}").getBoolean("active"));
        JSONObject wrong = host.error("exitApp", WRONG);
        assertEquals("PIN_REJECTED", wrong.getString("code"));
        assertEquals("Incorrect PIN.", wrong.getString("message"));
        host.ok("exitApp", PIN);
        // The right PIN moves the task to the back and turns the device lock off until the next
        // start.
        assertTrue(shadowOf(host.activity()).isTaskMovedToBack());
        assertFalse(host.ok("getDeviceStatus", "{}").getBoolean("active"));
        host.main.pause().stop();
        host.main.restart().resume();
        // A restart and resume turn the lock back on without any call from the page.
        assertTrue(host.ok("getDeviceStatus", "{}").getBoolean("active"));
    }
}
