package com.melvodex.ultraconnect.geosphere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.Trace;

import java.util.ArrayList;

/**
 * Re-registers geofences for enabled sites after boot or when location is turned on.
 */
public class BootCompleteReceiver extends BroadcastReceiver
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

    /**
     * Re-arms geofences after a reboot, or when a location provider change leaves location
     * enabled.
     */
    private String TAG = BootCompleteReceiver.class.getSimpleName();
    private Context mContext;
    /**
     * Each broadcast gets its own receiver, so its callbacks use the client this receive built.
     */
    private GoogleApiClient mGoogleApiClient;
    // Keeps the broadcast alive until the geofence work ends; null when onReceive is called directly.
    private PendingResult mPendingResult;
    private int mSitesLeft;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context is kept for onConnected, which runs later and needs database access.
        mContext = context;

        Trace.d(TAG, "****************************BootCompleteReceiver***************************");
        Trace.i(TAG, "Broadcast intent:" + intent);

        // Broadcasts with no action are ignored before any string comparison.
        if(intent == null || intent.getAction() == null)
            return;

        //When the user toggles the location provider to enabled
        boolean isLocationProviderToggledToON = false;
        // A providers-changed broadcast counts only when location ends up enabled; switching
        // location off does nothing.
        if(intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)
                && GeofenceUtils.isLocationEnabled(context)) {
            isLocationProviderToggledToON = true;
        }
        Trace.e(TAG, "isLocationProviderToggledToON: " + isLocationProviderToggledToON);

        //When device is power on
        boolean isDeviceReboot = intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED);

        // Any other action returns here, so no client is built.
        if (!isLocationProviderToggledToON && !isDeviceReboot)
            return;

        //If the action satisfies the condition, create a connection to
        //Google API client to receive callback notifications
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        Trace.d(TAG, "mGoogleApiClient: " + mGoogleApiClient.isConnected() + " || " + mGoogleApiClient.isConnecting());
        // A newly built client is neither connected nor connecting, so this condition is always
        // true here and connect is always called.
        if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()) {
            Trace.i(TAG, "Connecting to Google API client...");
            mPendingResult = goAsync();
            mGoogleApiClient.connect();
        }
    }

    //called when API client is established
    @Override
    public void onConnected(Bundle bundle) {
        Trace.e(TAG, "Re-register geo fence for all enabled sites when device re-booted & location services toggled");
        //getting all enabled site
        Database database = Database.getDatabase(mContext);
        TableSite tableSite = database.openTableSite();
        // Only sites with geo features enabled are re-registered; a null or empty list does
        // nothing.
        ArrayList<Site> sites = tableSite.getGeoFeaturesEnabledSitesList();

        Trace.e(TAG, "List of sites enabled to listen geo transitions: " + (sites != null ? sites.size(): 0));

        if(sites!=null && sites.size()>0) {
            mSitesLeft = sites.size();
            // re-register geo fences for all enabled site
            for (final Site site : sites) {
                //remove and add geo fence to get the current user state of coming to associated site.
                GeofenceUtils.removeGeofences(mGoogleApiClient, site, new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Trace.d(TAG, "["+site.getSiteName()+"]removeGeofences # ResultCallback: status:"+(status!=null? status.isSuccess() : null));
                        //add
                        GeofenceUtils.addGeofences(mGoogleApiClient, site, new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Trace.d(TAG, "["+site.getSiteName()+"]addGeofences # ResultCallback: status:"+(status!=null? status.isSuccess() : null));
                                if (--mSitesLeft == 0)
                                    finishWork();
                            }});
                    }});
            }
        } else {
            finishWork();
        }

        Trace.d(TAG, "****************************BootCompleteReceiver***************************");
    }

    /**
     * A suspended connection is not retried; fences already requested stay as they are.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        finishWork();
    }

    //called when API client is failed to create connection
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection means no fences are re-registered until the next qualifying
        // broadcast.
        Trace.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());
        finishWork();
    }

    // The geofence work has ended: the client is released and the broadcast finished, once.
    private void finishWork() {
        mGoogleApiClient.disconnect();
        if (mPendingResult != null) {
            mPendingResult.finish();
            mPendingResult = null;
        }
    }
}
