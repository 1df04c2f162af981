/*
 * Builds and posts high-priority push notifications. Each displayNotification overload funnels
 * into the six-argument one, which works in four steps. It draws a random notification id, builds
 * the tap PendingIntent from the optional JSON metadata and resolves a sound from the server's
 * sound name. On Android O and later it also creates a channel chosen from that same sound name,
 * then posts. getChannelID and getChannelName classify the sound name identically, so each channel
 * ID is always paired with its matching name.
 */
package com.melvodex.ultraconnect.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.melvodex.ultraconnect.activities.SiteListActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultrasyncplus.R;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsUtility {

    /**
     * Created lazily by getInstance(). No per-notification state is kept, so one shared instance
     * serves every caller.
     */
    private static NotificationsUtility instance;
    private final String TAG = NotificationsUtility.class.getSimpleName();
    /**
     * Vibration timings in milliseconds for the channel: wait 0, vibrate 1000, pause 500, vibrate
     * 1000.
     */
    private final long[] vibratePattern = new long[] { 0, 1000, 500, 1000 }; //(off, on, off, on)

    private NotificationsUtility() {
    }

    public static NotificationsUtility getInstance() {
        if (instance == null) {
            instance = new NotificationsUtility();
        }
        return instance;
    }

    /**
     * Passes no sound name and no metadata. The notification therefore lands on
     * fcm_default_channel with the system default sound, and a tap opens WebAppWebViewActivity.
     */
    public void displayNotification(Context context, long id, String message, boolean displayUhtAppName) {
        displayNotification(context, null, id, message, displayUhtAppName, null);
    }

    /**
     * Passes no metadata, so a tap always opens WebAppWebViewActivity. The sound name still picks
     * the channel and the sound.
     */
    public void displayNotification(Context context, String soundFromServerPayload, long id, String message, boolean displayUhtAppName) {
        displayNotification(context, soundFromServerPayload, id, message, displayUhtAppName, null);
    }

    public void displayNotification(Context context, String soundFromServerPayload, long id, String message,
                                    boolean displayUhtAppName, String metadataString) {

        Random generator = new Random();
        int n = 8999;
        // nextInt(8999) returns 0 to 8998. Adding 1000 gives ids from 1000 to 9998.
        n = generator.nextInt(n);
        n = 1000 + n;
        // The notification id is also the request code, so each notification keeps its own extras.
        PendingIntent pIntent = getNotifyPendingIntent(context, n, id, message, metadataString);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundURI = getSoundUri(context, soundFromServerPayload);

        // This channel ID must match the one given to the NotificationChannel below. Otherwise, on
        // Android O and later, the notification would target a channel that was never created.
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context,
                getChannelID(soundFromServerPayload));

        // On Android O and later the channel, not the builder, governs sound, lights and
        // vibration. Android keeps those settings from the first creation of a given channel ID
        // and ignores later changes to them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(getChannelID(soundFromServerPayload),
                    getChannelName(context, soundFromServerPayload), NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(vibratePattern);
            // On a secure lock screen the notification shows, but its content stays hidden.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setShowBadge(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // The sound comes from getSoundUri, which may be null if the device has no default
            // notification, alarm or ringtone URI.
            mChannel.setSound(soundURI, audioAttributes);
            if (mNotificationManager != null) {
                mNotifyBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        //Remove Contextual actions template from Notification for Android Q
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mNotifyBuilder.setAllowSystemGeneratedContextualActions(false);
        }
        mNotifyBuilder.setSmallIcon(R.drawable.ic_notification);
        // The title is always the app name. The message goes into the body via
        // setNotificationContent.
        mNotifyBuilder.setContentTitle(context.getString(R.string.app_name));
        mNotifyBuilder.setAutoCancel(true);
        // This is a plain substring test on the raw metadata, so a key or value anywhere in it
        // counts. For example, {"fcm":1} makes the notification ongoing, meaning the user cannot
        // swipe it away; setAutoCancel still removes it when tapped.
        if (!TextUtils.isEmpty(metadataString) && (metadataString.contains("fcm")
                || metadataString.contains("re-enable"))) {
            mNotifyBuilder.setOngoing(true);
        }
        // These builder-level sound, light, priority and vibration settings take effect only below
        // Android O. On newer versions the channel's settings apply instead.
        mNotifyBuilder.setSound(soundURI);
        // LED blinks blue, 1000 ms on and 1000 ms off.
        mNotifyBuilder.setLights(Color.BLUE, 1000, 1000);
        mNotifyBuilder.setContentIntent(pIntent);
        mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
        mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        setNotificationContent(context, mNotifyBuilder, message, displayUhtAppName);

        if (mNotificationManager != null) {
            // Posting with a fresh id each time means earlier notifications stay visible, unless
            // two calls draw the same number.
            mNotificationManager.notify(n, mNotifyBuilder.build());
        }
        Trace.d(TAG, ">>siteId: [" + id + "] | sendNotification: id [" + n + "]");
    }

    /**
     * Starts from a system default, falling back from notification to alarm to ringtone. A
     * non-empty sound name overrides it, compared after lower-casing and trimming. For example, "
     * SOUND1" becomes "sound1" and selects R.raw.sound2.
     */
    private Uri getSoundUri(Context context, String soundFromServerPayload) {
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (defaultSound == null) {
            defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (defaultSound == null) {
                defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        Uri soundURI = defaultSound;
        if (!TextUtils.isEmpty(soundFromServerPayload)) {
            if (soundFromServerPayload.toLowerCase().trim().equalsIgnoreCase("sound2")
                    || soundFromServerPayload.toLowerCase().trim().equalsIgnoreCase("sound1")) {
                Trace.d(TAG, ">>>playing - sound2.wav");
                soundURI = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator
                        + File.separator + File.separator + context.getPackageName() + File.separator + R.raw.sound2);
            } else if (soundFromServerPayload.toLowerCase().trim().equalsIgnoreCase("sound3")) {
                Trace.d(TAG, ">>>playing - sound3.wav");
                soundURI = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator
                        + File.separator + File.separator + context.getPackageName() + File.separator + R.raw.sound3);
            } else { //if received "sound" or any other name.
                Trace.d(TAG, ">>>playing - sound.wav");
                soundURI = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator
                        + File.separator + File.separator + context.getPackageName() + File.separator + R.raw.sound);
            }
        }
        return soundURI;
    }

    /**
     * Keys are checked in order c, then abt, then fcm, and the first one present wins. If none is
     * present, or the JSON is invalid, the intent stays on WebAppWebViewActivity.
     */
    private Intent startCamLiveOrAlarmAbort(Context context, String message, String metadataString) {
        Intent intent = new Intent(context, WebAppWebViewActivity.class);
        try {
            JSONObject jsonObject = new JSONObject(metadataString);
            if (jsonObject.has("c")) {
                // If "c" is not an int, getInt throws before the intent is replaced, so the result
                // is WebAppWebViewActivity.
                int total = jsonObject.getInt("c");
                intent = new Intent(context, SiteListActivity.class);
                // The value is stored one lower than sent, for example c = 3 becomes
                // NotifyCameraNum 2.
                intent.putExtra("NotifyCameraNum", total - 1);
            } else if (jsonObject.has("abt")) {
                intent = new Intent(context, SiteListActivity.class);
                intent.putExtra("NotifyMessage", message);
                intent.putExtra("NotifyMetadata", metadataString);
            } else if (jsonObject.has("fcm")) {
                intent = new Intent(context, SiteListActivity.class);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * Empty metadata skips JSON parsing entirely. The id and notificationEvents extras are added
     * on every path.
     */
    private PendingIntent getNotifyPendingIntent(Context context, int requestCode, long id, String message, String metadataString) {
        Intent intent = new Intent(context, WebAppWebViewActivity.class);
        if (!TextUtils.isEmpty(metadataString)) {
            intent = startCamLiveOrAlarmAbort(context, message, metadataString);
        }
        intent.putExtra("id", id);
        intent.putExtra("notificationEvents", true);
        // Combined with NEW_TASK, this clears any existing task for the target activity and starts
        // a fresh one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Because each notification's request code is unique, FLAG_UPDATE_CURRENT cannot overwrite
        // another notification's extras. It only matters if the same code is drawn again.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The displayUhtAppName flag is used only on the pre-Jelly Bean path. Newer devices show the
     * message alone.
     */
    private void setNotificationContent(Context context, NotificationCompat.Builder mNotifyBuilder,
                                        String message, boolean displayUhtAppName) {
        if (mNotifyBuilder == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            // Big-text style lets the expanded notification show the full message instead of one
            // truncated line.
            bigText.bigText(message);
            mNotifyBuilder.setStyle(bigText);
            mNotifyBuilder.setContentText(message);
        } else { //For devices below JELLY_BEAN.
            RemoteViews mContentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
            mContentView.setImageViewResource(R.id.notification_icon, R.drawable.x_connect);
            // For example, with the flag set, message "Door open" becomes "<b>AppName</b><br>Door
            // open", rendered as HTML.
            String finalMessage = displayUhtAppName ? "<b>" + context.getString(R.string.app_name) + "</b><br>" + message : message;
            mContentView.setTextViewText(R.id.notification_text, Html.fromHtml(finalMessage));
            mNotifyBuilder.setContent(mContentView);
        }
    }

    /**
     * Classifies by prefix on the lower-cased name, without trimming. "Sound2x" gives
     * fcm_doorbell_channel, "sound" gives fcm_other_channel, and empty or null gives
     * fcm_default_channel.
     */
    private String getChannelID(String soundFromServerPayload) {
        boolean isDoorbellNotify = false;
        boolean isAlarmEventsNotify = false;

        if (!TextUtils.isEmpty(soundFromServerPayload)) {
            if (soundFromServerPayload.toLowerCase().startsWith("sound2") || soundFromServerPayload.toLowerCase().startsWith("sound1")) {
                isDoorbellNotify = true;
            } else if (soundFromServerPayload.toLowerCase().startsWith("sound3")) {
                isAlarmEventsNotify = true;
            }
        }
        Trace.d(TAG, ">>>isDoorbellNotify: " + isDoorbellNotify + " || isAlarmEventsNotify: " + isAlarmEventsNotify);
        return TextUtils.isEmpty(soundFromServerPayload) ? "fcm_default_channel" : isDoorbellNotify ? "fcm_doorbell_channel" :
                isAlarmEventsNotify ? "fcm_alarm_events_channel" : "fcm_other_channel";
    }

    /**
     * Must classify exactly like getChannelID so each ID gets the matching name. An empty sound
     * name uses the localized push_notification_label string.
     */
    private String getChannelName(Context context, String soundFromServerPayload) {
        boolean isDoorbellNotify = false;
        boolean isAlarmEventsNotify = false;

        if (!TextUtils.isEmpty(soundFromServerPayload)) {
            if (soundFromServerPayload.toLowerCase().startsWith("sound2") || soundFromServerPayload.toLowerCase().startsWith("sound1")) {
                isDoorbellNotify = true;
            } else if (soundFromServerPayload.toLowerCase().startsWith("sound3")) {
                isAlarmEventsNotify = true;
            }
        }
        Trace.d(TAG, ">>>isDoorbellNotify: " + isDoorbellNotify + " || isAlarmEventsNotify: " + isAlarmEventsNotify);
        return TextUtils.isEmpty(soundFromServerPayload) ? context.getString(R.string.push_notification_label) : isDoorbellNotify ?
                "Doorbell Notifications" : isAlarmEventsNotify ? "Alarm Event Notifications" : "Other Notifications";
    }
}
