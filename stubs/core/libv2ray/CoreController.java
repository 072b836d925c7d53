// Stands in for libv2ray, the Xray core's Android library (native code that can't run here).
// The TUN is not read: the config's SOCKS inbound is opened instead, and each CONNECT on it is
// relayed to the outbound's first hop, never to the address asked for (there is no outside
// network here).
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket inbound;
    private volatile Thread acceptor;

    CoreController(CoreCallbackHandler handler) { this.handler = handler; }

    public void startLoop(String config, int tunFd) throws Exception {
        JSONObject c = new JSONObject(config);
        InetSocketAddress hop = Libv2ray.firstHop(c);
        JSONObject in = null;
        JSONArray inbounds = c.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++)
            if ("socks".equals(inbounds.getJSONObject(i).optString("protocol"))) in = inbounds.getJSONObject(i);
        if (in == null) throw new Exception("no socks inbound");
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(in.optString("listen", "127.0.0.1"), in.getInt("port")));
        inbound = ss;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket client = ss.accept();
                    open.add(client);
                    new Thread(() -> serve(client, hop)).start();
                }
            } catch (IOException closed) { }
        });
        t.setDaemon(true);
        t.start();
        acceptor = t;
        handler.startup();
    }

    public void stopLoop() throws Exception {
        ServerSocket ss = inbound;
        inbound = null;
        if (ss != null) ss.close();
        // The port is free only once the accepting thread has left accept(), so a new loop can bind it.
        if (acceptor != null) acceptor.join();
        for (Socket s : open) s.close();
        open.clear();
        handler.shutdown();
    }

    /** SOCKS5 without authentication; CONNECT to an IPv4, IPv6 or domain address. */
    private void serve(Socket client, InetSocketAddress hop) {
        Socket up = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            in.readFully(new byte[in.readUnsignedByte()]);        // offered methods
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            in.readFully(new byte[atyp == 1 ? 4 : atyp == 4 ? 16 : in.readUnsignedByte()]);
            in.readUnsignedShort();                                // the port asked for
            if (cmd != 1) { out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            up = new Socket();
            try {
                up.connect(hop, 5000);
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            open.add(up);
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            final Socket upstream = up;
            Thread back = new Thread(() -> pipe(upstream, client));
            back.start();
            pipe(client, upstream);
            back.join();
        } catch (Exception ignored) {
        } finally {
            close(client);
            close(up);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] b = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); }
            to.shutdownOutput();
        } catch (IOException e) {
            close(to);
        }
    }

    private void close(Socket s) {
        if (s == null) return;
        open.remove(s);
        try { s.close(); } catch (IOException ignored) { }
    }
}
