/*
 * Exercises the app end to end through Launcher. Each test opens a fresh instance and closes it
 * afterwards, sends bridge calls such as login, loginSub, setting or logout with JSON arguments,
 * and reads the state object that results. signIn is shared with RoutesTest: it waits until that
 * state shows one of the outcomes a sign-in can end in. Tests that close and reopen the activity
 * check what carries over, such as the autoconnect setting and the route list.
 */
package com.solnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app, signing in and out, and what sign-in leads to. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Launcher app;

    @Before public void open() throws Exception { app = Launcher.start(); }

    @After public void close() throws Exception { app.stop(); }

    /**
     * Because && binds tighter than ||, the third outcome needs loggedIn, conn "off" and at least
     * one route all at once, which is how a sign-in ends with autoconnect off. The call waits up
     * to 30 seconds.
     */
    static JSONObject signIn(Launcher app, String fn, String json) throws Exception {
        app.call(fn, json);
        app.run(50);
        return app.until(s -> s.has("loginError") || s.optString("conn").equals("on")
                || s.optBoolean("loggedIn") && s.optString("conn").equals("off") && s.optJSONArray("routes").length() > 0, 30_000);
    }

    @Test public void opensThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/app.html", shadowOf(app.web).getLastLoadedUrl());
        assertTrue(app.activity.getAssets().open("app.html").read() > 0);
        JSONObject s = app.state();
        assertFalse(s.getBoolean("loggedIn"));
        assertEquals("1.0 (1)", s.getString("ver"));
        // State reaches the page by evaluated JavaScript that calls gvPush only if the page has
        // defined it.
        assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().startsWith("window.gvPush&&gvPush("));

        // Closed (or turned, which closes it for a new one): none of its loops or hooks stay.
        app.controller.pause().stop().destroy();
        // Destroying the activity must unhook it from the VPN service.
        assertEquals(null, GvVpnService.listener);
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper is drained, a zero next-task time means no repeating task is left
        // scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void signsInWithPasswordThroughTheTunnelAndConnects() throws Exception {
        // The spaces around the username are trimmed, so the signed-in user is plain "alice".
        JSONObject s = signIn(app, "login", "{\"u\":\" alice \",\"p\":\"alice-pass\"}");
        assertEquals("alice", s.getString("user"));
        assertEquals("on", s.getString("conn"));
        String log = s.getJSONArray("log").toString();
        assertTrue(log.contains("working routes reported for signing in"));
        // The reported routes were enough, so the fallback to the direct address was never
        // reached.
        assertFalse(log.contains("trying the direct address"));
    }

    @Test public void refusesEmptyUsernameAndTellsWrongPasswordOrExpiredAccount() throws Exception {
        app.call("login", "{\"u\":\"  \",\"p\":\"x\"}");
        // A blank username is refused with its own message, without waiting for a server reply.
        assertEquals("Enter your username", app.settle().getString("loginError"));
        JSONObject s = signIn(app, "login", "{\"u\":\"alice\",\"p\":\"nope\"}");
        // For a wrong password the login endpoint answers 401, and the app shows this text for it.
        assertEquals("Unknown username. Check it and try again.", s.getString("loginError"));
        assertFalse(s.getBoolean("loggedIn"));
        s = signIn(app, "login", "{\"u\":\"bob\",\"p\":\"bob-pass\"}");
        // The 403 the endpoint gives for an expired or exhausted account has its own message, and
        // no connection is left on.
        assertEquals("Your account has expired or is out of data.", s.getString("loginError"));
        assertEquals("off", app.settle().getString("conn"));
    }

    @Test public void signsInWithSubscriptionLink() throws Exception {
        app.call("loginSub", "{\"link\":\"see my page\"}");
        // Text without a subscription link is refused before any request is made.
        assertEquals("Paste the full subscription link", app.settle().getString("loginError"));
        JSONObject s = signIn(app, "loginSub", "{\"link\":\"https://x.invalid/sub/00000000000000000000000000000000\"}");
        // A well-formed link can still be refused when no account matches its token.
        assertEquals("This subscription link is not valid.", s.getString("loginError"));
        s = signIn(app, "loginSub", "{\"link\":\"https://x.invalid/sub/5F0C2D9A7B3E4C1D8A6F0E2B9C7D1A34\"}");
        assertEquals("carol", s.getString("user"));
        assertFalse(s.has("loginError"));
    }

    @Test public void logsOut() throws Exception {
        signIn(app, "login", "{\"u\":\"alice\",\"p\":\"alice-pass\"}");
        app.call("logout", "{}");
        JSONObject s = app.settle();
        assertFalse(s.getBoolean("loggedIn"));
        assertEquals("off", s.getString("conn"));
        assertEquals(0, s.getJSONArray("routes").length());
        // Logging out also stops the VPN service and empties the route list.
        assertFalse(GvVpnService.running);
    }

    @Test public void autoconnectSettingDecidesWhatLaunchAndSignInDo() throws Exception {
        app.call("setting", "{\"k\":\"autoconnect\",\"v\":false}");
        JSONObject s = signIn(app, "login", "{\"u\":\"alice\",\"p\":\"alice-pass\"}");
        assertFalse(s.getJSONObject("settings").getBoolean("autoconnect"));
        assertEquals("off", app.settle().getString("conn"));
        assertTrue(app.state().getJSONArray("routes").length() > 0);

        // Closing and reopening checks that the setting and the routes outlive the activity, with
        // no connection made on launch.
        app.controller.pause().stop().destroy();
        app = Launcher.start();
        assertEquals("off", app.settle().getString("conn"));
        assertTrue(app.state().getJSONArray("routes").length() > 0);

        app.call("setting", "{\"k\":\"autoconnect\",\"v\":true}");
        app.settle();
        app.controller.pause().stop().destroy();
        app = Launcher.start();
        // With autoconnect on, a fresh launch of a signed-in app connects by itself, within 20
        // seconds.
        assertEquals("on", app.until(x -> x.optString("conn").equals("on"), 20_000).getString("conn"));
    }
}
