/*
 * Handles an incoming push message by taking the panel serial from its "sid" data entry, checking
 * that a stored site has that serial, and turning the "message" entry into a notification for that
 * site. Every data entry is logged first. A missing sid, a serial that matches no stored site, or
 * a failed lookup ends the handling without a notification. The site's row id, not the serial, is
 * what reaches NotificationsUtility.
 */
package com.melvodex.ultraconnect.fcm;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.NotificationsUtility;
import com.melvodex.ultraconnect.utils.Trace;

import java.util.ArrayList;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        for (String key : data.keySet()) {
            String value = data.get(key);
            Trace.d("MyFcmListenerService", "data bundle: key [" + key + "] -> Value [" + value + "]");
        }
        // Both an absent "sid" key and an empty value lead to the error branch.
        String sid = data.get("sid");
        if(TextUtils.isEmpty(sid)) {
            Trace.e("MyFcmListenerService", "Site serial id is missing.");
        } else {
            Database database = Database.getDatabase(this);
            TableSite tableSite = database.openTableSite();

            if (!TextUtils.isEmpty(sid)) {
                boolean found = false;
                ArrayList<Site> sites = tableSite.getAllSitesList();
                for (Site site : sites) {
                    // The comparison ignores case, so a sid of "ab12" matches a stored serial
                    // "AB12". The loop stops at the first match.
                    if(site.getSerialNumber().equalsIgnoreCase(sid)) {
                        found = true;
                        break;
                    }
                }
                Log.d("MyFcmListenerService", "Notification sid - found in device ? " + found);
                // Pushes for serials not stored on this device are dropped here, before the
                // per-serial lookup.
                if (!found) {
                    //NOT FOUND SITE
                    return;
                }
            }
            Site siteInformation = tableSite.getSiteInformationByPanelSid(sid);
            if (siteInformation == null) {
                Trace.e("MyFcmListenerService", "Site serial id [" + sid + "] is invalid.");
            } else {
                long siteId = siteInformation.getId();
                String message = data.get("message");
                Trace.d("MyFcmListenerService", "From: [" + from + "]");
                Trace.d("MyFcmListenerService", "Site panel serial id: [" + sid + "]");
                Trace.d("MyFcmListenerService", "Site id selected: [" + siteId + "]");
                // This check only chooses which line is logged.
                if (from.startsWith("/topics/")) {
                    Trace.d("MyFcmListenerService", "message received from some topic.");
                } else {
                    Trace.d("MyFcmListenerService", "normal downstream message.");
                }
                // Carriage returns are removed only from the logged text; the notification gets
                // the message unchanged. A push with a valid sid but no "message" entry shows
                // nothing.
                if (message != null) {
                    Trace.d("MyFcmListenerService", "Message: [" + message.replace("\r", "") + "]");
                    NotificationsUtility.getInstance().displayNotification(this, siteId, message, false);
                }
            }
        }
    }
}
