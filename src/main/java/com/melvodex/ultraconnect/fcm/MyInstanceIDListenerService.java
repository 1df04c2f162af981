/*
 * Re-registers the device's new push token with the notification server of each stored site when
 * the token changes. onTokenRefresh reads the current token, and sendRegistrationToServer compares
 * it with the one kept under "fcmToken" in shared data. For a new token it walks the site table
 * and calls refreshSite for each row. refreshSite first posts to the relay server to get a webkey
 * and a notify server address, then registers the token there with the site's panel credentials.
 * The token is stored after the loop whether or not each site's registration worked.
 */
package com.melvodex.ultraconnect.fcm;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.Notifym;
import com.melvodex.ultraconnect.utils.Trace;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private GlobalData globalData;

    public MyInstanceIDListenerService() {
        super();
        globalData = GlobalData.getGlobalData();
    }

    @Override
    public void onTokenRefresh() {
        // The token may still be null here; then no site is updated.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Trace.d("MyInstanceIDLS", "Refreshed token: " + refreshedToken);
        if (refreshedToken != null) {
            sendRegistrationToServer(refreshedToken);
        }
    }

    private void sendRegistrationToServer(String token) {
        // With no stored token the default is null, so the first token received always counts as
        // new.
        String oldToken = globalData.getSharedString("fcmToken", null);
        if(token.equals(oldToken)) {
            Trace.e("MyInstanceIDLS", "Same token, do nothing.");
        } else {
            Database database = Database.getDatabase(this);
            TableSite tableSite = database.openTableSite();
            Cursor cursor = tableSite.getAllSites();
            Site siteInformation;
            if (cursor != null) {
                // moveToFirst returns false on an empty table, so no site is refreshed but the
                // token is still saved below.
                if (cursor.moveToFirst()) {
                    do {
                        siteInformation = tableSite.getSiteInformation(cursor);
                        refreshSite(siteInformation, token);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            //Saving for later use
            globalData.putSharedString("fcmToken", token);
        }
    }

    private void refreshSite(Site site, String token) {
        if (site != null) {
            final GlobalData gd = GlobalData.getGlobalData();
            String xServer_URL = gd.getxServer_URL();

            String serialNumber = site.getSerialNumber();
            String passcode = site.getPasscode();
            String notificationDest = site.getNotificationDest();
            String languageTag = gd.getLanguageTag();

            String relayResponse = APIManager.post_relay(xServer_URL, gd.getAppVersionName(),
                    serialNumber, passcode, languageTag);
            // Both values come from the same relay response. If either is empty, only this site is
            // skipped and the loop goes on with the next row.
            String webKey = APIManager.getValue(relayResponse, "webkey");
            String notify_server = APIManager.getValue(relayResponse, "notify_server");

            Trace.d("MyInstanceIDLS", "Relay response: " + relayResponse);
            if(TextUtils.isEmpty(webKey) || TextUtils.isEmpty(notify_server)) {
                Trace.e("MyInstanceIDLS", "Failed to fetch session information, skip refreshing the sites for new push token...");
            } else {
                //register_notify_device
                String panelUsername = site.getPanelUsername();
                String panelPin = site.getPanelPin();

                // The new token is sent together with the panel username and PIN, the site's
                // notification destination and the language tag. The server's reply is only
                // logged, so a rejected registration is not retried.
                String response = Notifym.registerNotifyDevice(
                        notify_server, serialNumber, webKey, panelUsername, panelPin,
                        notificationDest, "android", gd.getAppName(),
                        token, languageTag, "true");
                Trace.d("MyInstanceIDLS", "Site [" + serialNumber + "] refreshed.");
                Trace.d("MyInstanceIDLS", "Response [" + response + "]");
            }
        }
    }
}
