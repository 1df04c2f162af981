/*
 * Talks to the panel API through a relay server, and also to vendor token endpoints, a Z-Wave hub
 * on the local network and a camera proxy. loginSite asks the relay for a relay server and webkey,
 * posts the panel login, and caches the answer as a JSON string in the static sessions map. Most
 * later calls read the session token, relay server and capabilities from that cached entry before
 * they send anything. Most traffic goes through request, which returns the body only on HTTP 200
 * and null otherwise, and getError and getValue then read that body. getInstance must run first,
 * because its constructor creates the sessions map; until then the session-based calls return
 * false or null without sending a request.
 */
package com.melvodex.ultraconnect.utils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melvodex.ultraconnect.activities.WebViewActivity;
import com.melvodex.ultraconnect.enums.EConnectionMethod;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.models.SensorData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultrasyncplus.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {

    /**
     * Created lazily by getInstance. Creating it also resets the static sessions map and reloads
     * _services, so the static methods depend on this having happened once.
     */
    private static APIManager instance;
    /**
     * Maps "=" + site id, or "=wizard_installer_" + serial for temporary sites, to the JSON text
     * of a cached login. It stays null until the first getInstance call, which is why every static
     * reader checks for null first. A new login for the same key overwrites the old entry.
     */
    private static Map<String, String> sessions = null;
    /**
     * Maps a site serial number to {"ts": seconds, "hash": service hash} for the last hash sent
     * with a successful login. It is loaded from and saved through MemoryUtils, and checkService
     * reads it to decide whether the hash goes out again.
     */
    private static JSONObject _services;
    /**
     * Read once when the class loads, and shared by the static and instance methods alike.
     */
    private static GlobalData globalData = GlobalData.getGlobalData();
    private static final String TAG = APIManager.class.getSimpleName();

    /***
     *  APIManager manages the server calls to the panel API.
     *
     * -Logging in to a site caches its session in the sessions Map, keyed by "=" + site id.
     *  Each entry is a json object holding the session token, relay server, branch id,
     *  menu bits, capabilities, create time and the raw login response.
     * -The other calls read the session token and relay server from that cache.
     */

    private static final long _STKEY = -999L;
    /**
     * Positions in the login response "menu" array. loginSite joins the values at positions 0 to 6
     * into am_menu_bits, and reads position MENU_INDEX_ROOMS to set am_has_zwave. These fields are
     * public and not final, so any code that reassigns them changes which position is read.
     */
    public static int MENU_INDEX_ADVANCE = 0;
    public static int MENU_INDEX_USER = 1;
    public static int MENU_INDEX_HISTORY = 2;
    public static int MENU_INDEX_SETTINGS = 3;
    public static int MENU_INDEX_ROOMS = 4;
    public static int MENU_INDEX_CAMERA = 5;
    public static int MENU_INDEX_CAM_CONFIG = 6;//Should always be the last index, add new indexes after the last index

    /**
     * The first call runs the private constructor, which creates the sessions map. Static session
     * calls made before that find sessions null and return early. Later calls return the same
     * object and leave the cache alone.
     */
    public static APIManager getInstance(){
        if (instance == null){
            instance = new APIManager();
        }
        return instance;
    }


    /**
     * Starts from an empty session cache, so no cached login from an earlier state survives. This
     * runs only when getInstance creates the single instance.
     */
    private APIManager(){
        sessions = new HashMap<>();
        // If this gives null, checkService fails inside its catch and returns null, and loginSite
        // reloads the map before it writes to it.
        _services = MemoryUtils.getServices();

    }

    /*
     * -prepareHeader builds the common request headers, adding the
     *  session header when a session is given.
     */
    private static Map<String, String> prepareHeader() {
        return prepareHeader(null);
    }

    /**
     * The TreeMap keeps the headers sorted by name, and request adds them to the connection in
     * that order. The session header is added only for a non-empty session, so null and "" both
     * give the plain set. Callers may add more entries, such as Accept-Language, to the map they
     * get back.
     */
    private static Map<String, String> prepareHeader(String session) {
        Map<String, String> headersMap = new TreeMap<>();

        // request sets Content-Type again after it copies this map, so both headers carry the same
        // value.
        headersMap.put("Content-Type", "application/x-www-form-urlencoded");
        headersMap.put("Accept", "version=3.0.0, application/vnd.melvodex.com;");
        headersMap.put("X-UHS-Version", "3.0.0");
        headersMap.put("x-client-id", GlobalData.clientDeviceID());
        headersMap.put("x-app-ver", globalData.getAppVersion());
        // The API key comes from app resources through the application instance, so that instance
        // must exist before any request is built.
        headersMap.put("x-api-key", UltraApp.getAppInstance().getString(R.string.apikey));

        if (!TextUtils.isEmpty(session)){
            headersMap.put("X-UHS-Session", session);
        }

        return headersMap;
    }

    //////////////////////////////Caching/////////////////////////////////////////
    private JSONObject checkService(Site site){
        JSONObject shJson = null;
        if (site == null){
            return shJson;
        }
        try {
            if (_services.has(site.getSerialNumber())){
                JSONObject oldshJson = _services.getJSONObject(site.getSerialNumber()).getJSONObject("hash");
                if (oldshJson != null && !site.getServiceHash().toString().equalsIgnoreCase(oldshJson.toString())) {
                    shJson = site.getServiceHash();
                } else {
                    long now = System.currentTimeMillis() / 1000;
                    // Even when the hash is unchanged, it is resent once the stored timestamp is
                    // at least 7 * 24 * 3600 = 604800 seconds old. "ts" is stored in seconds, like now.
                    if (now - _services.getJSONObject(site.getSerialNumber()).optLong("ts") >= 7 * 24 * 3600){
                        shJson = site.getServiceHash();
                    }
                }
            } else {
                // This is the first login recorded for this serial, so the hash is always sent.
                shJson = site.getServiceHash();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shJson;
    }

    ////////////////////////////////Login/////////////////////////////////////////

    /***
     * loginSite(Site site, String webkey_resp, String panelPin)
     * -Logs in to the panel: gets the relay server and webkey from the relay (unless a relay
     *  response is passed in), posts the login request and caches the session.
     * params:
     *  -site : the site to log in to.
     *  -webkey_resp : a relay response to reuse, or null to query the relay.
     *  -panelPin : site's pin.
     *
     * return value:
     *  the login response, an error json, or the exception message if something failed.
     *
     *  important:
     *   the session is stored under "=" + site id (or a wizard installer key for temporary sites),
     *   overriding any older value so there is always one session for a site.
     */

    public String loginSite(String sid, String pin, String userName, String passcode) {
        Site dSite = new Site();
        dSite.setId(_STKEY);
        dSite.setSerialNumber(sid);
        dSite.setPanelPin(pin);
        dSite.setPanelUsername(userName);
        dSite.setPasscode(passcode);
        return loginSite(dSite, null, pin);
    }

    /**
     * There are four possible results. If the relay answer lacks relay_server or webkey, that
     * relay answer is returned unchanged, and it may be null. A login that the server rejects or
     * that returns empty gives back that login result. A login whose capabilities lack the status
     * endpoint gives a 404 error JSON and caches nothing. Only a full success caches the session
     * and returns the raw login response.
     */
    public String loginSite(Site site, String webkey_resp, String panelPin){

        Trace.i(TAG, "====>login site...");

        String result = "";

        try {

            String relayServer, error, webkey, loginResult;
            String xServer = globalData.getxServer_URL();
            String sid = site.getSerialNumber();
            String panelUsername = site.getPanelUsername();
            String passcode = site.getPasscode();
            String lang = globalData.getLanguageTag();

            // A relay answer passed in by the caller saves a round trip to the relay. If it is
            // null, post_relay asks xServer.
            result = webkey_resp;
            if (result == null){
                result = APIManager.post_relay(
                        xServer,
                        globalData.getAppVersionName(),
                        sid,
                        passcode,
                        lang);
            }

            // getValue returns null both for a missing field and for any relay answer that carries
            // an error message. Either case sends control to the branch that handles an invalid
            // relay answer.
            webkey = APIManager.getValue(result, "webkey");
            relayServer = APIManager.getValue(result, "relay_server");

            // check if panel connects over the cellular interface
            boolean cellular;
            String interfaceValue = APIManager.getValue(result, "interface");
            // Only an interface value made of digits that parses to 1 marks the panel as cellular.
            // For example, "1" and "01" give true, while "2", "", null and "1a" give false. The
            // isDigitsOnly check keeps parseInt from throwing on text that is not numeric.
            if (!TextUtils.isEmpty(interfaceValue) && TextUtils.isDigitsOnly(interfaceValue) && Integer.parseInt(interfaceValue.trim()) == 1){
                cellular = true;
            } else {
                cellular = false;
            }

            Trace.d(TAG, "===>webkey: " + webkey + " | xserver: " + relayServer + " | cellular: " + cellular);

            if (!TextUtils.isEmpty(relayServer) && !TextUtils.isEmpty(webkey)) {

                String url = "https://" + relayServer + "/user/api/panel/login?lang=" + lang;

                // reset string to hold login result
                result = "";

                // Uri.Builder percent-encodes every value, and getEncodedQuery turns the
                // parameters into the form body that post sends.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("id", sid);

                builder.appendQueryParameter("lgname", panelUsername)
                        .appendQueryParameter("lgpin", panelPin)
                        .appendQueryParameter("webkey", webkey);

                // shJson is kept because, after a successful login, it is saved with a timestamp
                // so that later logins can skip resending it.
                JSONObject shJson = checkService(site);
                if (shJson != null) {
                    builder.appendQueryParameter("services", shJson.toString());
                }

                String query = builder.build().getEncodedQuery();

                // The login carries no session header, because the session token only comes back
                // in this response.
                Map<String, String> headersMap = prepareHeader();
                loginResult = APIManager.post(query, url, headersMap);
                Trace.d(TAG, "====>login result: " + loginResult);

                // getError returns null for a null loginResult, so the isEmpty check on
                // loginResult is what sends a failed request to the else branch.
                error = APIManager.getError(loginResult, null);
                if (!TextUtils.isEmpty(loginResult) && TextUtils.isEmpty(error)) {
                    JSONObject loginJson = new JSONObject(loginResult);
                    JSONArray menuArray;
                    String sessionToken, menus;
                    int branchId, brandId;
                    boolean hasZwave;
                    // A login without a capabilities object is given an empty one. The status
                    // check below then fails for it, so such a login is never cached.
                    JSONObject capabilitiesJson = loginJson.has("capabilities")?loginJson.optJSONObject("capabilities"):new JSONObject();
                    // The status endpoint must appear in capabilities with a non-empty value, or
                    // the login counts as failed. The error JSON returned in that case has an
                    // empty message, so getError on it returns "" rather than null.
                    if (capabilitiesJson.optString("GET /user/api/panel/status").isEmpty()){
                        result = "{  \"error\": {    \"code\": 404,    \"message\": \"\"  }}";
                    } else {

                    menuArray = loginJson.optJSONArray("menu");
                    // When a field is missing, the defaults are "" for the session and -1 for the
                    // branch and brand ids.
                    sessionToken = loginJson.has("session")?loginJson.optString("session"):"";
                    branchId = loginJson.has("branch_id")?loginJson.optInt("branch_id"):-1;
                    brandId = loginJson.has("brand_id")?loginJson.optInt("brand_id"):-1;
                        menus = "";
                        hasZwave = false;

                    if (menuArray != null && menuArray.length() > 0){
                        // The format joins the first seven menu values into one string, and optInt
                        // gives 0 for any missing position. For example, the menu [1,0,1,1,0,1]
                        // gives "1011010". A value above 9 adds more than one character, which
                        // shifts the positions that follow it.
                        menus = String.format("%1$s%2$s%3$s%4$s%5$s%6$s%7$s",
                                menuArray.optInt(0),
                                menuArray.optInt(1),
                                menuArray.optInt(2),
                                menuArray.optInt(3),
                                menuArray.optInt(4),
                                menuArray.optInt(5),
                                menuArray.optInt(6));
                            // am_has_zwave is true only when the rooms position holds exactly 1.
                            hasZwave = menuArray.optInt(MENU_INDEX_ROOMS) == 1;
                    }

                        JSONObject sessionDict = new JSONObject();
                    // Real sites are keyed by their id. The temporary site from the four-string
                    // loginSite carries _STKEY and goes to the wizard key instead.
                    if (site.getId() != _STKEY){
                            sessionDict.put("am_key", site.getId());
                            sessionDict.put("am_session_token", sessionToken);
                            // The stored text has the form "branch#brand#relay#serial". For
                            // example, branch 12, brand -1, relay relay.host and serial ABC give
                            // "12#-1#relay.host#ABC". getBranchIdStr returns this string as it is.
                            sessionDict.put("am_branch_id", String.format("%1$s#%2$s#%3$s#%4$s",
                                    branchId, brandId, relayServer, ""+site.getSerialNumber()));
                            sessionDict.put("am_menu_bits", menus);
                            sessionDict.put("am_webkey", webkey);
                            sessionDict.put("am_raw", loginResult);
                            sessionDict.put("am_relay_server", relayServer);
                            // The capabilities object is stored inside sessionDict, so when the
                            // entry is turned into text, it becomes nested JSON. Readers get it
                            // back as text with optString("am_capabilities") and parse it again.
                            sessionDict.put("am_capabilities", capabilitiesJson);
                            // Stored in milliseconds, unlike the "ts" of _services, which is in
                            // seconds.
                            sessionDict.put("am_create_ts", System.currentTimeMillis());
                            sessionDict.put("am_has_zwave", hasZwave);
                            sessionDict.put("am_cellular", cellular);

                            // Overwrites any earlier session for this site, so a site never has
                            // more than one entry.
                            sessions.put("="+site.getId(), sessionDict.toString());

                    } else {
                        String stkey = "wizard_installer_"+site.getSerialNumber();
                            sessionDict.put("am_key", stkey);
                            sessionDict.put("am_session_token", sessionToken);
                            sessionDict.put("am_branch_id", String.format("%1$s#%2$s#%3$s#%4$s",
                                branchId, brandId, relayServer, ""+site.getSerialNumber()));
                            sessionDict.put("am_menu_bits", menus);
                            sessionDict.put("am_webkey", webkey);
                            sessionDict.put("am_raw", loginResult);
                            sessionDict.put("am_relay_server", relayServer);
                            sessionDict.put("am_capabilities", capabilitiesJson);
                            sessionDict.put("am_create_ts", System.currentTimeMillis());
                            sessionDict.put("am_has_zwave", hasZwave);
                            sessionDict.put("am_cellular", cellular);

                        // The long-keyed methods build "=" + a number and can never match this
                        // key. The String-keyed methods getSettings, setSettings and
                        // updateInstallerPIN do reach it when they are given "wizard_installer_"
                        // plus the serial.
                        sessions.put("=" + stkey, sessionDict.toString());
                    }
                    Trace.d(TAG, ">>loginSite # sessions keys: " +
                            (sessions != null ? sessions.keySet() : sessions+""));

                    // The hash and its time are recorded only after a successful login. A failed
                    // login therefore leaves the old record, and the hash is sent again next time.
                    if (shJson != null) {
                        JSONObject sh = new JSONObject();
                        sh.put("ts", System.currentTimeMillis() / 1000);
                        sh.put("hash", shJson);
                        // Covers the case where the constructor's load gave null, so that put
                        // below has a map to write to.
                        if (_services == null) {
                            _services = MemoryUtils.getServices();
                        }
                        // Saved right away through MemoryUtils, so the record is kept even if this
                        // object's map is later replaced.
                        _services.put(site.getSerialNumber(), sh);
                        MemoryUtils.setServices(_services);
                    }

                    result = loginResult;
                    }

                } else {
                    Trace.d(TAG, ">>loginSite # login response is empty / in-valid, please try again...");
                    // loginResult is either null, for a failed request, or the server's error
                    // JSON. Both go back to the caller as they are.
                    result = loginResult;
                }

            }else {
                Trace.d(TAG, ">>loginSite # relay response is in-valid, please try again...");}
        } catch (Exception ex){
            // The exception message is returned in place of a response, and it may be null.
            // getError cannot parse it as JSON, so it returns null for it.
            result = ex.getMessage();
        }
        return result;
    }

    /*-getSessionRaw(Site)
     * -returns the cached raw login response for the site,
     *  or an empty string if there is no session for it.
     */
    public String getSessionRaw(Site site){
        // Only the site-id key is looked up, so a session cached under a wizard key is never found
        // here. Being an instance method, this runs after the constructor, so sessions is not
        // null.
        String sessionKey = "="+site.getId();
        String rawSession = "";
        if (sessions.containsKey(sessionKey)) {
            try {
                JSONObject _session = new JSONObject(sessions.get(sessionKey));
                // getString throws when am_raw is missing. The catch then leaves the result as "".
                rawSession = _session.getString("am_raw");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rawSession;
    }

    /**
     * Returns null when the site has no cached session, and otherwise the
     * "branch#brand#relay#serial" text stored at login. That text is "" if the field is missing.
     */
    public String getBranchIdStr(Site site){
        String sessionKey = "="+site.getId();
        String branchIdStr = null;
        if (sessions.containsKey(sessionKey)) {
            try {
                JSONObject _session = new JSONObject(sessions.get(sessionKey));
                branchIdStr = _session.optString("am_branch_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return branchIdStr;
    }

    // derivative methods

    public static String getError(String serverResponse, String defValue){

        if (serverResponse == null){
            return defValue;
        }
        String error = null;
        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            if (jsonObject.has("error")) {
                JSONObject errorJsonObj = jsonObject.optJSONObject("error");
                if (errorJsonObj != null && errorJsonObj.has("message")) {
                    error = errorJsonObj.optString("message", null);
                }
            }
        } catch (Exception jse){
            jse.printStackTrace();
            Trace.e(TAG, "Server response is not valid " + jse);
        }

        return error;
    }

    /**
     * Works like getError, but reads error.code. defValue applies only to a null response; a
     * response that is not JSON, or has no code, gives 0.
     */
    public static int getErrorCode(String serverResponse, int defValue){

        if (serverResponse == null){
            return defValue;
        }
        int errorCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(serverResponse);
            if (jsonObject.has("error")) {
                JSONObject errorJsonObj = jsonObject.optJSONObject("error");
                if (errorJsonObj != null && errorJsonObj.has("code")) {
                    errorCode = errorJsonObj.optInt("code", 0);
                }
            }
        } catch (Exception jse){
            jse.printStackTrace();
            Log.e(TAG, "Server response is not valid " + jse);
        }

        return errorCode;
    }

    /**
     * Returns null for a null response, for any response that carries an error message, for text
     * that is not JSON, and for a field that is missing or empty. optString turns values that are
     * not strings into text, so a number 1 comes back as "1".
     */
    public static String getValue(String serverResponse, String key){

        if (serverResponse == null){
            return null;
        }

        // The error check comes first, so a field read from an error response is never handed back
        // as a value.
        String error = getError(serverResponse, null);
        if (error != null){
            Trace.e(TAG, "Server error: ["+error+"]");
            return null;
        }

        String result = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(serverResponse);
            result = jsonObject.optString(key);
        } catch (JSONException jse){
            Trace.e(TAG, "Invalid Server response." + jse);
            return null;
        }

        if (result.isEmpty()){
            result = null;
        }

        return result;
    }

    /////////////////////////////////General Server Requests/////////////////////////////////////

    /*-request method is a general method to fire requests to the server
     * params:
     *  -verb: the HTTP method
     *  -query: appended to the address for GET and DELETE requests, sent as the body otherwise
     *  -address: the full address of the request
     *  -headersMap: request headers, may be null
     *
     * return value:
     *  the response body if the server answered with HTTP 200, otherwise null
     */

    public static String post(String query, String address, Map<String, String> headersMap) {
        return APIManager.request("POST", query, address, headersMap);
    }

    public static String post(String query, String address) {
        return APIManager.request("POST", query, address, null);
    }

    /**
     * Private, and used only by logoutUser, which sends no query.
     */
    private static String delete(String query, String address, Map<String, String> headersMap) {
        return APIManager.request("DELETE", query, address, headersMap);
    }

    public static String get(String query, String address) {
        return APIManager.request("GET", query, address, null);
    }

    public static String get(String query, String address, Map<String, String> headersMap) {
        return APIManager.request("GET", query, address, headersMap);
    }

    public static String put(String query, String address) {
        return APIManager.request("PUT", query, address, null);
    }

    public static String put(String query, String address, Map<String, String> headersMap) {
        return APIManager.request("PUT", query, address, headersMap);
    }

    /**
     * Any response other than 200, and any exception, gives null. Callers therefore only ever see
     * error JSON that the server sent with status 200. Timeouts are 30 s to connect and 25 s to
     * read. The connection is released in finally in every case.
     */
    private static String request(final String verb, final String query,
                                  final String address, Map<String, String> headersMap){


        String response = null;
        final URL url;
        HttpsURLConnection urlConnection = null;

        Trace.d(TAG, "Address ["+address+"]");

        try {

            //URL connection channel
            if (verb.equals("GET") || verb.equals("DELETE")) {

                if (query != null){
                    url = new URL(address+"?"+query);
                    Trace.d(TAG, "url ["+address + "?" + query+"]");
                } else {
                    url = new URL(address);
                    Trace.d(TAG, "url ["+address+"]");
                }
            } else {
                url = new URL(address);
                Trace.d(TAG, "url ["+address+"]");
            }
            // Only https addresses work here. An http address yields a connection that is not an
            // HttpsURLConnection, so the cast throws and the catch returns null. zwComm has its
            // own plain HttpURLConnection code for the hub.
            urlConnection = (HttpsURLConnection) url.openConnection();

            if (headersMap != null && headersMap.size() > 0) {
                for (String key : headersMap.keySet()) {
                    String value = headersMap.get(key);
                    Trace.d(TAG, "[Headers:: "+key+"]");
                    urlConnection.addRequestProperty(key, value);
                }
            }

            // Applied after the caller's headers, so it replaces any Content-Type the map
            // supplied.
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod(verb);

            urlConnection.setDoInput(true);

            // A body is written only for verbs other than GET and DELETE, and only when the query
            // is not null. post(null, ...) therefore sends a POST with no body.
            if (query != null && !verb.equals("GET") && !verb.equals("DELETE")) {
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
                        "UTF-8"));
                writer.write(query);
                writer.flush();
                Trace.d(TAG, "body content length: "+query.length());
                writer.close();
                os.close();
            }

            urlConnection.connect();

            int status = urlConnection.getResponseCode();

            // Only 200 is read. Other success codes such as 201 or 204 also give a null response.
            if (status == HttpURLConnection.HTTP_OK) {
                response = WebViewActivity.readStream(urlConnection.getInputStream());
                Trace.d(TAG, "Server response:" + response);
            } else {
                Trace.e(TAG, "Response code:" + status);
            }
        } catch (Exception e){
            Trace.e(TAG, "unexpected error: " + e);
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e){
                Trace.e(TAG, "unexpected error: " + e);
            }
        }

        return response;
    }

    /*
     * Queries the relay for the relay server and webkey of a site.
     */

    public static String post_relay(String xServer, String appVersion, String id, String passcode, String lang){
        // The signature covers the date, the path in uri without host or query, and the site id.
        // If no signature can be made, the method returns null before any request. lang is sent
        // both in the address and in the body.
        Trace.d(TAG, "posting to relay.json");
        String uri = "/xquery/1.0/relay.json";
        String address = xServer+uri + "?lang=" + lang;
        String relayResult = null;
        String date = WebViewActivity.getDateString();
        String signature = WebViewActivity.getSignature(date, uri, id);
        if (signature == null){
            Trace.e(TAG, "Failed to get signature.");
            return null;
        }
        Uri.Builder builder = new Uri.Builder().appendQueryParameter("apptype", "android-ultraconnect")
                .appendQueryParameter("appver", appVersion)
                .appendQueryParameter("id", id)
                .appendQueryParameter("passcode", passcode)
                .appendQueryParameter("signature", signature)
                .appendQueryParameter("lang", lang)
                .appendQueryParameter("date", date);
        String query = builder.build().getEncodedQuery();

        relayResult = APIManager.post(query, address);
        return relayResult;
    }

    /**
     * Sends the same login request as loginSite, but without the services hash, and caches
     * nothing. The raw response, or null, goes straight back to the caller.
     */
    public static String queryPanelStatus(String relayServer, String serialNumber,
                                          String panelUsername, String panelPin, String webkey) {

        String res = "";
        String lang = globalData.getLanguageTag();
        String url = "https://" + relayServer + "/user/api/panel/login?lang=" + lang;

        Uri.Builder builder = new Uri.Builder().appendQueryParameter("id", serialNumber);

        builder.appendQueryParameter("lgname", panelUsername)
                .appendQueryParameter("lgpin", panelPin)
                .appendQueryParameter("webkey", webkey);

        String query = builder.build().getEncodedQuery();
        Map<String, String> headersMap = prepareHeader();
        res = post(query, url, headersMap);

        return res;
    }

    public static String logGeoEvents(String xServer, String session, int eventId, int userNumber){

        String res = "";
        // The pattern appends a literal 'Z', so the time is formatted in UTC. The formatter uses
        // the default locale, so digits may not be ASCII in some locales.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formats the current moment, for example "2000-01-02T03:04:05Z" in the pattern's shape.
        String time = sdf.format(Calendar.getInstance().getTime());

        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("id", eventId);
            eventJson.put("time", time);
            eventJson.put("user_number", userNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://" + xServer + "/user/api/panel/events";

        Uri.Builder builder = new Uri.Builder().appendQueryParameter("session", session)
                .appendQueryParameter("event", eventJson.toString());
        String query = builder.build().getEncodedQuery();

        res = post(query, url);

        return res;
    }

    /**
     * code and carrierApiKey are placed into the address without URL encoding, and the POST
     * carries no body. In the authorization-code grant, redirect_uri has to equal the one used
     * when the code was issued.
     */
    public static String obtainEcobeeOauthToken(String code, String carrierApiKey){
        final String tokenUrl = "https://api.ecobee.com/token?grant_type=authorization_code&code=%1$s&redirect_uri=%2$s&client_id=%3$s";
        String address = String.format(tokenUrl, code, "https://xrelay.relay-server.example", carrierApiKey);
        return APIManager.post(null, address);
    }

    /**
     * The refresh token is placed into the address without encoding. The response, or null, is
     * returned as it is.
     */
    public static String refreshEcobeeOauthToken(String refreshToken, String carrierApiKey){
        final String tokenUrl = "https://api.ecobee.com/token?grant_type=refresh_token&refresh_token=%1$s&client_id=%2$s";
        String address = String.format(tokenUrl, refreshToken, carrierApiKey);
        return APIManager.post(null, address);
    }

    /**
     * The vendor string picks the host. INFINITY and COR_5C_7C each have their own, and any other
     * value, including an unknown one, falls to the third. Only COR_5C_7C also puts client id,
     * secret and a state in the body; the others rely on the Basic credentials alone. This method
     * uses its own connection code instead of request.
     */
    public static String obtainVendorOauthToken(String vendor, String code, String infinitySecret){
        final String infinityConnex = "www.myinfinitytouch.carrier.com";
        String tokenUrl;
        if (vendor.equalsIgnoreCase(ThermostatType.INFINITY.getStringValue())){
            tokenUrl = "https://%1$s/oauth2/token";
            tokenUrl = String.format(tokenUrl, infinityConnex);
        } else if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
            tokenUrl = "https://%1$s/Token";
            tokenUrl = String.format(tokenUrl, "auth-myhome.utc.com");
        } else {
            tokenUrl = "https://%1$s/oauth2/token";
            tokenUrl = String.format(tokenUrl, "www.myevolutionconnex.bryant.com");
        }

        Uri.Builder builder;
        // state is the current time in milliseconds, so each call sends a different value.
        if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
            builder = new Uri.Builder()
                    .appendQueryParameter("client_id", "YOUR_COR_CLIENT_ID")
                    .appendQueryParameter("client_secret", "YOUR_COR_CLIENT_SECRET")
                    .appendQueryParameter("code", code)
                    .appendQueryParameter("state", System.currentTimeMillis()+"")
                    .appendQueryParameter("grant_type", "authorization_code")
                    .appendQueryParameter("redirect_uri", "https://webauth.oauth-redirect.example/xquery/1.0/oauth2");
        } else {
            builder = new Uri.Builder().appendQueryParameter("code", code)
                    .appendQueryParameter("grant_type", "authorization_code")
                    .appendQueryParameter("redirect_uri", "https://webauth.oauth-redirect.example/xquery/1.0/oauth2");
        }
        String bodyData = builder.build().getEncodedQuery();

        final URL url;
        HttpsURLConnection urlConnection = null;
        String result = null;

        Trace.d(TAG, "url ["+tokenUrl+"]");

        try {
            //URL connection channel
            url = new URL(tokenUrl);
            // The same COR_5C_7C check picks both the user name and the password. Every other
            // vendor uses the infinitySecret parameter as the password.
            final String uname, pwd;
            if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
                uname = "YOUR_COR_CLIENT_ID";
            } else {
                uname = "YOUR_INFINITY_CLIENT_ID";
            }
            if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
                pwd = "YOUR_COR_CLIENT_SECRET";
            } else {
                pwd = infinitySecret;
            }
            // Authenticator.setDefault is process-wide, so it is reset once the exchange is over
            // and does not answer auth challenges for later connections in the app.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(uname, pwd.toCharArray());
                }
            });
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The Basic header is Base64 of "user:password". NO_WRAP keeps a line break out of the
            // header value. getBytes uses the platform's default charset.
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((uname+":"+pwd).getBytes(), Base64.NO_WRAP));
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);

            if (bodyData != null) {
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
                        "UTF-8"));
                writer.write(bodyData);
                writer.flush();
                Trace.d(TAG, "body content length: "+bodyData.length());
                writer.close();
                os.close();
            }
            urlConnection.connect();

            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                result = WebViewActivity.readStream(urlConnection.getInputStream());
                Trace.d(TAG, "Server response received");
            } else {
                Trace.e(TAG, "Response code:"+status);
            }
        } catch (Exception e){
            Trace.e(TAG, "unexpected error: "+e);
        } finally {
            // Cleared in finally, so the process-wide authenticator is removed even after an
            // exception.
            Authenticator.setDefault(null);
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e){
                Trace.e(TAG, "unexpected error: "+e);
            }
        }

        return result;

    }

    /**
     * Refreshes a vendor token, using the same hosts and credentials as obtainVendorOauthToken.
     */
    public static String refreshVendorOauthToken(String vendor, String refreshToken, String infinitySecret){
        final String infinityConnex = "www.myinfinitytouch.carrier.com";
        String tokenUrl;
        if (vendor.equalsIgnoreCase(ThermostatType.INFINITY.getStringValue())){
            tokenUrl = "https://%1$s/oauth2/token";
            tokenUrl = String.format(tokenUrl, infinityConnex);
        } else if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
            tokenUrl = "https://%1$s/Token";
            tokenUrl = String.format(tokenUrl, "auth-myhome.utc.com");
        } else {
            tokenUrl = "https://%1$s/oauth2/token";
            tokenUrl = String.format(tokenUrl, "www.myevolutionconnex.bryant.com");
        }

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", refreshToken);
        String bodyData = builder.build().getEncodedQuery();

        final URL url;
        HttpsURLConnection urlConnection = null;
        String result = null;

        Trace.d(TAG, "url ["+tokenUrl+"]");

        try {
            //URL connection channel
            final String uname, pwd;
            if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
                uname = "YOUR_COR_CLIENT_ID";
            } else {
                uname = "YOUR_INFINITY_CLIENT_ID";
            }
            if (vendor.equalsIgnoreCase(ThermostatType.COR_5C_7C.getStringValue())){
                pwd = "YOUR_COR_CLIENT_SECRET";
            } else {
                pwd = infinitySecret;
            }
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(uname, pwd.toCharArray());
                }
            });
            // The URL is built after the authenticator is set. If it throws, finally still clears
            // the authenticator.
            url = new URL(tokenUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Basic "+Base64.encodeToString((uname+":"+pwd).getBytes(), Base64.NO_WRAP));
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoInput(true);

            if (bodyData != null) {
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
                        "UTF-8"));
                writer.write(bodyData);
                writer.flush();
                Trace.d(TAG, "body content length: "+bodyData.length());
                writer.close();
                os.close();
            }
            urlConnection.connect();

            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                result = WebViewActivity.readStream(urlConnection.getInputStream());
                Trace.d(TAG, "Server response received");
            } else {
                Trace.e(TAG, "Response code:"+status);
            }
        } catch (Exception e){
            Trace.e(TAG, "unexpected error: "+e);
        } finally {
            Authenticator.setDefault(null);
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e){
                Trace.e(TAG, "unexpected error: "+e);
            }
        }

        return result;

    }

    //////////////////////////////////Logout//////////////////////////////////////

    /*
     * -method sends a logout request to the server based on user API.
     * param:
     *  session: a valid user or site session
     *
     * return value:
     *   the server response, or null if the request failed.
     */
    public static String logoutUser(String relayServer, String session){

        String result = "";
        String lang = globalData.getLanguageTag();
        String url = "https://" + relayServer + "/user/api/panel/logout?lang=" + lang;

        Map<String, String> headersMap = prepareHeader(session);
        result = delete(null, url, headersMap);

        return result;

    }

    //////////////////////////////Set Sunrise/Sunset Location/////////////////////////////////

    public static String setSunriseSunsetLocation(String relayServer, String session,
                                                  double latitude, double longitude){

        String result = "";
        String lang = globalData.getLanguageTag();
        String url = "https://" + relayServer + "/user/api/panel/sunrisesunset?lang=" + lang;

        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("lati", "" + latitude)
                .appendQueryParameter("long", "" + longitude);

        String query = builder.build().getEncodedQuery();
        Map<String, String> headersMap = prepareHeader(session);
        result = post(query, url, headersMap);

        return result;
    }

    ///////////////////////////////////Fetch Dealer Info///////////////////////////////////////

    public static String fetchDealerInfo(String serialNo, String relayServer, String branchId, String brandId){

        String result = null;
        String uri = "/xquery/1.0/branding";
        String url = "https://" + relayServer + uri;

        String date = WebViewActivity.getDateString();
        String signature = WebViewActivity.getSignature(date, uri, serialNo);
        if (signature == null){
            Trace.e(TAG, "Failed to get signature.");
            return result;
        }
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("id", serialNo)
                .appendQueryParameter("branch_id", branchId)
                .appendQueryParameter("brand_id", brandId)
                .appendQueryParameter("apptype", "android-ultraconnect")
                .appendQueryParameter("date", date)
                .appendQueryParameter("signature", signature);

        Map<String, String> headersMap = prepareHeader();
        String query = builder.build().getEncodedQuery();
        result = post(query, url, headersMap);

        return result;
    }

    //////////////////////////////////Fetch Dealer Logo////////////////////////////////////////

    public static void fetchDealerLogo(Activity activity, String serialNo, String relayServer, String logoUrl, String logoType,
            String branchId, String brandId){

        String connector = "?";
        if (logoUrl.contains("?")){
            connector = "&";
        }
        String uri = String.format("https://%1$s%2$s%3$sapptype=%4$s&appid=%5$s&appver=%6$s", relayServer, logoUrl, connector,
                "android-ultraconnect", globalData.getAppIdentifier(), globalData.getAppVersionName());
        Trace.d(TAG, "url ["+uri+"]");

        final URL url;
        HttpsURLConnection urlConnection = null;

        try {

            url = new URL(uri);

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "version=3.0.0, application/vnd.melvodex.com;");
            urlConnection.setRequestProperty("X-UHS-Version", "3.0.0");
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(25000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            int status = urlConnection.getResponseCode();
            // The status is logged at error level whatever its value.
            Trace.e(TAG, "Response code:"+status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    File imageFile = MemoryUtils.cacheDealerLogo(activity, urlConnection.getInputStream(), logoType);
                    String path = imageFile != null ? imageFile.getAbsolutePath() : null;
                    Trace.i(TAG, "DEALER LOGO IMAGE FILE PATH:"+path);
                    if (!TextUtils.isEmpty(path)){
                        globalData.cacheDealerLogoPath(path);
                    } else {
                        globalData.clearDealerLogoPath();
                    }
                    break;
                default:
                    globalData.clearDealerLogoPath();
                    break;
            }
        } catch (Exception e){
            Trace.e(TAG, "unexpected error: "+e);
            globalData.clearDealerLogoPath();
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }} catch (Exception e){
                Trace.e(TAG, "unexpected error: "+e);
            }
        }

    }

    ////////////////////////////////////Camera API////////////////////////////////////////

    public static boolean triggerCameraDiscovery(long siteID){

        Trace.i(TAG, "##trigger Camera Discovery...");
        String siteIdKey = "="+siteID;

        // Returns false without a request when there is no cache, no session for the site, or no
        // token or relay server.
        if(sessions == null) return false;
        if (!sessions.containsKey(siteIdKey)) return false;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return false;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return false;

            String capabilitiesStr = cacheObj.optString("am_capabilities");
            // The stored capabilities come back as JSON text. If they are missing, optString gives
            // "", the parse throws, and the catch returns false.
            JSONObject capabilitiesJson = new JSONObject(capabilitiesStr);
            if (capabilitiesJson.optString("POST /user/api/panel/cameras").isEmpty()) {
                Trace.w(TAG, "capabilitiesJson:" + capabilitiesJson.toString());
                return false;
            }

            String token = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");

            String url = String.format("https://%1$s/user/api/panel/cameras", rserver);
            Map<String, String> headersMap = prepareHeader(token);
            // The POST has no body. A null response (non-200 or network failure) counts as a
            // failure, as does an error message.
            String res = post(null, url, headersMap);
            Trace.w(TAG, "##camera discovery result:"+res);

            String error = getError(res, null);
            if (res == null || !TextUtils.isEmpty(error)) return false;

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean renameCamera(String newName, int camIndex, long siteID){

        Trace.i(TAG, "##rename camera...");
        String siteIdKey = "="+siteID;

        if(sessions == null) return false;
        if (!sessions.containsKey(siteIdKey)) return false;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return false;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return false;

            // Drops one trailing character at a time until 32 remain. A 40-character name
            // therefore keeps its first 32 characters, and shorter names are left as they are.
            while (newName.length() > 32){
                newName = newName.substring(0, newName.length()-1);
            }
            String token = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");

            String url = String.format("https://%1$s/user/api/panel/cameras/name", rserver);
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("num", camIndex+"")
                    .appendQueryParameter("name", newName);
            String query = builder.build().getEncodedQuery();
            Map<String, String> headersMap = prepareHeader(token);
            // As with discovery, a null response (non-200 or network failure) is reported as
            // failure.
            String res = put(query, url, headersMap);
            Trace.w(TAG, "##rename result:"+res);

            String error = getError(res, null);
            if (res == null || !TextUtils.isEmpty(error)) return false;

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * There are three kinds of result. Null means no request was sent, because the session, token
     * or relay server was missing. An empty JSON object means the request failed, returned an
     * error, or could not be parsed. Otherwise the parsed response is returned.
     */
    public static JSONObject getCameraList(long siteID){

        JSONObject resultJson = null;
        try {resultJson = new JSONObject("{}");} catch (JSONException e) {e.printStackTrace();}

        Trace.i(TAG, "##get camera list...");
        String siteIdKey = "="+siteID;

        if(sessions == null) return null;
        if (!sessions.containsKey(siteIdKey)) return null;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return null;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return null;

            String token = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");

            String url = String.format("https://%1$s/user/api/panel/cameras", rserver);
            Map<String, String> headersMap = prepareHeader(token);
            String res = get(null, url, headersMap);
            Trace.w(TAG, "##camera result:"+res);

            String error = getError(res, null);
            if (TextUtils.isEmpty(error) && !TextUtils.isEmpty(res)) {
                resultJson = new JSONObject(res);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultJson;
    }


    /**
     * Returns a two-element array holding the connection method and, for some cases, the wifi
     * response JSON. A cellular flag cached at login answers without any request. Note that the
     * request is sent even when the cached token is empty.
     */
    public static Object[] getConnectionMethod(Site site){
        Trace.i(TAG, "##get connection method from panel...");

        // Ethernet with null is the default. It is what remains when the response has neither
        // "enabled" true nor both "ssid" and "pw", and when parsing fails in the catch.
        Object[] results = {EConnectionMethod.ECMEthernet, null};

        if (site == null) {
            results[0] = EConnectionMethod.ECMNotDetermined;
            return results;
        }

        String siteIdKey = "=" + site.getId();

        if (sessions == null){
            results[0] = EConnectionMethod.ECMNotDetermined;
            return results;
        }
        if (!sessions.containsKey(siteIdKey)){
            results[0] = EConnectionMethod.ECMNotDetermined;
            return results;
        }

        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));

            if (cacheObj.optBoolean("am_cellular")){
                results[0] = EConnectionMethod.ECMCellular;
                return results;
            }

            String session = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");
            String url = String.format("https://%1$s/user/api/panel/wifi", rserver);
            Map<String, String> headersMap = prepareHeader(session);
            String res = get(null, url, headersMap);
            Trace.w(TAG, "##getConnectionMethod# result:" + res);

            // Null or empty means the request failed, so the method cannot tell.
            if (TextUtils.isEmpty(res)){
                results[0] = EConnectionMethod.ECMNotDetermined;
            } else {
                String error = getError(res, null);
                // An error JSON with an empty message gives "" and skips this branch. Its parse
                // below then finds no "enabled" or "ssid", so the default Ethernet stands.
                if (!TextUtils.isEmpty(error)) {
                    Trace.d(TAG, "##get connection method error - " + error);
                    int errorCode = getErrorCode(res, 0);
                    if (errorCode == 708) {// error code 708 is treated as ethernet
                        results[0] = EConnectionMethod.ECMEthernet;
                        results[1] = null;
                    } else {
                        results[0] = EConnectionMethod.ECMNotDetermined;
                    }
                } else {
                    JSONObject resultJson = new JSONObject(res);
                    if (resultJson.has("enabled") && resultJson.optBoolean("enabled")) {
                        // means it has wifi
                        results[0] = EConnectionMethod.ECMWiFi;
                        results[1] = resultJson;
                    } else if (resultJson.has("ssid") && resultJson.has("pw")){
                        results[0] = EConnectionMethod.ECMEthernet;
                        results[1] = resultJson;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * wlan and sec are always sent as "1". Only the SSID and password come from the caller.
     */
    public static boolean putWiFiCredentials(long siteID, String ssid, String pwd){
        Trace.i(TAG, "##put wifi credentials...");
        String siteIdKey = "="+siteID;

        if(sessions == null) return false;
        if (!sessions.containsKey(siteIdKey)) return false;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return false;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return false;

            String session = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");
            String url = String.format("https://%1$s/user/api/panel/wifi", rserver);
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("wlan", "1")
                    .appendQueryParameter("ssid", ssid)
                    .appendQueryParameter("sec", "1")
                    .appendQueryParameter("key", pwd);
            String query = builder.build().getEncodedQuery();
            Map<String, String> headersMap = prepareHeader(session);
            String res = put(query, url, headersMap);
            Trace.w(TAG, "##putWiFiCredentials# result:"+res);

            String error = getError(res, null);
            // Codes 705 and 702 count as success even though the response carries an error
            // message; every other error code gives false.
            if (!TextUtils.isEmpty(error)) {
                int errorCode = getErrorCode(res, 0);
                switch (errorCode){ // allowed error codes
                    case 705: case 702: return true;
                }
                return false;
            }

            // A null response (non-200 or network failure) is reported as failure.
            return res != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the raw response, or null when the session is missing or the request fails. The
     * Base64 text is percent-encoded by Uri.Builder, so its '+', '/' and '=' reach the server
     * intact.
     */
    public static String cacheUserCredentials(long siteID, long userID, String base64CipherText) {
        Trace.i(TAG, "<>cache user credentials...");
        String siteIdKey = "="+siteID;

        String result = null;
        if(sessions == null) return result;
        if (!sessions.containsKey(siteIdKey)) return result;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return result;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return result;

            String session = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("cache_id", ""+userID)
                    .appendQueryParameter("data", base64CipherText);
            String query = builder.build().getEncodedQuery();
            String url = String.format("https://%1$s/user/api/app/cache", rserver);
            Map<String, String> headersMap = prepareHeader(session);
            headersMap.put("Accept-Language", globalData.getLanguageTag());
            result = post(query, url, headersMap);
            Trace.w(TAG, "<>cache user credentials result:"+result);

        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * downloadUrl is both the signed path and the suffix added to xServer, the same way post_relay
     * joins its path. An empty header map means that none of the prepareHeader headers are sent.
     * If no signature can be made, the method returns null without a request.
     */
    public static String downloadCredentilas(String decryptedSno, String downloadUrl) {
        Trace.i(TAG, "<>download user credentials...");
        String result = null;
        try {

            String date = WebViewActivity.getDateString();
            String signature = WebViewActivity.getSignature(date, downloadUrl, decryptedSno);
            if (signature == null) {
                Trace.e(TAG, "<>Failed to get signature.");
                return result;
            }
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("apptype", "android-ultraconnect")
                    .appendQueryParameter("date", date)
                    .appendQueryParameter("signature", signature);

            String query = builder.build().getEncodedQuery();
            String url = globalData.getxServer_URL() + downloadUrl;
            Map<String, String> headersMap = new TreeMap<>();
            result = post(query, url, headersMap);

            Trace.w(TAG, "<>download user credentials result:"+result);

        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    ///////////////////////////////// Audio Settings /////////////////////////////////////

    public static boolean queryAudioEnabled(String url) {

        boolean res = false;

        Map<String, String> headersMap = prepareHeader();

        String result = get(null, url, headersMap);
        Trace.w(TAG, ">>>queryAudioEnabled:" + result);
        if (!TextUtils.isEmpty(result)){
            String error = getError(result, null);
            if (!TextUtils.isEmpty(error)){
                return res;
            } else {
                JSONObject resultJson;
                try {
                    resultJson = new JSONObject(result);
                    if (resultJson.has("audio")){
                        String enabled = resultJson.optString("audio");
                        if (!TextUtils.isEmpty(enabled)){
                            if (enabled.trim().equalsIgnoreCase("1") ||
                                    enabled.trim().equalsIgnoreCase("true")) {
                                res = true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /////////////////////////////////Zwave////////////////////////////////

    public static String jsonToUrlEncodedForm(JSONObject queryJson) {
        Trace.d(TAG, ">>jsonToUrlEncodedForm # queryJson: " + queryJson);
        String bodyData = "";
        if (queryJson != null && queryJson.length() > 0) {
            try {
                Iterator<String> keys = queryJson.keys();
                Uri.Builder builder = new Uri.Builder();
                while (keys.hasNext()) {
                    String key = keys.next();
                    builder.appendQueryParameter(key, queryJson.optString(key));
                }
                bodyData = builder.build().getEncodedQuery();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bodyData;
    }

    /**
     * Starts a scan with scan=1 and reads "count". It then asks for each entry with getBss from
     * count-1 down to 0, so a count of 3 asks for 2, 1 and 0. It waits 2 s after each entry, so N
     * entries block for about 2N seconds. Only entries with valid equal to 1 and a name are kept.
     * Any exception, including an interrupt during the sleep, returns the names gathered so far.
     */
    public static ArrayList<String> zwGetWifiList(String sess) {
        Trace.d(TAG, ">>zwGetWifiList # sess: " + sess);
        ArrayList<String> ssidList = new ArrayList<>();
        try{
            JSONObject queryJson = new JSONObject();
            queryJson.put("sess", sess);
            queryJson.put("scan", 1);
            JSONObject scanRespJson = zwComm("/muser/scan.cgi", queryJson);
            Trace.d(TAG, ">>zwGetWifiList # scanRespJson: " + scanRespJson);
            if (scanRespJson != null && scanRespJson.length() > 0 && scanRespJson.has("count")) {
                int count = scanRespJson.optInt("count");
                while (count > 0) {
                    count--;
                    JSONObject wifiQueryJson = new JSONObject();
                    wifiQueryJson.put("sess", sess);
                    wifiQueryJson.put("getBss", count);
                    JSONObject wifiRespJson = zwComm("/muser/scan.cgi", wifiQueryJson);
                    Trace.d(TAG, ">>zwGetWifiList # wifiRespJson: " + wifiRespJson);
                    if (wifiRespJson != null && wifiRespJson.length() > 0 && wifiRespJson.has("valid") &&
                            wifiRespJson.optInt("valid") == 1 && wifiRespJson.has("name")) {
                        String name = wifiRespJson.optString("name");
                        ssidList.add(name);
                    }
                    Thread.sleep(2000);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return ssidList;
    }

    /**
     * The key is "=" + siteID as text, so a wizard session is reached by passing
     * "wizard_installer_" plus the serial. The call needs the wizard GET capability. It returns
     * the "menus" array, or null when the session, capability or response is missing, or when the
     * response carries an error.
     */
    public static JSONArray getSettings(String siteID) {
        Trace.d(TAG, ">>getSettings # siteID: " + siteID);
        String siteIdKey = "="+siteID;

        if(sessions == null) return null;
        if (!sessions.containsKey(siteIdKey)) return null;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return null;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return null;

            String capabilitiesStr = cacheObj.optString("am_capabilities");
            JSONObject capabilitiesJson = new JSONObject(capabilitiesStr);
            if (capabilitiesJson.optString("GET /user/api/panel/wizard").isEmpty()) {
                Trace.w(TAG, ">>getSettings # capabilitiesJson:" + capabilitiesJson.toString());
                return null;
            }

            String token = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");

            String url = String.format("https://%1$s/user/api/panel/wizard?lang=%2$s",
                    rserver, globalData.getLanguageTag());
            Map<String, String> headersMap = prepareHeader(token);
            String res = get(null, url, headersMap);
            Trace.w(TAG, ">>getSettings # response:" + res);

            String error = getError(res, null);
            // Checked before parsing, because an error JSON would otherwise be searched for
            // "menus".
            if (!TextUtils.isEmpty(error)) return null;
            if (!TextUtils.isEmpty(res)) {
                JSONObject responseJson = new JSONObject(res);
                if (responseJson.has("menus")) {
                    return responseJson.getJSONArray("menus");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs the wizard PUT capability in the cached session. raw and value are sent as form fields
     * as they are given. The parsed response is returned, and any failure, parsing included, ends
     * in the catch with null.
     */
    public static JSONObject setSettings(String siteID, String raw, String value) {
        Trace.d(TAG, ">>setSettings # siteID: " + siteID + " | raw: " + raw + " | value: " + value);
        String siteIdKey = "="+siteID;

        if(sessions == null) return null;
        if (!sessions.containsKey(siteIdKey)) return null;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return null;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return null;

            String capabilitiesStr = cacheObj.optString("am_capabilities");
            JSONObject capabilitiesJson = new JSONObject(capabilitiesStr);
            if (capabilitiesJson.optString("PUT /user/api/panel/wizard").isEmpty()) {
                Trace.w(TAG, ">>setSettings # capabilitiesJson:" + capabilitiesJson.toString());
                return null;
            }

            String session = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");

            String url = String.format("https://%1$s/user/api/panel/wizard?lang=%2$s",
                    rserver, globalData.getLanguageTag());
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("raw", raw)
                    .appendQueryParameter("value", value);
            String query = builder.build().getEncodedQuery();
            Map<String, String> headersMap = prepareHeader(session);
            String res = put(query, url, headersMap);
            Trace.w(TAG, ">>setSettings # response:" + res);

            String error = getError(res, null);
            if (!TextUtils.isEmpty(error)) return null;

            return new JSONObject(res);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Makes three requests with the cached token. First it reads /users/names to find the
     * installer's number. Then it reads the record at /user/api/panel/user. Last, it posts that
     * record back with the new "pin" and "user" set to the installer number. It needs the users
     * POST capability, and it returns null if any step gets an error or an empty response.
     */
    public static JSONObject updateInstallerPIN(String siteID, String newPIN) {
        Trace.d(TAG, ">>updateInstallerPIN # siteID: " + siteID);
        String siteIdKey = "="+siteID;

        if(sessions == null) return null;
        if (!sessions.containsKey(siteIdKey)) return null;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return null;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return null;

            String capabilitiesStr = cacheObj.optString("am_capabilities");
            JSONObject capabilitiesJson = new JSONObject(capabilitiesStr);
            if (capabilitiesJson.optString("POST /user/api/panel/users").isEmpty()) {
                Trace.w(TAG, ">>updateInstallerPIN # capabilitiesJson:" + capabilitiesJson.toString());
                return null;
            }

            String token = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");
            String url = String.format("https://%1$s/user/api/panel/users/names", rserver);

            Map<String, String> headersMap = prepareHeader(token);
            String response = get(null, url, headersMap);
            Trace.d(TAG, ">>updateInstallerPIN # names response:" + response);

            int installerid = -1;

            String error = getError(response, null);
            if (!TextUtils.isEmpty(error)) return null;

            if (!TextUtils.isEmpty(response)) {
                JSONObject usersjson = new JSONObject(response);
                String key;
                JSONArray ud;
                if (usersjson != null && usersjson.length() > 0) {
                    Iterator<String> keys = usersjson.keys();
                    while (keys.hasNext()){
                        key = keys.next();
                        ud = usersjson.optJSONArray(key);
                        // The installer is the first key whose array starts with "installer", in
                        // any case. For example, {"1":["Master"],"2":["installer"]} gives 2, and
                        // -1 stays when no key matches.
                        if (ud.length() > 0 && ud.optString(0).equalsIgnoreCase("installer")){
                            installerid = Integer.parseInt(key);
                            break;
                        }
                    }
                }
            }
            Trace.d(TAG, ">>updateInstallerPIN # installerid: " + installerid);

            if (installerid == -1) return null;

            url = String.format("https://%1$s/user/api/panel/user", rserver);
            headersMap = prepareHeader(token);
            response = get(null, url, headersMap);
            Trace.d(TAG, ">>updateInstallerPIN # installer data:" + response);
            error = getError(response, null);
            if (!TextUtils.isEmpty(error)) return null;
            if (!TextUtils.isEmpty(response)) {
                JSONObject installerdata = new JSONObject(response);
                    installerdata.put("pin", newPIN);
                    // The old "user" value is removed and replaced, so the posted form names the
                    // installer found above.
                    installerdata.remove("user");
                    installerdata.put("user", installerid);
                    // Every field of the fetched record is sent back, so settings that were not
                    // changed are posted unchanged next to the new PIN.
                    String query = jsonToUrlEncodedForm(installerdata);
                    headersMap = prepareHeader(token);
                    response = post(query, url, headersMap);
                    error = getError(response, null);
                    if (!TextUtils.isEmpty(error)) return null;
                    if (!TextUtils.isEmpty(response)) {
                        return new JSONObject(response);
                    }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject zwComm(String path, JSONObject query_orig){
        return zwComm(path, query_orig, null);
    }

    /**
     * Builds the form body with sess first, then the other fields, and puts rawPrefix in front of
     * everything. For example, {"sess":"S","scan":1} gives "sess=S&scan=1", and with rawPrefix
     * "a=1&" it gives "a=1&sess=S&scan=1". The sess value is not URL-encoded. Any body means POST,
     * and an empty one means GET. The call returns the parsed 200 response, or null otherwise,
     * with 15 s timeouts.
     */
    public static JSONObject zwComm(String path, JSONObject query_orig, String rawPrefix){
        Trace.d(TAG, ">>zwComm # path: " + path + " | query_orig: " + query_orig + " | rawPrefix: " + rawPrefix);
        final URL url;
        HttpURLConnection urlConnection = null;
        try {

            // Z-Wave requests go over plain http to the hub's address on the local network (the
            // zwHubAddress setting), not through the relay.
            String urlStr = String.format("http://%1$s%2$s", globalData.getZwHubAddress(), path);

            // Works on a copy, so removing "sess" leaves the caller's object unchanged.
            JSONObject query = new JSONObject(query_orig.toString());
            query.remove("sess");
            String bodyData = jsonToUrlEncodedForm(query);
            if (query_orig.has("sess")){
                bodyData = String.format("sess=%1$s&%2$s", query_orig.optString("sess"), bodyData);
            }
            if (!TextUtils.isEmpty(rawPrefix)){
                bodyData = rawPrefix + bodyData;
            }
            // With only sess in the query, the other fields encode to "", which leaves "sess=S&".
            // Removing the trailing "&" gives "sess=S".
            if (bodyData.endsWith("&")) {
                bodyData = bodyData.substring(0, bodyData.length()-1);
            }

            url = new URL(urlStr);
            Trace.d(TAG, ">>zwComm # url ["+urlStr+"]");

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod((bodyData != null && bodyData.length() > 0) ? "POST" : "GET");

            urlConnection.setDoInput(true);

            if (bodyData != null && bodyData.length() > 0) {
                Trace.d(TAG, ">>zwComm # bodyData: " + bodyData);
                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
                        "UTF-8"));
                writer.write(bodyData);
                writer.flush();
                writer.close();
                os.close();
            }

            urlConnection.connect();

            int status = urlConnection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                String response = globalData.readStream(urlConnection.getInputStream());
                Trace.d(TAG, ">>zwComm # response:" + response);
                return new JSONObject(response);
            }

        } catch (Exception e){
            e.printStackTrace();
            Trace.e(TAG, ">>zwComm # unexpected error: " + e.getMessage());
        } finally {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e){
                e.printStackTrace();
                Trace.e(TAG, ">>zwComm # unexpected error: " + e);
            }
        }

        return null;
    }

    ///////////////////////////////////Clip records/////////////////////////////////////////////

    public static String parseClipConfigs(String url) {
        Trace.i(TAG, ">>parseClipConfigs# url: "+ url);
        String result = null;
        try {
            Map<String, String> headersMap = prepareHeader();
            headersMap.put("Accept-Language", globalData.getLanguageTag());
            result = get(null, url, headersMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the camera number to the clip endpoint with the cached session. It returns false when
     * there is no session, token or relay server, or when the response is empty or carries an
     * error message.
     */
    public static boolean triggerRecordClip(int camNumber, long siteID){
        Trace.i(TAG, ">>triggerRecordClip# camNumber: "+ camNumber + " | siteID: " + siteID);

        String siteIdKey = "="+siteID;

        if(sessions == null) return false;
        if (!sessions.containsKey(siteIdKey)) return false;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            if (TextUtils.isEmpty(cacheObj.optString("am_session_token"))) return false;
            if (TextUtils.isEmpty(cacheObj.optString("am_relay_server"))) return false;

            String session = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("num", camNumber+"");
            String query = builder.build().getEncodedQuery();
            String url = String.format("https://%1$s/user/api/panel/clip", rserver);
            Map<String, String> headersMap = prepareHeader(session);
            headersMap.put("Accept-Language", globalData.getLanguageTag());
            String res = post(query, url, headersMap);
            String error = getError(res, null);
            if (TextUtils.isEmpty(res) || !TextUtils.isEmpty(error)) {
                Trace.e(TAG, ">>trigger record clip - error: " + error);
                return false;
            }
            Trace.d(TAG, ">>trigger record clip finished: " + res);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    ///////////////////////////Night Vision/////////////////////////////////////////////////

    /**
     * Returns the camera's night mode: 0 for day, 1 for night, 2 for auto, -1 if unknown or on error.
     */
    public static int getNightVision(String mac, String ckey, String cproxy, String siteSID) {
        Trace.d(TAG, "<<getNightVision - mac: " + mac + "; ckey: " + ckey + "; cproxy: " + cproxy +
                "; siteSID: " + siteSID);
        // The query is built with String.format and is not encoded, so mac, ckey and the site id
        // must already be URL-safe. It is added to the address, and get receives a null query. No
        // session header is sent; ckey travels as the webkey instead.
        String url = String.format("https://%1$s/cproxy/1.0/settings/night_mode", cproxy);
        String query = String.format("id=%1$s&MAC=%2$s&webkey=%3$s", siteSID, mac, ckey);
        url = url + "?" + query;
        Map<String, String> headersMap = prepareHeader();
        headersMap.put("Accept-Language", globalData.getLanguageTag());
        String response = get(null, url, headersMap);
        Trace.d(TAG, "<<getNightVision - response: " + response);
        String error = getError(response, null);
        if (TextUtils.isEmpty(response) || !TextUtils.isEmpty(error)) {
            Trace.d(TAG, "<<getNightVision - error: " + error);
            return -1;
        }

        try{
            JSONObject respJson = new JSONObject(response);
            // The mode is matched ignoring case. Any other value, or no "mode" field, falls
            // through to -1.
            if (respJson.has("mode")){
                String mode = respJson.optString("mode");
                if (mode.equalsIgnoreCase("day")){
                    return 0;
                } else if (mode.equalsIgnoreCase("night")){
                    return 1;
                } else if (mode.equalsIgnoreCase("auto")){
                    return 2;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return -1;
    }

    public static boolean setNightVision(String mac, String ckey, String cproxy, String siteSID,
                                         String mode) {
        Trace.d(TAG, "<<setNightVision - mac: " + mac + "; ckey: " + ckey + "; cproxy: " + cproxy +
                "; siteSID: " + siteSID + "; mode: " + mode);
        String url = String.format("https://%1$s/cproxy/1.0/settings/night_mode", cproxy);
        // mode is sent as given, for example "auto". Like the query in getNightVision, it is not
        // encoded, and it goes out as the PUT body.
        String query = String.format("mode=%1$s&id=%2$s&MAC=%3$s&webkey=%4$s", mode, siteSID, mac, ckey);
        Map<String, String> headersMap = prepareHeader();
        headersMap.put("Accept-Language", globalData.getLanguageTag());
        String response = put(query, url, headersMap);
        Trace.d(TAG, "<<setNightVision - response: " + response);
        String error = getError(response, null);
        if (TextUtils.isEmpty(response) || !TextUtils.isEmpty(error)) {
            Trace.d(TAG, "<<setNightVision - error: " + error);
            return false;
        }

        return true;
    }

    /**
     * Switches the camera's two-way audio compression to G.711 mu-law.
     */
    public static boolean setCamToMulaw(String mac, String ckey, String cproxy, String siteSID) {
        String url = String.format("https://%1$s/cproxy/1.0/settings/twowayaudio", cproxy);
        // The compression type is fixed in the query, and only the camera's site id, MAC and
        // webkey vary.
        String query = String.format("audioCompressionType=G.711ulaw&id=%1$s&MAC=%2$s&webkey=%3$s",
                siteSID, mac, ckey);
        Map<String, String> headersMap = prepareHeader();
        headersMap.put("Accept-Language", globalData.getLanguageTag());
        String response = put(query, url, headersMap);
        Trace.d(TAG, "<<setCamToMulaw - response: " + response);
        String error = getError(response, null);
        if (TextUtils.isEmpty(response) || !TextUtils.isEmpty(error)) {
            Trace.d(TAG, "<<setCamToMulaw - error: " + error);
            return false;
        }

        return true;
    }

    /**
     * url is the full address. The result is null for a failed request, an error response, or a
     * body that is not JSON.
     */
    public static JSONObject queryStreamSettings(String url) {
        Map<String, String> headersMap = prepareHeader();
        headersMap.put("Accept-Language", globalData.getLanguageTag());
        String response = get(null, url, headersMap);
        Trace.d(TAG, "##queryStreamSettings - response: " + response);
        String error = getError(response, null);
        if (TextUtils.isEmpty(response) || !TextUtils.isEmpty(error)) {
            Trace.d(TAG, "##queryStreamSettings - error: " + error);
            return null;
        }

        JSONObject dict = null;
        try {
            dict = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dict;
    }

    ///////////////////////////////////Sensors//////////////////////////////////////////////

    /**
     * Sends a request to the relay with the session cached for the site by loginSite, the same
     * way as the camera calls. Returns null without a request when there is no cached session
     * with a token and relay server; otherwise the response, or null on a failed request.
     */
    private static String sessionRequest(String verb, long siteID, String path, Uri.Builder builder) {
        String siteIdKey = "="+siteID;

        if(sessions == null) return null;
        if (!sessions.containsKey(siteIdKey)) return null;
        try {
            JSONObject cacheObj = new JSONObject(sessions.get(siteIdKey));
            String token = cacheObj.optString("am_session_token");
            String rserver = cacheObj.optString("am_relay_server");
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(rserver)) return null;

            String url = String.format("https://%1$s%2$s", rserver, path);
            // A null builder sends no query. For POST and PUT that means no body, and for GET it
            // means no query on the address.
            String query = builder != null ? builder.build().getEncodedQuery() : null;
            String res = request(verb, query, url, prepareHeader(token));
            Trace.d(TAG, ">>" + verb + " " + path + " # response: " + res);
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads an int from the cached login response of the site. Cache keys carry the "am_"
     * prefix; the login response field has the same name without it, e.g. "am_zones_max_slots"
     * reads "zones_max_slots". Gives 0 when there is no session or no such field.
     */
    public int getValueFromRawSession(String key, long siteID) {
        String sessionKey = "="+siteID;
        if (sessions == null || !sessions.containsKey(sessionKey)) return 0;
        try {
            JSONObject raw = new JSONObject(new JSONObject(sessions.get(sessionKey)).optString("am_raw"));
            return raw.optInt(key.startsWith("am_") ? key.substring(3) : key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Names of all sensor slots, {"sensors":["Door","!",...]}, "!" marking a free slot.
     */
    public static String queryNames(long siteID) {
        // Returns the raw response, or null when the site has no usable session or the request
        // fails.
        return sessionRequest("GET", siteID, "/user/api/panel/sensors/names", null);
    }

    /**
     * poll false puts the panel into learn mode; poll true asks for the sensor learned so far,
     * answered as {"ser":"<serial>","dev":"<device type>"}.
     */
    public static String learnSensor(long siteID, boolean poll) {
        return sessionRequest(poll ? "GET" : "POST", siteID, "/user/api/panel/sensors/learn", null);
    }

    /**
     * Fetches the settings of the sensor in slot (1-based), in the fields updateSensorDetails sends.
     */
    public static String getSensorDetails(long siteID, int slot) {
        return sessionRequest("GET", siteID, "/user/api/panel/sensors",
                new Uri.Builder().appendQueryParameter("num", "" + slot));
    }

    /**
     * Writes a sensor's slot, name, serial, device type, zone type, zone options, area group and
     * tamper; the panel answers {} on success.
     */
    public static String updateSensorDetails(long siteID, SensorData data) {
        // Uri.Builder encodes the name and serial. The numeric fields are sent as their decimal
        // text.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("num", "" + data.getNum())
                .appendQueryParameter("name", data.getName())
                .appendQueryParameter("ser", data.getSerial())
                .appendQueryParameter("dev", "" + data.getDeviceType())
                .appendQueryParameter("type", "" + data.getType())
                .appendQueryParameter("opt", "" + data.getOpt())
                .appendQueryParameter("agrp", "" + data.getAgrp())
                .appendQueryParameter("tamper", "" + data.getTamper());
        return sessionRequest("POST", siteID, "/user/api/panel/sensors", builder);
    }

    /**
     * Parses a getSensorDetails response; missing fields keep the SensorData defaults. Null for a
     * response that is not JSON.
     */
    public static SensorData parseSensorDetails(String response) {
        // A missing num, dev, type or opt is read as -1, and a missing agrp or tamper as 1. A
        // missing name or serial becomes "" through optString. A null response or one that is not
        // JSON ends in the catch and gives null.
        try {
            JSONObject json = new JSONObject(response);
            return new SensorData.Builder()
                    .setNum(json.optInt("num", -1))
                    .setName(json.optString("name"))
                    .setSerial(json.optString("ser"))
                    .setDeviceType(json.optInt("dev", -1))
                    .setType(json.optInt("type", -1))
                    .setOpt(json.optInt("opt", -1))
                    .setAgrp(json.optInt("agrp", 1))
                    .setTamper(json.optInt("tamper", 1))
                    .build();
        } catch (Exception e) {
            Trace.e(TAG, ">>parseSensorDetails # invalid response: " + e);
        }
        return null;
    }

    /**
     * Renames the sensor in slot, like renameCamera.
     */
    public static String editSensorName(long siteID, int slot, String name) {
        // Unlike renameCamera, the name is sent at full length and the raw response is returned
        // rather than a boolean.
        return sessionRequest("PUT", siteID, "/user/api/panel/sensors/name", new Uri.Builder()
                .appendQueryParameter("num", "" + slot)
                .appendQueryParameter("name", name));
    }

    ///////////////////////////////////Alarm Abort//////////////////////////////////////////

    /**
     * Aborts the alarm of area (1-based) with the session cached by loginSite. Returns "" on
     * success, otherwise the error message to show.
     */
    public static String abortAlarm(Site site, int area) {
        String res = sessionRequest("POST", site.getId(), "/user/api/panel/abort",
                new Uri.Builder().appendQueryParameter("area", "" + area));
        // A null response, whether from a missing session or a failed request, makes getError
        // return the bad-response text. A response without an error message, such as {}, gives
        // null here, which becomes "".
        String error = getError(res, UltraApp.getAppInstance().getString(R.string.err_bad_response));
        return error == null ? "" : error;
    }
}
