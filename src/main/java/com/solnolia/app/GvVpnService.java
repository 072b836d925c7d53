package com.solnolia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;

/**
 * The tunnel itself. Runs libv2ray's Xray core with a TUN that is handed to it so all traffic
 * is captured, and a watchdog that switches to a fallback route when the current one stops
 * passing traffic.
 */
public class GvVpnService extends VpnService {

    static final String ACTION_START = "start";
    static final String ACTION_STOP = "stop";
    static final String EXTRA_CONFIG = "config";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_FALLBACKS = "fallbacks";

    interface Listener { void onState(boolean connected, String info); }

    // UI hook for live status while the app is in the foreground
    static volatile Listener listener;
    static volatile boolean running;
    // when the current tunnel came up, so the UI can show live uptime
    static volatile long connectedAt;

    private CoreController core;
    private ParcelFileDescriptor tun;

    // generation of the current watchdog; bumping it kills the old loop so it can't fight a new one
    private volatile long watchGen;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopVpn("Disconnected");
            return START_NOT_STICKY;
        }
        if (intent == null) return START_NOT_STICKY;
        final String config = intent.getStringExtra(EXTRA_CONFIG);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        foreground(title);

        // Captured before the worker thread starts, so a stop or a newer start that bumps watchGen
        // makes this run's watchdog exit.
        final long gen = ++watchGen;
        final String fallbacks = intent.getStringExtra(EXTRA_FALLBACKS);
        // start the core off the main thread so we can start the watchdog right behind it
        new Thread(() -> {
            // Under the lock: a stop that came first is seen here, and one that comes later
            // waits in stopCore until this start is done, then undoes it.
            synchronized (this) { if (gen == watchGen) startVpn(config, title); }
            // running is read after startVpn returns. A failed start goes through stopVpn, which
            // clears it, so no watchdog runs for a tunnel that never came up.
            if (fallbacks != null && running) watch(gen, fallbacks);
        }).start();
        return START_STICKY; // if Android kills us, bring the tunnel back
    }

    // ---- watchdog ----

    // Is traffic getting out? Makes a request through the core's own local SOCKS proxy, so it sees
    // the same routing apps do; any HTTP response counts as working. Only used while a tunnel is up,
    // so this never runs on the connect path.
    private static boolean tunnelWorks() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    "http://1.1.1.1/")
                    .openConnection(new Proxy(Proxy.Type.SOCKS,
                            new InetSocketAddress("127.0.0.1", 10878)));
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            // Redirects are not followed, so a 3xx reply counts as working without a second
            // request.
            c.setInstanceFollowRedirects(false);
            // getResponseCode gives -1 for a reply that is not valid HTTP. Any real status,
            // including 4xx or 5xx, counts as proof that traffic got out.
            return c.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static void pause(long ms) {
        // An interrupt only shortens the pause. The loop still exits only through the generation
        // check.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    // Tunnel health decides everything here. When a route stalls we move to the next fallback.
    // When every fallback has been tried without success, we post one status line and keep
    // retrying after a long pause.
    private void watch(final long gen, String fallbackJson) {
        final JSONArray fallbacks;
        try {
            fallbacks = new JSONArray(fallbackJson);
        } catch (Exception e) {
            return;
        }

        // give a freshly-started tunnel a moment to actually pass traffic before we probe it
        pause(20_000);

        int badChecks = 0;
        int switchesUsed = 0;        // failovers tried since the last good check or long pause
        int nextFallback = 0;

        // Ends as soon as a stop or a newer start bumps watchGen.
        while (gen == watchGen) {
            boolean good = tunnelWorks();

            if (good) {
                pause(20_000);
                badChecks = 0;
                switchesUsed = 0; // a proven route re-arms failover for any future trouble
                continue;
            }

            // Two silent retries first — most hiccups are transient.
            badChecks++;
            // The third straight miss reaches failover. Worst case is three probes of up to 12 s
            // each, plus two 4 s pauses.
            if (badChecks < 3) {
                pause(4_000);
                continue;
            }

            // Three straight misses and no fallback left to try: say so once, then retry later.
            if (fallbacks.length() == 0 || switchesUsed >= fallbacks.length()) {
                // Reported as still up, because the tunnel stays established while it is retried.
                notifyState(true, "No route is passing traffic right now, retrying soon.");
                pause(120_000);
                badChecks = 0;
                switchesUsed = 0;
                continue;
            }

            // A route that carries nothing is worse than a slow one: move on to the next fallback.
            JSONArray f = fallbacks.optJSONArray(nextFallback++ % fallbacks.length());
            switchesUsed++;
            // The probe and pauses can take many seconds. A stop or restart in that time must not
            // be undone by a switch, so the check and the switch hold the lock that stopCore takes.
            synchronized (this) {
                if (gen != watchGen) return;
                notifyState(true, "Connection stalled, switching route...");
                startVpn(f.optString(1), f.optString(0)); // fallback entries are [title, config]
            }
            pause(15_000); // let the new route establish before we judge it
            // reset so a dead new route still gets its silent retries
            badChecks = 0;
        }
    }

    // ---- tunnel ----

    private synchronized void startVpn(String config, String title) {
        try {
            // Failover reuses this method, so the old core and TUN are released before a new
            // interface is built.
            stopCore();
            Builder b = new Builder()
                    .setSession("SolnoLia")
                    .setMtu(1500)
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fd66:6f6c:6476::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8");
            // The core runs in this process. Excluding the app keeps the core's own upstream
            // connections from looping back into the TUN.
            b.addDisallowedApplication(getPackageName());

            // user-selected bypass list: these apps are excluded from the tunnel (use normal network)
            SharedPreferences sp = getSharedPreferences("solnolia", MODE_PRIVATE);
            String bypass = sp.getString("bypass", "");
            for (String pkg : bypass.split(",")) {
                if (!pkg.trim().isEmpty() && !pkg.equals(getPackageName())) {
                    // An unknown package throws here. Swallowing the error keeps one stale entry
                    // from aborting the whole start.
                    try { b.addDisallowedApplication(pkg.trim()); } catch (Exception e) { /* uninstalled/invalid */ }
                }
            }
            // establish returns null when VPN permission is not granted.
            tun = b.establish();
            if (tun == null) {
                stopVpn("VPN permission was revoked");
                return;
            }

            core = Libv2ray.newCoreController(new CoreCallbackHandler() {
                @Override public long startup() { return 0; }
                @Override public long shutdown() { return 0; }
                @Override public long onEmitStatus(long l, String s) { return 0; }
            });
            // The core reads and writes packets on this fd. tun stays open in its field until
            // stopCore closes it.
            core.startLoop(config, tun.getFd());
            running = true;
            // This is reset on every failover, so uptime counts from the latest route.
            connectedAt = System.currentTimeMillis();
            notifyState(true, "Connected: " + title);
        } catch (Exception e) {
            stopVpn("Could not start: " + e.getMessage());
        }
    }

    private synchronized void stopCore() {
        try { if (core != null) core.stopLoop(); } catch (Exception ignored) {}
        core = null;
        try { if (tun != null) tun.close(); } catch (Exception ignored) {}
        tun = null;
    }

    private void stopVpn(String info) {
        // Bumped before teardown so a watchdog cannot start a new core during the stop.
        watchGen++; // make any in-flight watchdog loop exit
        stopCore();
        running = false;
        notifyState(false, info);
        stopForeground(true);
        stopSelf();
    }

    private void notifyState(boolean up, String info) {
        Listener l = listener;
        if (l != null) l.onState(up, info);
    }

    private void foreground(String title) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                    new NotificationChannel("vpn", "VPN status", NotificationManager.IMPORTANCE_LOW));
        }
        // tapping the notification opens the app; the Disconnect action stops us even if the UI is gone
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Intent stopIt = new Intent(this, GvVpnService.class).setAction(ACTION_STOP);
        // Request codes 0 and 1 keep the two PendingIntents distinct.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIt,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder nb = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, "vpn") : new Notification.Builder(this);
        Notification n = nb.setContentTitle("SolnoLia is on")
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(openPi)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Disconnect", stopPi).build())
                .build();
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34 a service type is required here, and it must match the type declared for
            // the service.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
    }

    @Override
    public void onRevoke() {
        // the OS took the VPN slot (user switched to another VPN app, or revoked it)
        stopVpn("VPN was turned off by Android");
    }

    @Override
    public void onDestroy() {
        stopCore();
        running = false;
        super.onDestroy();
    }
}
