/*
 * Tests connecting, the tunnel, its watchdog, disconnecting and background refreshes, on an app
 * that is signed in with autoconnect off. A test selects auto, a location or a single route
 * through the bridge. It then watches the bridge state, the intent that started GvVpnService, and
 * the service's notification until the attempt ends. The servers are restarted from their file
 * after each test because tests take servers down. Tests that edit Servers.data restore the old
 * values in finally.
 */
package com.solnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import standin.Servers;

/** Connecting, the tunnel and its watchdog, disconnecting, and what runs while connected. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Rebuilt for each test by signIn and stopped by close.
     */
    private Launcher app;

    /**
     * Autoconnect is turned off before signing in, so a tunnel starts only when a test calls
     * connect.
     */
    @Before public void signIn() throws Exception {
        app = Launcher.start();
        app.call("setting", "{\"k\":\"autoconnect\",\"v\":false}");
        SignInTest.signIn(app, "login", "{\"u\":\"alice\",\"p\":\"alice-pass\"}");
        app.settle();
    }

    /**
     * Reloading the servers brings back any server a test took off the network.
     */
    @After public void close() throws Exception {
        app.stop();
        Servers.start("stubs/servers.json");
    }

    /**
     * Runs 50 ms so the attempt can begin. Then it waits up to 20 s until conn is no longer "ing"
     * and either an active route id or a failure message is set. It returns that state even on
     * timeout.
     */
    private JSONObject connect(String sel) throws Exception {
        app.call("connect", "{\"sel\":" + sel + "}");
        app.run(50);
        return app.until(s -> !s.optString("conn").equals("ing") && (s.has("active") || s.has("failMsg")), 20_000);
    }

    /**
     * The whole log as one JSON string, so tests can search it with contains or a regex.
     */
    private static String log(JSONObject s) throws Exception { return s.getJSONArray("log").toString(); }

    /**
     * Auto activates the first listed route and sets a start time. The service gets the SOCKS
     * inbound on port 10878 plus a fallback list whose entries begin with their label; the last
     * entry is the Shadowsocks route via ab.
     */
    @Test public void connectsAutoByCountryOrRouteWithFallbacks() throws Exception {
        JSONObject s = connect("{\"t\":\"auto\"}");
        assertEquals("on", s.getString("conn"));
        assertEquals(s.getJSONArray("routes").getJSONObject(0).getString("id"), s.getString("active"));
        assertTrue(s.getLong("since") > 0);
        assertTrue(GvVpnService.running);
        assertTrue(app.lastStart.getStringExtra("config").contains("\"port\":10878"));
        JSONArray fallbacks = new JSONArray(app.lastStart.getStringExtra("fallbacks"));
        assertTrue(fallbacks.length() > 1);
        assertEquals("via ab → Helsinki · Shadowsocks", fallbacks.getJSONArray(fallbacks.length() - 1).getString(0));

        app.call("disconnect", "{}");
        app.settle();
        // Route ids read first hop|city|method. DE picks the Frankfurt VLESS-WS route via ab. JP
        // is requested while the direct route is still up and has no working route, so it ends
        // with a failure message.
        s = connect("{\"t\":\"loc\",\"id\":\"DE\"}");
        assertEquals("ab|Frankfurt|vless-ws", s.getString("active"));
        app.call("disconnect", "{}");
        app.settle();
        s = connect("{\"t\":\"route\",\"id\":\"direct|Helsinki|vmess\"}");
        assertEquals("direct|Helsinki|vmess", s.getString("active"));
        s = connect("{\"t\":\"loc\",\"id\":\"JP\"}");
        assertEquals("No working route right now", s.getString("failMsg"));
    }

    /**
     * A non-null prepare intent means Android must ask for the VPN permission. Cancelling that
     * prompt must end with the message and conn off.
     */
    @Test public void refusedVpnPermissionIsTold() throws Exception {
        Intent prompt = new Intent("android.net.VpnService");
        ShadowVpnService.setPrepareResult(prompt);
        app.call("connect", "{\"sel\":{\"t\":\"auto\"}}");
        app.run(100);
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        JSONObject s = app.settle();
        assertEquals("SolnoLia needs the VPN permission to connect.", s.getString("failMsg"));
        assertEquals("off", s.getString("conn"));
    }

    /**
     * The notification text is the active route's label. The tunnel is then taken down three ways:
     * the notification's Disconnect action, the page's disconnect call and Android revoking the
     * VPN; the revoke must also be logged.
     */
    @Test public void tunnelShowsNotificationAndDisconnectsFromPageNotificationOrAndroid() throws Exception {
        connect("{\"t\":\"auto\"}");
        Notification n = shadowOf(app.service.get()).getLastForegroundNotification();
        assertEquals("via ab → Helsinki · Shadowsocks", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(standin.ShadowVpnBuilder.excluded.contains(app.activity.getPackageName()));
        app.press("Disconnect");
        JSONObject s = app.settle();
        assertEquals("off", s.getString("conn"));
        assertTrue(log(s).contains("Disconnected"));
        assertFalse(GvVpnService.running);

        connect("{\"t\":\"auto\"}");
        app.call("disconnect", "{}");
        assertEquals("off", app.settle().getString("conn"));

        connect("{\"t\":\"auto\"}");
        app.service.get().onRevoke();
        s = app.settle();
        assertEquals("off", s.getString("conn"));
        assertTrue(log(s).contains("VPN was turned off by Android"));

        // The notification's Disconnect while the start is still under way leaves no tunnel.
        GvVpnService svc = Robolectric.buildService(GvVpnService.class).create().get();
        // Start id 1 is followed at once by stop id 2. The one-second sleep gives any start still
        // under way time to finish before running is checked.
        svc.onStartCommand(app.lastStart, 0, 1);
        svc.onStartCommand(new Intent(svc, GvVpnService.class).setAction("stop"), 0, 2);
        Thread.sleep(1000);
        assertFalse(GvVpnService.running);
    }

    /**
     * Taking the first hop's server down must make the watchdog log "switching route..." with the
     * very next entry a Connected line; the regex allows only that entry's time before
     * "Connected:". The check allows up to 45 s.
     */
    @Test public void watchdogSwitchesToAFallbackWhenTheFirstHopStops() throws Exception {
        connect("{\"t\":\"auto\"}");
        Servers.stop("127.0.0.2");
        // The first fallback has another first hop: bk, or a direct route when one was confirmed.
        JSONObject s = app.until(x -> {
            try { return log(x).matches(".*switching route...\",\"[^\"]*Connected: (via bk|direct) → .*"); }
            catch (Exception e) { return false; }
        }, 45_000);
        assertTrue(log(s).matches(".*switching route...\",\"[^\"]*Connected: (via bk|direct) → .*"));
        assertEquals("on", s.getString("conn"));
    }

    /**
     * With used bytes raised and the list version bumped to 4, idling the main looper 30 s lets
     * the periodic refresh run. Both the new usage and the list update must show without any call
     * from the page.
     */
    @Test public void refreshesAccountAndListInTheBackgroundWhileConnected() throws Exception {
        connect("{\"t\":\"auto\"}");
        JSONObject alice = Servers.data.getJSONArray("users").getJSONObject(0);
        JSONObject list = Servers.data.getJSONObject("list");
        long used = alice.getLong("used_bytes");
        try {
            alice.put("used_bytes", used + 1000);
            list.put("version", 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            JSONObject s = app.until(x -> x.optJSONObject("acct").optLong("used") == used + 1000, 5000);
            assertEquals(used + 1000, s.getJSONObject("acct").getLong("used"));
            assertTrue(log(app.settle()).contains("Server list updated to version 4."));
        } finally {
            alice.put("used_bytes", used);
            list.put("version", 3);
        }
    }

    /**
     * Quota, expiry and the three daily entries come from the servers' data at sign-in. The
     * refresh call must pick up a five-byte rise in usage.
     */
    @Test public void showsAndRefreshesTheAccount() throws Exception {
        JSONObject acct = app.state().getJSONObject("acct");
        assertEquals(53687091200L, acct.getLong("quota"));
        assertEquals(1893456000L, acct.getLong("expires"));
        assertEquals(3, acct.getJSONArray("daily").length());
        JSONObject alice = Servers.data.getJSONArray("users").getJSONObject(0);
        long used = alice.getLong("used_bytes");
        try {
            alice.put("used_bytes", used + 5);
            app.call("refresh", "{}");
            assertEquals(used + 5, app.settle().getJSONObject("acct").getLong("used"));
        } finally {
            alice.put("used_bytes", used);
        }
    }
}
