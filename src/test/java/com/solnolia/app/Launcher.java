package com.solnolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import standin.Servers;

/**
 * Starts the app as Robolectric launches it, on the stand-ins in stubs/, and plays the page's
 * part from a file of lines: "fn {json}" goes to the bridge's call, "state" to its state(),
 * "wait N" lets N seconds pass, "press TEXT" presses a dialog's or the notification's button,
 * "back" is the back button, "down IP" takes a server off the network.
 * Run: mvn -B -q test -Dtest=Launcher -Dcalls=calls.txt
 * The tests drive the app through the same harness.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    MainActivity.Bridge bridge;
    ServiceController<GvVpnService> service;
    Intent lastStart;          // the last service Intent the app started
    private int startId, logShown;
    private long clock;

    static Launcher start() throws Exception {
        Servers.start("stubs/servers.json");
        ShadowVpnService.setPrepareResult(null);       // the VPN permission was granted before
        Launcher l = new Launcher();
        l.clock = System.currentTimeMillis();
        l.controller = Robolectric.buildActivity(MainActivity.class).setup();
        l.activity = l.controller.get();
        l.web = (WebView) ((ViewGroup) l.activity.findViewById(android.R.id.content)).getChildAt(0);
        l.bridge = (MainActivity.Bridge) shadowOf(l.web).getJavascriptInterface("GVAndroid");
        // The user reads the page first: the launch's own check at 5 s (the app update) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        l.settle();
        return l;
    }

    String call(String fn, String json) { return bridge.call(fn, json); }

    JSONObject state() throws Exception { return new JSONObject(bridge.state()); }

    /**
     * Android's part for ms of real time: the main looper runs with time moving on, and each
     * service Intent the app started goes to one GvVpnService, destroyed when it stops itself.
     */
    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Application app = RuntimeEnvironment.getApplication();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(GvVpnService.class, i).create();
                lastStart = i;
                service.withIntent(i).startCommand(0, ++startId);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the state matches, or for timeoutMs at most; gives the last state. */
    JSONObject until(Predicate<JSONObject> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        JSONObject s = state();
        while (!done.test(s) && System.currentTimeMillis() < end) {
            run(50);
            s = state();
        }
        return s;
    }

    /** Runs until the app is quiet: nothing in progress and the state unchanged for 1.5 s. */
    JSONObject settle() throws Exception {
        String last = "";
        long same = System.currentTimeMillis(), end = same + 60_000;
        while (System.currentTimeMillis() < end) {
            run(100);
            String s = bridge.state();
            if (!s.equals(last)) { last = s; same = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - same >= 1500 && !s.contains("\"conn\":\"ing\"")
                    && !s.contains("\"refreshing\":true")) break;
        }
        return new JSONObject(last);
    }

    /** Presses the button with this text on the open dialog, else the notification's action. */
    void press(String text) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int b = -3; d != null && d.isShowing() && b <= -1; b++)
            if (d.getButton(b) != null && text.contentEquals(d.getButton(b).getText())) {
                d.getButton(b).performClick();
                return;
            }
        if (service == null) return;
        for (android.app.Notification.Action a : shadowOf(service.get()).getLastForegroundNotification().actions)
            if (text.contentEquals(a.title)) a.actionIntent.send();
    }

    /** Takes the tunnel down as a stop from the page would, and lets the service go. */
    void stop() throws Exception {
        if (service != null) {
            service.withIntent(new Intent(activity, GvVpnService.class).setAction("stop")).startCommand(0, ++startId);
            service.destroy();
            service = null;
        }
    }

    @Test
    public void run() throws Exception {
        Launcher app = start();
        app.print(app.state());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            System.out.println("\n> " + line);
            switch (w[0]) {
                case "state": break;
                case "wait": app.run(Long.parseLong(arg) * 1000); break;
                case "press": app.press(arg); break;
                case "back": app.activity.onBackPressed(); break;
                case "down": Servers.stop(arg); break;
                default: System.out.println("  answer: " + app.call(w[0], arg));
            }
            app.print(app.settle());
        }
        app.stop();
    }

    private void print(JSONObject s) throws Exception {
        JSONArray log = (JSONArray) s.remove("log");
        System.out.println("  state: " + s);
        for (; logShown < log.length(); logShown++) System.out.println("  log: " + log.getString(logShown));
    }
}
