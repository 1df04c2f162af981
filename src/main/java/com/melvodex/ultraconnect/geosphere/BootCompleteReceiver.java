package com.melvodex.ultraconnect.geosphere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.melvodex.ultraconnect.utils.Trace;

/**
 * Re-registers geofences for enabled sites after boot or when location is turned on.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    /**
     * Re-arms geofences after a reboot, or when a location provider change leaves location
     * enabled.
     */
    private String TAG = BootCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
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

        // Any other action returns here.
        if (!isLocationProviderToggledToON && !isDeviceReboot)
            return;

        // Re-registers the fences of every site with geo features enabled.
        GeofenceUtils.registerGeofences(context);
    }
}
