// Stands in for the app's servers, on loopback, from one data file (stubs/servers.json): the API
// that Backend calls, the entry relays (route reports on :47199, relay ports 47100 +
// relay_index*10 + method) and the exits (their method ports and 2087). Entries and exits sit on
// their own loopback addresses; a relay that is down is one that nobody serves. Every port answers
// the same HTTP handlers, so a request relayed by the core's stand-in is served as it comes.
// Started in-process by the tests and the launcher, or on its own: java standin.Servers [file]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
    /** The data file, live: handlers read it on every request. */
    public static volatile JSONObject data;
    private static final Map<String, List<HttpServer>> serving = new HashMap<>();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/servers.json");
        System.out.println("Serving " + serving.keySet());
        Thread.currentThread().join();
    }

    /** Serves every port of the data file that is not served now; the file is read once. */
    public static synchronized void start(String file) throws Exception {
        if (data == null) data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        String[] api = data.getString("api").split(":");
        List<String[]> want = new ArrayList<>();
        want.add(new String[] {api[0], api[1]});
        JSONArray methods = data.getJSONArray("methods"), exits = data.getJSONObject("list").getJSONArray("exits");
        JSONObject relays = data.getJSONObject("relays");
        for (Iterator<String> it = relays.keys(); it.hasNext(); ) {
            String ip = it.next();
            want.add(new String[] {ip, "47199"});
            for (int i = 0; i < exits.length(); i++)
                for (int m = 0; m < methods.length(); m++)
                    if (works(relays.getJSONArray(ip), exits.getJSONObject(i).getString("name"), methods.getString(m)))
                        want.add(new String[] {ip, "" + (47100 + exits.getJSONObject(i).optInt("relay_index") * 10 + m)});
        }
        JSONArray ports = data.getJSONArray("exit_ports");
        for (int i = 0; i < exits.length(); i++)
            for (int p = 0; p < ports.length(); p++)
                want.add(new String[] {exits.getJSONObject(i).getString("server"), ports.getString(p)});
        for (String[] w : want) {
            HttpServer s;
            try { s = HttpServer.create(new InetSocketAddress(w[0], Integer.parseInt(w[1])), 50); }
            catch (java.net.BindException alreadyServed) { continue; }
            s.createContext("/", Servers::handle);
            s.setExecutor(pool);
            s.start();
            serving.computeIfAbsent(w[0], k -> new ArrayList<>()).add(s);
        }
    }

    /** Stops serving one address, as when a server goes down. */
    public static synchronized void stop(String ip) {
        List<HttpServer> l = serving.remove(ip);
        for (int i = 0; l != null && i < l.size(); i++) l.get(i).stop(0);
    }

    /** A relay serves each exit and method but those its own report says are not working. */
    private static boolean works(JSONArray reports, String exit, String method) {
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.optJSONObject(i);
            if (r.optString("exit").equals(exit) && r.optString("method").equals(method)) return r.optBoolean("works");
        }
        return true;
    }

    private static void handle(HttpExchange x) throws IOException {
        int code = 200;
        Object body;
        try {
            String sent = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = new JSONObject(sent.isEmpty() ? "{}" : sent);
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            JSONObject list = data.getJSONObject("list");
            switch (x.getRequestURI().getPath()) {
                case "/generate_204": code = 204; body = null; break;
                case "/routes.json": {
                    JSONArray r = data.getJSONObject("relays").optJSONArray(x.getLocalAddress().getAddress().getHostAddress());
                    if (r == null) { code = 404; body = error("no reports here"); }
                    else body = new JSONObject().put("routes", r);
                    break;
                }
                case "/api/list": body = list; break;
                case "/api/login": {
                    JSONObject u = user("username", in.optString("username"));
                    if (u == null || !u.optString("password").equals(in.optString("password"))) {
                        code = 401; body = error("wrong username or password");
                    } else if (expired(u)) { code = 403; body = error("account expired or out of data"); }
                    else body = account(u);
                    break;
                }
                case "/api/sub": {
                    JSONObject u = user("sub", in.optString("token"));
                    if (u == null) { code = 401; body = error("wrong subscription token"); }
                    else if (expired(u)) { code = 403; body = error("account expired or out of data"); }
                    else body = account(u);
                    break;
                }
                case "/api/account":
                case "/api/daily": {
                    JSONObject u = user("token", q.get("token"));
                    if (u == null) { code = 401; body = error("wrong token"); }
                    else body = x.getRequestURI().getPath().endsWith("daily") ? u.getJSONArray("daily") : account(u);
                    break;
                }
                case "/api/app":
                    if (!q.getOrDefault("version_code", "").equals(list.getJSONObject("app").optString("version_code"))) {
                        code = 404; body = error("no such build");
                    } else body = data.getString("app_build");
                    break;
                default: code = 404; body = error("not found");
            }
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b == null ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { if (b != null) out.write(b); }
    }

    private static JSONObject user(String field, String value) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; value != null && i < users.length(); i++)
            if (value.equals(users.optJSONObject(i).optString(field, null))) return users.optJSONObject(i);
        return null;
    }

    private static boolean expired(JSONObject u) {
        return u.optLong("expires") * 1000 < System.currentTimeMillis()
                || (!u.isNull("quota_bytes") && u.optLong("used_bytes") >= u.optLong("quota_bytes"));
    }

    /** What the account holder may see: no password, subscription token or daily use. */
    private static JSONObject account(JSONObject u) throws Exception {
        JSONObject a = new JSONObject(u.toString());
        a.remove("password");
        a.remove("sub");
        a.remove("daily");
        return a;
    }

    private static JSONObject error(String text) throws Exception { return new JSONObject().put("error", text); }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
