package com.melvodex.ultraconnect.utils;

import android.net.Uri;

/**
 * Client of the notify server (the "notify_server" host from relay.json). Every call is a form
 * POST to https://<server>/notifym/1.0/<action>?lang=<lang> carrying the panel identity (id,
 * webkey, lgname, lgpin), the destination device_id and lang, plus the call's own fields. Each
 * method returns the raw server response (JSON, errors in the usual error shape), or null when
 * the request failed.
 */
public class Notifym {

    private static final String TAG = Notifym.class.getSimpleName();
    private static final String PATH = "/notifym/1.0/";

    private Notifym() {
    }

    /**
     * Registers deviceId for push (token from FCM) or sms ("<number>@sms") notifications; answers
     * id (the destination), events, msg and lang.
     */
    public static String registerNotifyDevice(String server, String id, String webkey, String lgname, String lgpin,
                                              String deviceId, String platform, String appName, String token,
                                              String lang, String environment) {
        return send(server, "register", new Uri.Builder()
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("app", appName)
                .appendQueryParameter("token", token)
                .appendQueryParameter("environment", environment), id, webkey, lgname, lgpin, deviceId, lang);
    }

    public static String deRegisterNotifyDevice(String server, String id, String webkey, String lgname, String lgpin,
                                                String deviceId, String lang) {
        return send(server, "deregister", new Uri.Builder(), id, webkey, lgname, lgpin, deviceId, lang);
    }

    /**
     * Event types the destination gets, as {"Alarm":"true","Arm-Disarm":…,"Power":…,"System":…,"Video":…}.
     */
    public static String queryNotifyEvent(String server, String id, String webkey, String lgname, String lgpin,
                                          String deviceId, String lang) {
        return send(server, "query", new Uri.Builder(), id, webkey, lgname, lgpin, deviceId, lang);
    }

    /**
     * Sets the event types of the destination; events is the JSON object queryNotifyEvent answers.
     */
    public static String updateNotifyEvent(String server, String id, String webkey, String lgname, String lgpin,
                                           String deviceId, String events, String lang) {
        return send(server, "update", new Uri.Builder().appendQueryParameter("events", events),
                id, webkey, lgname, lgpin, deviceId, lang);
    }

    private static String send(String server, String action, Uri.Builder params, String id, String webkey,
                               String lgname, String lgpin, String deviceId, String lang) {
        String[] fields = {"id", id, "webkey", webkey, "lgname", lgname, "lgpin", lgpin, "device_id", deviceId, "lang", lang};
        for (int i = 0; i < fields.length; i += 2) {
            // A null (a site with no stored PIN or no destination yet) is left out; Uri.Builder
            // would send the text "null".
            if (fields[i + 1] != null) params.appendQueryParameter(fields[i], fields[i + 1]);
        }
        String url = (server.startsWith("http") ? server : "https://" + server) + PATH + action + "?lang=" + lang;
        Trace.d(TAG, "notifym " + action + ": " + url);
        return APIManager.post(params.build().getEncodedQuery(), url);
    }
}
