package com.melvodex.ultraconnect.geosphere;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Turns the error codes of geofencing events into readable text for the logs.
 */
public class GeofenceErrorMessages {

    private GeofenceErrorMessages() {
    }

    /**
     * @return text for the geofence error code; unknown codes give the status code name
     */
    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now (location turned off or network location disabled)";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "You have provided too many PendingIntents to the addGeofences() call";
            default:
                return "Unknown geofence error: " + CommonStatusCodes.getStatusCodeString(errorCode);
        }
    }
}
