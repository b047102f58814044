package com.altevel.easyviewplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric and acts as its page:
 * mvn -q test -Dtest=RunApp -Dcalls=FILE [-Dtv=true]. Each line of FILE is a message as
 * native-bridge.js posts it, a line "ListenerName {json}" for another page listener, or back,
 * pause, resume; ${field} in a message is that field of the last reply's data. Prints what the app sends to its pages, the scripts it runs and the pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(Boolean.getBoolean("tv"));
        int printed = 0;
        int scripts = 0;
        JSONObject last = new JSONObject();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("back")) host.back();
            else if (line.equals("pause")) host.main.pause();
            else if (line.equals("resume")) host.main.resume();
            else if (line.startsWith("{")) {
                // Only keys of the last reply's data are replaced; other ${…} stay as written.
                for (String key : last.keySet()) line = line.replace("${" + key + "}", last.optString(key));
                JSONObject reply = host.post(line);
                // last changes only when a reply has a data object, so a placeholder can name a
                // field from an earlier reply.
                if (reply != null && reply.optJSONObject("data") != null) last = reply.getJSONObject("data");
            }
            else {
                // A listener line must have a space after the name; the rest is delivered as if
                // from PLAYER_PAGE.
                String name = line.substring(0, line.indexOf(' '));
                host.deliver(host.pageWith(name), name, AppHost.PLAYER_PAGE, line.substring(name.length() + 1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Activities are followed before printing, so a newly opened player page is printed
            // for this line.
            boolean started = host.followActivities();
            // The counters carry across lines, so each line prints only what it added.
            for (; printed < host.received.size(); printed++) System.out.println("< " + host.received.get(printed));
            for (; scripts < PageRecordingWebView.SCRIPTS.size(); scripts++) {
                System.out.println("script: " + PageRecordingWebView.SCRIPTS.get(scripts));
            }
            if (started) {
                ShadowWebView.LoadDataWithBaseURL page = host.playerPage();
                System.out.println("YouTubeActivity page " + page.baseUrl + "\n" + page.data);
            }
        }
    }
}
