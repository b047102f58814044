/*
 * Starts MainActivity through AppHost and talks to it only through the bridge, as a page would.
 * The first test checks that getDeviceStatus resolves with every status field. The second checks
 * that a listening page gets one status event for each step of a pause, stop, restart and resume
 * cycle.
 */
package com.altevel.easyviewplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void deviceStatusComesThroughTheBridge() throws Exception {
        JSONObject reply = new AppHost(false).call("getDeviceStatus", "{}");
        assertTrue(reply.getBoolean("success"));
        JSONObject status = reply.getJSONObject("data");
        for (String field : new String[] { "native", "hasPin", "lockEnabled", "active", "dedicated", "pinned",
            "authorized", "testerCaregiverBypass", "externalAuthPending", "isTv", "issue" }) {
            assertTrue(field, status.has(field));
        }
        assertTrue(status.getBoolean("native"));
        // A new host has never had a PIN set.
        assertEquals(false, status.getBoolean("hasPin"));
    }

    @Test
    public void statusEventsReachThePageOnPauseStopAndResume() throws Exception {
        AppHost host = new AppHost(false);
        host.listen("deviceEvent");
        host.main.pause().stop();
        host.main.restart().resume();
        List<String> types = new ArrayList<>();
        for (JSONObject event : host.events("deviceEvent")) {
            types.add(event.getString("type"));
            assertTrue(event.has("status"));
        }
        // The list must be exactly three status events, so a missing or extra lifecycle event
        // fails the test.
        assertEquals(List.of("status", "status", "status"), types);
    }
}
