/*
 * Turns a geofence broadcast for one site into a saved inside or outside state for that site. The
 * site is loaded by the siteId extra before the GeofencingEvent is read. An event without that
 * extra, or with an error, stops there. The new state is chosen in two tiers. The first tier
 * checks which rings fired and whether the fix accuracy clears a distance-based threshold. The
 * second tier is a plain distance check. Only a change from the stored state is written to the
 * site table and notified; when the site's flags ask for it and the device is online, it is also
 * handed to GeofenceJobIntentService.
 */
package com.melvodex.ultraconnect.geosphere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateFormat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.geosphere.jobs.GeofenceJobIntentService;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceReceiver extends BroadcastReceiver
{
    /**
     * Set from the context of each onReceive call and used by the later steps of that call,
     * including the database lookups and notifications.
     */
    private Context mContext;
    private final String TAG = GeofenceReceiver.class.getSimpleName();
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        mContext = context;
        // Wall-clock time of the event in 12-hour hh:mm:ss form, used only as a prefix in log
        // lines and notification texts.
        String strEventTime = DateFormat.format("hh:mm:ss", new Date()).toString();
        Site site = null;
        if (intent != null)
        {
            if (intent.getExtras() != null
                && intent.getExtras().containsKey("siteId"))
            {
                // The id is read as a long, the type GeofenceUtils puts into its PendingIntent
                // extra. If the lookup gives null, the call ends here, before the event is parsed.
                long siteId = intent.getExtras().getLong("siteId");

                Trace.e(TAG, "*********************["+siteId+"]********************");
                Database db = Database.getDatabase(mContext);
                TableSite tableSite = db.openTableSite();
                site = tableSite.getSiteInformation(siteId);

                if (site != null)
                {
                    Trace.d(TAG, "["+ site.getSiteName() +"]GeoActions:" + site.getGeoActions() + " || StatusOnLeaving:" + site.getStatusOnLeaving());
                }
                else
                {
                    Trace.e(TAG, "Site is invalid");
                    return;
                }

            }
        }


        // This is also reached when the intent had no siteId extra. In that case site is null, so
        // after the error check the method does nothing more.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError())
        {
            // The error code is turned into text for the log only. No state is changed for an
            // errored event.
            String errorMessage = GeofenceErrorMessages.getErrorString(mContext, geofencingEvent.getErrorCode());
            Trace.e(TAG, "geofencingEvent.hasError"+errorMessage);
            return;
        }

        // site is non-null only when the siteId extra was present and the site table returned a
        // record for it.
        if (site != null)
        {
            // Get the transition type
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            {
                // All fences that fired together in this event; the rule checks below look for
                // ring ids in this list.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // Built from the site's stored coordinates, so distanceTo gives the device's
                // distance from the site centre in metres.
                Location siteLocation = new Location("site");
                siteLocation.setLatitude(site.getLocationLat());
                siteLocation.setLongitude(site.getLocationLng());

                Trace.i(TAG, "[" + site.getSiteName() + "] details: " + strEventTime);
                Location location = geofencingEvent.getTriggeringLocation();
                Trace.i(TAG, "Accu:" + location.getAccuracy() + " Provider:" + location.getProvider() +
                        " Site status:" + site.getGeoSphereUserState() + " Loc:" + location.getLatitude()+ ", "+ location.getLongitude()+
                         " Dist2Home:" + location.distanceTo(siteLocation));
                // This computes the old state; the line after it computes the new one. Both log
                // lines print savedStateLabel as OS, and only the second prints the new state as NS.
                String savedStateLabel = site.getGeoSphereUserState() == Geofence.GEOFENCE_TRANSITION_ENTER? "EN" : "EX";
                String transitionLabel = geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER? "EN" : "EX";
                // The ids of the fired fences, printed through ArrayList.toString. It shows null
                // when the event carried no fence list.
                String geofenceTransitionDetails = getGeofencesIdsList(triggeringGeofences).toString();
                Trace.i(TAG, "[" + site.getSiteName() + "] details: " + strEventTime + " NS:"+savedStateLabel+" D"+ location.distanceTo(siteLocation) +" OS:"+ savedStateLabel + " C:"+geofenceTransitionDetails+" A" + location.getAccuracy());
                Trace.i(TAG, "[" + site.getSiteName() + "] details: " + strEventTime + " NS:"+transitionLabel+" D"+ location.distanceTo(siteLocation) +" OS:"+ savedStateLabel + " C:"+geofenceTransitionDetails+" A" + location.getAccuracy());


                // Test that the reported transition was of interest.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                {

                    // accuThreshold is the largest fix accuracy, in metres, that an event may have
                    // and still be accepted. It grows the more clearly the fix lies on the side
                    // the event reports.
                    float accuThreshold = 0.0f;
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                    {
                        //accuracy
                        accuThreshold = location.distanceTo(siteLocation) - 150;
                        // For EXIT the threshold is the distance minus 150, never below 100.
                        // Example: at 400 m it is 250; at 220 m it is 70, which is raised to 100.
                        if (accuThreshold < 100)
                        {
                            accuThreshold = 100.0f;
                        }
                    }

                    else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                    {
                        //accuracy
                        accuThreshold = 250-location.distanceTo(siteLocation);
                        // For ENTER the threshold is 250 minus the distance, with the same floor
                        // of 100. Example: at 50 m it is 200; at 180 m it is 70, which is raised
                        // to 100.
                        if (accuThreshold < 100)
                        {
                            accuThreshold = 100.0f;
                        }
                    }


                    // Measured once here and reused by the second-tier distance checks.
                    float distance = location.distanceTo(siteLocation);
                    // A value of -1 is treated as no saved state for this site.
                    int savedTransitionState = site.getGeoSphereUserState();
                    // Starts equal to the saved state, so the comparison near the end can tell
                    // whether any rule below changed it.
                    int transitionStateToUpdate = savedTransitionState;

                    Trace.e(TAG, "["+ site.getSiteName() +"] geofenceTransition:"+geofenceTransition);
                    {
                        // With no saved state the accuracy threshold is not consulted, and the
                        // first state comes from the fence ids alone.
                        if (savedTransitionState == -1)
                        {
                            // No state saved yet: derive the initial state from the triggering geofences
                            transitionStateToUpdate = decideGeofenceTransitionInitialState(site, triggeringGeofences, geofenceTransition);
                        }
                        else
                        {
                            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                            {
                                ArrayList<String> triggeringGeofencesIdsList = getGeofencesIdsList(triggeringGeofences);
                                Trace.d(TAG, "["+ site.getSiteName() +"][EXIT] triggeringGeofencesIdsList:"+triggeringGeofencesIdsList);

                                // An EXIT counts in this tier only if an outer ring fired: GS_OUT
                                // (250 m) or GS_OUT1 (1000 m). Leaving only an inner or middle
                                // ring falls through to the second tier.
                                if (triggeringGeofencesIdsList != null
                                        && triggeringGeofencesIdsList.size() > 0
                                        && (triggeringGeofencesIdsList.contains("GS_OUT: " + site.getId()) || triggeringGeofencesIdsList.contains("GS_OUT1: " + site.getId())))
                                {

                                    // An EXIT while the saved state is already EXIT changes
                                    // nothing and sends no notification.
                                    if (savedTransitionState != Geofence.GEOFENCE_TRANSITION_EXIT)
                                    {
                                        // A fix less precise than the threshold is dismissed but
                                        // still reported to the user. Example: at 300 m the
                                        // threshold is 150, so an accuracy of 180 is dismissed and
                                        // 120 is accepted.
                                        if (location.getAccuracy() > accuThreshold)
                                        {
                                            GeofenceUtils.sendNotification(mContext, site, strEventTime + " Dismiss EXIT event due low accuracy.");
                                        }
                                        else
                                        {
                                            transitionStateToUpdate = geofenceTransition;
                                            GeofenceUtils.sendNotification(mContext, site, strEventTime + " Trigger EXIT");
                                        }
                                    }
                                }
                            }
                            else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                            {
                                ArrayList<String> triggeringGeofencesIdsList = getGeofencesIdsList(triggeringGeofences);

                                Trace.d(TAG, "["+ site.getSiteName() +"][ENTER] triggeringGeofencesIdsList:"+triggeringGeofencesIdsList);

                                // An ENTER counts here only if an inner ring fired: GS_IN (150 m)
                                // or GS_IN1 (110 m). Entering only GS_OUT or a middle ring falls
                                // through to the second tier.
                                if (triggeringGeofencesIdsList != null
                                        && triggeringGeofencesIdsList.size() > 0
                                        && (triggeringGeofencesIdsList.contains("GS_IN: " + site.getId()) || triggeringGeofencesIdsList.contains("GS_IN1: " + site.getId())))
                                {
                                    // Repeated ENTER events while the saved state is already ENTER
                                    // are ignored without a notification.
                                    if (savedTransitionState != Geofence.GEOFENCE_TRANSITION_ENTER)
                                    {
                                        if (location.getAccuracy() > accuThreshold)
                                        {
                                            GeofenceUtils.sendNotification(mContext, site, strEventTime + " Dismiss ENTER event due low accuracy.");
                                        }
                                        else
                                        {
                                            transitionStateToUpdate = geofenceTransition;
                                            GeofenceUtils.sendNotification(mContext, site, strEventTime + " Trigger ENTER");
                                        }
                                    }
                                }
                            }
                        }

                        // This second tier runs when the ring rules changed nothing, the event differs
                        // from the saved state and the fix is accurate enough. The transition is then
                        // accepted on distance alone: within 150 m for ENTER, or at least 250 m for
                        // EXIT. These match the GS_IN and GS_OUT radii.
                        if (location.getAccuracy() <= accuThreshold)
                        {
                            // Example: the saved state is EXIT, and an ENTER fires for GS_OUT
                            // only, at 120 m with accuracy 90. The ring rule skips it. The
                            // threshold is 250 minus 120, which is 130, so 90 passes, and since
                            // 120 is at most 150, ENTER is set here.
                            if (transitionStateToUpdate == savedTransitionState && geofenceTransition != savedTransitionState)
                            {
                                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER && distance <= 150)
                                {
                                    transitionStateToUpdate = Geofence.GEOFENCE_TRANSITION_ENTER;
                                    GeofenceUtils.sendNotification(mContext, site, strEventTime + " Trigger ENTER. 2nd tier");
                                    Trace.e(TAG, "[" + site.getSiteName() + "] " + strEventTime + " Trigger ENTER. 2nd tier");
                                }
                                else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && distance >= 250)
                                {
                                    // Example: the saved state is ENTER, and an EXIT fires from
                                    // GS_IN only, at 260 m with accuracy 100. The threshold is 260
                                    // minus 150, which is 110, so the fix passes, and since 260 is
                                    // at least 250, EXIT is set.
                                    transitionStateToUpdate = Geofence.GEOFENCE_TRANSITION_EXIT;
                                    GeofenceUtils.sendNotification(mContext, site, strEventTime + " Trigger EXIT. 2nd tier");
                                    Trace.e(TAG, "[" + site.getSiteName() + "] " + strEventTime + " Trigger EXIT. 2nd tier");
                                }
                            }
                        }
                        Trace.e(TAG, "["+ "[["+site.getSiteName() +"]]]savedTransitionState:" + savedTransitionState + " || " + "transitionStateToUpdate:" + transitionStateToUpdate);
                        // Only a real change is written and synced, so repeated events on the same
                        // side leave the database and the server alone.
                        if (savedTransitionState != transitionStateToUpdate)
                        {

                            Trace.e(TAG, "[" + site.getSiteName() +"]"+">>> NEW Geo Location State Detected. Start event logging.");

                            //Save the new state to local storage
                            Database db = Database.getDatabase(mContext);
                            // The site is read again by id, so the update writes the stored record
                            // with only its geo state replaced.
                            TableSite tableSite = db.openTableSite();
                            site = tableSite.getSiteInformation(site.getId());
                            site.setStatusOnLeaving(site.getStatusOnLeaving());
                            site.setGeoActions(site.getGeoActions());
                            site.setGeoSphereUserState(transitionStateToUpdate);
                            Trace.d(TAG, "Update Local Store: site geo state value: " + transitionStateToUpdate);
                            tableSite.update(site);
                            // Server sync happens only when one of these two site flags is 1;
                            // otherwise the change stays local.
                            if (site.getGeoActions() == 1 || site.getStatusOnLeaving() == 1)
                            {
                                if (GlobalData.getGlobalData().isOnline(mContext))
                                {
                                    Trace.d(TAG, "Has network connection : start service to update status to xTun server");
                                    Intent serviceIntent = new Intent(mContext, GeofenceJobIntentService.class);
                                    serviceIntent.putExtra("siteId", site.getId());
                                    serviceIntent.putExtra("GeoTransition", transitionStateToUpdate);
                                    // The job gets the site id and the new state under the extras
                                    // siteId and GeoTransition.
                                    GeofenceJobIntentService.enqueueWork(mContext, serviceIntent);
                                }
                                else {
                                    Trace.d(TAG, "No network connection : Unable to send Geo events to xTun server");
                                    // The text is the login-failure string filled with the site
                                    // name, plus _OFFLINE. forceNotice true shows it even when no
                                    // server is selected.
                                    String defErr = String.format(mContext.getString(R.string.err_login_failed), site.getSiteName())+"_OFFLINE";
                                    GeofenceUtils.sendNotification(mContext, site, defErr, true);
                                }
                            }
                        }
                        else
                        {
                            Trace.e(TAG, "[" + site.getSiteName() +"]"+">>> SAME Geo Location State Detected. No event logging.");
                        }
                    }
                }
                else {
                    // Log the error.
                    Trace.e(TAG, "Geofence transition error: invalid transition type " + geofenceTransition);
                }
            }
        }

    }

    /**
     * Returns the state to store when the site has none. It starts at ENTER and becomes EXIT only
     * for an EXIT event in which both GS_IN and GS_OUT fired. Every other case, including an empty
     * fence list, yields ENTER. The do-while(false) lets each check break straight to the return.
     */
    private int decideGeofenceTransitionInitialState(Site site,  List<Geofence> triggeringGeofences, int geofenceTransition)
    {

        int initialState = Geofence.GEOFENCE_TRANSITION_ENTER;

        do
        {
            if (triggeringGeofences == null || triggeringGeofences.size() <= 0)
            {
                break;
            }

            ArrayList<String> triggeringGeofencesIdsList = getGeofencesIdsList(triggeringGeofences);
            Trace.d(TAG, "intial state # triggeringGeofencesIdsList:"+triggeringGeofencesIdsList);

            if (triggeringGeofencesIdsList == null || triggeringGeofencesIdsList.size() <= 0)
            {
                break;
            }

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            {
                if (triggeringGeofencesIdsList.contains("GS_IN: " + site.getId())
                        && triggeringGeofencesIdsList.contains("GS_OUT: " + site.getId()))
                {
                    initialState = Geofence.GEOFENCE_TRANSITION_ENTER;
                }
            }
            else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                if (triggeringGeofencesIdsList.contains("GS_IN: " + site.getId())
                        && triggeringGeofencesIdsList.contains("GS_OUT: " + site.getId()))
                {
                    initialState = Geofence.GEOFENCE_TRANSITION_EXIT;
                }
            }
        }while(false);

        return initialState;
    }

    /**
     * Maps fired fences to their request ids, keeping their order. It returns null, not an empty
     * list, for a null or empty input, which is why callers test for null before calling contains.
     */
    private ArrayList<String> getGeofencesIdsList(List<Geofence> triggeringGeofences)
    {
        ArrayList<String> triggeringGeofencesIdsList = null;
        if (triggeringGeofences != null && triggeringGeofences.size() > 0)
        {
            triggeringGeofencesIdsList = new ArrayList<>();
            for (Geofence geofence : triggeringGeofences)
            {
                triggeringGeofencesIdsList.add(geofence.getRequestId());
            }
        }
        return triggeringGeofencesIdsList;
    }
}
