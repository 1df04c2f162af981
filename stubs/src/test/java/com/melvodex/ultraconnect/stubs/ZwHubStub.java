package com.melvodex.ultraconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the Z-Wave hub's local web server (APIManager.zwComm, at GlobalData's zwHubAddress,
 * 192.168.1.3 in the code). Plain stand-in: HTTP on 127.0.0.1 at a free port, which start() returns
 * as the address to set. POST /muser/scan.cgi with a session of the panel (sess, checked with the
 * predicate given): scan=1 scans the Wi-Fi networks the hub sees and answers their count; getBss=i
 * answers the i-th network of that scan, {"valid":1,"name":..} ({"valid":0} past its end). Errors as
 * {"error":{"code":..,"message":..}} with status 200; other paths are 404.
 */
public class ZwHubStub {

    /** The Wi-Fi networks the hub sees; the caller's to change. */
    public final List<String> networks = new ArrayList<>();

    private final Predicate<String> sessions;
    private List<String> scan = new ArrayList<>();
    private HttpServer server;

    public ZwHubStub(Predicate<String> sessions) {
        this.sessions = sessions;
    }

    /** Starts the hub and answers its address, "127.0.0.1:<port>". */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            Map<String, String> params = new HashMap<>();
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String answer = null;
            if (ex.getRequestMethod().equals("POST") && ex.getRequestURI().getPath().equals("/muser/scan.cgi")) {
                answer = scan(params).toString();
            }
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject scan(Map<String, String> params) throws Exception {
        if (!sessions.test(params.getOrDefault("sess", ""))) {
            return new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid session"));
        }
        if (params.containsKey("scan")) {
            scan = new ArrayList<>(networks);
            return new JSONObject().put("count", scan.size());
        }
        int i = params.getOrDefault("getBss", "").matches("\\d+") ? Integer.parseInt(params.get("getBss")) : -1;
        return i >= 0 && i < scan.size() ? new JSONObject().put("valid", 1).put("name", scan.get(i))
                : new JSONObject().put("valid", 0);
    }
}
