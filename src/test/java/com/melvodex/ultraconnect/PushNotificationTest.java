/*
 * Tests push notification flows under Robolectric against a RelayServerStub that keeps each site's
 * registrations keyed by destination name. Each test adds a site to both the cloud and the phone's
 * site table, optionally already registered under "old-token". It then drives the push screens,
 * the FCM listener service or the instance-ID service. firebase() resets firebase-iid's static
 * token store and seeds its cached token, so the app's token lookup returns the token the test
 * chose, or none. Asynchronous requests are awaited by polling with the main looper idled, and one
 * test holds them in a paused executor so they run only after both screens are gone.
 */
package com.melvodex.ultraconnect;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.melvodex.ultraconnect.activities.GetSitePinActivity;
import com.melvodex.ultraconnect.activities.NotificationEventsActivity;
import com.melvodex.ultraconnect.activities.NotificationServiceActivity;
import com.melvodex.ultraconnect.activities.SiteAddEditActivity;
import com.melvodex.ultraconnect.activities.WebAppWebViewActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.fcm.MyFcmListenerService;
import com.melvodex.ultraconnect.fcm.MyInstanceIDListenerService;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications against the stand-in notify server — register, deregister, event types, receiving, token refresh. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushNotificationTest {

    private RelayServerStub cloud;
    private TableSite sites;
    /**
     * The app's singleton, read by the tests for the device name, the app name and the "fcmToken"
     * shared string.
     */
    private final GlobalData globalData = GlobalData.getGlobalData();

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(RuntimeEnvironment.getApplication().getString(R.string.apikey));
        cloud.start();
        sites = Database.getDatabase(RuntimeEnvironment.getApplication()).openTableSite();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** A site stored on the phone and known to the cloud with user "User 1", PIN 1234. */
    private long site(String serial, String storedPin, String dest) {
        // The cloud always knows the site with User 1 and PIN 1234, while the phone stores
        // storedPin; an empty value makes the app ask for the PIN.
        cloud.addSite(serial, "12345678");
        cloud.addUser(serial, "User 1", "1234", 1);
        long id = sites.insert("Home " + serial, "", serial, "12345678", "User 1", storedPin, 0, 0);
        // With a destination, the site is already registered on both sides: the notification
        // fields on the phone, and a cloud registration under dest with token "old-token".
        if (dest != null) {
            Site site = sites.getSiteInformation(id);
            site.setNotificationDest(dest);
            site.setNotificationEvents("true");
            site.setNotificationMsg("on");
            sites.update(site);
            cloud.site(serial).registrations.put(dest, new RelayServerStub.Registration("old-token"));
        }
        return id;
    }

    /** Starts Firebase as its init provider does, with the token firebase-iid has cached (none when null). */
    private static void firebase(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // firebase-iid keeps its token store in a static field, made with the first test's context
        for (Field f : FirebaseInstanceId.class.getDeclaredFields()) {
            boolean store = false;
            for (Field g : f.getType().getDeclaredFields()) store |= g.getType() == SharedPreferences.class;
            if (store && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        // With a null token nothing is seeded, so no token is cached.
        if (token != null) {
            // Seeds the cache with an empty file in the no-backup directory and a JSON entry
            // holding the token, an app version and the current time. The entry's key is built
            // from the gcm_defaultSenderId resource.
            new File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile();
            String entry = new JSONObject().put("token", token).put("appVersion", "1")
                    .put("timestamp", System.currentTimeMillis()).toString();
            app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                    .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", entry).commit();
        }
        // Drops any FirebaseApp from earlier runs, so the init provider that follows creates one
        // that reads the seeded store.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melvodex.ultrasyncplus.firebaseinitprovider");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 20 ms, about ten seconds, idling the main looper on each pass so
        // results posted from request threads are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private NotificationServiceActivity openPushScreen(long id) {
        return Robolectric.buildActivity(NotificationServiceActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    @Test
    public void switchingOnAfterThePinRegistersTheDevice() throws Exception {
        // No stored PIN and no registration on either side.
        long id = site("SN-REG", "", null);
        firebase("fcm-token-1");
        Intent edit = new Intent().putExtra("action", "edit").putExtra("id", id);
        SiteAddEditActivity form = Robolectric.buildActivity(SiteAddEditActivity.class, edit).setup().get();
        // The setup button must go through the PIN screen first, because no PIN is stored.
        form.findViewById(R.id.button_setup_push_notification).performClick();

        // no PIN stored: the PIN screen comes first
        Intent askPin = shadowOf(form).getNextStartedActivityForResult().intent;
        GetSitePinActivity pinScreen = Robolectric.buildActivity(GetSitePinActivity.class, askPin).setup().get();
        ((EditText) pinScreen.findViewById(R.id.get_pin_edit)).setText("1234");
        pinScreen.findViewById(R.id.get_pin_ok).performClick();
        shadowOf(form).receiveResult(askPin, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
        // Once the PIN is accepted, the form moves on to the push screen.
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(NotificationServiceActivity.class.getName(), next.getComponent().getClassName());

        NotificationServiceActivity screen = Robolectric.buildActivity(NotificationServiceActivity.class, next).setup().get();
        screen.findViewById(R.id.switch_push_notification).performClick();
        // Registration is asynchronous; the stored destination is the last step to appear.
        waitFor(() -> sites.getSiteInformation(id).getNotificationDest() != null);

        // The destination is the device name, and the message is built as "Notifications of
        // <serial> go to <device name>".
        String dest = globalData.getDeviceName();
        Site stored = sites.getSiteInformation(id);
        assertEquals(dest, stored.getNotificationDest());
        assertEquals("true", stored.getNotificationEvents());
        assertEquals("Notifications of SN-REG go to " + dest, stored.getNotificationMsg());
        RelayServerStub.Registration reg = cloud.site("SN-REG").registrations.get(dest);
        assertEquals("fcm-token-1", reg.token);
        assertEquals(globalData.getAppName(), reg.app);
        // The token is also kept under "fcmToken", which the token-refresh tests compare against.
        assertEquals("fcm-token-1", globalData.getSharedString("fcmToken", null));
        assertTrue(((Switch) screen.findViewById(R.id.switch_push_notification)).isChecked());
    }

    @Test
    public void withoutATokenRegisteringFailsWithTheScreensMessage() throws Exception {
        long id = site("SN-NOTOKEN", "1234", null);
        // Firebase has no token, so registration cannot start.
        firebase(null);
        NotificationServiceActivity screen = openPushScreen(id);
        Switch push = screen.findViewById(R.id.switch_push_notification);
        push.performClick();
        // Waits until the progress dialog has been replaced by the error alert.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.unable_to_register_gcm), shadowOf(alert).getMessage().toString());
        // The switch goes back off, and nothing is stored on either side. The destination stays
        // null, unlike the "" left by deregistering.
        assertFalse(push.isChecked());
        assertTrue(cloud.site("SN-NOTOKEN").registrations.isEmpty());
        assertNull(sites.getSiteInformation(id).getNotificationDest());
    }

    @Test
    public void switchingOffDeregistersAndClearsTheSite() throws Exception {
        long id = site("SN-DEREG", "1234", "phone");
        NotificationServiceActivity screen = openPushScreen(id);
        Switch push = screen.findViewById(R.id.switch_push_notification);
        // The switch starts on because the site has a destination.
        assertTrue(push.isChecked());
        push.performClick();
        // Deregistering stores "" rather than null as the destination, so the wait matches on the
        // empty string.
        waitFor(() -> "".equals(sites.getSiteInformation(id).getNotificationDest()));

        assertTrue(cloud.site("SN-DEREG").registrations.isEmpty());
        assertEquals("", sites.getSiteInformation(id).getNotificationEvents());
        assertEquals("", sites.getSiteInformation(id).getNotificationMsg());
    }

    @Test
    public void showEventsOpensTheEventTypesAndSaveStoresThem() throws Exception {
        long id = site("SN-EVENTS", "1234", "phone");
        RelayServerStub.Registration reg = cloud.site("SN-EVENTS").registrations.get("phone");
        // Video is the only event turned off on the cloud; the others default to on.
        reg.events.put("Video", false);
        NotificationServiceActivity screen = openPushScreen(id);
        screen.findViewById(R.id.button_show_notification_events).performClick();
        // The events screen only starts after the query's answer, so the wait peeks without taking
        // the intent.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(NotificationEventsActivity.class.getName(), started.getComponent().getClassName());

        NotificationEventsActivity events = Robolectric.buildActivity(NotificationEventsActivity.class, started).setup().get();
        // Both switches reflect the cloud's flags when the screen opens.
        Switch alarm = events.findViewById(R.id.switch_site_alarms), video = events.findViewById(R.id.switch_site_video);
        assertTrue(alarm.isChecked());
        assertFalse(video.isChecked());
        alarm.setChecked(false);
        video.setChecked(true);
        events.findViewById(R.id.button_save_notifications).performClick();
        // The save has reached the cloud once Alarm is false there.
        waitFor(() -> !reg.events.get("Alarm"));

        // Only Alarm and Video changed; the three other event types stay true.
        assertEquals("{Alarm=false, Arm-Disarm=true, Power=true, System=true, Video=true}", reg.events.toString());
    }

    @Test
    public void aRequestFailingAfterTheScreenIsLeftShowsNoAlert() throws Exception {
        long id = site("SN-LEFT", "1234", "phone");
        cloud.site("SN-LEFT").registrations.clear(); // the query is refused
        // the requests wait until both screens are left, so none can answer while one is shown
        PausedExecutorService requests = new PausedExecutorService();
        // AsyncTask background work now goes to the paused executor and runs only when runAll is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ActivityController<NotificationServiceActivity> screen = Robolectric.buildActivity(NotificationServiceActivity.class, new Intent().putExtra("id", id)).setup();
        screen.get().findViewById(R.id.button_show_notification_events).performClick();
        ActivityController<NotificationEventsActivity> events = Robolectric.buildActivity(NotificationEventsActivity.class, new Intent().putExtra("id", id)).setup();
        events.get().findViewById(R.id.button_save_notifications).performClick(); // no session: the update fails
        // Both screens are destroyed before any request has run.
        screen.pause().stop().destroy();
        events.pause().stop().destroy();
        while (requests.runAll() > 0) shadowOf(Looper.getMainLooper()).idle();
        // Only progress dialogs were shown; an error alert for either failed request would fail
        // this check.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertTrue(shown instanceof ProgressDialog);
    }

    @Test
    public void aReceivedMessageShowsANotificationThatOpensTheSite() {
        long id = site("SN-PUSHED", "1234", "phone");
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        Bundle data = new Bundle();
        // The message names its site by the serial in "sid".
        data.putString("from", "123456789012");
        data.putString("sid", "SN-PUSHED");
        data.putString("message", "Alarm in Area 1");
        service.onMessageReceived(new RemoteMessage(data));
        // The second message names a serial the phone does not have, and it must not produce a
        // notification, so the total stays 1.
        data.putString("sid", "SN-ELSEWHERE");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The notification has to be posted on a channel that exists.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertEquals("Alarm in Area 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent opens the web app for the site whose serial was in the message.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebAppWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("id", -1));
    }

    @Test
    public void eachNotificationOpensItsOwnSite() {
        // Two sites with the same destination "phone" differ only in serial.
        long home = site("SN-ONE", "1234", "phone"), office = site("SN-TWO", "1234", "phone");
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        for (String sid : new String[]{"SN-ONE", "SN-TWO"}) {
            Bundle data = new Bundle();
            data.putString("from", "123456789012");
            data.putString("sid", sid);
            data.putString("message", "Alarm in Area 1");
            service.onMessageReceived(new RemoteMessage(data));
        }
        Set<Long> opened = new HashSet<>();
        for (Notification n : shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            opened.add(shadowOf(n.contentIntent).getSavedIntent().getLongExtra("id", -1));
        }
        // The set ignores order. If both notifications opened the same site, it would hold one id
        // and fail.
        assertEquals(new HashSet<>(Arrays.asList(home, office)), opened);
    }

    @Test
    public void aNewTokenReRegistersEverySiteWithADestination() throws Exception {
        site("SN-DEST", "1234", "phone");
        site("SN-NODEST", "1234", null);
        // "old-token" is the token stored when the sites were registered.
        globalData.putSharedString("fcmToken", "old-token");
        firebase("new-token");
        // Starting the service with the instance-ID event action triggers a token refresh.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The new token is saved once the refresh has finished.
        waitFor(() -> "new-token".equals(globalData.getSharedString("fcmToken", null)));

        // Only sites with a destination are registered again with the new token; the site without
        // one gets no registration.
        assertEquals("new-token", cloud.site("SN-DEST").registrations.get("phone").token);
        assertTrue(cloud.site("SN-NODEST").registrations.isEmpty());
    }

    @Test
    public void aRefreshBeforeThereIsATokenChangesNothing() throws Exception {
        site("SN-DEST", "1234", "phone");
        globalData.putSharedString("fcmToken", "old-token");
        firebase(null);
        // With no cached token, the refresh changes neither the saved token nor the cloud's
        // registration.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        assertEquals("old-token", globalData.getSharedString("fcmToken", null));
        assertEquals("old-token", cloud.site("SN-DEST").registrations.get("phone").token);
    }
}
