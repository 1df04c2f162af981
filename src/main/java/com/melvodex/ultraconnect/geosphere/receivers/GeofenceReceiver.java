/*
 * Handles geofence broadcasts for one monitored site, named by the intent's "siteId" extra, and
 * keeps that site's stored home/away state in step with them. The state is Geofence ENTER or EXIT,
 * or -1 when none is recorded. onReceive loads the site, reads the GeofencingEvent and, for ENTER
 * or EXIT, picks a new state. With no saved state it decides from the fired fence ids; otherwise
 * it checks which inner or outer fence fired plus an accuracy test, then falls back to raw
 * distance. logGeoEvents writes any change to the site table and, for flagged sites, queues
 * GeofenceJobIntentService or posts an offline notification.
 */
package com.melvodex.ultraconnect.geosphere.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateFormat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.geosphere.GeofenceErrorMessages;
import com.melvodex.ultraconnect.geosphere.GeofenceUtils;
import com.melvodex.ultraconnect.geosphere.jobs.GeofenceJobIntentService;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GeofenceReceiver extends BroadcastReceiver {
    private final String TAG = GeofenceReceiver.class.getSimpleName();

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be set before getSiteInfo, which opens the database with this context.
        mContext = context;

        String date = DateFormat.format("hh:mm:ss", new Date()).toString();

        // Null when the intent has no "siteId" extra or no site has that id; then only an event
        // error is traced and nothing else happens.
        Site site = getSiteInfo(intent);

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // On an event error the code and its message are only traced; no site state is read or
        // written.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(mContext,
                    geofencingEvent.getErrorCode());
            Trace.e(TAG, "<<<geofencingEvent.hasError" + errorMessage);
        } else if(site != null) {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // The site centre as a Location, so distanceTo gives metres from the triggering fix to
            // the site; every distance test below uses it.
            Location geoLocation = new Location("site");
            geoLocation.setLatitude(site.getLocationLat());
            geoLocation.setLongitude(site.getLocationLng());

            Trace.i(TAG, "<<<[" + site.getSiteName() + "] details: " + date);
            Location location = geofencingEvent.getTriggeringLocation();
            Trace.i(TAG, "<<<Accu:" + location.getAccuracy() + " Provider:" + location.getProvider() +
                    " Site status:" +  site.getGeoSphereUserState() + " Loc:" + location.getLatitude() + ", " + location.getLongitude() +
                    " Dist2Home:" + location.distanceTo(geoLocation));

            String savedStateLabel, transitionLabel, geofenceTransitionDetails;

            // Any saved value other than ENTER, including -1, prints as "EX"; these labels only
            // feed the trace lines.
            savedStateLabel = site.getGeoSphereUserState() == Geofence.GEOFENCE_TRANSITION_ENTER ? "EN" : "EX";
            transitionLabel = (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "EN" : "EX";
            ArrayList triggeringGeofencesId =  getGeofencesIdsList(triggeringGeofences);
            geofenceTransitionDetails = triggeringGeofencesId.toString();

            Trace.i(TAG, "<<<[" + site.getSiteName() + "] details: " + date + " NS:" + savedStateLabel
                    + " D" + location.distanceTo(geoLocation)
                    + " OS:" + savedStateLabel + " C:" + geofenceTransitionDetails + " A" + location.getAccuracy());
            Trace.i(TAG, "<<<[" + site.getSiteName() + "] details: " + date + " NS:" + transitionLabel
                    + " D" + location.distanceTo(geoLocation)
                    + " OS:" + savedStateLabel + " C:" + geofenceTransitionDetails + " A" + location.getAccuracy());


            // Only ENTER and EXIT go on; any other transition, such as dwell, is traced and leaves
            // the stored state untouched.
            if ((geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                    geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
                Trace.e(TAG, "<<<Geofence transition error: invalid transition type " + (geofenceTransition));
            } else {
                float accuracyThreshold = 100.0f; // minimum radius sample

                // accuracy threshold derived from the distance to the inner/outer fence, never below 100 m
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    // Farther out tolerates more error: a fix 300 m away gives 300 - 150 = 150 m,
                    // while one 200 m away gives 50, which is raised to 100.
                    accuracyThreshold = location.distanceTo(geoLocation) - 150.0f;
                    accuracyThreshold = accuracyThreshold < 100.0 ? 100.0f : accuracyThreshold;

                } else {
                    // Closer in tolerates more error: a fix 100 m away gives 250 - 100 = 150 m,
                    // while one 200 m away gives 50, which is raised to 100.
                    accuracyThreshold = 250.0f - location.distanceTo(geoLocation);
                    accuracyThreshold = accuracyThreshold < 100.0 ? 100.0f : accuracyThreshold;
                }

                float dist = location.distanceTo(geoLocation);

                // transitionStateToUpdate starts as the saved state, so it ends up different only
                // when a branch below accepts a change; -1 means no state has been stored yet.
                int transitionStateToUpdate, savedTransitionState = site.getGeoSphereUserState();
                transitionStateToUpdate = savedTransitionState;

                Trace.e(TAG, "<<<[" + site.getSiteName() + "] geofenceTransition:" + geofenceTransition);
                // With no stored state, the first event sets it straight from the fired fence ids
                // with no accuracy check. The second tier then cannot apply, since the new value
                // no longer equals -1.
                if(savedTransitionState == -1){
                    transitionStateToUpdate = decideGeofenceTransitionInitialState(site, triggeringGeofences, geofenceTransition);
                }else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    ArrayList triggeringGeofencesIdsList = getGeofencesIdsList(triggeringGeofences);

                    Trace.d(TAG, "<<<[" + site.getSiteName() + "][EXIT] triggeringGeofencesIdsList:" + triggeringGeofencesIdsList);

                    if(triggeringGeofencesIdsList != null && triggeringGeofencesIdsList.size() > 0){
                        // An exit counts only when an outer fence of this site fired ("GS_OUT" or
                        // "GS_OUT1" plus the id); leaving just an inner fence keeps the state.
                        if((triggeringGeofencesIdsList.contains("GS_OUT: " + site.getId()) || triggeringGeofencesIdsList.contains("GS_OUT1: " + site.getId()))){

                            // Already away: nothing changes and no notification is sent.
                            if (savedTransitionState != Geofence.GEOFENCE_TRANSITION_EXIT) {
                                // A fix whose error radius exceeds the threshold is reported but
                                // not acted on, so the state stays as saved.
                                if (location.getAccuracy() > accuracyThreshold) {
                                    GeofenceUtils.sendNotification(mContext, site, date + " Dismiss EXIT event due low accuracy.");
                                } else {
                                    GeofenceUtils.sendNotification(mContext, site, date + " Trigger EXIT");

                                    transitionStateToUpdate = Geofence.GEOFENCE_TRANSITION_EXIT;
                                }
                            }
                        }
                    }
                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                    ArrayList triggeringGeofencesIdsList =  getGeofencesIdsList(triggeringGeofences);

                    Trace.d(TAG, "<<<[" + site.getSiteName() + "][ENTER] triggeringGeofencesIdsList:" + triggeringGeofencesIdsList);

                    if(triggeringGeofencesIdsList != null && triggeringGeofencesIdsList.size() > 0){

                        // Mirrors the exit case: only an inner fence of this site ("GS_IN" or
                        // "GS_IN1") can bring the state to home.
                        if((triggeringGeofencesIdsList.contains("GS_IN: " + site.getId()) || triggeringGeofencesIdsList.contains("GS_IN1: " + site.getId()))){
                            if (savedTransitionState != Geofence.GEOFENCE_TRANSITION_ENTER) {
                                if (location.getAccuracy() > accuracyThreshold) {
                                    GeofenceUtils.sendNotification(mContext, site, date + " Dismiss ENTER event due low accuracy.");
                                } else {
                                    GeofenceUtils.sendNotification(mContext, site, date + " Trigger ENTER");
                                    transitionStateToUpdate = Geofence.GEOFENCE_TRANSITION_ENTER;
                                }
                            }
                        }
                    }
                }

                // Second tier: when the fence-id check made no change and the event differs from
                // the saved state, an accurate fix still decides by raw distance, within 150 m for
                // home and at least 250 m for away, regardless of which fence fired.
                if(location.getAccuracy() <= accuracyThreshold && savedTransitionState == transitionStateToUpdate && geofenceTransition != savedTransitionState){
                    // Example: an ENTER from a fence not matched above, with the fix 120 m from
                    // the site and 80 m accuracy. The threshold is 250 - 120 = 130, 80 <= 130 and
                    // 120 <= 150, so the state becomes ENTER.
                    if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER && dist <= 150.0f) {
                        GeofenceUtils.sendNotification(mContext, site, date + " Trigger ENTER. 2nd tier");
                        Trace.e(TAG, "<<<[" + site.getSiteName() + "] " + date + " Trigger ENTER. 2nd tier");
                        transitionStateToUpdate = Geofence.GEOFENCE_TRANSITION_ENTER;
                    }else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && dist >= 250.0f){
                        GeofenceUtils.sendNotification(mContext, site, date + " Trigger EXIT. 2nd tier");
                        Trace.e(TAG, "<<<[" + site.getSiteName() + "] " + date + " Trigger EXIT. 2nd tier");
                        transitionStateToUpdate = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                }

                Trace.e(TAG, "<<<[[[" + site.getSiteName() + "]]]savedTransitionState:" + savedTransitionState + " || transitionStateToUpdate:" + transitionStateToUpdate);

                // Runs for every ENTER or EXIT event; logGeoEvents itself only traces when the
                // state is unchanged.
                logGeoEvents(intent, site, savedTransitionState, transitionStateToUpdate);
            }
        }

    }

    /**
     * Looks the site up in the site table by the "siteId" long extra. Returns null both when the
     * extra is absent and when no site has that id, and depends on mContext already being set.
     */
    private Site getSiteInfo(Intent intent){
        Site site = null;

        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("siteId")){

            long siteId = intent.getExtras().getLong("siteId");
            Trace.e(TAG, "<<<*********************[" + siteId + "]********************");

            TableSite tableSite = Database.getDatabase(mContext).openTableSite();

            site = tableSite.getSiteInformation(siteId);

            if (site == null){
                Trace.e(TAG, "<<<Site is invalid");
                return null;
            }
            Trace.d(TAG, "<<<[" + site.getSiteName() + "]GeoActions:" + site.getGeoActions() + " || StatusOnLeaving:" + site.getStatusOnLeaving());
        }

        return site;
    }

    /**
     * Persists a changed state and forwards it. The site is re-read from the table and only its
     * geo state is replaced before update, so the other stored fields are written back as read.
     */
    private void logGeoEvents(Intent oldIntent, Site site, int savedTransitionState, int transitionStateToUpdate){

        if(savedTransitionState != transitionStateToUpdate){

            Trace.e(TAG, "<<<[" + site.getSiteName() + "]>>> NEW Geo Location State Detected. Start event logging.");

            TableSite tableSite = Database.getDatabase(mContext).openTableSite();

            Site storedSite = tableSite.getSiteInformation(site.getId());

            storedSite.setStatusOnLeaving(storedSite.getStatusOnLeaving());
            storedSite.setGeoActions(storedSite.getGeoActions());
            storedSite.setGeoSphereUserState(transitionStateToUpdate);
            long siteId = storedSite.getId();

            Trace.d(TAG, "<<<Update Local Store: site geo state value: " + transitionStateToUpdate);

            tableSite.update(storedSite);

            // Sites with neither geo actions nor leave status set to 1 get only the local update.
            if(storedSite.getGeoActions() == 1 || storedSite.getStatusOnLeaving() == 1) {

                if (GlobalData.getGlobalData().isOnline(mContext)) {
                    Trace.d(TAG, "<<<Has network connection : start service to update status to xTun server");

                    // The incoming broadcast intent is reused as the work intent, now carrying the
                    // site id and the new state under "siteId" and "GeoTransition".
                    oldIntent.putExtra("siteId", siteId);
                    oldIntent.putExtra("GeoTransition", transitionStateToUpdate);
                    GeofenceJobIntentService.enqueueWork(mContext, oldIntent);
                } else {
                    Trace.d(TAG, "<<<No network connection : Unable to send Geo events to xTun server");

                    String title;
                    // When both flags are set, the geo actions flag decides which offline message
                    // is used.
                    if(storedSite.getGeoActions() == 1){
                        title  = String.format(mContext.getString(R.string.connection_lost_log_events), storedSite.getSiteName());
                    }else{
                        title =  String.format(mContext.getString(R.string.connection_lost_disarm_events), storedSite.getSiteName());
                    }

                    GeofenceUtils.sendNotification(mContext, storedSite, title, true);
                }
            }
        }else{
            Trace.e(TAG, "<<<[" + site.getSiteName() + "]>>> SAME Geo Location State Detected. No event logging.");
        }
    }

    /**
     * Chooses the first state for a site with none saved. It returns EXIT only for an EXIT event
     * whose fired fences include both "GS_IN: " and "GS_OUT: " with the site id. Every other case
     * returns ENTER, including no fired fences and any ENTER event.
     */
    private int decideGeofenceTransitionInitialState(Site site, List<Geofence> geofencesList, int geofenceTransition){
        int status = Geofence.GEOFENCE_TRANSITION_EXIT;
        ArrayList triggeringGeofencesIdsList;

        if(geofencesList != null && geofencesList.size() > 0){
            triggeringGeofencesIdsList = getGeofencesIdsList(geofencesList);

            Trace.d(TAG, "<<<initial state # triggeringGeofencesIdsList:" + triggeringGeofencesIdsList);

            if(triggeringGeofencesIdsList != null && triggeringGeofencesIdsList.size() > 0){

                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER){
                    if (triggeringGeofencesIdsList.contains("GS_IN: " + site.getId())) {
                        triggeringGeofencesIdsList.contains("GS_OUT: " + site.getId());
                    }
                }else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT
                        && triggeringGeofencesIdsList.contains("GS_IN: " + site.getId())
                        && triggeringGeofencesIdsList.contains("GS_OUT: " + site.getId())){
                    return status;
                }
            }
        }

        return Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    /**
     * Collects request ids in the order given. Returns null rather than an empty list for a null
     * or empty input, which is why callers test for null before size.
     */
    private ArrayList<String> getGeofencesIdsList(List<Geofence> triggeringGeofences){
        ArrayList<String> geofenceIdList = null;
        Iterator geofenceIterator;

        if(triggeringGeofences != null && triggeringGeofences.size() > 0) {
            geofenceIdList = new ArrayList<String>();
            geofenceIterator = triggeringGeofences.iterator();

            while (geofenceIterator.hasNext()) {
                Geofence geofence = (Geofence) geofenceIterator.next();
                geofenceIdList.add(geofence.getRequestId());
            }
        }

        return geofenceIdList;
    }
}
