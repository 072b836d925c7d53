/*
 * Runs the app's single screen: a WebView loads a bundled HTML page, and the page talks to native
 * code through a JavaScript interface. The activity holds login, route, connection, split-tunnel
 * and update state, and it sends the whole state back to the page as one JSON snapshot after each
 * change. Bridge calls are handed to the main thread through the ui Handler, while network work
 * (route search, login, probes, account refresh, update download) runs on plain threads that post
 * their results back. Connecting follows a fixed order: get VPN permission, start GvVpnService
 * with a config from Xray, wait until GvVpnService.connectedAt passes a start timestamp, then
 * probe the route before marking it active. Sign-in uses the same service with bootActive set, and
 * timed runnables refresh data, check for updates and tick progress until onDestroy removes them.
 */
package com.solnolia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SolnoLia Android client: a native shell over the WebView UI
 * (assets/app.html). State is pushed to the page as one JSON object.
 */
public class MainActivity extends Activity {

    /**
     * Request codes for the VPN permission dialog; onActivityResult uses them to tell a connect
     * request from a sign-in request.
     */
    private static final int REQ_VPN = 1;
    private static final int REQ_VPN_BOOT = 7;
    private WebView web;
    private Backend backend;
    /**
     * Background threads post state changes and push() to the main thread through this Handler;
     * onDestroy clears every pending post on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private GvVpnService.Listener listener;   // this instance's hook in the service

    // -- connection and route state --
    private volatile boolean refreshing, searching, connecting;
    /**
     * Routes from the last search that returned any; a search only replaces them with a non-empty
     * result, and logout clears them. pick, retest and fallbacks all read this list.
     */
    private List<Route> routes = new ArrayList<>();
    /**
     * Set only after startVpn's probe succeeds; cleared by stopVpn and when the service reports
     * the tunnel down.
     */
    private Route active;
    /**
     * Wall-clock ms when the connection became active; 0 means unknown, and stateJson then falls
     * back to GvVpnService.connectedAt.
     */
    private long since;
    /**
     * fail holds the id of the route that failed its post-connect probe and failMsg the text to
     * show; a new connect, a disconnect or a logout clears both.
     */
    private String fail = "", failMsg = "";
    private String loginError = "";
    /**
     * True while the service runs only to carry sign-in; stateJson then reports not connected.
     * Cleared by startVpn, a failed login, a connect with no route, or a search that finds the
     * service stopped.
     */
    private volatile boolean bootActive;
    /**
     * Sign-in action waiting for the permission dialog; onActivityResult runs it once and clears
     * it.
     */
    private Runnable afterVpnPermission;

    /**
     * Maps country names as returned by Backend.countryOf to two-letter codes; several spellings
     * share one code.
     */
    private static final Map<String, String> CODES = new HashMap<>();
    static {
        String[][] c = {{"Germany","DE"},{"USA","US"},{"United States","US"},{"Netherlands","NL"},
            {"Switzerland","CH"},{"Finland","FI"},{"Turkey","TR"},{"Türkiye","TR"},{"United Kingdom","GB"},
            {"UK","GB"},{"France","FR"},{"United Arab Emirates","AE"},{"UAE","AE"}};
        for (String[] x : c) CODES.put(x[0], x[1]);
    }

    /**
     * Unlisted names fall back to their first two letters, upper-cased, so "Spain" gives "SP"; a
     * name shorter than two characters gives "??".
     */
    private static String code(String country) {
        String c = CODES.get(country);
        return c != null ? c : (country.length() >= 2 ? country.substring(0, 2).toUpperCase(Locale.ROOT) : "??");
    }

    /**
     * Route identity used by the page, pick, retest and fail: via, exit name and method joined
     * with "|". Two routes with the same three fields share one id.
     */
    private static String id(Route x) { return x.via + "|" + x.exitName + "|" + x.method; }

    /**
     * Order matters: a "✔" probe result is "ok" even with a low score, but a route the server
     * reports as working is still "na" once its score is -1000 or below. Anything else is "nt".
     */
    private static String st(Route x) {
        if (x.result.startsWith("✔")) return "ok";
        if (x.result.startsWith("✖") || x.score <= -1000) return "na";
        return (x.reported && x.reportWorks) ? "ok" : "nt";
    }

    // ---- state → JSON ------------------------------------------------------

    private JSONObject routeJson(Route x) throws Exception {
        // "srv" repeats exitName next to "exit".
        JSONObject o = new JSONObject()
            .put("id", id(x)).put("c", code(Backend.countryOf(x.exit)))
            .put("via", x.via).put("exit", x.exitName)
            .put("p", x.methodName()).put("st", st(x)).put("srv", x.exitName);
        // A confirmed probe delay wins, then a ping within [0, 9999), else none. For example,
        // confirmedMs 0 with ping 9999 gives -1 and no "ms" key. A ping of 0 is also left out
        // because of the ms > 0 test.
        double ms = x.confirmedMs > 0 ? x.confirmedMs
            : (x.ping >= 0 && x.ping < 9999 ? x.ping : -1);
        if (ms > 0) o.put("ms", Math.round(ms));
        if (x.loss >= 0) o.put("loss", Math.round(x.loss));
        // Rounds to one decimal: 12.345 becomes 123.45, then 123, then 12.3.
        if (x.serverMbps > 0) o.put("mb", Math.round(x.serverMbps * 10) / 10.0);
        return o;
    }

    /**
     * Last quick-pick selection, sent with each snapshot; it starts as auto and connectSel
     * replaces it.
     */
    private JSONObject sel = selAuto();

    /**
     * Builds the full snapshot. An exception anywhere reduces the whole answer to loggedIn false.
     */
    private String stateJson() {
        try {
            JSONObject s = new JSONObject();
            boolean logged = backend.loggedIn();
            // A tunnel that is up only for sign-in does not count as connected.
            boolean connected = GvVpnService.running && !bootActive;
            s.put("loggedIn", logged).put("platform", "android")
             .put("canSplit", true).put("refreshing", refreshing);
            s.put("sel", sel);
            String ver = "";
            int code = 0;
            // If either lookup fails, ver stays "" and code stays 0, giving " (0)".
            try { code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                  ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception ignored) {}
            s.put("ver", ver + " (" + code + ")");
            s.put("settings", new JSONObject().put("autoconnect", autoConnect()));

            if (pendingApk != null) s.put("update", "An update is ready. It installs when you disconnect.");

            // Connected wins over connecting, and connecting wins over a background search. A
            // manual refresh while disconnected reports "off", not "ing". The phase text says
            // which step is running.
            if (connected) s.put("conn", "on");
            else if (connecting || (searching && !refreshing)) {
                s.put("conn", "ing").put("phase", connecting ? "Securing connection" : "Testing routes");
            } else s.put("conn", "off");
            if (!fail.isEmpty() || !failMsg.isEmpty())
                s.put("fail", fail).put("failMsg", failMsg);
            if (!loginError.isEmpty()) s.put("loginError", loginError);

            if (logged) {
                JSONObject a = backend.account();
                JSONObject acct = new JSONObject();
                s.put("user", a.optString("username"));
                acct.put("used", a.optLong("used_bytes"));
                // Quota and expiry are sent only when present, non-null and positive, so the page
                // gets no key for 0 or null.
                if (a.has("quota_bytes") && !a.isNull("quota_bytes") && a.optLong("quota_bytes") > 0)
                    acct.put("quota", a.optLong("quota_bytes"));
                if (a.has("expires") && !a.isNull("expires") && a.optLong("expires") > 0)
                    acct.put("expires", a.optLong("expires"));
                acct.put("daily", backend.daily());
                s.put("acct", acct);
            }

            JSONArray ra = new JSONArray();
            for (Route x : routes) ra.put(routeJson(x));
            s.put("routes", ra);
            // The active route and start time are sent only while connected.
            if (connected && active != null) s.put("active", id(active)).put("since", since > 0 ? since : GvVpnService.connectedAt);

            // apps: selected ones first (with their icon), then the other
            // apps the user has toggled before
            JSONArray apps = new JSONArray();
            // Bypassed apps come first with on true, then apps toggled before but now off. Icon
            // URLs point at the ICON host, which shouldInterceptRequest serves locally.
            for (String p : bypassSet())
                apps.put(new JSONObject().put("pkg", p).put("name", appName(p)).put("on", true)
                    .put("ic", ICON + p));
            for (String p : knownApps())
                if (!bypassSet().contains(p))
                    apps.put(new JSONObject().put("pkg", p).put("name", appName(p)).put("on", false)
                        .put("ic", ICON + p));
            s.put("apps", apps);

            JSONArray log = new JSONArray();
            // The copy is taken under the same lock log() uses, because the bridge's state()
            // builds snapshots off the main thread while log() appends on it.
            synchronized (logLines) { for (String l : logLines) log.put(l); }
            s.put("log", log);
            return s.toString();
        } catch (Exception e) {
            return "{\"loggedIn\":false}";
        }
    }

    /**
     * Does nothing before onCreate has made the WebView. The snapshot is quoted as a JS string
     * literal so the page parses it itself, and the gvPush guard skips the call until the page
     * defines it.
     */
    private void push() {
        if (web == null) return;
        String js = "window.gvPush&&gvPush(" + JSONObject.quote(stateJson()) + ")";
        web.evaluateJavascript(js, null);
    }

    // ---- bridge methods ---------------------------------------------------

    @SuppressWarnings("unused")
    final class Bridge {
        /**
         * The page pulls a snapshot synchronously; this runs on the WebView's bridge thread, not
         * the main thread.
         */
        @android.webkit.JavascriptInterface
        public String state() { return stateJson(); }

        /**
         * Malformed args return "{}" and do nothing. Three functions answer directly; every other
         * name is posted to act() on the main thread and returns "{}" at once, with the outcome
         * arriving later through push.
         */
        @android.webkit.JavascriptInterface
        public String call(String fn, String jsonArgs) {
            JSONObject a;
            try { a = new JSONObject(jsonArgs == null || jsonArgs.isEmpty() ? "{}" : jsonArgs); }
            catch (Exception e) { return "{}"; }
            switch (fn) {
                case "appsAll": return installedApps();
                // Adds only installed packages that are not already bypassed and returns how many
                // were added. For example, with pkgs [a, b, c], where b is not installed and c is
                // already bypassed, n is 1.
                case "preset": {
                    Set<String> b = new LinkedHashSet<>(bypassSet());
                    int added = 0; JSONArray arr = a.optJSONArray("pkgs");
                    for (int i = 0; arr != null && i < arr.length(); i++)
                        if (installed(arr.optString(i)) && b.add(arr.optString(i))) added++;
                    saveBypass(b);
                    ui.post(() -> MainActivity.this.push());
                    return "{\"n\":" + added + "}";
                }
                case "copy":
                    // The clipboard is touched on the main thread; the text comes from the
                    // captured args.
                    ui.post(() -> {
                        android.content.ClipboardManager cm =
                            (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText(
                            "SolnoLia", a.optString("text")));
                    });
                    return "{}";
                default:
                    ui.post(() -> act(fn, a));
                    return "{}";
            }
        }
    }

    /**
     * Runs on the main thread; every branch, including unknown names, ends in push().
     */
    private void act(String fn, JSONObject a) {
        switch (fn) {
            case "login":
                startLogin(a.optString("u").trim(), a.optString("p"), null);
                break;
            case "loginSub": {
                // accept the bare token or any link that contains it
                Matcher mt = Pattern.compile("[0-9a-fA-F]{32}").matcher(a.optString("link"));
                if (!mt.find()) { loginError = "Paste the full subscription link"; push(); break; }
                startLogin(null, null, mt.group().toLowerCase(Locale.ROOT));
                break;
            }
            case "connect": connectSel(a.optJSONObject("sel")); break;
            case "setting":
                // Only the autoconnect key is stored; other keys are ignored.
                if ("autoconnect".equals(a.optString("k")))
                    prefs().edit().putBoolean("autoconnect", a.optBoolean("v")).apply();
                break;
            case "app": {
                Set<String> b = new LinkedHashSet<>(bypassSet());
                String pkg = a.optString("pkg");
                if (a.optBoolean("on")) b.add(pkg); else b.remove(pkg);
                // remember every app the user has toggled
                Set<String> known = new LinkedHashSet<>(knownApps());
                known.add(pkg);
                prefs().edit().putString("known_apps", String.join(",", known)).apply();
                saveBypass(b);
                break;
            }
            case "retest": retest(a.optString("id")); break;
            // A manual route search and a separate account and daily-usage refresh run side by
            // side.
            case "refresh":
                search(true, null);
                new Thread(() -> { backend.refreshAccount(); backend.refreshDaily();
                    ui.post(this::push); }).start();
                break;
            case "disconnect": fail = ""; failMsg = ""; stopVpn(); break;
            // The tunnel is stopped before the backend forgets the login.
            case "logout": stopVpn(); backend.logout();
                routes = new ArrayList<>(); fail = ""; failMsg = ""; break;
        }
        push();
    }

    private SharedPreferences prefs() { return backend.prefs(); }
    /**
     * Auto-connect is on when the preference was never set.
     */
    private boolean autoConnect() { return prefs().getBoolean("autoconnect", true); }

    /**
     * Stored as one comma-joined string; blank pieces and surrounding spaces are dropped, order is
     * kept, and duplicates collapse.
     */
    private Set<String> bypassSet() {
        Set<String> out = new LinkedHashSet<>();
        for (String p : prefs().getString("bypass", "").split(","))
            if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /** Every app the user has toggled, kept by package name. */
    private List<String> knownApps() {
        List<String> out = new ArrayList<>();
        for (String p : prefs().getString("known_apps", "").split(","))
            if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /**
     * Only the stored set changes; a running tunnel keeps its old split, so the user is told to
     * reconnect.
     */
    private void saveBypass(Set<String> b) {
        prefs().edit().putString("bypass", String.join(",", b)).apply();
        if (GvVpnService.running && active != null)
            log("Split tunneling changed: reconnect for it to apply.");
    }

    /** Whether the package is installed on this phone. */
    private boolean installed(String pkg) {
        // Any lookup failure counts as not installed.
        try { getPackageManager().getApplicationInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    /** Address the WebView intercepts to serve launcher icons from the phone
        itself; nothing is downloaded. */
    static final String ICON = "https://gvicon.invalid/";
    /**
     * PNG bytes per package, including null for packages without an icon; it is locked because
     * WebView resource requests arrive off the main thread.
     */
    private final Map<String, byte[]> iconCache = new HashMap<>();

    private byte[] iconPng(String pkg) {
        // Only package-name characters are accepted; anything else returns null and the request
        // gets a 404.
        if (pkg == null || !pkg.matches("[A-Za-z0-9_.]+")) return null;
        synchronized (iconCache) {
            if (iconCache.containsKey(pkg)) return iconCache.get(pkg);
            byte[] out = null;
            try {
                android.graphics.drawable.Drawable d =
                    getPackageManager().getApplicationIcon(pkg);
                // Every icon is drawn into a 96x96 bitmap, whatever its own size.
                android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(96, 96,
                    android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas cv = new android.graphics.Canvas(bm);
                d.setBounds(0, 0, 96, 96);
                d.draw(cv);
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bo);
                bm.recycle();
                out = bo.toByteArray();
            } catch (Exception ignored) { }
            iconCache.put(pkg, out);          // misses are cached too
            return out;
        }
    }

    /**
     * Falls back to the package name when the label can't be read.
     */
    private String appName(String pkg) {
        try { return getPackageManager().getApplicationLabel(
            getPackageManager().getApplicationInfo(pkg, 0)).toString(); }
        catch (Exception e) { return pkg; }
    }

    /** Installed, launchable apps — what the split-tunneling list is built from. */
    private String installedApps() {
        // Lists launcher activities, skipping this app and repeat entries from packages with
        // several launcher icons, sorted by label ignoring case. Any failure returns an empty
        // list.
        try {
            PackageManager pm = getPackageManager();
            Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Set<String> seen = new HashSet<>();
            List<JSONObject> apps = new ArrayList<>();
            for (android.content.pm.ResolveInfo r : pm.queryIntentActivities(in, 0)) {
                String p = r.activityInfo.packageName;
                if (p.equals(getPackageName()) || !seen.add(p)) continue;
                apps.add(new JSONObject().put("pkg", p)
                    .put("name", r.loadLabel(pm).toString())
                    .put("ic", ICON + p));
            }
            apps.sort((x, y) -> x.optString("name").compareToIgnoreCase(y.optString("name")));
            return new JSONObject().put("apps", new JSONArray(apps)).toString();
        } catch (Exception e) { return "{\"apps\":[]}"; }
    }

    // ---- boot login -------------------------------------------------------

    private void startLogin(String u, String p, String subToken) {
        // A subscription token skips the username check, and the password is never checked here.
        // VPN permission is requested first because sign-in runs through the tunnel; if it is
        // already granted, sign-in starts at once.
        loginError = "";
        if (subToken == null && (u == null || u.isEmpty())) { loginError = "Enter your username"; push(); return; }
        // bootLogin blocks while it waits and polls, so it runs on its own thread.
        Runnable go = () -> new Thread(() -> bootLogin(u, p, subToken)).start();
        Intent prep = VpnService.prepare(this);
        if (prep != null) { afterVpnPermission = go; startActivityForResult(prep, REQ_VPN_BOOT); }
        else go.run();
    }

    /** The server's own answer is final — don't diagnose it as a reachability problem. */
    private static boolean definite(String err) {
        // Matches on the error text; null is not definite, so a run with no error at all still
        // goes on to the direct address.
        return err != null && (err.contains("wrong") || err.contains("expired")
            || err.contains("not valid"));
    }

    /**
     * Each candidate route gets a sign-in tunnel started, a wait for it to come up, and one login
     * attempt through it. A success or a definite refusal ends the loop, and a tunnel that never
     * comes up moves on to the next candidate.
     */
    private void bootLogin(String u, String p, String subToken) {
        // Try the candidates in turn and accept the first one that both
        // connects and logs in.
        boolean ok = false;
        String lastErr = null;
        // Log lines from the candidate search are posted to the main thread.
        List<Route> cands = RouteFinder.bootCandidates(backend, line -> ui.post(() -> log(line)));
        for (Route x : cands) {
            // Taken before the start so that a connectedAt later than t0 proves this particular
            // start took effect.
            long t0 = System.currentTimeMillis();
            try {
                Intent svc = new Intent(this, GvVpnService.class).setAction(GvVpnService.ACTION_START)
                    .putExtra(GvVpnService.EXTRA_CONFIG, Xray.vpnConfig(x)).putExtra(GvVpnService.EXTRA_TITLE, "Signing in…");
                // Set before the service starts so no snapshot in between shows the tunnel as
                // connected.
                bootActive = true;   // suppress the connected UI until login is done
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc); else startService(svc);
            } catch (Exception e) { continue; }
            int w = 0;
            // Polls every 100 ms, up to 60 times, so about 6 seconds per candidate.
            while (w < 60 && GvVpnService.connectedAt < t0) { try { Thread.sleep(100); } catch (InterruptedException ignored) {} w++; }
            if (GvVpnService.connectedAt < t0) continue;     // never connected → next candidate
            String err = subToken != null ? backend.loginSub(subToken, true)
                                          : backend.loginViaTunnel(u, p);
            if (err == null) { ok = true; break; }           // logged in
            lastErr = err; if (definite(err)) break;         // wrong/expired → no point retrying
            if (subToken != null && err.contains("wrong")) break;
        }
        // nothing logged in through the tunnel: try the direct address, unless
        // the server already gave a definite answer
        if (!ok && !definite(lastErr)) {
            // Reached when every tunnel attempt failed without a definite answer, including when
            // no candidate came up at all and lastErr is still null.
            ui.post(() -> log("Sign-in through the tunnel failed, trying the direct address..."));
            String derr = subToken != null ? backend.loginSub(subToken, false)
                                           : backend.login(u, p);
            ok = derr == null; if (!ok) lastErr = derr;
        }
        // Final copies for the lambda below.
        final boolean good = ok; final String err = lastErr;
        ui.post(() -> {
            if (!good) {
                bootActive = false; stopVpn();
                // An error containing "wrong" maps to an invalid link or unknown user, depending
                // on how the user signed in. "expired" maps to the expiry text. Anything else,
                // including null, is reported as unreachable.
                loginError = err != null && err.contains("wrong")
                    ? (subToken != null ? "This subscription link is not valid."
                                        : "Unknown username. Check it and try again.")
                    : err != null && err.contains("expired")
                        ? "Your account has expired or is out of data."
                        : "Could not reach the server. Check your internet and try again.";
                log("Login failed - disconnected.");
            } else {
                loginError = "";
                log("Logged in as " + backend.account().optString("username") + " (saved for next time).");
                // Daily usage is refreshed on its own thread and pushed when done.
                new Thread(() -> { backend.refreshDaily(); ui.post(this::push); }).start();
            }
            push();
            if (good) {
                // With auto-connect on, connectSel sees bootActive still true, so it searches
                // first and the sign-in tunnel stays up until startVpn replaces it. Otherwise the
                // sign-in tunnel is stopped and a manual search runs.
                if (autoConnect()) connectSel(null);
                else { bootActive = false; stopVpn(); search(true, null); }
            }
        });
    }

    // ---- route search -----------------------------------------------------

    private void search(boolean manual, Runnable then) {
        // Only one search at a time; a second call returns at once and its follow-up action is
        // dropped.
        if (searching) return;
        searching = true; refreshing = manual; push();
        backend.chooseCountry("");
        new Thread(() -> {
            List<Route> out = RouteFinder.find(backend, line -> ui.post(() -> log(line)));
            ui.post(() -> {
                searching = false; refreshing = false;
                // An empty result keeps the previous list.
                if (!out.isEmpty()) routes = out;   // never blank a good list
                // Clears the sign-in flag if its tunnel has already gone.
                if (bootActive && !GvVpnService.running) bootActive = false;
                push();
                // The follow-up runs on the main thread after routes has been updated.
                if (then != null) then.run();
            });
        }).start();
    }

    // ---- connect / disconnect --------------------------------------------

    /** Resolve a quick-pick selection to a concrete route. */
    private Route pick(JSONObject sel) {
        // "route" needs an exact id match. "loc" and auto take the first "ok" route in list order,
        // else the first "nt", and never an "na" route. For example, with routes [na DE, nt DE, ok
        // US] and a loc DE selection, the result is the nt DE route.
        String t = sel.optString("t", "auto"), id = sel.optString("id");
        if ("route".equals(t)) {
            for (Route x : routes) if (id(x).equals(id)) return x;
            return null;
        }
        for (String want : new String[]{"ok", "nt"}) {       // auto prefers working routes
            for (Route x : routes) {
                if ("loc".equals(t) && !code(Backend.countryOf(x.exit)).equals(id)) continue;
                if (st(x).equals(want)) return x;
            }
        }
        return null;
    }

    private void connectSel(JSONObject selArg) {
        // Ignored while a search is running; nothing is queued.
        if (searching) return;
        // The selection is stored before pick runs, so snapshots already show the new choice.
        sel = selArg != null ? selArg : selAuto();
        fail = ""; failMsg = "";
        Runnable go = () -> {
            Route x = pick(sel);
            if (x == null) {
                // never leave a signing-in tunnel up after a failed connect
                if (bootActive) { bootActive = false; stopVpn(); }
                failMsg = "No working route right now";
                push();
            } else connect(x);
        };
        // Routes already known and no sign-in tunnel up: connect at once;
        // otherwise search first.
        if (!routes.isEmpty() && !bootActive) go.run();
        else search(false, go);
        // Shows the cleared failure and the new selection right away; go may push again later.
        push();
    }

    /**
     * If the JSON call fails, an empty object is returned, which pick still treats as auto because
     * "t" defaults to "auto".
     */
    private static JSONObject selAuto() { try { return new JSONObject().put("t", "auto"); } catch (Exception e) { return new JSONObject(); } }

    /**
     * Route waiting on the permission dialog; startVpn reads it.
     */
    private Route pending;

    /**
     * connecting is set before the dialog, so the page shows "Securing connection" while it is
     * open.
     */
    private void connect(Route x) {
        pending = x; connecting = true;
        Intent prep = VpnService.prepare(this);
        if (prep != null) startActivityForResult(prep, REQ_VPN);
        else startVpn();
    }

    /**
     * If several routes share the id, the last one wins. The probe runs off the main thread and
     * writes the route's result and confirmedMs, which routeJson and st then reflect.
     */
    private void retest(String id) {
        Route found = null;
        for (Route x : routes) if (id(x).equals(id)) found = x;
        if (found == null) return;
        final Route x = found;
        new Thread(() -> {
            try {
                // A positive delay means a request went through the route's probe config.
                long ms = Libv2ray.measureOutboundDelay(Xray.probeConfig(x), "https://www.gstatic.com/generate_204");
                if (ms > 0) { x.confirmedMs = ms; x.result = "✔ confirmed"; }
                else x.result = "✖ no connection";
            } catch (Exception e) { x.result = "✖ no connection"; }
            ui.post(this::push);
        }).start();
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A refused permission ends the connect attempt and shows why.
        if (req == REQ_VPN) {
            if (result == RESULT_OK) startVpn();
            else { connecting = false; failMsg = "SolnoLia needs the VPN permission to connect.";
                   log("VPN permission was not granted."); push(); }
        }
        if (req == REQ_VPN_BOOT) {
            // Cleared before running, so a repeated result cannot start a second sign-in.
            Runnable go = afterVpnPermission; afterVpnPermission = null;
            if (result == RESULT_OK && go != null) go.run();
            else { loginError = "SolnoLia needs the VPN permission to connect."; push(); }
        }
    }

    /**
     * Does nothing without a pending route. Clearing bootActive lets this tunnel replace a sign-in
     * tunnel and show as connected.
     */
    private void startVpn() {
        if (pending == null) return;
        bootActive = false;
        final Route x = pending;
        // Taken before the start so the wait below can spot this start's connection.
        long t0 = System.currentTimeMillis();
        try {
            String cfg = Xray.vpnConfig(x);
            Intent svc = new Intent(this, GvVpnService.class).setAction(GvVpnService.ACTION_START)
                .putExtra(GvVpnService.EXTRA_CONFIG, cfg).putExtra(GvVpnService.EXTRA_TITLE, x.title())
                .putExtra(GvVpnService.EXTRA_FALLBACKS, fallbacks(x));
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
            else startService(svc);
            log("Connecting: " + x.title());
        } catch (Exception e) {
            log("Could not start: " + e.getMessage());
            connecting = false; failMsg = "Couldn't connect"; push(); return;
        }
        // Waits up to 80 polls of 100 ms, about 8 seconds, then tries the probe up to twice. The
        // route becomes active only if a probe succeeded and the service is still running.
        new Thread(() -> {                        // confirm it really carries traffic
            int w = 0;
            while (w < 80 && GvVpnService.connectedAt < t0) { try { Thread.sleep(100); } catch (InterruptedException ignored) {} w++; }
            boolean ok = false;
            for (int i = 0; i < 2 && !ok; i++) try {
                long ms = Libv2ray.measureOutboundDelay(Xray.probeConfig(x), "https://www.gstatic.com/generate_204");
                if (ms > 0) { ok = true; x.confirmedMs = ms; }
            } catch (Exception ignored) {}
            final boolean fine = ok;
            ui.post(() -> {
                connecting = false;
                if (fine && GvVpnService.running) {
                    active = x; since = System.currentTimeMillis();
                    x.result = "✔ confirmed";
                } else {
                    // The failed route's id is sent as fail so the page can mark that route.
                    x.result = "✖ no connection"; fail = id(x);
                    failMsg = "Couldn't connect";
                    stopVpn();
                }
                push();
            });
        }).start();
    }

    /** Backup routes for hand-over (other first hops first, then the same
        one), at most five, then x itself. */
    private String fallbacks(Route x) throws org.json.JSONException {
        // Candidates are routes other than x with a confirmed delay, or that the server reports
        // working with a score above -1000. With 3 candidates on other first hops and 4 on the
        // same one, the list holds those 3, then 2 same-hop routes, then x, for 6 entries of
        // [title, config].
        List<Route> same = new ArrayList<>(), other = new ArrayList<>();
        for (Route y : routes) if (y != x && (y.confirmedMs > 0 || (y.reported && y.reportWorks && y.score > -1000)))
            (y.firstHop().equals(x.firstHop()) ? same : other).add(y);
        other.addAll(same);   // prefer a different first hop
        JSONArray arr = new JSONArray();
        for (int i = 0; i < other.size() && i < 5; i++)
            arr.put(new JSONArray().put(other.get(i).title()).put(Xray.vpnConfig(other.get(i))));
        arr.put(new JSONArray().put(x.title()).put(Xray.vpnConfig(x)));
        return arr.toString();
    }

    /**
     * Local state is always cleared; the stop intent is sent only while the service is running.
     */
    private void stopVpn() {
        connecting = false; active = null; since = 0;
        if (GvVpnService.running) startService(new Intent(this, GvVpnService.class).setAction(GvVpnService.ACTION_STOP));
    }

    // ---- log + back navigation -------------------------------------------

    private final List<String> logLines = new ArrayList<>();
    /**
     * Keeps the newest 200 lines and drops the oldest. Times use the device's time zone.
     */
    private void log(String s) {
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + s;
        synchronized (logLines) { logLines.add(line); if (logLines.size() > 200) logLines.remove(0); }
    }

    @Override public void onBackPressed() {
        // The page decides first; the callback gets gvBack's result as JSON text, and only "true"
        // keeps the default back action from running.
        web.evaluateJavascript("window.gvBack&&gvBack()", r -> {
            if (!"true".equals(r)) super.onBackPressed();
        });
    }

    // ---- lifecycle --------------------------------------------------------

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        backend = new Backend(this);
        // The core is initialised with the files directory before any config is built or probed.
        Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
        Window w = getWindow();
        w.setStatusBarColor(0xFF000000);
        w.setNavigationBarColor(0xFF000000);
        web = new WebView(this);
        web.setBackgroundColor(0xFF000000);     // no flash before the page paints
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Bundled asset pages stay in the WebView; any other link is handed to an external
            // app, and failures are ignored.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (url.startsWith("file:///android_asset/")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
                catch (Exception ignored) {}
                return true;
            }
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView v, android.webkit.WebResourceRequest req) {
                android.net.Uri u = req.getUrl();
                // Only the icon host is intercepted; every other request loads normally.
                if (!"gvicon.invalid".equals(u.getHost())) return null;
                byte[] png = iconPng(u.getLastPathSegment());   // package name, nothing else
                // Without an icon the answer is a 404 with an empty body.
                return png != null
                    ? new android.webkit.WebResourceResponse("image/png", null, new java.io.ByteArrayInputStream(png))
                    : new android.webkit.WebResourceResponse("text/plain", null, 404, "Not Found",
                          null, new java.io.ByteArrayInputStream(new byte[0]));
            }
        });
        // The page reaches Bridge as window.GVAndroid.
        web.addJavascriptInterface(new Bridge(), "GVAndroid");
        web.loadUrl("file:///android_asset/app.html");
        setContentView(web);

        // Notification permission is requested on Android 13 and later; the answer is not handled
        // here.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);

        // connection events reported by the service
        GvVpnService.listener = listener = (up, reason) -> ui.post(() -> {
            // Service events arrive on the main thread. A down event clears the active route and
            // offers any waiting update, since installs are only offered while disconnected.
            log(reason);
            // A start time that startVpn already set is kept.
            if (up && reason.startsWith("Connected")) { connecting = false; if (since == 0) since = System.currentTimeMillis(); }
            if (!up) { active = null; since = 0; connecting = false; offerUpdate(); }
            push();
        });

        // The first background refresh runs after 30 seconds.
        ui.postDelayed(updater, 30_000);   // background list/account refresh
        ui.postDelayed(appUpdater, 5_000); // once at launch, then every 6h
        ui.post(ticker);                   // progress display
        // At launch with a saved login, a running tunnel is adopted by taking its start time, but
        // active stays null. Otherwise auto-connect or a manual search starts after 600 ms.
        if (backend.loggedIn()) {
            new Thread(() -> { backend.refreshDaily(); ui.post(this::push); }).start();
            // the tunnel is still up from before — adopt it
            if (GvVpnService.running) { since = GvVpnService.connectedAt; }
            else if (autoConnect()) ui.postDelayed(() -> connectSel(selAuto()), 600);
            else ui.postDelayed(() -> search(true, null), 600);
        }
    }

    /**
     * Every second, pushes only while a search, connect or refresh is running, so the page can
     * show progress. It keeps rescheduling until onDestroy.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { if (searching || connecting || refreshing) push(); ui.postDelayed(this, 1000); }
    };

    // ---- app updates ------------------------------------------------------

    private File pendingApk;       // downloaded update, ready to offer
    /**
     * updateBusy marks a download in flight; updateAsked stops the dialog from being shown twice
     * until it is answered with Later or the install fails.
     */
    private boolean updateBusy, updateAsked;
    private String installToken;   // marks the installer's own callback

    /** Check for a newer app build; download it and offer to install. */
    private final Runnable appUpdater = new Runnable() {
        // Skips the check while an update is waiting or a check is running. The current
        // versionCode is passed to the download, and a null file means no update. It reschedules
        // every 6 hours either way.
        @Override public void run() {
            if (pendingApk == null && !updateBusy) {
                updateBusy = true;
                new Thread(() -> {
                    int code = 0; try { code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) {}
                    backend.updateList();
                    File f = backend.downloadAppUpdate(code);
                    ui.post(() -> {
                        updateBusy = false;
                        if (f != null) { pendingApk = f; log("A new SolnoLia version is ready to install."); offerUpdate(); push(); }
                    });
                }).start();
            }
            ui.postDelayed(this, 6 * 3600_000L);
        }
    };

    /** Ask to install, only while disconnected. */
    private void offerUpdate() {
        // Shows at most one dialog, and never while the tunnel is running or the activity is
        // finishing.
        if (pendingApk == null || updateAsked || GvVpnService.running || isFinishing()) return;
        updateAsked = true;
        new android.app.AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("A new version of SolnoLia is ready. Install it now?")
            .setPositiveButton("Install", (d, w) -> installUpdate())
            .setNegativeButton("Later", (d, w) -> updateAsked = false)
            .show();
    }

    private void installUpdate() {
        try {
            // On Android 8 and later, installing needs the unknown-sources permission; settings
            // opens instead, and updateAsked is reset so the next offer asks again.
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                log("Allow SolnoLia to install updates, then come back.");
                updateAsked = false;   // ask again once allowed
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + getPackageName())));
                return;
            }
            android.content.pm.PackageInstaller pi = getPackageManager().getPackageInstaller();
            // A full-install session is filled from the downloaded file in 64 KiB chunks, synced,
            // then committed with a callback that returns to this activity.
            int sid = pi.createSession(new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (android.content.pm.PackageInstaller.Session s = pi.openSession(sid)) {
                try (java.io.OutputStream out = s.openWrite("solnolia.apk", 0, pendingApk.length());
                     java.io.InputStream in = new java.io.FileInputStream(pendingApk)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    s.fsync(out);
                } catch (java.io.IOException e) { s.abandon(); throw e; }   // no half-written session stays
                // A fresh random token goes into the callback; onNewIntent ignores any install
                // intent that does not carry it.
                installToken = java.util.UUID.randomUUID().toString();
                Intent done = new Intent(this, MainActivity.class).setAction("solnolia.INSTALL")
                    .putExtra("solnolia.INSTALL_TOKEN", installToken);
                int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
                // The installer adds its status extras to this intent, so it must be mutable on
                // Android 12 and later.
                if (Build.VERSION.SDK_INT >= 31) flags |= android.app.PendingIntent.FLAG_MUTABLE;
                s.commit(android.app.PendingIntent.getActivity(this, 7, done, flags).getIntentSender());
            }
        } catch (Exception e) { log("Update install failed: " + e.getMessage()); updateAsked = false; }
    }

    /**
     * Needs both the install action and the matching token. A pending-user-action status opens the
     * system confirmation, and success does nothing here. Any other status, including a missing
     * one read as -999, is logged and allows a new offer.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (!"solnolia.INSTALL".equals(i.getAction())) return;
        String token = i.getStringExtra("solnolia.INSTALL_TOKEN");
        if (installToken == null || !installToken.equals(token)) return;
        int status = i.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -999);
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {                         // the system's install confirmation
                // Strips URI grant flags so launching the installer's intent passes on no URI
                // access from this app.
                confirm.setFlags(confirm.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                startActivity(confirm);
            }
        } else if (status != android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            log("Update was not installed.");
            updateAsked = false;
        }
    }

    /**
     * Refreshes the account, daily usage and server list every 10 minutes while connected and
     * logged in; otherwise it checks again every 30 seconds.
     */
    private final Runnable updater = new Runnable() {
        @Override public void run() {
            if (GvVpnService.running && backend.loggedIn()) {
                new Thread(() -> {
                    backend.refreshAccount();
                    backend.refreshDaily();
                    long v = backend.updateList();
                    ui.post(() -> {
                        // v>0 only when the list actually changed — say so
                        if (v > 0) log("Server list updated to version " + v + ".");
                        push();
                    });
                }).start();
                ui.postDelayed(this, 10 * 60_000L);
            } else ui.postDelayed(this, 30_000L);
        }
    };

    /**
     * Coming back to the screen re-offers a waiting update and refreshes the page.
     */
    @Override protected void onResume() { super.onResume(); offerUpdate(); push(); }

    @Override protected void onDestroy() {
        // The loops and the service hook are this instance's; a new one starts its own.
        ui.removeCallbacksAndMessages(null);
        // Clears the static hook only if it is still this instance's, so a newer instance keeps
        // its own.
        if (GvVpnService.listener == listener) GvVpnService.listener = null;
        super.onDestroy();
    }
}
