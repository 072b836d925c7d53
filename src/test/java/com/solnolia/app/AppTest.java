/*
 * Tests split tunneling, the clipboard, the app update and the back button by driving the app
 * through the Launcher harness under Robolectric. Each test gets a fresh app from open and has it
 * torn down in close. A test calls the page's bridge, lets the app settle, and then checks the
 * bridge state, the package manager, the clipboard, dialogs or the WebView. The update test relies
 * on the launch in Launcher.start having already downloaded the build and shown its dialog.
 */
package com.solnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Split tunneling, copying, the app update and back. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Rebuilt before each test and stopped after it, so no service or tunnel from one test carries
     * into the next.
     */
    private Launcher app;

    @Before public void open() throws Exception { app = Launcher.start(); }

    @After public void close() throws Exception { app.stop(); }

    /**
     * Registers pkg with the shadow package manager twice: as an installed package with a label
     * and icon, and as a launcher activity with the same label, so that whichever query the app
     * uses finds it.
     */
    private void install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.activity.getPackageManager()).installPackage(p);
        shadowOf(app.activity.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF3366CC));
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        r.activityInfo.applicationInfo = p.applicationInfo;
        r.nonLocalizedLabel = label;
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
    }

    /**
     * Builds a WebResourceRequest as a dynamic proxy where every method answers with the parsed
     * Uri, which is what getUrl needs, then hands it to the WebView's own client as an image load
     * from the page would.
     */
    private WebResourceResponse icon(String url) {
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (o, m, a) -> Uri.parse(url));
        return shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, req);
    }

    /**
     * The list comes back sorted by name (Chat before Mail, though Mail was installed first), and
     * each icon is a URL on the icon host, ending in the package name.
     */
    @Test public void splitTunnelingListsTogglesPresetsAndExcludesApps() throws Exception {
        install("org.example.mail", "Mail");
        install("org.example.chat", "Chat");
        JSONArray all = new JSONObject(app.call("appsAll", "{}")).getJSONArray("apps");
        assertEquals(2, all.length());
        assertEquals("Chat", all.getJSONObject(0).getString("name"));
        assertEquals("https://gvicon.invalid/org.example.mail", all.getJSONObject(1).getString("ic"));

        // Switching on a package that is not installed is still accepted. The preset names two
        // packages, one of them not installed, and answers n:1.
        app.call("app", "{\"pkg\":\"org.example.mail\",\"on\":true}");
        app.call("app", "{\"pkg\":\"org.example.gone\",\"on\":true}");
        assertEquals("{\"n\":1}", app.call("preset", "{\"pkgs\":[\"org.example.chat\",\"org.example.none\"]}"));
        app.call("app", "{\"pkg\":\"org.example.chat\",\"on\":false}");
        // Entries keep the order they were added in, keep the uninstalled package, and keep the
        // switched-off Chat with on false.
        JSONArray apps = app.settle().getJSONArray("apps");
        assertEquals("[org.example.mail, org.example.gone, org.example.chat]", List.of(apps.getJSONObject(0).getString("pkg"),
                apps.getJSONObject(1).getString("pkg"), apps.getJSONObject(2).getString("pkg")).toString());
        assertEquals("Mail", apps.getJSONObject(0).getString("name"));
        assertFalse(apps.getJSONObject(2).getBoolean("on"));

        SignInTest.signIn(app, "login", "{\"u\":\"alice\",\"p\":\"alice-pass\"}");
        // Only the app itself and the switched-on installed Mail are excluded; the uninstalled
        // package and the switched-off Chat are left out.
        assertEquals(List.of(app.activity.getPackageName(), "org.example.mail"), standin.ShadowVpnBuilder.excluded);

        // The icon host answers a known package with PNG data and a name with an encoded space
        // with 404, and returns null for other hosts so the WebView loads them itself.
        WebResourceResponse png = icon("https://gvicon.invalid/org.example.mail");
        assertEquals("image/png", png.getMimeType());
        assertTrue(png.getData().read() >= 0);
        assertEquals(404, icon("https://gvicon.invalid/org.example.mail%20x").getStatusCode());
        assertEquals(null, icon("https://example.invalid/a.png"));
    }

    @Test public void copiesTextToTheClipboard() throws Exception {
        app.call("copy", "{\"text\":\"12:00:00  Connected\"}");
        app.settle();
        ClipboardManager cm = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12:00:00  Connected", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Start already idled five seconds, in which the launch check saved the build under the list's
     * version code and opened the dialog.
     */
    @Test public void downloadsOffersAndInstallsTheUpdate() throws Exception {
        assertEquals("stand-in app build 2",
                new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "update-2.apk").toPath())));
        assertTrue(app.state().has("update"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("Update available", shadowOf(d).getTitle().toString());

        // Install works only once the app may request package installs; the press then opens
        // exactly one installer session.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        app.press("Install");
        app.settle();
        assertEquals(1, app.activity.getPackageManager().getPackageInstaller().getAllSessions().size());

        // FLAG_NO_CREATE makes getActivity return null unless the app already created this
        // callback (request code 7, action solnolia.INSTALL). Its saved intent is what the
        // installer would send back.
        PendingIntent callback = PendingIntent.getActivity(app.activity, 7,
                new Intent(app.activity, MainActivity.class).setAction("solnolia.INSTALL"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(callback);
        Intent done = shadowOf(callback).getSavedIntent();
        // A result with a different install token is ignored, so no failure line is logged; the
        // same result with the saved token logs it.
        app.controller.newIntent(new Intent(done).putExtra("solnolia.INSTALL_TOKEN", "other")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertFalse(app.settle().getJSONArray("log").toString().contains("Update was not installed."));
        app.controller.newIntent(new Intent(done).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertTrue(app.settle().getJSONArray("log").toString().contains("Update was not installed."));
    }

    /**
     * Back is handed to the page's gvBack handler, when the page has one, instead of finishing the
     * activity.
     */
    @Test public void backAsksThePageFirst() {
        app.activity.onBackPressed();
        assertEquals("window.gvBack&&gvBack()", shadowOf(app.web).getLastEvaluatedJavascript());
        assertFalse(app.activity.isFinishing());
    }
}
