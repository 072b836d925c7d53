package com.solnolia.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Xray core configs for a route: one outbound speaking the route's method to its first hop. */
final class Xray {
    private Xray() {}

    static final String[] METHODS = {"vless-ws", "vmess", "trojan", "ss"};
    // An exit's own port for each method, in the order of METHODS; direct routes dial these.
    static final int[] METHOD_PORTS = {8443, 2053, 2083, 8388};

    /** Only the outbound, for measuring a route's delay. */
    static String probeConfig(Route r) throws JSONException {
        return new JSONObject().put("outbounds", new JSONArray().put(outbound(r))).toString();
    }

    /** The outbound behind the local SOCKS inbound that the watchdog and signing in use. */
    static String vpnConfig(Route r) throws JSONException {
        JSONObject socks = new JSONObject().put("tag", "socks").put("protocol", "socks")
                .put("listen", "127.0.0.1").put("port", 10878)
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true));
        return new JSONObject().put("inbounds", new JSONArray().put(socks))
                .put("outbounds", new JSONArray().put(outbound(r))).toString();
    }

    // The keys come from the exit object: uuid for VLESS and VMess, password for Trojan and
    // Shadowsocks.
    private static JSONObject outbound(Route r) throws JSONException {
        JSONObject o = new JSONObject().put("tag", "proxy");
        switch (r.method) {
            case "trojan":
            case "ss": {
                JSONObject server = new JSONObject().put("address", r.firstHop()).put("port", r.port)
                        .put("password", r.exit.optString("password"));
                if (r.method.equals("ss")) server.put("method", "chacha20-ietf-poly1305");
                o.put("protocol", r.method.equals("ss") ? "shadowsocks" : "trojan");
                o.put("settings", new JSONObject().put("servers", new JSONArray().put(server)));
                break;
            }
            default: {
                // An unknown method is dialed as VLESS-WS, as Route shows it.
                boolean vmess = r.method.equals("vmess");
                JSONObject user = new JSONObject().put("id", r.exit.optString("uuid"));
                if (!vmess) user.put("encryption", "none");
                o.put("protocol", vmess ? "vmess" : "vless");
                o.put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", r.firstHop()).put("port", r.port)
                        .put("users", new JSONArray().put(user)))));
                if (!vmess) o.put("streamSettings", new JSONObject().put("network", "ws")
                        .put("wsSettings", new JSONObject().put("path", "/ws")));
            }
        }
        return o;
    }
}
