package com.solnolia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's servers: the public server list, the account with its keys and daily use, sign-in
 * and app builds. Everything is kept in the "solnolia" preferences, which the service reads too.
 */
final class Backend {
    // The API's own address. It points at this machine, where the servers' stand-in answers.
    static final String API = "http://127.0.0.1:47080/api/";
    // The sign-in tunnel: the core's SOCKS inbound. The app itself is excluded from its VPN.
    private static final Proxy TUNNEL =
            new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 10878));

    private final Context ctx;
    private final SharedPreferences sp;

    Backend(Context c) {
        ctx = c.getApplicationContext();
        sp = c.getSharedPreferences("solnolia", Context.MODE_PRIVATE);
    }

    SharedPreferences prefs() { return sp; }

    // ---- server list ----

    /** The stored server list; {} before the first update. */
    JSONObject publicList() { return object(sp.getString("list", "{}")); }

    /** Stores the API's list when its version is newer, and returns that version; else 0. */
    long updateList() {
        try {
            JSONObject l = new JSONObject(new String(httpGet(API + "list", 8000), StandardCharsets.UTF_8));
            long v = l.optLong("version");
            synchronized (this) {
                if (v <= publicList().optLong("version")) return 0;
                sp.edit().putString("list", l.toString()).apply();
            }
            return v;
        } catch (Exception e) {
            return 0;
        }
    }

    static String countryOf(JSONObject exit) { return exit.optString("country"); }

    /** The list's exits this account has keys for, with the keys merged in. */
    List<JSONObject> exitsWithKeys() {
        JSONObject keys = account().optJSONObject("keys");
        List<JSONObject> out = new ArrayList<>();
        JSONArray exits = publicList().optJSONArray("exits");
        for (int i = 0; keys != null && exits != null && i < exits.length(); i++) {
            JSONObject e = exits.optJSONObject(i);
            JSONObject k = keys.optJSONObject(e.optString("name"));
            if (k != null) out.add(merged(e, k));
        }
        return out;
    }

    /** Every exit with the list's shared sign-in key, for signing in before there is an account. */
    List<JSONObject> bootExits() {
        JSONObject list = publicList();
        JSONObject key = list.optJSONObject("boot_key");
        List<JSONObject> out = new ArrayList<>();
        JSONArray exits = list.optJSONArray("exits");
        for (int i = 0; key != null && exits != null && i < exits.length(); i++)
            out.add(merged(exits.optJSONObject(i), key));
        return out;
    }

    private static JSONObject merged(JSONObject exit, JSONObject keys) {
        try {
            JSONObject out = new JSONObject(exit.toString());
            for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, keys.get(k));
            }
            return out;
        } catch (JSONException e) {
            return exit;
        }
    }

    String chosenCountry() { return sp.getString("country", ""); }

    void chooseCountry(String country) { sp.edit().putString("country", country).apply(); }

    // ---- account ----

    boolean loggedIn() { return sp.contains("account"); }

    JSONObject account() { return object(sp.getString("account", "{}")); }

    void refreshAccount() { refresh("account"); }

    JSONArray daily() {
        try { return new JSONArray(sp.getString("daily", "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    void refreshDaily() { refresh("daily"); }

    /** Stores the API's answer for the signed-in account under the same name. */
    private void refresh(String what) {
        if (!loggedIn()) return;
        try {
            String v = new String(httpGet(API + what + "?token=" + account().optString("token"), 8000),
                    StandardCharsets.UTF_8);
            if (loggedIn()) sp.edit().putString(what, v).apply();
        } catch (Exception ignored) { }
    }

    void logout() { sp.edit().remove("account").remove("daily").apply(); }

    // ---- sign-in: null when signed in, else the server's own answer or why it was not reached ----

    String login(String user, String password) { return signIn("login", credentials(user, password), false); }

    String loginViaTunnel(String user, String password) {
        return signIn("login", credentials(user, password), true);
    }

    String loginSub(String token, boolean viaTunnel) {
        try { return signIn("sub", new JSONObject().put("token", token), viaTunnel); }
        catch (JSONException e) { return e.getMessage(); }
    }

    private static JSONObject credentials(String user, String password) {
        try { return new JSONObject().put("username", user).put("password", password); }
        catch (JSONException e) { return new JSONObject(); }
    }

    private String signIn(String path, JSONObject body, boolean viaTunnel) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + path)
                    .openConnection(viaTunnel ? TUNNEL : Proxy.NO_PROXY);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            JSONObject a = new JSONObject(new String(read(code < 400 ? c.getInputStream()
                    : c.getErrorStream()), StandardCharsets.UTF_8));
            if (a.has("error")) return a.getString("error");
            if (code >= 300) return "Server answered " + code;
            sp.edit().putString("account", a.toString()).apply();
            return null;
        } catch (Exception e) {
            return "Server not reached (" + e.getClass().getSimpleName() + ")";
        }
    }

    // ---- app builds ----

    /** The list's app build when it is newer than versionCode, downloaded into the app's files. */
    File downloadAppUpdate(int versionCode) {
        JSONObject app = publicList().optJSONObject("app");
        if (app == null || app.optInt("version_code") <= versionCode) return null;
        File f = new File(ctx.getFilesDir(), "update-" + app.optInt("version_code") + ".apk");
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(httpGet(API + "app?version_code=" + app.optInt("version_code"), 60000));
            return f;
        } catch (Exception e) {
            f.delete();
            return null;
        }
    }

    // ---- HTTP ----

    /** A GET; throws on failure or a status other than 2xx. */
    static byte[] httpGet(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            return read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = i.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    private static JSONObject object(String json) {
        try { return new JSONObject(json); }
        catch (JSONException e) { return new JSONObject(); }
    }
}
