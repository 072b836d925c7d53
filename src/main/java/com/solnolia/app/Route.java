package com.solnolia.app;

import org.json.JSONObject;

/** One configured route after probing: exit over optional relay, with scores and proof fields. */
final class Route {
    boolean backup;

    String via;        // relay short name, or "direct"
    String viaIp;      // relay address, used as the first hop when set
    String exitName;   // exit label
    String method;     // vless-ws / vmess / trojan / ss
    JSONObject exit;   // exit server object
    int port;

    double score;
    double ping = -1, loss = -1;
    double serverMbps = -1, serverLatency = -1;
    boolean reported, reportWorks = true;
    long confirmedMs = -1;
    String result = "";

    /**
     * With no relay, the exit server is dialed directly.
     */
    String firstHop() { return viaIp == null ? exit.optString("server") : viaIp; }

    String title() {
        // For example, "via ab → Exit1 · VMess". Any other via value is shown as a relay name.
        return (!via.equals("direct") ? ("via " + via) : "direct") + " → " + exitName + " · " + methodName();
    }

    String methodName() {
        switch (method) {
            case "vmess": return "VMess";
            case "trojan": return "Trojan";
            case "ss": return "Shadowsocks";
            // An unknown method also shows as VLESS-WS.
            default: return "VLESS-WS";
        }
    }

    /** Human summary for the expandable rows. */
    String details() {
        StringBuilder d = new StringBuilder();
        // A ping of 9999 or more is shown as unknown.
        d.append(ping >= 0 && ping < 9999 ? (Math.round(ping) + " ms") : "- ms");
        d.append(" · loss ").append(loss >= 0 ? (Math.round(loss) + "%") : "-");
        // A measured latency wins over the estimate. For example, ping 40 plus serverLatency 25
        // shows "~65 ms", and an unknown ping counts as 0.
        if (confirmedMs > 0) d.append(" · latency ").append(confirmedMs).append(" ms");
        else if (serverLatency > 0)
            d.append(" · ~").append(Math.round((ping >= 0 && ping < 9999 ? ping : 0) + serverLatency)).append(" ms");
        if (serverMbps > 0) d.append(" · ~").append(serverMbps).append(" Mbit/s");
        return d.toString();
    }
}
