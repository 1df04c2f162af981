/*
 * Performs an MD5 Digest handshake by sending the request once to collect the server's challenge,
 * then building a fresh connection that carries the computed Authorization header. tryAuth handles
 * the two connections, and authorization parses the challenge and hashes with md5Hex and toHex.
 * The only shared state is the immutable PARAM pattern.
 */
package com.melvodex.ultraconnect.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest authentication (RFC 2617, MD5, qop "auth" when offered) for the camera's web API.
 */
public class HttpDigestAuth {

    private static final String TAG = HttpDigestAuth.class.getSimpleName();
    /**
     * Captures key=value pairs whose value is either quoted (group 2, no embedded quotes) or bare
     * up to a comma or space (group 3). For example, realm="cam", qop=auth gives realm→cam and
     * qop→auth.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    /**
     * Sends the request once without credentials (the given connection is used up). Returns a new,
     * not yet connected connection to the same URL with the same method, timeouts and request
     * properties, plus the Authorization header when the server answered 401 with a Digest
     * challenge. The caller writes its body and connects.
     */
    public HttpURLConnection tryAuth(HttpURLConnection connection, String username, String password, String method)
            throws IOException {
        URL url = connection.getURL();
        // Request properties are copied before any connecting, because URLConnection refuses to
        // return them once the connection is open.
        Map<String, List<String>> properties = connection.getRequestProperties();
        String challenge = null;
        try {
            // getResponseCode sends the request. Any status other than 401 leaves challenge null,
            // and an IOException propagates after the finally block.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                challenge = connection.getHeaderField("WWW-Authenticate");
            }
        } finally {
            connection.disconnect();
        }

        HttpURLConnection authConnection = (HttpURLConnection) url.openConnection();
        for (Map.Entry<String, List<String>> property : properties.entrySet()) {
            for (String value : property.getValue()) {
                authConnection.addRequestProperty(property.getKey(), value);
            }
        }
        authConnection.setRequestMethod(method);
        authConnection.setConnectTimeout(connection.getConnectTimeout());
        authConnection.setReadTimeout(connection.getReadTimeout());

        // The scheme is compared case-insensitively on the trimmed header, so "digest realm=…"
        // also qualifies.
        if (challenge != null && challenge.trim().regionMatches(true, 0, "Digest", 0, 6)) {
            // getFile gives the path plus query. Because it is hashed into HA2, it must match the
            // request line, and an empty path becomes "/".
            String uri = url.getFile().isEmpty() ? "/" : url.getFile();
            authConnection.setRequestProperty("Authorization",
                    authorization(challenge, username, password, method, uri));
        } else {
            Trace.w(TAG, "No digest challenge from " + url + ": " + challenge);
        }
        return authConnection;
    }

    private static String authorization(String challenge, String username, String password, String method, String uri) {
        Map<String, String> params = new HashMap<>();
        // substring(6) drops the scheme word. Keys are lowercased so "Realm" and "realm" both
        // count.
        Matcher matcher = PARAM.matcher(challenge.trim().substring(6));
        while (matcher.find()) {
            params.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        // A missing realm or nonce is hashed as an empty string rather than as "null".
        String realm = params.containsKey("realm") ? params.get("realm") : "";
        String nonce = params.containsKey("nonce") ? params.get("nonce") : "";
        String ha1 = md5Hex(username + ":" + realm + ":" + password);
        String ha2 = md5Hex(method + ":" + uri);

        StringBuilder header = new StringBuilder(String.format(
                "Digest username=\"%1$s\", realm=\"%2$s\", nonce=\"%3$s\", uri=\"%4$s\"", username, realm, nonce, uri));
        String qop = params.get("qop");
        // A list such as "auth,auth-int" selects the auth variant.
        if (qop != null && qop.contains("auth")) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            // The 8 random bytes become a 16-character hex cnonce.
            String cnonce = toHex(random);
            String nc = "00000001";
            header.append(String.format(", qop=auth, nc=%1$s, cnonce=\"%2$s\", response=\"%3$s\"", nc, cnonce,
                    md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
        } else {
            // Without qop, the response is MD5(HA1:nonce:HA2).
            header.append(String.format(", response=\"%1$s\"", md5Hex(ha1 + ":" + nonce + ":" + ha2)));
        }
        // The opaque value is echoed back unchanged in quotes, and algorithm is echoed bare.
        if (params.containsKey("opaque")) {
            header.append(String.format(", opaque=\"%1$s\"", params.get("opaque")));
        }
        if (params.containsKey("algorithm")) {
            header.append(", algorithm=").append(params.get("algorithm"));
        }
        return header.toString();
    }

    private static String md5Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            // Every Java platform must provide MD5 and UTF-8, so the checked exception is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02x prints its unsigned value, so -1 becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
