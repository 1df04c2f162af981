package com.melvodex.ultraconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the relay/panel cloud: the xserver's relay.json and cameras.json (GlobalData.xserver_url_array hosts),
 * the relay's panel API and dealer branding (the relay_server it hands out, {@link #RELAY_HOST}), the notify server's
 * Notifym calls (the notify_server it hands out, {@link #NOTIFY_HOST}), the camera proxy's OTP, clip,
 * image and stream settings ({@link #CPROXY_HOST}, the cproxy of the cameras it lists), and through
 * {@link #oauth} the thermostat OAuth token hosts. Plain stand-in:
 * HTTPS on 127.0.0.1:443 with stubs/tls/server.p12; the fixed host names reach it through
 * stubs/hosts. Answers come from the state the caller sets up (sites by serial number with passcode,
 * users, areas, menu bits, capabilities, sensors, wizard settings; dealers by branch and brand) and the sessions, webkeys,
 * cached data and notify registrations it issued; it keeps the geo events and the sunrise/sunset
 * location posted to a site. Errors are {"error":{"code":..,"message":..}} with status 200, as
 * APIManager reads them; unknown paths are 404.
 * Test classes that start it run with @ConscryptMode(OFF) (ROBOLECTRIC.md §1).
 */
public class RelayServerStub {

    public static final String RELAY_HOST = "relay.stub.example";
    public static final String NOTIFY_HOST = "notify.stub.example";
    /** Where the xserver serves data cached through the relay's /user/api/app/cache (path + token). */
    public static final String CACHE_PATH = "/xquery/1.0/cache/";
    public static final String CPROXY_HOST = "cproxy.stub.example";
    public static final List<String> XSERVER_HOSTS = Arrays.asList("auth-a.vendor.example",
            "auth-qa1.vendor.example", "relay-devel1.vendor.example", "tunnel-eu1a.vendor.example");

    /** A panel user: login name, PIN and user number. */
    public static class User {
        public final String name;
        public String pin;
        public final int number;
        User(String name, String pin, int number) { this.name = name; this.pin = pin; this.number = number; }
    }

    /** An area (number from 1) and its arm state. */
    public static class Area {
        public final int number;
        public String name;
        public boolean away, stay;
        Area(int number, String name) { this.number = number; this.name = name; }
    }

    /** Notify event types, as Notifym's query answers and update takes them. */
    public static final List<String> EVENT_TYPES = Arrays.asList("Alarm", "Arm-Disarm", "Power", "System", "Video");

    /** A notify registration: the device's push token, what it registered with and its event types. */
    public static class Registration {
        public String token, platform, app, environment;
        public final Map<String, Boolean> events = new LinkedHashMap<>();
        public Registration(String token) {
            this.token = token;
            for (String type : EVENT_TYPES) events.put(type, true);
        }
    }

    /**
     * A site's camera: MAC (upper case, no colons), address, name, its keys for the cproxy; stream settings,
     * live paths, snapshot, clips by file name, and the OTPs the cproxy issued.
     */
    public static class Camera {
        public final String mac, ip, vkey, ckey;
        public String name = "", resolution = "1280x720", liveMed = "/live/med", liveHigh = "/live/high";
        public int fps = 15;
        public byte[] image;
        public final Map<String, byte[]> clips = new LinkedHashMap<>();
        public final List<String> otps = new ArrayList<>();
        Camera(String mac, String ip, String vkey, String ckey) { this.mac = mac; this.ip = ip; this.vkey = vkey; this.ckey = ckey; }
    }

    /** A site known to the cloud, by serial number. Fields are the caller's to change. */
    public static class Site {
        public final String serial, passcode;
        public final List<User> users = new ArrayList<>();
        public final List<Area> areas = new ArrayList<>();
        /** Login "menu": adv, user, history, settings, rooms/zwave, camera, camcfg. */
        public int[] menu = {1, 1, 1, 1, 0, 1, 0};
        /** Login "capabilities": "VERB path" -> version. Without the status entry the app treats the panel as legacy. */
        public final Map<String, String> capabilities = new LinkedHashMap<>();
        public int branchId = 10, brandId = 20;
        /** relay.json "interface": "1" = the panel is on cellular. */
        public String interfaceType = "0";
        /** Events posted to /user/api/panel/events, each with the posting user's number added as "by_user". */
        public final List<JSONObject> events = new ArrayList<>();
        /** The services JSON sent with the last login, or null. */
        public String services;
        /** Notify registrations by destination (the device id registered); the destination is the id register answers. */
        public final Map<String, Registration> registrations = new LinkedHashMap<>();
        /** Whether the panel lets a destination choose event types (register answers events "false" when not). */
        public boolean eventTypes = true;
        /** The sunrise/sunset location last set ("lati", "long" as sent), or null. */
        public String[] sunriseSunset;
        /** The panel's Wi-Fi (GET/PUT /user/api/panel/wifi); a panel without Wi-Fi answers error 708. */
        public boolean wifiModule = true, wifiEnabled;
        public String wifiSsid = "", wifiKey = "";
        public int wifiSecMode = 1;
        /** MACs of the cameras on the panel's network, and the panel's cameras (found there or added), in panel order. */
        public final List<String> lan = new ArrayList<>();
        public final List<Camera> cameras = new ArrayList<>();

        Site(String serial, String passcode) {
            this.serial = serial;
            this.passcode = passcode;
            areas.add(new Area(1, "Area 1"));
            capabilities.put("GET /user/api/panel/status", "1.0.0");
            capabilities.put("GET /user/api/panel/events", "1.0.0");
        }

        public Area area(int number) {
            for (Area a : areas) if (a.number == number) return a;
            return null;
        }

        /** Sensor slots (index = slot - 1), each {num, name, ser, dev, type, opt, agrp, tamper} or null when free; login's "zones_max_slots" is their count. */
        public final JSONObject[] sensors = new JSONObject[8];
        /** The sensor that transmits while the panel learns, {ser, dev}, or null; learn mode lasts learnSeconds. */
        public JSONObject transmitting;
        public int learnSeconds = 120;
        long learnUntil;
        /** The panel's wizard settings, raw id -> value, as GET/PUT /user/api/panel/wizard list and write them. */
        public final Map<String, String> wizard = new LinkedHashMap<>();
    }

    /** A dealer's branding record for a branch and brand: the fields branding answers, and its logo. */
    public static class Dealer {
        public final JSONObject info = new JSONObject();
        public byte[] logo;
        public String logoType = "png";
    }

    /** One request as the stand-in received it. Header names are lower case; params hold URL query and form body, decoded. */
    public static class Request {
        public final String method, host, path, body;
        public final Map<String, String> headers, params;
        Request(String method, String host, String path, Map<String, String> headers, String body, Map<String, String> params) {
            this.method = method; this.host = host; this.path = path; this.headers = headers; this.body = body; this.params = params;
        }
    }

    private static class Session {
        final Site site;
        final User user;
        Session(Site site, User user) { this.site = site; this.user = user; }
    }

    public String relayServer = RELAY_HOST;
    public String notifyServer = NOTIFY_HOST;
    /** The thermostat vendors' token endpoints, on their fixed hosts. */
    public final OAuthServerStub oauth = new OAuthServerStub();

    private final String apiKey;
    private final Map<String, Site> sites = new LinkedHashMap<>();
    private final Map<String, Site> webkeys = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Cached data by token: the caching session's serial number and the data. */
    private final Map<String, String[]> cache = new HashMap<>();
    private final Map<String, Dealer> dealers = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService executor;

    /** apiKey: the app's R.string.apikey, which keys the request signatures and is sent as x-api-key. */
    public RelayServerStub(String apiKey) {
        this.apiKey = apiKey;
    }

    public void start() throws Exception {
        // The key store sits beside the trust store the JVM was given (stubs/tls/).
        String trust = System.getProperty("javax.net.ssl.trustStore");
        File store = trust != null ? new File(new File(trust).getParentFile(), "server.p12") : new File("stubs/tls/server.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine(); // loads the TLS tables now, before a test puts another provider first
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "RelayServerStub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    // ----- state set by the caller -----

    public synchronized Site addSite(String serial, String passcode) {
        Site site = new Site(serial, passcode);
        sites.put(serial, site);
        return site;
    }

    public synchronized Site site(String serial) {
        return sites.get(serial);
    }

    public synchronized User addUser(String serial, String name, String pin, int userNumber) {
        User user = new User(name, pin, userNumber);
        sites.get(serial).users.add(user);
        return user;
    }

    /** The dealer answered for the branch and brand (both as the login hands them out). */
    public synchronized Dealer addDealer(int branchId, int brandId) {
        Dealer dealer = new Dealer();
        dealers.put(branchId + "#" + brandId, dealer);
        return dealer;
    }

    public synchronized void removeDealer(int branchId, int brandId) {
        dealers.remove(branchId + "#" + brandId);
    }

    /** A camera on the site's panel (as discovery finds it), with a free address and fresh keys. */
    public synchronized Camera addCamera(String serial, String mac) {
        List<Camera> cameras = sites.get(serial).cameras;
        Camera camera = new Camera(mac, "192.0.2." + (10 + cameras.size()), token(), token());
        cameras.add(camera);
        return camera;
    }

    // ----- what tests read back -----

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request to the path, or null. */
    public synchronized Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    public synchronized boolean isSessionOpen(String session) {
        return sessions.containsKey(session);
    }

    public synchronized int openSessions() {
        return sessions.size();
    }

    // ----- HTTP -----

    private void handle(HttpExchange ex) {
        try {
            String body = readAll(ex.getRequestBody());
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(body, params);
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Request req = new Request(method, host, path, headers, body, params);
            Object answer;
            synchronized (this) {
                requests.add(req);
                answer = answer(req);
            }
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : answer == null ? new byte[0] : ((String) answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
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

    /** The answer to a request (JSON text, or image bytes), or null for 404 (unknown path, or a path asked of the wrong host). */
    private Object answer(Request r) throws JSONException {
        boolean xserver = XSERVER_HOSTS.contains(r.host), relay = r.host.equals(relayServer.replaceFirst(":\\d+$", ""));
        String route = r.method + " " + r.path;
        if (xserver && route.equals("POST /xquery/1.0/relay.json")) return relayJson(r);
        if (OAuthServerStub.TOKEN_PATHS.containsKey(r.host)) return oauth.answer(r);
        if (r.host.equals(notifyServer.replaceFirst(":\\d+$", "")) && route.startsWith("POST /notifym/1.0/")) {
            return notifym(r, r.path.substring("/notifym/1.0/".length()));
        }
        if (xserver && route.startsWith("POST " + CACHE_PATH)) return cached(r);
        if (xserver && route.equals("POST /xquery/1.0/cameras.json")) return camerasJson(r);
        if (r.host.equals(CPROXY_HOST) && route.startsWith("GET /cproxy/1.0/")) return cproxy(r, r.path.substring(12));
        if (!relay) return null;
        switch (route) {
            case "POST /user/api/panel/login": return login(r);
            case "DELETE /user/api/panel/logout": return logout(r);
            case "GET /user/api/panel/status": return status(r);
            case "POST /user/api/panel/events": return postEvent(r);
            case "POST /user/api/panel/sunrisesunset": return sunriseSunset(r);
            case "POST /user/api/app/cache": return cache(r);
            case "POST /xquery/1.0/branding": return branding(r);
            case "GET /xquery/1.0/branding/logo": {
                Dealer d = dealers.get(r.params.get("branch_id") + "#" + r.params.get("brand_id"));
                return d == null ? null : d.logo;
            }
            case "GET /user/api/panel/wifi": case "PUT /user/api/panel/wifi": return wifi(r);
            case "POST /user/api/panel/cameras": case "GET /user/api/panel/cameras":
            case "PUT /user/api/panel/cameras/name": return cameras(r);
            case "GET /user/api/panel/sensors/names": case "POST /user/api/panel/sensors/learn":
            case "GET /user/api/panel/sensors/learn": case "GET /user/api/panel/sensors":
            case "POST /user/api/panel/sensors": case "PUT /user/api/panel/sensors/name": return sensors(r, route);
            case "POST /user/api/panel/abort": return abort(r);
            case "GET /user/api/panel/wizard": case "PUT /user/api/panel/wizard": case "GET /user/api/panel/users/names":
            case "GET /user/api/panel/user": case "POST /user/api/panel/user": return installerWizard(r, route);
            default: return null;
        }
    }

    private String relayJson(Request r) throws JSONException {
        String id = r.params.get("id"), date = r.params.get("date"), signature = r.params.get("signature");
        if (id == null || date == null || signature == null
                || !signature.equals(sign(date, "/xquery/1.0/relay.json", id))) {
            return error(401, "Invalid signature");
        }
        Site site = sites.get(id);
        if (site == null || !site.passcode.equals(r.params.get("passcode"))) {
            return error(403, "Invalid serial number or passcode");
        }
        String webkey = token();
        webkeys.put(webkey, site);
        return new JSONObject().put("relay_server", relayServer).put("webkey", webkey)
                .put("notify_server", notifyServer).put("interface", site.interfaceType).toString();
    }

    private String login(Request r) throws JSONException {
        if (!apiKey.equals(r.headers.get("x-api-key"))) {
            return error(403, "Invalid API key");
        }
        Site site = webkeys.get(r.params.get("webkey"));
        if (site == null || !site.serial.equals(r.params.get("id"))) {
            return error(403, "Invalid web key");
        }
        User user = null;
        for (User u : site.users) {
            if (u.name.equals(r.params.get("lgname")) && u.pin.equals(r.params.get("lgpin"))) user = u;
        }
        if (user == null) {
            return error(401, "Invalid user name or PIN");
        }
        if (r.params.containsKey("services")) site.services = r.params.get("services");
        String session = token();
        sessions.put(session, new Session(site, user));
        JSONObject res = areaState(site).put("session", session).put("user_no", user.number)
                .put("name", user.name).put("branch_id", site.branchId).put("brand_id", site.brandId)
                .put("capabilities", new JSONObject(site.capabilities)).put("zones_max_slots", site.sensors.length);
        JSONArray menu = new JSONArray();
        for (int bit : site.menu) menu.put(bit);
        return res.put("menu", menu).toString();
    }

    private String logout(Request r) throws JSONException {
        if (sessions.remove(r.headers.getOrDefault("x-uhs-session", "")) == null) {
            return error(401, "Invalid session");
        }
        return "{}";
    }

    private String status(Request r) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        return s == null ? error(401, "Invalid session") : areaState(s.site).toString();
    }

    /** logGeoEvents sends the session in the body, not the header. */
    private String postEvent(Request r) throws JSONException {
        Session s = sessions.get(r.params.getOrDefault("session", r.headers.getOrDefault("x-uhs-session", "")));
        if (s == null) return error(401, "Invalid session");
        JSONObject event;
        try {
            event = new JSONObject(r.params.getOrDefault("event", ""));
        } catch (JSONException e) {
            return error(400, "Invalid event");
        }
        if (!event.has("id")) return error(400, "Invalid event");
        s.site.events.add(event.put("by_user", s.user.number));
        return "{}";
    }

    private String sunriseSunset(Request r) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        if (!r.params.containsKey("lati") || !r.params.containsKey("long")) return error(400, "Invalid location");
        s.site.sunriseSunset = new String[]{r.params.get("lati"), r.params.get("long")};
        return "{}";
    }

    /** The dealer's fields, plus logo_url (a path on this relay) and logo_type when it has a logo. */
    private String branding(Request r) throws JSONException {
        String id = r.params.get("id"), date = r.params.get("date"), signature = r.params.get("signature");
        if (id == null || date == null || signature == null
                || !signature.equals(sign(date, "/xquery/1.0/branding", id))) {
            return error(401, "Invalid signature");
        }
        Dealer d = dealers.get(r.params.get("branch_id") + "#" + r.params.get("brand_id"));
        if (d == null) return error(404, "Unknown branch");
        JSONObject res = new JSONObject(d.info.toString());
        if (d.logo != null) {
            res.put("logo_url", "/xquery/1.0/branding/logo?branch_id=" + r.params.get("branch_id")
                    + "&brand_id=" + r.params.get("brand_id")).put("logo_type", d.logoType);
        }
        return res.toString();
    }

    /** The panel's Wi-Fi: GET reads it; PUT (wlan, ssid, sec, key) sets it, wlan=1 turning it on. */
    private String wifi(Request r) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        Site site = s.site;
        if (!site.wifiModule) return error(708, "No Wi-Fi interface");
        if (r.method.equals("PUT")) {
            if (!r.params.getOrDefault("sec", "").matches("\\d+")) return error(400, "Invalid security mode");
            site.wifiEnabled = "1".equals(r.params.get("wlan"));
            site.wifiSsid = r.params.getOrDefault("ssid", "");
            site.wifiKey = r.params.getOrDefault("key", "");
            site.wifiSecMode = Integer.parseInt(r.params.get("sec"));
            return "{}";
        }
        return new JSONObject().put("enabled", site.wifiEnabled).put("ssid", site.wifiSsid)
                .put("pw", site.wifiKey).put("secmode", site.wifiSecMode).toString();
    }

    /**
     * Cameras: POST runs discovery (the cameras on the panel's network join the list, each with an
     * address and a video key), GET lists them ("dis" 0: no discovery running), PUT .../name renames
     * camera number num (from 1).
     */
    private String cameras(Request r) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        List<Camera> cameras = s.site.cameras;
        if (r.method.equals("POST")) {
            for (String lanMac : s.site.lan) {
                String mac = lanMac.replace(":", "").toUpperCase(Locale.ROOT);
                boolean known = false;
                for (Camera c : cameras) known |= c.mac.equals(mac);
                if (!known) addCamera(s.site.serial, mac);
            }
            return "{}";
        }
        if (r.method.equals("PUT")) {
            String num = r.params.getOrDefault("num", "");
            if (!num.matches("\\d+") || Integer.parseInt(num) < 1 || Integer.parseInt(num) > cameras.size()) {
                return error(404, "Unknown camera");
            }
            cameras.get(Integer.parseInt(num) - 1).name = r.params.getOrDefault("name", "");
            return "{}";
        }
        JSONArray list = new JSONArray();
        for (Camera c : cameras) {
            list.put(new JSONObject().put("MAC", c.mac).put("ip", c.ip).put("name", c.name).put("vkey", c.vkey)
                    .put("ckey", c.ckey).put("cproxy", CPROXY_HOST)
                    .put("live_med", new JSONObject().put("path", c.liveMed))
                    .put("live_high", new JSONObject().put("path", c.liveHigh)));
        }
        return new JSONObject().put("cameras", list).put("dis", 0).toString();
    }

    /** cameras.json: for each MAC asked (comma-separated) of the site its webkey was issued for, the cproxy and live path, or an error. */
    private String camerasJson(Request r) throws JSONException {
        String id = r.params.get("id"), date = r.params.get("date"), signature = r.params.get("signature");
        if (id == null || date == null || signature == null
                || !signature.equals(sign(date, "/xquery/1.0/cameras.json", id))) {
            return error(401, "Invalid signature");
        }
        Site site = webkeys.get(r.params.get("webkey"));
        if (site == null || !site.serial.equals(id)) return error(403, "Invalid web key");
        JSONArray list = new JSONArray();
        for (String mac : r.params.getOrDefault("cameras", "").split(",")) {
            Camera c = null;
            for (Camera k : site.cameras) if (k.mac.equals(mac)) c = k;
            list.put(c == null ? new JSONObject(error(404, "Unknown camera " + mac))
                    : new JSONObject().put("cproxy", CPROXY_HOST).put("live_med", new JSONObject().put("path", c.liveMed)));
        }
        return new JSONObject().put("cameras", list).toString();
    }

    /**
     * The camera proxy (GET /cproxy/1.0/<action>): the camera by site id and MAC, asked with a webkey
     * relay.json issued for the site or the camera's vkey; otp issues a one-time password (plain
     * text), html5/clip and image answer the clip (by ref) and snapshot, settings/stream the stream settings.
     */
    private Object cproxy(Request r, String action) throws JSONException {
        Site site = sites.get(r.params.getOrDefault("id", ""));
        Camera cam = null;
        for (Camera c : site == null ? new ArrayList<Camera>() : site.cameras) {
            String webkey = r.params.getOrDefault("webkey", "");
            if (c.mac.equals(r.params.get("MAC")) && (webkeys.get(webkey) == site || c.vkey.equals(webkey))) cam = c;
        }
        if (cam == null) return error(403, "Unknown camera or web key");
        switch (action) {
            case "otp":
                cam.otps.add(token());
                return cam.otps.get(cam.otps.size() - 1);
            case "html5/clip":
                byte[] clip = cam.clips.get(r.params.getOrDefault("ref", ""));
                return clip != null ? clip : error(404, "No such clip");
            case "image":
                return cam.image != null ? cam.image : error(404, "No image");
            case "settings/stream":
                return new JSONObject().put("MAC", cam.mac).put("resolution", cam.resolution).put("fps", cam.fps).toString();
            default:
                return null;
        }
    }

    /**
     * Notifym (form POST /notifym/1.0/<action>): the panel identity (id, a webkey relay.json issued
     * for it, lgname/lgpin of one of its users), then the action on the destination device_id.
     * register adds the destination or renews its token; deregister, query and update need it.
     */
    private String notifym(Request r, String action) throws JSONException {
        Site site = webkeys.get(r.params.get("webkey"));
        if (site == null || !site.serial.equals(r.params.get("id"))) return error(403, "Invalid web key");
        boolean user = false;
        for (User u : site.users) {
            user |= u.name.equals(r.params.get("lgname")) && u.pin.equals(r.params.get("lgpin"));
        }
        if (!user) return error(401, "Invalid user name or PIN");
        String dest = r.params.getOrDefault("device_id", "");
        if (dest.isEmpty()) return error(400, "Missing device id");
        Registration reg = site.registrations.get(dest);
        if (action.equals("register")) {
            if (reg == null) site.registrations.put(dest, reg = new Registration(null));
            reg.token = r.params.get("token");
            reg.platform = r.params.get("platform");
            reg.app = r.params.get("app");
            reg.environment = r.params.get("environment");
            return new JSONObject().put("id", dest).put("events", String.valueOf(site.eventTypes))
                    .put("msg", "Notifications of " + site.serial + " go to " + dest)
                    .put("lang", r.params.getOrDefault("lang", "")).toString();
        }
        if (reg == null) return error(404, "Unknown destination");
        switch (action) {
            case "deregister":
                site.registrations.remove(dest);
                return "{}";
            case "query":
                JSONObject events = new JSONObject();
                for (Map.Entry<String, Boolean> e : reg.events.entrySet()) events.put(e.getKey(), e.getValue().toString());
                return events.toString();
            case "update":
                JSONObject update;
                try {
                    update = new JSONObject(r.params.getOrDefault("events", ""));
                } catch (JSONException e) {
                    return error(400, "Invalid events");
                }
                for (String type : EVENT_TYPES) {
                    if (update.has(type)) reg.events.put(type, update.getBoolean(type));
                }
                return "{}";
            default:
                return null;
        }
    }

    /** Keeps the data under a new token and answers the path it can be fetched from on the xserver. */
    private String cache(Request r) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        String data = r.params.get("data");
        if (data == null || data.isEmpty() || r.params.get("cache_id") == null) return error(400, "Invalid data");
        String token = token();
        cache.put(token, new String[]{s.site.serial, data});
        return new JSONObject().put("url", CACHE_PATH + token).toString();
    }

    /** The cached data as it was given, for a request signed over its path and the caching site's serial number. */
    private String cached(Request r) throws JSONException {
        String[] entry = cache.get(r.path.substring(CACHE_PATH.length()));
        if (entry == null) return error(404, "No such data");
        String date = r.params.get("date"), signature = r.params.get("signature");
        if (date == null || signature == null || !signature.equals(sign(date, r.path, entry[0]))) {
            return error(401, "Invalid signature");
        }
        return entry[1];
    }

    /**
     * The site's sensors, for a session: the names of all slots ("!" = free); learn mode (POST
     * starts it for learnSeconds, GET answers the transmitting sensor or a zero serial while it
     * lasts); one slot's settings by num (GET reads, POST writes them all, PUT .../name renames).
     */
    private String sensors(Request r, String route) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        JSONObject[] slots = s.site.sensors;
        if (route.endsWith("/names")) {
            JSONArray names = new JSONArray();
            for (JSONObject sensor : slots) names.put(sensor == null ? "!" : sensor.getString("name"));
            return new JSONObject().put("sensors", names).toString();
        }
        if (route.startsWith("POST") && route.endsWith("/learn")) {
            s.site.learnUntil = System.currentTimeMillis() + s.site.learnSeconds * 1000L;
            return "{}";
        }
        if (route.endsWith("/learn")) {
            if (System.currentTimeMillis() > s.site.learnUntil) return error(409, "The panel is not learning");
            JSONObject found = s.site.transmitting;
            return found != null ? found.toString() : new JSONObject().put("ser", "00000000").put("dev", "").toString();
        }
        int num = r.params.getOrDefault("num", "").matches("\\d+") ? Integer.parseInt(r.params.get("num")) : 0;
        if (num < 1 || num > slots.length) return error(400, "Invalid sensor number");
        if (route.startsWith("POST")) {
            JSONObject sensor = new JSONObject();
            for (String key : new String[]{"num", "name", "ser", "dev", "type", "opt", "agrp", "tamper"}) {
                sensor.put(key, r.params.getOrDefault(key, ""));
            }
            slots[num - 1] = sensor;
            return "{}";
        }
        if (slots[num - 1] == null) return error(404, "No sensor in slot " + num);
        if (route.startsWith("PUT")) {
            slots[num - 1].put("name", r.params.getOrDefault("name", ""));
            return "{}";
        }
        return slots[num - 1].toString();
    }

    /** Aborts the alarm of an area (1-based) for a session: the area is disarmed. */
    private String abort(Request r) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        Area area = s.site.area(r.params.getOrDefault("area", "").matches("\\d+") ? Integer.parseInt(r.params.get("area")) : 0);
        if (area == null) return error(404, "No such area");
        area.away = false;
        area.stay = false;
        return "{}";
    }

    /**
     * The installer's wizard, for a session: the wizard settings as "menus" of {raw, value} (PUT
     * writes one known raw id and answers it), the users' names by number, the session user's record
     * (GET /user/api/panel/user) and a user's new PIN (POST, by user number).
     */
    private String installerWizard(Request r, String route) throws JSONException {
        Session s = sessions.get(r.headers.getOrDefault("x-uhs-session", ""));
        if (s == null) return error(401, "Invalid session");
        switch (route) {
            case "GET /user/api/panel/wizard":
                JSONArray menus = new JSONArray();
                for (Map.Entry<String, String> e : s.site.wizard.entrySet()) {
                    menus.put(new JSONObject().put("raw", e.getKey()).put("value", e.getValue()));
                }
                return new JSONObject().put("menus", menus).toString();
            case "PUT /user/api/panel/wizard":
                String raw = r.params.getOrDefault("raw", "");
                if (!s.site.wizard.containsKey(raw)) return error(400, "Unknown setting " + raw);
                s.site.wizard.put(raw, r.params.getOrDefault("value", ""));
                return new JSONObject().put("raw", raw).put("value", s.site.wizard.get(raw)).toString();
            case "GET /user/api/panel/users/names":
                JSONObject names = new JSONObject();
                for (User u : s.site.users) names.put("" + u.number, new JSONArray().put(u.name));
                return names.toString();
            case "GET /user/api/panel/user":
                return new JSONObject().put("user", s.user.number).put("name", s.user.name).toString();
            default:
                for (User u : s.site.users) {
                    if (("" + u.number).equals(r.params.get("user")) && r.params.getOrDefault("pin", "").matches("\\d{4,}")) {
                        u.pin = r.params.get("pin");
                        return "{}";
                    }
                }
                return error(400, "Invalid user or PIN");
        }
    }

    /**
     * "area": one object per area {id, name, awy, par}; "areas": per area a hex string whose
     * characters 4-5 hold the stay bits and 6-7 the away bits of areas 1-8 (bit n-1 for area n),
     * as GeofenceJobIntentService and AlarmAbortFragment read it.
     */
    private static JSONObject areaState(Site site) throws JSONException {
        int stay = 0, away = 0;
        JSONArray area = new JSONArray();
        for (Area a : site.areas) {
            area.put(new JSONObject().put("id", a.number).put("name", a.name).put("awy", a.away).put("par", a.stay));
            if (a.number >= 1 && a.number <= 8) {
                if (a.stay) stay |= 1 << (a.number - 1);
                if (a.away) away |= 1 << (a.number - 1);
            }
        }
        JSONArray areas = new JSONArray();
        for (int i = 0; i < site.areas.size(); i++) areas.put(String.format("0000%02x%02x", stay, away));
        return new JSONObject().put("area", area).put("areas", areas);
    }

    /** Base64 HMAC-SHA256 of date, uri and id joined by newlines, keyed with the API key. */
    private String sign(String date, String uri, String id) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(
                    mac.doFinal((date + "\n" + uri + "\n" + id).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void parseForm(String form, Map<String, String> into) throws Exception {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
