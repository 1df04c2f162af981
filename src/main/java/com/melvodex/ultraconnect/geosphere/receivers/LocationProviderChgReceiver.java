/*
 * Re-registers the app's geofences when location providers change. Only a PROVIDERS_CHANGED
 * broadcast arriving while GeofenceUtils reports location enabled calls
 * GeofenceUtils.registerGeofences with the receiving context; every other broadcast is only
 * traced.
 */
package com.melvodex.ultraconnect.geosphere.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvodex.ultraconnect.geosphere.GeofenceUtils;
import com.melvodex.ultraconnect.utils.Trace;

public class LocationProviderChgReceiver extends BroadcastReceiver {
    private final String TAG = LocationProviderChgReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Trace.d(TAG, "<<<onReceive: intent: " + intent);

        if(intent != null && intent.getAction() != null) {

            boolean isLocationProviderON = false;

            // Provider changes that leave location off register nothing, as do other actions; null
            // intents or actions are skipped above.
            if (intent.getAction().equals(android.location.LocationManager.PROVIDERS_CHANGED_ACTION) && GeofenceUtils.isLocationEnabled(context)) {
                isLocationProviderON = true;
            }

            Trace.d(TAG, "<<<onReceive: isLocationProviderON: " + isLocationProviderON);

            if(isLocationProviderON) {
                Trace.d(TAG, "<<<onReceive: re-register geo fences if location provider toggled ON...");
                GeofenceUtils.registerGeofences(context);
            }
        }

    }
}
