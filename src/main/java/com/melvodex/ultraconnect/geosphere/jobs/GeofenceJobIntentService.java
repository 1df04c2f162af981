/*
 * Handles a geofence transition for one stored site in the background. onHandleWork loads the site
 * by its "siteId" extra and reads the "GeoTransition" extra. When online, it asks the xTun server
 * for a relay server and web key, queries the panel on that relay, and may log the transition as
 * an event and report an area's arm state. Each step builds its own fallback message from the
 * network state and the site's geo actions, and failures end in a user notification rather than an
 * exception. currentExecution is instance state that counts relay retries across the whole chain
 * of one work item.
 */
package com.melvodex.ultraconnect.geosphere.jobs;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.geosphere.GeofenceUtils;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceJobIntentService extends JobIntentService {

    private final static String TAG = GeofenceJobIntentService.class.getSimpleName();

    /**
     * Set to the service itself at the start of each work item; every helper reads strings and
     * network state through it, so helpers must only run after onHandleWork has set it.
     */
    private Context mContext;
    // Max retries of the relay server query
    private int RELAY_MAX_RETRIES = 2;
    /**
     * Counts the relay retries of the work item being handled; reset for each work item.
     */
    private int currentExecution = 0;

    public static void enqueueWork(Context context, Intent work) {
        // The job id 143 must stay the same on every call, since JobIntentService needs one fixed
        // id per service class; the intent reaches onHandleWork unchanged.
        JobIntentService.enqueueWork(context, GeofenceJobIntentService.class, 143, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        mContext = this;
        // Without this reset, a service instance that handles several items would carry the last
        // item's tally and skip retries.
        currentExecution = 0;

        // -1 means "no transition" and stays -1 when the intent, its extras or the "GeoTransition"
        // extra is missing, so nothing further happens; it also means site is never null once
        // geoStatus differs from -1.
        int geoStatus = -1;
        Site site = null;
        if (intent != null && intent.getExtras() != null) {

            if (intent.getExtras().containsKey("siteId")) {

                long siteId = intent.getExtras().getLong("siteId");
                Trace.d(TAG, "<<<siteId to monitor geo fencing:" + siteId);

                site = Database.getDatabase(this).openTableSite().getSiteInformation(siteId);

            }
            // Without a "siteId" extra, or without its row, there is no site to report.
            if (site == null) {
                Trace.e(TAG, "<<<Site is invalid");
                return;
            }
            Trace.d(TAG, "<<<[" + site.getSiteName() + "]GeoActions:" + site.getGeoActions() + " || StatusOnLeaving:" +
                    site.getStatusOnLeaving());

            if (intent.getExtras().containsKey("GeoTransition")) {
                geoStatus = intent.getExtras().getInt("GeoTransition");
            }

            Trace.e(TAG, "<<<[[[" + site.getSiteName() + "]]]savedTransitionState:" + site.getGeoSphereUserState() +
                    " || transitionStateToUpdate:" + geoStatus);

        }

        if (geoStatus != -1) {

            if (GlobalData.getGlobalData().isOnline(mContext)) {

                Trace.d(TAG, "<<<Has network connection : Send Geo events to xTun server");

                // First pass: no area report requested and the event not yet logged; the whole
                // relay, panel and log chain runs inside this call.
                queryRelayServer(site, geoStatus, false, false);

            } else {
                Trace.d(TAG, "<<<No network connection : Unable to send Geo events to xTun server");

                String msg;
                // Geo actions value 1 picks the "log events" wording and any other value the
                // "disarm events" wording; the same choice repeats in each error path below.
                if (site.getGeoActions() == 1) {
                    msg = String.format(mContext.getString(R.string.connection_lost_log_events), site.getSiteName());
                } else {
                    msg = String.format(mContext.getString(R.string.connection_lost_disarm_events), site.getSiteName());
                }

                GeofenceUtils.sendNotification(mContext, site, msg, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Trace.d(TAG, "<<<All work complete...");
    }

    /**
     * Queries the relay server and processes its response.
     * @param site site to query
     * @param geoTransitionState geofencing transaction state
     * @param performAreaArmDisarm True - Report the area arm / disarm status
     *                             False - Do not report the area status
     * @param posteriorRetry True - Geo event has already been logged to the server
     *                       False - Geo event has not been logged yet
     */
    private void queryRelayServer(Site site, int geoTransitionState,
                                  boolean performAreaArmDisarm, boolean posteriorRetry) {

        // The response is passed on whether or not it is an error; processRelayServerResponse may
        // call back here to retry, so the two methods recurse until success or the retry cap.
        String response = getSessionInfo(site);

        Trace.i(TAG, "<<<[" + site.getSiteName() + "]relay response:" + response);
        processRelayServerResponse(response, site, geoTransitionState, performAreaArmDisarm, posteriorRetry);

    }

    /**
     * Queries xTun server to get session information
     * @param site site to query
     * @return Relay server info
     */
    private String getSessionInfo(Site site){
        // Posts the app version, the site's serial number and passcode and the device language tag
        // to the xTun URL held in GlobalData, returning the raw response body.
        String xserverURL = GlobalData.getGlobalData().getxServer_URL();

        String serialNumber = site.getSerialNumber();
        String passCode = site.getPasscode();
        String languageIdentifier = GlobalData.toLanguageTag(mContext);
        return APIManager.post_relay(
                xserverURL,
                GlobalData.getGlobalData().getAppVersionName(), serialNumber, passCode, languageIdentifier);
    }

    /**
     * Processes xTun server query response
     * @param response response from xTun server
     * @param site site to query
     * @param geoTransitionState geofencing transaction state
     * @param performAreaArmDisarm True - Report the area arm / disarm status
     *                             False - Do not report the area status
     * @param posteriorRetry True - Geo event has already been logged to the server
     *                       False - Geo event has not been logged yet
     */
    private void processRelayServerResponse(String response, Site site,
                                                   int geoTransitionState, boolean performAreaArmDisarm,
                                                   boolean posteriorRetry) {

        // The fallback depends on connectivity at this moment: online gives "relay_e:" plus the
        // login-failed text, offline reuses the connection-lost wording chosen by geo actions.
        String errorMsg;
        if(GlobalData.getGlobalData().isOnline(mContext)){
            errorMsg = "relay_e: " + String.format(mContext.getString(R.string.err_login_failed), site.getSiteName());
        } else {
            if (site.getGeoActions() == 1) {
                errorMsg = String.format(mContext.getString(R.string.connection_lost_log_events), site.getSiteName());
            } else {
                errorMsg = String.format(mContext.getString(R.string.connection_lost_disarm_events), site.getSiteName());
            }
        }

        // A non-null result from getError is treated as a failure, with errorMsg supplied as the
        // fallback text.
        String errorStr = APIManager.getError(response, errorMsg);
        if (errorStr != null) {
            Trace.e(TAG, "<<<[" + site.getSiteName() + "]error: " + errorStr);
            // Example: the first two failures raise the counter from 0 to 1 and then to 2, each
            // time querying again; the third failure finds 2 < 2 false and notifies. The counter
            // is not reset for the second pass started from logGeoEventToXtunServer, so retries
            // spent in the first pass are no longer available there.
            if(currentExecution < RELAY_MAX_RETRIES) {
                currentExecution++;
                queryRelayServer(site, geoTransitionState, performAreaArmDisarm, posteriorRetry);
            } else {
                GeofenceUtils.sendNotification(mContext, site, errorStr, true);
            }
            return;
        }

        JSONObject relay;
        try {
            // A body that getError accepted but that is not valid JSON ends the chain with the
            // fallback message.
            relay = new JSONObject(response);
        } catch (JSONException e) {
            Trace.e(TAG, "<<<error: " + mContext.getString(R.string.err_processing_err2));
            GeofenceUtils.sendNotification(mContext, site, errorMsg, true);
            return;
        }

        String server = relay.optString("relay_server");
        String web_key = relay.optString("webkey");
        Trace.d(TAG, "<<<[" + site.getSiteName() + "]Relay server [" + server + "]");

        // Both the relay host and the web key are required; the panel query always starts at area
        // 0, the first area.
        if (!server.equals("") && !web_key.equals(""))
            queryPanelStatus(0, site, server, web_key, geoTransitionState, performAreaArmDisarm, posteriorRetry);
        else {
            Trace.e(TAG, "<<<[" + site.getSiteName() + "]error: " + errorMsg);
            GeofenceUtils.sendNotification(mContext, site, errorMsg, true);
        }
    }

    /**
     * Queries the relay server to get panel status for a specific area.
     * @param areaNumber Area to call
     * @param site Site to query
     * @param server Server to query
     * @param web_key xTun server key
     * @param geoTransitionState geofencing transaction state
     * @param performAreaArmDisarm True - Report the area arm / disarm status
     *                             False - Do not report the area status
     * @param posteriorRetry True - Geo event has already been logged to the server
     *                       False - Geo event has not been logged yet
     */
    private void queryPanelStatus(int areaNumber, Site site, String server, String web_key,
                                         int geoTransitionState, boolean performAreaArmDisarm,
                                         boolean posteriorRetry) {
        // Asks the relay for the panel's state with the site's panel user name and PIN and the web
        // key from the relay reply.
        String status = APIManager.queryPanelStatus(server, site.getSerialNumber(),
                site.getPanelUsername(), site.getPanelPin(), web_key);

        String errorMsg;
        if(GlobalData.getGlobalData().isOnline(mContext)){
            errorMsg = "panel_e: " + String.format(mContext.getString(R.string.err_login_failed), site.getSiteName());
        } else {
            if (site.getGeoActions() == 1) {
                errorMsg = String.format(mContext.getString(R.string.connection_lost_log_events), site.getSiteName());
            } else {
                errorMsg = String.format(mContext.getString(R.string.connection_lost_disarm_events), site.getSiteName());
            }
        }

        // Panel errors are not retried; a 404 code gets the site name prefixed so the notification
        // says which site failed.
        int errorCode = APIManager.getErrorCode(status, 0);
        String error = APIManager.getError(status, errorMsg);
        if(error != null){
            Trace.e(TAG, "<<<[" + site.getSiteName() + "]error: " + error);
            if (errorCode == 404) {
                GeofenceUtils.sendNotification(mContext, site, site.getSiteName() + ": " + error, true);
            } else {
                GeofenceUtils.sendNotification(mContext, site, error, true);
            }
            return;
        }

        try {

            JSONObject obj = new JSONObject(status);

            int userNumber = 0;
            String session = "";

            // user_no and session default to 0 and "" when absent and are used only for logging
            // the geo event.
            if (obj.has("user_no")) {
                userNumber = obj.optInt("user_no");
            }
            if (obj.has("session")) {
                session = obj.optString("session");
            }

            // Only sites with geo actions 1 log transitions; on the second pass posteriorRetry is
            // true, so logging is skipped and the event is not sent twice.
            if (site.getGeoActions() == 1) {
                Trace.e(TAG, "<<<[" + site.getSiteName() +
                        "]savedTransitionState: " + site.getGeoSphereUserState() +
                        "|| transitionStateToUpdate: " + geoTransitionState);

                Trace.e(TAG, "<<<[" + site.getSiteName() + "] isEventUpdated: " + posteriorRetry);
                if (!posteriorRetry) {
                    Trace.e(TAG, "<<<[" + site.getSiteName() + "]>>> Updating Geo event to xTun server...");
                    // For a leave transition (state 2) on a site with status-on-leaving 1, this
                    // call runs the second pass before returning; this first pass then stops at
                    // the guard below because performAreaArmDisarm is still false.
                    logGeoEventToXtunServer(site, server, session, geoTransitionState, userNumber);

                } else {
                    Trace.e(TAG, "<<<[" + site.getSiteName() + "]>>> Geo event is already updated to server...");
                }
            }

            // Sites that don't log events never get a second pass, so area reporting is turned on
            // here directly when status-on-leaving is 1.
            if ((site.getGeoActions() != 1 && site.getStatusOnLeaving() == 1)) {
                performAreaArmDisarm = true;
            }

            // The area report is made only for transition state 2, which is logged as event 153,
            // with status-on-leaving 1 and an "area" field present.
            if (!performAreaArmDisarm ||
                    site.getStatusOnLeaving() != 1 ||
                    geoTransitionState != 2 ||
                    !obj.has("area")) {
                return;
            }

            JSONArray areaArr = obj.getJSONArray("area");
            // With areaNumber 0 this fires only for an empty array; the reported number is
            // 1-based, for example "Area 1 not found".
            if (areaNumber >= areaArr.length()) {
                String err_area_not_found = String.format("Area %1$s not found", (areaNumber + 1));
                errorMsg = "panel_e: " + err_area_not_found;

                GeofenceUtils.sendNotification(mContext, site, errorMsg, true);

                return;
            }

            String msg = parsePanelStatus(areaNumber, site, obj, areaArr);

            // An empty message means no entry matched the area, so the fallback text is sent
            // instead.
            if (!TextUtils.isEmpty(msg)) {
                GeofenceUtils.sendNotification(mContext, site, msg, true);
            } else {
                GeofenceUtils.sendNotification(mContext, site, errorMsg, true);
            }

        } catch (Exception e) {
            // Any JSON or runtime failure in this block ends with the fallback notification
            // instead of ending the job with an exception.
            e.printStackTrace();
            GeofenceUtils.sendNotification(mContext, site, errorMsg, true);
        }
    }

    /**
     * Turns the panel's area data into an armed away, armed stay or disarmed message for
     * areaNumber, with the first element's type deciding the format; it returns "" when nothing
     * matched before an exception or the loop's end.
     */
    private String parsePanelStatus(int areaNumber, Site site, JSONObject obj, JSONArray areaArr) {
        String msg = "";
        try {
            if (areaArr.length() > 0) {
                // optJSONObject returns null for an element that is not an object, which selects
                // the integer and bitmask format below.
                JSONObject areaObj = areaArr.optJSONObject(0);
                if (areaObj != null) {
                    Trace.d(TAG, "<<< \"area\" attribute will be an array of json objects...");
                    if (areaObj.length() > 0) {
                        for (int idx = 0; idx < areaArr.length(); idx++) {
                            areaObj = areaArr.optJSONObject(idx);
                            Trace.d(TAG, "<<<row area: " + areaObj);
                            int areaId = areaObj.optInt("id", -1);

                            // Area ids in the objects are 1-based while areaNumber is 0-based;
                            // away is checked before partial, so an entry with both flags reports
                            // away.
                            if (areaId == areaNumber + 1) {
                                boolean awy = areaObj.optBoolean("awy");
                                boolean par = areaObj.optBoolean("par");
                                if (awy) {
                                    msg = String.format(mContext.getString(R.string.site_armed_away), site.getSiteName());
                                } else if (par) {
                                    msg = String.format(mContext.getString(R.string.site_armed_stay), site.getSiteName());
                                } else {
                                    msg = String.format(mContext.getString(R.string.site_disarmed), site.getSiteName());
                                }
                            }
                        }
                    }
                } else { // area states are read from the hex bitmasks in "areas"
                    Trace.d(TAG, "<<< \"area\" attribute will be an array of integer values...");
                    // Disarmed is the default unless a bit is set, and it is also the result when
                    // the status string is too short to parse, since that exception is caught.
                    msg = String.format(mContext.getString(R.string.site_disarmed), site.getSiteName());
                    JSONArray allareas = obj.optJSONArray("areas");
                    if (allareas != null && allareas.length() > 0) {
                        String bStatus = allareas.optString(0);

                        int awStatus, stStatus;
                        // Characters 4–5 and 6–7 of the first "areas" string are read as two hex
                        // bytes, the stay mask and the away mask; bit areaNumber of each gives
                        // that area's state. Example: "00000300" gives stay 0x03 and away 0x00, so
                        // area 0 reports armed stay.
                        stStatus = Integer.parseInt(bStatus.substring(4, 6), 16);
                        awStatus = Integer.parseInt(bStatus.substring(6, 8), 16);

                        int aw = (awStatus >> areaNumber) % 2;
                        int st = (stStatus >> areaNumber) % 2;

                        if (aw == 1) {
                            msg = String.format(mContext.getString(R.string.site_armed_away), site.getSiteName());
                        }
                        // Checked after away, so when both bits are set the stay message wins.
                        if (st == 1) {
                            msg = String.format(mContext.getString(R.string.site_armed_stay), site.getSiteName());
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    private void logGeoEventToXtunServer(Site site, String server, String session,
                                         int stateToUpdate, int userNumber){

        // Transition state 1 is logged as event 152 and every other state as 153.
        int eventCode = stateToUpdate == 1 ? 152 : 153;

        String response = APIManager.logGeoEvents(server, session,
                eventCode, userNumber);

        String errorMsg;
        if(GlobalData.getGlobalData().isOnline(mContext)){
            errorMsg = "log_e: " + String.format(mContext.getString(R.string.err_login_failed), site.getSiteName());
        } else {
            if (site.getGeoActions() == 1) {
                errorMsg = String.format(mContext.getString(R.string.connection_lost_log_events), site.getSiteName());
            } else {
                errorMsg = String.format(mContext.getString(R.string.connection_lost_disarm_events), site.getSiteName());
            }
        }

        String error = APIManager.getError(response, errorMsg);
        if (error != null) {
            Trace.e(TAG, "<<<[" + site.getSiteName() + "]error: " + error);
            GeofenceUtils.sendNotification(mContext, site, error, true);
            return;
        }

        // Only a leave (state 2) on a site with status-on-leaving 1 continues; the second pass
        // requests the area report and marks the event as already logged, after checking
        // connectivity again.
        if (site.getStatusOnLeaving() == 1 && stateToUpdate == 2) {

            if (GlobalData.getGlobalData().isOnline(mContext)) {

                queryRelayServer(site, stateToUpdate, true, true);

            } else {
                Trace.d(TAG, "<<<No network connection : Unable to send Geo events to xTun server");

                // The disarm wording is used without checking geo actions, which is always 1 on
                // this path because only such sites log events.
                String msg = String.format(mContext.getString(R.string.connection_lost_disarm_events),
                        site.getSiteName());

                GeofenceUtils.sendNotification(mContext, site, msg, true);
            }
        }
    }

}
