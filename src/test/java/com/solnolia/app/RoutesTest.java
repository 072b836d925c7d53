/*
 * Checks route finding and ranking against the loopback servers that Servers serves from one data
 * file. signedIn builds a Backend, fetches the server list and signs in, and most tests then run
 * RouteFinder on that Backend and compare routes by the via|exitName|method key that id builds.
 * The refresh and retest tests drive the whole app through Launcher and read the routes from the
 * state it settles on. Servers reads its data only once per JVM, so a test that edits Servers.data
 * or stops an address must undo it, through restore or a finally block.
 */
package com.solnolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;

/** Finding and ranking routes, signing-in candidates, retesting, and the server list. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Servers.start skips every port that is still bound, so calling it again brings back only the
     * addresses a test took down with Servers.stop.
     */
    @After public void restore() throws Exception { Servers.start("stubs/servers.json"); }

    /**
     * The list is fetched before signing in, and a null from login is what counts as success here.
     */
    private static Backend signedIn() throws Exception {
        Servers.start("stubs/servers.json");
        Backend b = new Backend(RuntimeEnvironment.getApplication());
        b.updateList();
        assertNull(b.login("alice", "alice-pass"));
        return b;
    }

    /**
     * Same shape as the "id" field in the app's route state: via "ab", exit "Helsinki" and method
     * "ss" give "ab|Helsinki|ss".
     */
    private static String id(Route r) { return r.via + "|" + r.exitName + "|" + r.method; }

    /**
     * Autoconnect is off so that signIn returns on a signed-in, unconnected state with routes
     * instead of waiting for a connection.
     */
    @Test public void refreshFindsTheRoutesAnewBestFirst() throws Exception {
        Launcher app = Launcher.start();
        app.call("setting", "{\"k\":\"autoconnect\",\"v\":false}");
        SignInTest.signIn(app, "login", "{\"u\":\"alice\",\"p\":\"alice-pass\"}");
        assertEquals("ab|Helsinki|ss", app.settle().getJSONArray("routes").getJSONObject(0).getString("id"));
        // Stops every port on that address, its report port 47199 and relay ports included.
        Servers.stop("127.0.0.2");
        app.call("refresh", "{}");
        JSONArray routes = app.settle().getJSONArray("routes");
        // After the refresh, 32 routes are expected, a backup entry is first, and every route via
        // ab is marked "na".
        assertEquals(32, routes.length());
        assertEquals("bk|Frankfurt|vless-ws", routes.getJSONObject(0).getString("id"));
        for (int i = 0; i < routes.length(); i++)
            if (routes.getJSONObject(i).getString("via").equals("ab")) assertEquals("na", routes.getJSONObject(i).getString("st"));
    }

    /**
     * The log consumer collects progress messages so the unreachable-report line can be checked at
     * the end.
     */
    @Test public void findScoresConfirmsAndRanks() throws Exception {
        List<String> log = new ArrayList<>();
        List<Route> routes = RouteFinder.find(signedIn(), log::add);
        Map<String, Route> by = new HashMap<>();
        List<String> order = new ArrayList<>();
        for (Route r : routes) { by.put(id(r), r); order.add(id(r)); }
        // reported and working, confirmed: the three best, by reported speed
        assertEquals(List.of("ab|Helsinki|ss", "ab|Frankfurt|vless-ws", "ab|Helsinki|vless-ws"), order.subList(0, 3));
        assertEquals("✔ confirmed", by.get("ab|Helsinki|ss").result);
        // one unreported route is confirmed too, and ranks above reported ones left unconfirmed
        assertTrue(!routes.get(3).reported && routes.get(3).result.equals("✔ confirmed"));
        assertEquals("predicted", routes.get(4).result);
        assertEquals("ab|Frankfurt|vmess", order.get(4));
        // Only the first four routes carry a confirmed latency; every route from index 4 on keeps
        // a negative confirmedMs.
        for (Route r : routes.subList(4, routes.size())) assertTrue(r.confirmedMs < 0);
        // a backup entry ranks far below, even with the best report
        Route backup = by.get("bk|Frankfurt|vless-ws");
        // The backup flag pulls a backup route's score below the direct route to the same exit and
        // method.
        assertTrue(backup.backup && backup.score < by.get("direct|Frankfurt|vless-ws").score);
        assertEquals("server report: not working", by.get("ab|Frankfurt|trojan").result);
        assertEquals("first hop unreachable", by.get("cd|Helsinki|ss").result);
        // The delta of 0 demands exactly -1000, the score expected for a route whose first hop
        // cannot be reached.
        assertEquals(-1000, by.get("cd|Helsinki|ss").score, 0);
        assertTrue(order.indexOf("ab|Frankfurt|trojan") > order.indexOf("bk|Helsinki|ss"));
        assertTrue(log.contains("Route report from 127.0.0.3 unavailable (ConnectException)."));
    }

    @Test public void findNeedsKeysForTheAccount() throws Exception {
        Backend b = signedIn();
        // Logging out leaves the list in place but no account, so find has nothing to offer.
        b.logout();
        List<String> log = new ArrayList<>();
        assertTrue(RouteFinder.find(b, log::add).isEmpty());
        assertTrue(log.contains("No servers available for this account."));
    }

    /**
     * No sign-in here: candidates come from the fetched list alone.
     */
    @Test public void bootCandidatesTakeDistinctExitsThenOneMoreThenDirectTrojan() throws Exception {
        Backend b = new Backend(RuntimeEnvironment.getApplication());
        Servers.start("stubs/servers.json");
        b.updateList();
        List<String> ids = new ArrayList<>();
        for (Route r : RouteFinder.bootCandidates(b, m -> { })) ids.add(id(r) + ":" + r.port);
        // Frankfurt VMess (50 ms) is faster than Helsinki VLESS (60 ms) but repeats an exit; with
        // two exits the distinct ones leave room for two more; Helsinki Shadowsocks is never taken.
        assertEquals(List.of("ab|Frankfurt|vless-ws:47100", "ab|Helsinki|vless-ws:47110", "ab|Frankfurt|vmess:47101",
                "ab|Helsinki|trojan:47112", "direct|Frankfurt|trojan:2083", "direct|Helsinki|trojan:2083"), ids);
        // Even with no account signed in, the first candidate's exit carries a password.
        assertEquals("boot-key", RouteFinder.bootCandidates(b, m -> { }).get(0).exit.getString("password"));
    }

    @Test public void allEntriesPutsCopiedBackupsLast() throws Exception {
        // The 7 in backup_entries is not an object and must be dropped, leaving 2 entries.
        JSONObject list = new JSONObject("{\"entries\":[{\"name\":\"a\"}],\"backup_entries\":[{\"name\":\"b\"},7]}");
        JSONArray all = RouteFinder.allEntries(list);
        assertEquals(2, all.length());
        assertTrue(all.getJSONObject(1).getBoolean("backup"));
        // The backup flag is set on a copy, so the list passed in is left unchanged.
        assertTrue(!list.getJSONArray("backup_entries").getJSONObject(0).has("backup"));
        // A list with neither array gives an empty result rather than throwing.
        assertEquals(0, RouteFinder.allEntries(new JSONObject()).length());
    }

    @Test public void routeTitleAndDetails() {
        Route r = new Route();
        r.via = "ab"; r.exitName = "Exit1"; r.method = "vmess";
        assertEquals("via ab → Exit1 · VMess", r.title());
        r.via = "direct"; r.method = "other";
        // The "direct" route drops the "via" prefix, and a method the title does not know is shown
        // as VLESS-WS.
        assertEquals("direct → Exit1 · VLESS-WS", r.title());
        assertEquals("- ms · loss -", r.details());
        r.ping = 40; r.loss = 20; r.serverLatency = 25; r.serverMbps = 12.5;
        // Without a confirmed value the latency is estimated as ping plus server latency, 40 + 25
        // = 65, and marked with "~".
        assertEquals("40 ms · loss 20% · ~65 ms · ~12.5 Mbit/s", r.details());
        r.confirmedMs = 80;
        // Once confirmedMs is set, it replaces the estimate and loses the "~".
        assertEquals("40 ms · loss 20% · latency 80 ms · ~12.5 Mbit/s", r.details());
    }

    @Test public void tcpPingMeasuresOpenAndClosedPorts() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // Port 0 lets the OS pick a free port; element 1 of the result is the loss, 0 for an
            // open port.
            assertEquals(0, RouteFinder.tcpPing("127.0.0.1", s.getLocalPort())[1], 0);
        }
        // A closed port gives the fixed pair 9999 ms and 100% loss.
        assertArrayEquals(new double[] {9999, 100}, RouteFinder.tcpPing("127.0.0.3", 47199), 0);
    }

    @Test public void retestConfirmsAWorkingRouteAndFailsOneWhoseFirstHopIsDown() throws Exception {
        Launcher app = Launcher.start();
        app.call("setting", "{\"k\":\"autoconnect\",\"v\":false}");
        SignInTest.signIn(app, "login", "{\"u\":\"alice\",\"p\":\"alice-pass\"}");
        app.settle();
        app.call("retest", "{\"id\":\"ab|Helsinki|vmess\"}");
        Servers.stop("127.0.0.12");
        app.call("retest", "{\"id\":\"direct|Helsinki|vmess\"}");
        JSONArray routes = app.settle().getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject r = routes.getJSONObject(i);
            if (r.getString("id").equals("ab|Helsinki|vmess")) assertEquals("ok", r.getString("st"));
            if (r.getString("id").equals("direct|Helsinki|vmess")) assertEquals("na", r.getString("st"));
        }
    }

    @Test public void listIsStoredOnlyWhenNewer() throws Exception {
        Servers.start("stubs/servers.json");
        Backend b = new Backend(RuntimeEnvironment.getApplication());
        // Before any update the stored list is empty.
        assertEquals(0, b.publicList().length());
        JSONObject list = Servers.data.getJSONObject("list");
        try {
            // updateList returns the version it stored and 0 when it kept the one it had.
            assertEquals(3, b.updateList());
            assertEquals(0, b.updateList());
            // Servers handlers read data on every request, so editing it changes what the next
            // fetch returns.
            list.put("version", 2);
            assertEquals(0, b.updateList());
            // An older version (2) is refused and the stored list stays at 3.
            assertEquals(3, b.publicList().getLong("version"));
            list.put("version", 4);
            assertEquals(4, b.updateList());
        } finally {
            // Restores version 3 because Servers.data is shared by every later test in the JVM.
            list.put("version", 3);
        }
    }
}
