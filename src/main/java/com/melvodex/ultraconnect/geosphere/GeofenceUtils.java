/*
 * Static helpers for registering a site's geofences with Google Play location services, checking
 * whether location is on, and posting notifications. addGeofences and removeGeofences both build
 * their PendingIntent through createGeofencePendingIntent, keyed by site id, so removal reaches
 * the fences that adding registered. getGeofenceList builds six concentric circles around the
 * site; their ids carry the site id, so a broadcast can be matched back to its rings.
 * sendNotification filters a message before passing it on, while displayNotification builds and
 * posts one itself.
 */
package com.melvodex.ultraconnect.geosphere;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.geosphere.jobs.JobSchService;
import com.melvodex.ultraconnect.geosphere.receivers.GeofenceReceiver;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.global.UltraApp;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.NotificationsUtility;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Geofence registration and notification utilities
 */
public class GeofenceUtils
{
    private static String TAG = GeofenceUtils.class.getSimpleName();

    /**
     * On KitKat and later this reads the system location mode. If that setting is missing,
     * locationMode stays 0, which equals LOCATION_MODE_OFF, so the result is false. Older versions
     * count location as on when either the GPS or the network provider is enabled.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        boolean isEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            return isEnabled;
        }else{
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isEnabled;
        }
    }

    /**
     * Re-registers the geofences of every site with location services on, as BootCompleteReceiver
     * does when location is turned on: each site's fences are removed, then added.
     */
    public static void registerGeofences(Context context) {
        new BootCompleteReceiver().onReceive(context, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * JobSchService is scheduled before the connection check, so the job gets scheduled even when
     * registration is skipped.
     */
    public static void addGeofences(GoogleApiClient googleApiClient, Site site, ResultCallback callback)
    {
        // Keeps the job that re-registers fences on location provider changes scheduled.
        JobSchService.schedule(UltraApp.getAppInstance());

        // With no connection the method returns without calling the callback, so the caller gets
        // no result and must retry itself.
        if (!googleApiClient.isConnected()) {
            Trace.e(TAG, "GoogleApiClient no yet connected. Try again.");
            return;
        }

        try {
            // The six rings from getGeofenceList are registered against this site's PendingIntent,
            // and the outcome arrives through the callback.
            LocationServices.GeofencingApi.addGeofences(googleApiClient, getGeofencingRequest(site), createGeofencePendingIntent(site))
                    .setResultCallback(callback);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    public static void removeGeofences(GoogleApiClient googleApiClient, Site site, ResultCallback callback)
    {
        if (!googleApiClient.isConnected()) {
            Trace.e(TAG, "GoogleApiClient no yet connected. Try again.");
            return;
        }

        try {
            // Removal goes by PendingIntent. createGeofencePendingIntent rebuilds it with the same
            // request code, component and action, which is what makes it equal to the one used in
            // addGeofences.
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, createGeofencePendingIntent(site))
                    .setResultCallback(callback);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    /**
     * Create a PendingIntent that triggers the GeofenceReceiver in your
     * app when a geofence transition occurs.
     */
    private static PendingIntent   createGeofencePendingIntent(Site site) {
        // Create an explicit Intent
        Intent intent = new Intent(UltraApp.getAppInstance(), GeofenceReceiver.class);
        // The action and component, together with the request code, decide PendingIntent identity;
        // extras do not. These must stay the same for add and remove to match.
        intent.setAction("com.melvodex.ultraconnect.geosphere.ACTION_RECEIVE_GEOFENCE");
        // This extra is how the broadcast finds its site record.
        intent.putExtra("siteId", site.getId());
        Trace.d(TAG, "[" + site.getSiteName() + "]PendingIntent: requestCode:" + (int)site.getId());
            // The request code is the site id narrowed to int, so each site has its own
            // PendingIntent as long as ids differ in their low 32 bits. FLAG_UPDATE_CURRENT keeps
            // an existing one and replaces its extras.
            return PendingIntent.getBroadcast(
                    UltraApp.getAppInstance(),
                    (int)site.getId(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static GeofencingRequest getGeofencingRequest(Site site) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With both initial triggers, each ring reports ENTER or EXIT as soon as it is added,
        // depending on whether the device is inside it. A newly registered site therefore gets an
        // event from which its first state can be set.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(getGeofenceList(site));
        return builder.build();
    }

    /**
     * Builds six concentric circular fences around the site centre, with radii of 150, 250, 110,
     * 1000, 185 and 220 metres. Each id is a prefix followed by the site id, the form the receiver
     * matches with contains. Every ring never expires, reports both transitions and asks for
     * one-second responsiveness.
     */
    public static ArrayList<Geofence> getGeofenceList(Site site)
    {
        ArrayList<Geofence> geofenceList = new ArrayList<>();

        //GEOFENCE L1
        geofenceList.add(new Geofence.Builder()
                .setRequestId("GS_IN: " + site.getId())
                .setCircularRegion(site.getLocationLat(), site.getLocationLng(), 150.0f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(1*1000)
                .build()
        );

        //GEOFENCE L2
        geofenceList.add(new Geofence.Builder()
                .setRequestId("GS_OUT: " + site.getId())
                .setCircularRegion(site.getLocationLat(), site.getLocationLng(), 250.0f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(1*1000)
                .build()
        );

        //GEOFENCE L1-Lite
        geofenceList.add(new Geofence.Builder()
                .setRequestId("GS_IN1: " + site.getId())
                .setCircularRegion(site.getLocationLat(), site.getLocationLng(), 110.0f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(1*1000)
                .build()
        );

        //GEOFENCE L2-Lite
        geofenceList.add(new Geofence.Builder()
                .setRequestId("GS_OUT1: " + site.getId())
                .setCircularRegion(site.getLocationLat(), site.getLocationLng(), 1000.0f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(1*1000)
                .build()
        );

        //MID GEOFENCE L1
        geofenceList.add(new Geofence.Builder()
                .setRequestId("GS_MID1: " + site.getId())
                .setCircularRegion(site.getLocationLat(), site.getLocationLng(),185.0f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(1*1000)
                .build()
        );

        // This is the 220 m middle ring; together with the 185 m ring it lies between GS_IN at 150
        // m and GS_OUT at 250 m.
        geofenceList.add(new Geofence.Builder()
                .setRequestId("GS_MID2: " + site.getId())
                .setCircularRegion(site.getLocationLat(), site.getLocationLng(),220.0f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setNotificationResponsiveness(1*1000)
                .build()
        );

        return geofenceList;
    }

    private static void logSecurityException(SecurityException securityException) {
        Trace.e(TAG, "Invalid location permission. " + "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }


    /**
     * Posts a notification in the notification bar.
     * If the user clicks the notification, control goes to the WebAppWebViewActivity.
     */
    public static void sendNotification(Context context, Site site, String notificationDetails)
    {
        // Without forcing, the message is shown only when a server is selected.
        sendNotification(context, site, notificationDetails, false);
    }
    public static void sendNotification(Context context, Site site, String notificationDetails, boolean forceNotice)
    {
        // An empty message is dropped. Any other message is shown only if forced or if the
        // selected server index is non-zero.
        if (! TextUtils.isEmpty(notificationDetails)
                && (forceNotice
                    || GlobalData.getGlobalData().getxServer_selected() != 0)) {
            // The final true marks it as a geo notification.
            NotificationsUtility.getInstance().displayNotification(context, site.getId(), notificationDetails, true);
        }
    }

    /**
     * Builds and posts one notification that opens WebAppWebViewActivity for the site when tapped.
     */
    public static void displayNotification(Context context, long siteId, String notificationDetails, boolean geoNotification)
    {
        Intent notificationIntent = new Intent(context, WebAppWebViewActivity.class);
        notificationIntent.putExtra("id", siteId);
        notificationIntent.putExtra("notificationEvents", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification posted here shares one
        // PendingIntent, whose extras hold the latest siteId. Tapping an older notification
        // therefore opens the most recent site.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Falls back from the notification sound to the alarm and then to the ringtone when no
        // default is set; the result can still be null.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (soundUri == null)
        {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null)
            {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(soundUri);
        // The pattern alternates wait and vibrate times in milliseconds, starting with a 500 ms
        // wait. This gives four 500 ms pulses.
        notificationBuilder.setVibrate(new long[]{500, 500, 500, 500,500, 500, 500, 500,500});
        // The LED blinks blue, 3000 ms on and 3000 ms off.
        notificationBuilder.setLights(Color.BLUE, 3000, 3000);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        // From Jelly Bean on, the text is shown both collapsed and expanded through BigTextStyle.
        // Older versions use the custom layout below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.bigText(notificationDetails);
            notificationBuilder.setStyle(bts);
            notificationBuilder.setContentText(notificationDetails);
        }
        else
        {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
            contentView.setImageViewResource(R.id.notification_icon, R.drawable.x_connect);
            // Geo notifications get the app name in bold above the text. The text is parsed as
            // HTML, so any markup characters in it are interpreted.
            notificationDetails = (geoNotification
                                    ? "<b>" + context.getString(R.string.app_name)+"</b><br>" + notificationDetails
                                    : notificationDetails);
            contentView.setTextViewText(R.id.notification_text, Html.fromHtml(notificationDetails));

            notificationBuilder.setContent(contentView);
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id from 1000 to 9998, so a new notification normally does not replace an
        // earlier one; two equal draws would.
        int notifyId = 1000+new Random().nextInt(8999);
        notificationManager.notify(notifyId, notificationBuilder.build());
        Trace.d(TAG, "*********************" + "siteId: [" + siteId +"] | sendNotification: id [" + notifyId +"]");
    }
}
