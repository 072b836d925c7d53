// Stands in for libv2ray, the Xray core's Android library (native code that can't run here).
// It reads the configs that Xray writes: the first outbound's server and port are the route's
// first hop, and the delay is measured by a plain HTTP request to that hop.
package libv2ray;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libv2ray {
    private Libv2ray() {}

    public static void initCoreEnv(String envPath, String key) { }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Milliseconds until the first hop answered a GET for the url with a status line. */
    public static long measureOutboundDelay(String config, String url) throws Exception {
        URL u = new URL(url);
        long t0 = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(firstHop(new JSONObject(config)), 5000);
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write(("GET " + (u.getPath().isEmpty() ? "/" : u.getPath()) + " HTTP/1.1\r\nHost: "
                    + u.getHost() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            byte[] head = new byte[12];
            for (int n = 0, r; n < head.length; n += r)
                if ((r = in.read(head, n, head.length - n)) < 0) throw new Exception("no answer");
            if (!new String(head, StandardCharsets.US_ASCII).matches("HTTP/1\\.[01] \\d{3}"))
                throw new Exception("not HTTP");
        }
        // Never 0 ms: callers count only a positive delay.
        return Math.max(1, (System.nanoTime() - t0 + 999_999) / 1_000_000);
    }

    /** The server and port of the config's first outbound (vnext for VLESS and VMess, else servers). */
    static InetSocketAddress firstHop(JSONObject config) throws JSONException {
        JSONObject settings = config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
        JSONObject server = (settings.has("vnext") ? settings.getJSONArray("vnext")
                : settings.getJSONArray("servers")).getJSONObject(0);
        return new InetSocketAddress(server.getString("address"), server.getInt("port"));
    }
}
