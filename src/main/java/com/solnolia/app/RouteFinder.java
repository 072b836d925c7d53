/*
 * Finds proxy routes, each an entry server or a direct connection paired with an exit server and a
 * transport method. find runs on one thread pool: it fetches route reports from entry servers over
 * HTTP, measures first hops with TCP connects, and refreshes the server list and account in
 * parallel. It then scores every entry, exit and method combination, confirms a few of the best
 * with a real request through Libv2ray, and re-sorts them by rank. bootCandidates is a lighter
 * search for signing in that keeps only reported-working routes and pads the list with direct
 * routes. All waits in find count from a single start time, so the whole search stays within fixed
 * budgets.
 */
package com.solnolia.app;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteFinder {
    /**
     * Receives progress lines; report jobs in find call it from pool threads, so it can be called
     * from several threads at once.
     */
    interface Log {
        void line(String message);
    }

    /** Every entry server: main entries first, then the backup entries. */
    static JSONArray allEntries(JSONObject list) {
        JSONArray out = new JSONArray();
        JSONArray entries = list.optJSONArray("entries");
        JSONArray backups = list.optJSONArray("backup_entries");
        for (int i = 0; entries != null && i < entries.length(); i++)
            out.put(entries.optJSONObject(i));
        // Backup entries go last, copied and marked as backup.
        for (int i = 0; backups != null && i < backups.length(); i++) {
            // The copy via toString gives the backup flag its own object instead of the one inside
            // the list; a null backup slot throws here and is skipped by the catch.
            try { out.put(new JSONObject(backups.optJSONObject(i).toString()).put("backup", true)); }
            catch (Exception ignored) { }
        }
        return out;
    }

    /** Score every route from server reports and measured first hops, then confirm the best ones. */
    static List<Route> find(Backend backend, Log log) {
        // Start time for every deadline in find: 5 s for the list update, 6 s for the account, 7 s
        // for measurements and 17 s for confirmations.
        long t0 = System.currentTimeMillis();
        // Twenty-four threads cover the report, ping, update and confirmation jobs; shutdownNow in
        // the finally block interrupts whatever is still running on every return path.
        ExecutorService pool = Executors.newFixedThreadPool(24);
        try {
            log.line("Updating servers, reading route reports and measuring your connection...");
            // Route reports, first-hop pings, the server-list update and the account refresh
            // all run in parallel.
            JSONObject list = backend.publicList();
            JSONArray entries = allEntries(list);
            // Both maps are synchronized because pool threads write to them while the scoring
            // below may already be reading.
            Map<String, JSONObject> reports = Collections.synchronizedMap(new HashMap<>());
            Map<String, double[]> hopMeasure = Collections.synchronizedMap(new HashMap<>());
            List<Future<?>> jobs = new ArrayList<>();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                final String ip = entries.optJSONObject(i).optString("ip");
                jobs.add(pool.submit(() -> {
                    // At most two tries, stopping as soon as a report is stored; only the failure
                    // of the second try is logged.
                    for (int attempt = 0; attempt < 2 && !reports.containsKey(ip); attempt++) {
                        try {
                            reports.put(ip, new JSONObject(new String(
                                    Backend.httpGet("http://" + ip + ":47199/routes.json", 3000),
                                    StandardCharsets.UTF_8)));
                        } catch (Exception e) {
                            if (attempt == 1)
                                log.line("Route report from " + ip + " unavailable ("
                                        + e.getClass().getSimpleName() + ").");
                        }
                    }
                }));
                // Entry hops are measured on the report port; the stored pair is average connect
                // milliseconds and loss percent.
                jobs.add(pool.submit(() -> hopMeasure.put(ip, tcpPing(ip, 47199))));
            }
            // Exit servers are pinged directly too.
            JSONArray listedExits = list.optJSONArray("exits");
            for (int i = 0; listedExits != null && i < listedExits.length(); i++) {
                final String ip = listedExits.optJSONObject(i).optString("server");
                // Exit servers are pinged on their own port, keyed by their server address, to
                // measure first hops that have no entry server.
                jobs.add(pool.submit(() -> hopMeasure.put(ip, tcpPing(ip, 2087))));
            }
            Future<Long> listJob = pool.submit(backend::updateList);
            Future<?> accountJob = pool.submit(backend::refreshAccount);
            long target = 0;
            // target stays 0 when the update fails or takes over 5 s, and then no version is
            // logged.
            try { target = listJob.get(5, TimeUnit.SECONDS); } catch (Exception ignored) { }
            // Waits only until 6 s after the start, and at least 1 ms, so a slow account refresh
            // cannot stall the search.
            try { accountJob.get(Math.max(1, 6000 - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS); }
            catch (Exception ignored) { }
            if (target > 0) log.line("Server list updated to version " + target + ".");
            // Each job gets what is left of the 7 s budget; the first timeout or failure ends the
            // waiting, and results that arrive later may or may not be seen by the scoring.
            for (Future<?> job : jobs) {
                try { job.get(Math.max(1, 7000 - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS); }
                catch (Exception e) { break; }
            }
            // Routes are built from the refreshed list.
            entries = allEntries(backend.publicList());
            List<JSONObject> exits = backend.exitsWithKeys();
            if (exits.isEmpty()) {
                log.line("No servers available for this account.");
                return new ArrayList<>();
            }
            String chosen = backend.chosenCountry();
            // An empty chosen country means no filter; a country with no matching exits ends the
            // search with an empty list.
            if (!chosen.isEmpty()) {
                List<JSONObject> filtered = new ArrayList<>();
                for (JSONObject e : exits)
                    if (Backend.countryOf(e).equals(chosen)) filtered.add(e);
                if (filtered.isEmpty()) {
                    log.line("No servers in " + chosen + " for this account.");
                    return new ArrayList<>();
                }
                exits = filtered;
                log.line("Only using servers in " + chosen + ".");
            }

            List<Route> routes = new ArrayList<>();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                JSONObject report = reports.get(entry.optString("ip"));
                JSONArray reportRows = report != null ? report.optJSONArray("routes") : null;
                // One route per entry, exit and method, so the route count is entries times exits
                // times the number of methods.
                for (JSONObject e : exits) for (int m = 0; m < Xray.METHODS.length; m++) {
                    Route r = new Route();
                    r.via = entry.optString("name");
                    r.viaIp = entry.optString("ip");
                    r.exit = e;
                    r.backup = entry.optBoolean("backup");
                    r.exitName = e.optString("name");
                    r.method = Xray.METHODS[m];
                    // Relay port example: relay_index 2 and method index 1 give 47100 + 20 + 1 =
                    // 47121.
                    r.port = 47100 + e.optInt("relay_index", 0) * 10 + m;
                    // If several report rows match the same exit and method, the last one wins.
                    for (int j = 0; reportRows != null && j < reportRows.length(); j++) {
                        JSONObject rp = reportRows.optJSONObject(j);
                        if (rp.optString("exit").equals(r.exitName)
                                && rp.optString("method").equals(r.method)) {
                            r.reported = true;
                            r.reportWorks = rp.optBoolean("works");
                            // A null latency becomes -1, which the scoring treats as unknown.
                            r.serverLatency = rp.isNull("latency_ms") ? -1 : rp.optDouble("latency_ms");
                            r.serverMbps = rp.optDouble("mbps", -1);
                        }
                    }
                    routes.add(r);
                }
            }
            // Direct routes to every exit, without an entry server.
            for (JSONObject e : exits) for (int m = 0; m < Xray.METHODS.length; m++) {
                Route r = new Route();
                r.via = "direct";
                r.exit = e;
                r.exitName = e.optString("name");
                r.method = Xray.METHODS[m];
                r.port = Xray.METHOD_PORTS[m];
                routes.add(r);
            }
            for (Route r : routes) {
                double[] hop = hopMeasure.get(r.firstHop());
                if (hop != null) { r.ping = hop[0]; r.loss = hop[1]; }
                // Routes whose first hop lost every packet, or that their report marks as not
                // working, get -1000 and are excluded from confirmation.
                if (r.loss >= 100 || (r.reported && !r.reportWorks)) {
                    r.score = -1000;
                    r.result = r.loss >= 100 ? "first hop unreachable" : "server report: not working";
                    continue;
                }
                // A negative ping counts as 300 ms and a missing server latency as 400 ms.
                double latency = (r.ping >= 0 ? r.ping : 300)
                        + (r.serverLatency > 0 ? r.serverLatency : 400);
                // Reported throughput weighs most; latency, loss and a missing report lower the score.
                double serverMbps = r.serverMbps > 0 ? r.serverMbps : 3;
                // Example: ping 50 with no server latency gives 450 ms; the default 3 Mbps with
                // loss 20 and no report gives 12 - 11.25 - 40 - 5 = -44.25. A backup entry would
                // subtract another 600.
                r.score = serverMbps * 4 - latency / 40 - Math.max(r.loss, 0) * 2
                        - (r.reported ? 0 : 5)
                        - (r.backup ? 600 : 0);   // backup entries rank far below main ones
                r.result = r.reported ? "predicted" : "not measured";
            }
            // Highest score first.
            routes.sort((a, b) -> Double.compare(b.score, a.score));

            log.line(String.format("%d routes scored (%.1f s). Confirming the best 3...",
                    routes.size(), (System.currentTimeMillis() - t0) / 1000.0));

            // Confirm the best candidates with a real test request, in parallel,
            // within 17 s of the start.
            List<Route> confirm = new ArrayList<>();
            for (Route r : routes) {
                // The three best reported routes that have not failed, in score order.
                if (r.score > -1000 && r.reported && confirm.size() < 3) confirm.add(r);
            }
            // Counts down as unreported routes are taken. Because of short-circuiting, it drops
            // only for eligible routes, and the loop stops once it reaches zero.
            int unreported = chosen.isEmpty() ? 1 : 3;  // more unreported candidates with a country chosen
            for (Route r : routes) {
                if (r.score > -1000 && !r.reported && unreported-- > 0) confirm.add(r);
                if (unreported <= 0) break;
            }
            List<Future<?>> confirmJobs = new ArrayList<>();
            for (Route r : confirm)
                confirmJobs.add(pool.submit(() -> {
                    try {
                        // A positive delay counts as confirmed. Each job writes only to its own
                        // route, so no locking is needed.
                        long ms = Libv2ray.measureOutboundDelay(Xray.probeConfig(r),
                                "https://www.gstatic.com/generate_204");
                        if (ms > 0) { r.confirmedMs = ms; r.result = "✔ confirmed"; }
                        else r.result = "✖ no connection";
                    } catch (Exception e) {
                        r.result = "✖ no connection";
                    }
                }));
            for (Future<?> c : confirmJobs) {
                // Waits until 17 s after the start; after the first timeout the remaining
                // confirmations keep their earlier result.
                try { c.get(Math.max(1, 17000 - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS); }
                catch (Exception e) { break; }
            }
            // The final order comes from rank, which puts confirmed results ahead of predicted
            // scores.
            Collections.sort(routes, (a, b) -> Double.compare(rank(b), rank(a)));
            log.line(String.format("Route search finished in %.1f s.", (System.currentTimeMillis() - t0) / 1000.0));
            return routes;
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Candidates for signing in: routes that entry servers report as working,
     * fastest first, then direct trojan routes to each exit.
     */
    static List<Route> bootCandidates(Backend backend, Log log) {
        List<Route> proven = new ArrayList<>();
        List<Route> fallback = new ArrayList<>();
        // Only main entries are used here; backup entries are not considered for signing in.
        JSONArray entries = backend.publicList().optJSONArray("entries");
        List<JSONObject> exits = backend.bootExits();
        // Fetch route reports in parallel, waiting at most 6.5 s in total.
        Map<String, JSONObject> reports = Collections.synchronizedMap(new HashMap<>());
        List<Future<?>> reportJobs = new ArrayList<>();
        // A separate four-thread pool, shut down right after the wait so that report jobs cannot
        // outlive this method.
        ExecutorService reportPool = Executors.newFixedThreadPool(4);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            final String ip = entries.optJSONObject(i).optString("ip");
            reportJobs.add(reportPool.submit(() -> {
                for (int attempt = 0; attempt < 2 && !reports.containsKey(ip); attempt++)
                    try {
                        reports.put(ip, new JSONObject(new String(
                                Backend.httpGet("http://" + ip + ":47199/routes.json", 3000),
                                StandardCharsets.UTF_8)));
                    } catch (Exception ignored) { }
            }));
        }
        // The 6.5 s budget counts from after submission and is shared by all report jobs.
        long reportT0 = System.currentTimeMillis();
        for (Future<?> rj : reportJobs) {
            try { rj.get(Math.max(1, 6500 - (System.currentTimeMillis() - reportT0)), TimeUnit.MILLISECONDS); }
            catch (Exception ignored) { }
        }
        reportPool.shutdownNow();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            JSONObject report = reports.get(entry.optString("ip"));
            JSONArray reportRows = report != null ? report.optJSONArray("routes") : null;
            for (int j = 0; reportRows != null && j < reportRows.length(); j++) {
                JSONObject rp = reportRows.optJSONObject(j);
                // Only routes reported as working, and never ss.
                if (!rp.optBoolean("works") || "ss".equals(rp.optString("method"))) continue;
                for (JSONObject e : exits) {
                    if (!e.optString("name").equals(rp.optString("exit"))) continue;
                    Route r = new Route();
                    r.via = entry.optString("name");
                    r.viaIp = entry.optString("ip");
                    r.exit = e;
                    r.exitName = e.optString("name");
                    r.method = rp.optString("method");
                    // The method's index in METHODS picks the relay port, in the same way find
                    // numbers its ports.
                    int m = Arrays.asList(Xray.METHODS).indexOf(r.method);
                    r.port = 47100 + e.optInt("relay_index", 0) * 10 + m;
                    r.reported = true;
                    // A null latency becomes 9999, so such routes sort after every measured one.
                    r.serverLatency = rp.isNull("latency_ms") ? 9999 : rp.optDouble("latency_ms");
                    proven.add(r);
                }
            }
        }
        // Lowest reported latency first.
        Collections.sort(proven, (a, b) -> Double.compare(a.serverLatency, b.serverLatency));
        for (JSONObject e : exits) {
            Route r = new Route();
            r.via = "direct";
            r.exit = e;
            r.exitName = e.optString("name");
            r.method = "trojan";
            // Direct fallbacks always use the third port in METHOD_PORTS.
            r.port = Xray.METHOD_PORTS[2];
            fallback.add(r);
        }
        // Up to three proven routes with different exits, then one more proven route,
        // then direct routes until there are six candidates.
        log.line(proven.size() + " working routes reported for signing in.");
        List<Route> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // seen.add returns false for an exit that is already used, which keeps the first three
        // exits distinct. Example: proven exits A, A, B, C give A, B, C, then the second A fills
        // the fourth slot.
        for (Route r : proven)
            if (out.size() < 3 && seen.add(r.exitName)) out.add(r);
        for (Route r : proven)
            if (out.size() < 4 && !out.contains(r)) out.add(r);
        // Direct routes fill the list up to six, so the result has at most six candidates and
        // fewer only when both lists run short.
        for (Route r : fallback)
            if (out.size() < 6) out.add(r);
        return out;
    }

    /** Confirmed and reported first, confirmed second, unproven after, failed last. */
    private static double rank(Route r) {
        // Example: confirmed at 200 ms with 10 Mbps reported gives 2000 + 40 - 5 = 2035; unknown
        // or low speed counts as 3 Mbps.
        if (r.confirmedMs > 0 && r.reported)       // confirmed and reported
            return 2000 + Math.max(r.serverMbps, 3) * 4 - r.confirmedMs / 40.0;
        if (r.confirmedMs > 0)                     // confirmed, speed unknown
            return 1000 - r.confirmedMs / 40.0;
        // A failed confirmation drops 500 below its score. Routes scored -1000 before confirmation
        // keep a result without this mark and stay at -1000.
        if (r.result.startsWith("✖"))
            return -500 + r.score;                 // below every unproven route
        return r.score;                            // unproven: report ranking stands
    }

    /** Connect-handshake latency and failure percent; 100% loss = unreachable. */
    static double[] tcpPing(String host, int port) {
        try {
            // A host that cannot be resolved gives 9999 ms and 100% loss.
            InetAddress addr = InetAddress.getByName(host);
            long total = 0;
            int ok = 0;
            // Five connect attempts, each with a 700 ms timeout; only successful ones add to the
            // total.
            for (int i = 0; i < 5; i++) {
                long start = System.nanoTime();
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(addr, port), 700);
                    total += (System.nanoTime() - start) / 1_000_000;
                    ok++;
                } catch (Exception ignored) { }
            }
            // Example: three of five connects totalling 150 ms give 50 ms and 40% loss; no
            // successes give 9999 ms and 100%.
            return new double[] { ok > 0 ? (double) total / ok : 9999, (5 - ok) * 100.0 / 5 };
        } catch (Exception e) {
            return new double[] { 9999, 100 };
        }
    }
}
