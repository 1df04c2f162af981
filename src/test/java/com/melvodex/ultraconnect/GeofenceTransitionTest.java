/*
 * Sends geofence transitions into the app the way Play services delivers them: it fires the
 * PendingIntent that GeofenceUtils builds, with the transition, fence list and location extras,
 * and checks what the app stores, reports to the relay stub and notifies. setUp starts the stub
 * with one site and one user, and site() stores a matching local site with a location, a
 * geo-actions flag, a leave status and a user state. transition() returns the broadcast the
 * receiver got, and runEnqueuedWork runs the job service's onHandleWork on it directly because the
 * scheduler here keeps no work. The tests cover a leave that logs an event, a missing area, being
 * offline, work without a site id, and the boot receiver staying open until the client answers.
 */
package com.melvodex.ultraconnect;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.geosphere.GeofenceIntentService;
import com.melvodex.ultraconnect.geosphere.GeofenceUtils;
import com.melvodex.ultraconnect.geosphere.jobs.GeofenceJobIntentService;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultrasyncplus.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Future;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofence transitions, sent here as Play services sends them through the PendingIntent that
 * GeofenceUtils hands it, reported to the stand-in panel.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeofenceTransitionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TableSite table = Database.getDatabase(app).openTableSite();
    private RelayServerStub cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new RelayServerStub(app.getString(R.string.apikey));
        cloud.start();
        cloud.addSite("SN-GEO", "12345678");
        cloud.addUser("SN-GEO", "User 1", "1234", 1);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * insert takes no location or geo settings, so the row is loaded, these fields are set on the
     * Site and then written back with update.
     */
    private Site site(int geoActions, int statusOnLeaving, int state) {
        Site site = table.getSiteInformation(table.insert("Home", "", "SN-GEO", "12345678", "User 1", "1234", 0, 0));
        site.setLocationLat(51.5);
        site.setLocationLng(-0.12);
        site.setGeoActions(geoActions);
        site.setStatusOnLeaving(statusOnLeaving);
        site.setGeoSphereUserState(state);
        table.update(site);
        return site;
    }

    /** Sends the transition through the site's PendingIntent; returns the intent the receiver got. */
    private Intent transition(Site site, int transition, String fencePrefix, double lat) throws Exception {
        // The method is private; reflection gives the test the exact PendingIntent the app
        // registers with Play services.
        Method pendingIntent = GeofenceUtils.class.getDeclaredMethod("createGeofencePendingIntent", Site.class);
        pendingIntent.setAccessible(true);
        ArrayList<byte[]> fences = new ArrayList<>();
        // Only fences whose request id starts with the prefix are sent, for example "GS_OUT" for a
        // leave and "GS_IN" for an enter. Each is serialized to bytes because the geofence_list
        // extra carries fences in that form.
        for (Geofence fence : GeofenceUtils.getGeofenceList(site)) {
            if (fence.getRequestId().startsWith(fencePrefix)) fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(-0.12);
        // The fix uses the latitude passed in and the site's longitude, with 20 metres accuracy.
        fix.setAccuracy(20);
        ((PendingIntent) pendingIntent.invoke(null, site)).send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix));
        // The broadcast is delivered on the main looper, so it is idled before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent recorded broadcast is the one the receiver handled, with any extras it
        // added.
        return sent.get(sent.size() - 1);
    }

    /** Runs the leave the receiver enqueued: the intent it got, with the new state added (the JobScheduler here keeps no work). */
    private void runEnqueuedWork(Intent work) throws Exception {
        // The receiver must have put the new state into GeoTransition; the leave test finds the
        // same value 2 in the table.
        assertEquals(2, work.getIntExtra("GeoTransition", -1));
        Method onHandleWork = GeofenceJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // setupService creates the service through its lifecycle, and onHandleWork is protected,
        // so it is called through reflection.
        onHandleWork.invoke(Robolectric.setupService(GeofenceJobIntentService.class), work);
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        // Collects the EXTRA_TEXT of every posted notification; String.valueOf turns a missing
        // text into "null" rather than failing.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void leavingLogsTheEventAndNotifiesTheAreaState() throws Exception {
        // Area 1 reports armed away, so the notification expected below is the armed-away message.
        cloud.site("SN-GEO").area(1).away = true;
        Site site = site(1, 1, 1);
        // The fix lies slightly north of the site's latitude of 51.5.
        Intent work = transition(site, Geofence.GEOFENCE_TRANSITION_EXIT, "GS_OUT", 51.505);
        // The receiver stores the new state itself, before the enqueued work runs.
        assertEquals(2, table.getSiteInformation(site.getId()).getGeoSphereUserState());

        TimeZone zone = TimeZone.getDefault();
        // The work runs in a non-UTC zone so that a local time sent by mistake would fall outside
        // the 60-second window checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            runEnqueuedWork(work);
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(1, cloud.site("SN-GEO").events.size());
        assertEquals(153, cloud.site("SN-GEO").events.get(0).getInt("id"));
        // the event time is UTC, whatever the phone's zone
        assertEquals(System.currentTimeMillis(), Instant.parse(cloud.site("SN-GEO").events.get(0).getString("time")).toEpochMilli(), 60000);
        assertEquals(1, cloud.site("SN-GEO").events.get(0).getInt("user_number"));
        assertEquals(Arrays.asList(app.getString(R.string.site_armed_away, "Home")), notifications());
    }

    @Test
    public void unknownAreaAndOfflineGiveTheirMessages() throws Exception {
        // With no areas on the panel the area lookup fails: the panel's error text becomes the
        // notification and no event is sent.
        cloud.site("SN-GEO").areas.clear();
        Site site = site(0, 1, 1);
        runEnqueuedWork(transition(site, Geofence.GEOFENCE_TRANSITION_EXIT, "GS_OUT", 51.505));
        assertEquals(Arrays.asList("panel_e: Area 1 not found"), notifications());
        assertTrue(cloud.site("SN-GEO").events.isEmpty());

        // A null active network makes the phone look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // An enter while offline: only the receiver runs, the state returns to 1 and the
        // connection-lost message is posted.
        transition(site, Geofence.GEOFENCE_TRANSITION_ENTER, "GS_IN", 51.5);
        assertEquals(1, table.getSiteInformation(site.getId()).getGeoSphereUserState());
        assertTrue(notifications().contains(app.getString(R.string.connection_lost_disarm_events, "Home")));
    }

    @Test
    public void workWithoutASiteIdSendsNothing() throws Exception {
        // Carries only the transition value and no site id.
        Intent noSite = new Intent().putExtra("GeoTransition", 2);
        Method onHandleIntent = GeofenceIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // The same intent goes to both the intent service and the job service, and neither may
        // send an event or post a notification.
        onHandleIntent.invoke(Robolectric.setupService(GeofenceIntentService.class), noSite);
        runEnqueuedWork(noSite);
        assertTrue(cloud.site("SN-GEO").events.isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootBroadcastLastsUntilTheClientAnswers() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Idling first clears earlier queued work, so the single task run below is the receive
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(boot);
        // the receive alone: the client's answer comes as a later main-looper message
        shadowOf(Looper.getMainLooper()).runOneTask();
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(boot).get(0);
        // The future of the receiver's original pending result completes only when that broadcast
        // is finished.
        Future<?> finished = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        // still connecting: the broadcast is not over yet
        assertFalse(finished.isDone());
        // Waits up to 300 rounds of 10 ms, about 3 seconds, idling the looper so the client's
        // answer is delivered.
        for (int i = 0; i < 300 && !finished.isDone(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished.isDone());
    }
}
