/*
 * Every route is answered under the stub's own lock, so the fields tests read change together with
 * each answer. Activation needs a challenge first: each challenge replaces the AES key, and a
 * successful activate clears it and sets activated, so a second activate gets "Invalid Operation".
 * Every 401 adds a fresh nonce that is never removed, so any nonce handed out earlier still passes
 * the digest check. A PUT to users/1 replaces adminUser and adminPass, so the admin account
 * changes name and password at once. Fields a request body leaves out are set to empty strings.
 */
package com.melvodex.ultraconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Wi-Fi camera's own web API on its soft-AP (the app's GlobalData "cameraApAddress",
 * 192.168.2.70 on a device): plain HTTP on 127.0.0.1 at a free port ({@link #address()}).
 * Answers from its state: soft-AP and LAN MACs, activated or not, the admin user (id 1) and the
 * service account it is made with, the Wi-Fi it was given. Activation: POST /ISAPI/Security/challenge
 * with the app's RSA modulus (exponent 65537) returns a fresh AES key, RSA-encrypted, hex, URL-safe
 * Base64; PUT /ISAPI/System/activate takes hex(AES(first 16 key chars)) + hex(AES(password)), Base64,
 * (AES/CBC/NoPadding, zero IV) and sets the admin password. GET /System/deviceInfo, PUT /Security/users/1
 * and PUT .../interfaces/2/wireless need HTTP digest auth (MD5, qop auth) and an activated camera;
 * otherwise 401 with a digest challenge and a ResponseStatus body.
 */
public class CameraApStub {

    public final String apMac, lanMac;
    public volatile boolean activated;
    public volatile String adminUser = "admin", adminPass;
    /** The Wi-Fi the camera was told to join. */
    public volatile String ssid, wifiKey;

    private static final String REALM = "camera";
    private final String serviceUser, servicePass;
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private String challengeKey; // hex AES key handed out by the last challenge
    private HttpServer server;

    /** serviceUser/servicePass: the account the app probes with (R.string.CAM_MAC_UNAME / CAM_MAC_USER_PWD). */
    public CameraApStub(String apMac, String lanMac, String serviceUser, String servicePass) {
        this.apMac = apMac;
        this.lanMac = lanMac;
        this.serviceUser = serviceUser;
        this.servicePass = servicePass;
    }

    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** host:port, the value for GlobalData's "cameraApAddress". */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) {
        try {
            String body = readAll(ex.getRequestBody());
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            int code = 200;
            String answer;
            synchronized (this) {
                switch (route) {
                    case "GET /SDK/activateStatus":
                        answer = "<ActivateStatus><Activated>" + activated + "</Activated></ActivateStatus>";
                        break;
                    case "POST /ISAPI/Security/challenge":
                        answer = challenge(body);
                        break;
                    case "PUT /ISAPI/System/activate":
                        answer = activate(body);
                        code = answer.contains("<statusCode>1<") ? 200 : 400;
                        break;
                    case "GET /System/deviceInfo":
                    case "PUT /Security/users/1":
                    case "PUT /ISAPI/System/Network/interfaces/2/wireless":
                        if (!authorized(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Authorization"))) {
                            String nonce = hex(bytes(16));
                            nonces.add(nonce);
                            ex.getResponseHeaders().set("WWW-Authenticate",
                                    "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
                            code = 401;
                            answer = status(4, activated ? "Unauthorized" : "notActivated");
                        } else if (route.startsWith("GET")) {
                            answer = "<DeviceInfo><macAddress>" + apMac + "</macAddress><Lan_macAddress>" + lanMac
                                    + "</Lan_macAddress></DeviceInfo>";
                        } else if (route.contains("/users/")) {
                            adminUser = tag(body, "userName");
                            adminPass = unescape(tag(body, "password"));
                            answer = status(1, "OK");
                        } else {
                            ssid = unescape(tag(body, "ssid"));
                            wifiKey = unescape(tag(body, "sharedKey"));
                            answer = status(1, "OK");
                        }
                        break;
                    default:
                        code = 404;
                        answer = status(4, "Invalid Operation");
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private String challenge(String body) throws Exception {
        BigInteger n = new BigInteger(1, Base64.getMimeDecoder().decode(tag(body, "key")));
        challengeKey = hex(bytes(16));
        BigInteger c = new BigInteger(1, challengeKey.getBytes(StandardCharsets.US_ASCII)).modPow(BigInteger.valueOf(65537), n);
        byte[] cb = c.toByteArray();
        int len = (n.bitLength() + 7) / 8;
        byte[] fixed = new byte[len];
        int copy = Math.min(cb.length, len);
        System.arraycopy(cb, cb.length - copy, fixed, len - copy, copy);
        return "<Challenge><key>" + Base64.getUrlEncoder().encodeToString(hex(fixed).getBytes(StandardCharsets.US_ASCII))
                + "</key></Challenge>";
    }

    private String activate(String body) throws Exception {
        if (activated || challengeKey == null) return status(4, "Invalid Operation");
        String es = new String(Base64.getMimeDecoder().decode(tag(body, "password")), StandardCharsets.US_ASCII);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec key = new SecretKeySpec(unhex(challengeKey), "AES");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        String proof = hex(aes.doFinal(challengeKey.substring(0, 16).getBytes(StandardCharsets.US_ASCII)));
        if (es.length() != 64 || !es.startsWith(proof)) return status(4, "Invalid Key");
        aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        adminPass = new String(aes.doFinal(unhex(es.substring(32))), StandardCharsets.UTF_8).replace("\0", "");
        activated = true;
        challengeKey = null;
        return status(1, "OK");
    }

    /** Digest (RFC 2617, MD5) check of the admin user or the service account, on an activated camera. */
    private boolean authorized(String method, String header) throws Exception {
        if (!activated || header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String user = p.get("username");
        String pass = adminUser.equals(user) ? adminPass : serviceUser.equals(user) ? servicePass : null;
        if (pass == null || !nonces.contains(p.get("nonce"))) return false;
        String ha1 = md5(user + ":" + REALM + ":" + pass), ha2 = md5(method + ":" + p.get("uri"));
        String expected = p.containsKey("qop")
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    private static String status(int code, String text) {
        return "<ResponseStatus><statusCode>" + code + "</statusCode><statusString>" + text + "</statusString></ResponseStatus>";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
