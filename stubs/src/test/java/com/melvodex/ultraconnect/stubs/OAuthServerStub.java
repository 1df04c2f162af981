package com.melvodex.ultraconnect.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the thermostat vendors' OAuth token endpoints (APIManager.obtainEcobeeOauthToken/obtainVendorOauthToken,
 * refreshEcobeeOauthToken/refreshVendorOauthToken): POST /token on api.ecobee.com, /oauth2/token on
 * www.myinfinitytouch.carrier.com and www.myevolutionconnex.bryant.com, /Token on auth-myhome.utc.com.
 * Plain stand-in served by RelayServerStub (same port, stubs/hosts): it answers from the codes and
 * refresh tokens it issued for that host; each is used once, a refresh hands out a new pair.
 * The sign-in pages are not rebuilt: {@link #signIn} issues the code that the page would.
 * Errors are {"error":{"code":..,"message":..}} with status 200.
 */
public class OAuthServerStub {

    static final Map<String, String> TOKEN_PATHS = Map.of("api.ecobee.com", "/token",
            "www.myinfinitytouch.carrier.com", "/oauth2/token", "auth-myhome.utc.com", "/Token",
            "www.myevolutionconnex.bryant.com", "/oauth2/token");

    private static class Grant {
        final String host, user;
        Grant(String host, String user) { this.host = host; this.user = user; }
    }

    private final Map<String, Grant> codes = new HashMap<>(), refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();

    /** The user signs in on the page authorizeUrl opens; returns its redirect_uri carrying a new code. */
    public synchronized String signIn(String authorizeUrl, String user) throws Exception {
        URI uri = URI.create(authorizeUrl);
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(uri.getHost(), user));
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith("redirect_uri=")) {
                return URLDecoder.decode(pair.substring(13), "UTF-8") + "?code=" + code;
            }
        }
        throw new IllegalArgumentException("no redirect_uri in " + authorizeUrl);
    }

    /** A refresh token issued on host for user, as an earlier sign-in would have left. */
    public synchronized String refreshToken(String host, String user) {
        String token = UUID.randomUUID().toString();
        refreshTokens.put(token, new Grant(host, user));
        return token;
    }

    /** The user an access token was issued to, or null. */
    public synchronized String userOf(String accessToken) {
        Grant g = accessTokens.get(accessToken);
        return g == null ? null : g.user;
    }

    /** The answer to a request to one of the token hosts, or null for 404. */
    synchronized String answer(RelayServerStub.Request r) throws JSONException {
        if (!r.method.equals("POST") || !r.path.equals(TOKEN_PATHS.get(r.host))) return null;
        String type = r.params.getOrDefault("grant_type", "");
        Map<String, Grant> from = type.equals("authorization_code") ? codes
                : type.equals("refresh_token") ? refreshTokens : null;
        if (from == null) return error(400, "Unsupported grant type");
        String key = r.params.get(type.equals("refresh_token") ? "refresh_token" : "code");
        Grant g = from.get(key);
        if (g == null || !g.host.equals(r.host)) return error(401, "Invalid grant");
        from.remove(key);
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, g);
        refreshTokens.put(refresh, g);
        return new JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", 3600)
                .put("refresh_token", refresh).put("userName", g.user).toString();
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }
}
