/*
 * Reports a geofence transition for one site to that site's panel server and, depending on the
 * site's settings, tells the user the panel's arm state. onHandleIntent loads the site from the
 * "siteId" extra and the transition from "GeoTransition". When the device is online it calls
 * queryRelayServer, which fetches the relay server and webkey and passes them to queryPanelStatus.
 * That method logs the event through logGeoEventToXtunServer when geo actions are on. A successful
 * log on transition 2 runs the chain again with flags that skip the log and show the status.
 * Server errors and unparsable JSON end in a GeofenceUtils notification, not an exception.
 */
package com.melvodex.ultraconnect.geosphere;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceIntentService extends IntentService {
    private static final String TAG = GeofenceIntentService.class.getSimpleName();
    /**
     * Counts retries after the first failed relay call, so with 2 the relay is tried at most three
     * times for one intent.
     */
    private int RELAY_MAX_RETRIES = 2;
    /**
     * Retries made for the intent being handled; reset for each intent.
     */
    private int currentExecution = 0;
    /**
     * Set in onCreate, which the framework runs before any onHandleIntent. It supplies strings,
     * the connectivity check and the notification context.
     */
    private GeofenceIntentService mContext;

    public GeofenceIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Site site = null;
        // The counter is reset here because one service instance can handle several intents in
        // turn.
        currentExecution = 0;
        // -1 means no transition to report. It stays -1 when the "GeoTransition" extra is absent
        // or the intent has no extras, and then nothing is sent, so a null site is never used
        // below.
        int transitionStateToUpdate = -1;
        if (intent != null && intent.getExtras() != null) {
            if(intent.getExtras().containsKey("siteId")) {
                long siteId = intent.getExtras().getLong("siteId");
                Trace.d(TAG, ">>> siteId to monitor geo fencing:" + siteId);
                Database database = Database.getDatabase(this);
                TableSite tableSite = database.openTableSite();
                site = tableSite.getSiteInformation(siteId);
            }
            // Without a "siteId" extra, or without its row, there is no site to report.
            if(site==null) {
                Trace.e(TAG, "Site is invalid");
                return;
            }
            Trace.d(TAG, "["+site.getSiteName()+"]GeoActions:" + site.getGeoActions() + " || StatusOnLeaving:" + site.getStatusOnLeaving());
            if(intent.getExtras().containsKey("GeoTransition")) {
                transitionStateToUpdate = intent.getExtras().getInt("GeoTransition");
            }
            Trace.e(TAG, "[["+"["+site.getSiteName()+"]"+"]]savedTransitionState:" + site.getGeoSphereUserState() + " || transitionStateToUpdate:" + transitionStateToUpdate);
        }

        if(transitionStateToUpdate!=-1) {
            if (GlobalData.getGlobalData().isOnline(mContext)) {
                Trace.d(TAG, "Has network connection : Send Geo events to xTun server");
                queryRelayServer(site, transitionStateToUpdate, false, false);
            } else {
                Trace.d(TAG, "No network connection : Unable to send Geo events to xTun server");
                // The login-failure text gets an "_OFFLINE" suffix to mark that no request was
                // attempted.
                String defErr = String.format(mContext.getString(R.string.err_login_failed), site.getSiteName()) + "_OFFLINE";
                GeofenceUtils.sendNotification(mContext, site, defErr, true);
            }
        }
    }

    private void queryRelayServer(Site site, int transitionStateToUpdate, boolean displayPanelStatus, boolean isEventUpdated) {
        String relayResponse = getSessionInfo(site);
        Trace.i(TAG, "["+site.getSiteName()+"]relay response:" + relayResponse);
        processRelayServerResponse(relayResponse, site, transitionStateToUpdate, displayPanelStatus, isEventUpdated);
    }

    private String getSessionInfo(Site site) {
        String xServer_URL = GlobalData.getGlobalData().getxServer_URL();
        String serialNumber = site.getSerialNumber();
        String passcode = site.getPasscode();
        final String lang = GlobalData.toLanguageTag(mContext);
        return APIManager.post_relay(xServer_URL, GlobalData.getGlobalData().getAppVersionName(),
            serialNumber, passcode, lang);
    }

    private void processRelayServerResponse(String relayResponse, Site site, int transitionStateToUpdate, boolean displayPanelStatus, boolean isEventUpdated) {
        String defErr = String.format(mContext.getString(R.string.err_login_failed), site.getSiteName());
        String error = APIManager.getError(relayResponse, defErr);
        if (error != null) {
            Trace.e(TAG, "["+site.getSiteName()+"]error: " + error);

            // Retries are recursive. Trace with a failing relay: the count goes 0→1 and retries,
            // then 1→2 and retries, then 2 < 2 is false, so the third failure becomes the
            // "relay_e: " notification.
            if(currentExecution < RELAY_MAX_RETRIES) {
                currentExecution++;
                queryRelayServer(site, transitionStateToUpdate, displayPanelStatus, isEventUpdated);
            } else {
                GeofenceUtils.sendNotification(mContext, site, "relay_e: " + error, true);
            }
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(relayResponse);
        } catch (JSONException e) {
            Trace.e(TAG, "error: "+mContext.getString(R.string.err_processing_err2));
            GeofenceUtils.sendNotification(mContext, site, defErr, true);
            return;
        }
        String relayServer = jsonObject.optString("relay_server");
        String webKey = jsonObject.optString("webkey");
        Trace.d(TAG, "["+site.getSiteName()+"]Relay server [" + relayServer + "]");
        // optString returns "" for a missing key, so a response lacking either value is treated as
        // a login failure.
        if (relayServer.equals("") || webKey.equals("")) {
            Trace.e(TAG, "["+site.getSiteName()+"]error: " + defErr);
            GeofenceUtils.sendNotification(mContext, site, defErr, true);
        } else {
            // Area index 0 is passed, so only the first area's bits are read below.
            queryPanelStatus(0, site, relayServer, webKey, transitionStateToUpdate, displayPanelStatus, isEventUpdated);
        }
    }

    private void queryPanelStatus(int areaIndex, Site site, String relayServer, String webKey, int transitionStateToUpdate, boolean displayPanelStatus, boolean isEventUpdated) {
        String response = APIManager.queryPanelStatus(relayServer, site.getSerialNumber(), site.getPanelUsername(), site.getPanelPin(), webKey);
        String defErr = String.format(mContext.getString(R.string.err_login_failed), site.getSiteName());
        // The code defaults to 0 when the response has none. It only changes the notification text
        // for 404.
        int errorCode = APIManager.getErrorCode(response, 0);
        String error = APIManager.getError(response, defErr);
        if (error != null) {
            String responseErr = "panel_e: " + error;
            Trace.e(TAG, "["+site.getSiteName()+"]error: " + error);
            // A 404 reply replaces the "panel_e: " prefix with the site name.
            if(errorCode == 404) {
                responseErr = site.getSiteName() + ": " + error;
            }
            GeofenceUtils.sendNotification(mContext, site, responseErr, true);
        } else {
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson != null) {
                    JSONArray areaJsonArray;
                    int user_no = 0;
                    String session = "";

                    // A missing user_no or session defaults to 0 or "", and these values are
                    // passed as they are to the geo-event log.
                    if (responseJson.has("user_no")) {
                        user_no = responseJson.optInt("user_no");
                    }
                    if (responseJson.has("session")) {
                        session = responseJson.optString("session");
                    }

                    // log the geo event when geo actions are enabled for the site
                    if (site.getGeoActions() == 1) {
                        Trace.e(TAG, "["+site.getSiteName()+"]savedTransitionState: " + site.getGeoSphereUserState() + "|| transitionStateToUpdate: " + transitionStateToUpdate);
                        Trace.e(TAG, "["+site.getSiteName()+"] isEventUpdated: " + isEventUpdated);
                        // isEventUpdated is true only on the second pass started by
                        // logGeoEventToXtunServer, which keeps the event from being logged twice.
                        if(!isEventUpdated) {
                            Trace.e(TAG, "["+site.getSiteName()+"]>>> Updating Geo event to xTun server...");
                            logGeoEventToXtunServer(site, relayServer, session, transitionStateToUpdate, user_no);
                        } else {
                            Trace.e(TAG, "["+site.getSiteName()+"]>>> Geo event is already updated to server...");
                        }
                    }

                    // The ternary binds after &&, so this reads as (geo actions off and
                    // status-on-leaving on) ? true : displayPanelStatus. With geo actions on, the
                    // status is shown only on the second pass.
                    if (site.getGeoActions() != 1 && site.getStatusOnLeaving() == 1 ? true : displayPanelStatus) {
                        // The text starts as "disarmed" and changes only if an armed flag is
                        // found.
                        if (site.getStatusOnLeaving() == 1 && transitionStateToUpdate == 2) {
                            String panelStatus = String.format(mContext.getString(R.string.site_disarmed), site.getSiteName());
                            // A response without "area" sends no notification on this path.
                            if (responseJson.has("area")) {
                                areaJsonArray = responseJson.getJSONArray("area");
                                if (areaJsonArray != null && areaJsonArray.length() > 0) {
                                    JSONObject areaJsonObj = areaJsonArray.optJSONObject(0);
                                    if (areaJsonObj != null) {
                                        if (areaJsonObj.length() > 0) {
                                            // "awy" is tested before "par", so an area with both
                                            // set is reported as armed away. An empty object keeps
                                            // the disarmed text.
                                            if (areaJsonObj.optBoolean("awy")) {
                                                panelStatus = String.format(mContext.getString(R.string.site_armed_away), site.getSiteName());
                                            } else if (areaJsonObj.optBoolean("par")) {
                                                panelStatus = String.format(mContext.getString(R.string.site_armed_stay), site.getSiteName());
                                            } else {
                                                panelStatus = String.format(mContext.getString(R.string.site_disarmed), site.getSiteName());
                                            }
                                        }
                                    } else {
                                        // The "areas" string is read only when the first "area"
                                        // element is not a JSON object.
                                        JSONArray areasJsonArray = responseJson.optJSONArray("areas");
                                        if (areasJsonArray != null && areasJsonArray.length() > 0) {
                                            String areasStr = areasJsonArray.optString(0);
                                            // Characters 4–5 and 6–7 are parsed as decimal bit
                                            // masks, where bit areaIndex set means armed. Example:
                                            // "00000201" gives partial 2 and full 1. With
                                            // areaIndex 0, (1>>0)%2 = 1 selects away, and (2>>0)%2
                                            // = 0 leaves it as away.
                                            int partial = Integer.parseInt(areasStr.substring(4, 6));
                                            int full = Integer.parseInt(areasStr.substring(6, 8));

                                            if (((full >> areaIndex) % 2) == 1) {
                                                panelStatus = String.format(mContext.getString(R.string.site_armed_away), site.getSiteName());
                                            }

                                            // Partial is tested after full, so if both bits are
                                            // set the stay text wins.
                                            if (((partial >> areaIndex) % 2) == 1) {
                                                panelStatus = String.format(mContext.getString(R.string.site_armed_stay), site.getSiteName());
                                            }

                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(panelStatus)) {
                                    GeofenceUtils.sendNotification(mContext, site, panelStatus, true);
                                } else {
                                    GeofenceUtils.sendNotification(mContext, site, defErr, true);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A failed parse or getJSONArray ends in the generic login-failure notification.
                GeofenceUtils.sendNotification(mContext, site, defErr, true);
            }
        }
    }

    //log geo event to xTun wrt to site
    private void logGeoEventToXtunServer(Site site, String relayServer, String session, int transitionStateToUpdate, int user_no) {
        // 152 = entered, 153 = exited
        int event = transitionStateToUpdate == 1 ? 152 : 153;
        // Every transition other than 1 is sent as 153; for example, transition 2 maps to 153.
        String response = APIManager.logGeoEvents(relayServer, session, event, user_no);

        String defErr = String.format(mContext.getString(R.string.err_login_failed), site.getSiteName());
        String error = APIManager.getError(response, defErr);
        if (error != null) {
            Trace.e(TAG, "["+site.getSiteName()+"]error: " + error);
            GeofenceUtils.sendNotification(mContext, site, "log_e: " + error, true);
        } else {
            // After a successful log on transition 2 with status-on-leaving set, the chain
            // restarts with displayPanelStatus and isEventUpdated set to true. The panel status is
            // then fetched again and shown without a second log. currentExecution is not reset, so
            // this pass shares the earlier retry count.
            if(site.getStatusOnLeaving() == 1 && transitionStateToUpdate == 2) {
                if (GlobalData.getGlobalData().isOnline(mContext)) {
                    queryRelayServer(site, transitionStateToUpdate, true, true);
                } else {
                    Trace.d(TAG, "No network connection : Unable to send Geo events to xTun server");
                    String offlineErr = String.format(mContext.getString(R.string.err_login_failed), site.getSiteName()) + "_OFFLINE";
                    GeofenceUtils.sendNotification(mContext, site, offlineErr, true);
                }
            }
        }
    }
}
