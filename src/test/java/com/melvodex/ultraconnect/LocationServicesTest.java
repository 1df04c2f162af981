/*
 * Drives SiteLocationServicesActivity under Robolectric against the real site table. Each test
 * inserts a site at a chosen position and opens the activity for its id. It then makes the calls
 * that the map and location client would make (onMapReady, onLocationChanged, onCameraChange,
 * onRequestPermissionsResult) and reads the stored Site back. The map is built from dynamic
 * proxies, so the activity's GoogleMap calls succeed and do nothing. One test also starts a
 * RelayServerStub and polls the main looper until an asynchronous request has written its result
 * to the table.
 */
package com.melvodex.ultraconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melvodex.ultraconnect.activities.SiteLocationServicesActivity;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.geosphere.jobs.JobSchService;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.stubs.RelayServerStub;
import com.melvodex.ultraconnect.utils.PermissionUtils;
import com.melvodex.ultrasyncplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location services of a site. Play services are absent, so the client never connects: the
 * map and the location fix are handed to the activity here as Play services would hand them.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocationServicesTest {

    /**
     * Taken from the same application the activities run in, so the table below sees what they
     * write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by site() and the assertions; every test reads results back through this table
     * instead of the activity.
     */
    private final TableSite table = Database.getDatabase(app).openTableSite();

    /**
     * Inserts a site with the fixed serial, user and PIN that the sunrise/sunset test also
     * registers in the cloud. Because insert takes no coordinates, the position goes in through a
     * read, set and update of the new row. Returns the row id that open() passes as the "id"
     * extra.
     */
    private long site(double lat, double lng) {
        long id = table.insert("Home", "", "SN-LOC", "12345678", "User 1", "1234", 0, 0);
        Site site = table.getSiteInformation(id);
        site.setLocationLat(lat);
        site.setLocationLng(lng);
        table.update(site);
        return id;
    }

    /**
     * setup() runs create, start and resume, so views exist and lifecycle work is done before a
     * test clicks anything.
     */
    private ActivityController<SiteLocationServicesActivity> open(long id) {
        return Robolectric.buildActivity(SiteLocationServicesActivity.class, new Intent().putExtra("id", id)).setup();
    }

    /** A map whose Play-services side does nothing. */
    @SuppressWarnings("unchecked")
    private static <T> T inert(Class<T> type) {
        // Every call on the proxy is answered from the method's return type alone, whatever the
        // arguments. Example: a call returning boolean gets false, and one returning float gets
        // 0f.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // getUiSettings-style calls get another inert proxy instead of null, so the activity
            // can configure UI settings on the map.
            if (r == IUiSettingsDelegate.class) return inert(IUiSettingsDelegate.class);
            // Calls returning an IObjectWrapper get a real wrapper around their argument array, so
            // callers that unwrap the result get a non-null object.
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(args);
            // Any other return type, void included, gets null.
            return r == boolean.class ? (Object) false : r == float.class ? (Object) 0f : null;
        });
    }

    private static GoogleMap map() {
        // The camera-update delegate is handed to CameraUpdateFactory before the map is made, so
        // camera updates the activity builds go to an inert proxy as well. Each call to map()
        // makes fresh proxies.
        CameraUpdateFactory.zza(inert(ICameraUpdateFactoryDelegate.class));
        return new GoogleMap(inert(IGoogleMapDelegate.class));
    }

    @Test
    public void currentLocationAndEditedMapPositionAreSaved() {
        // The site starts at 0,0, so the later assertion of 51.5 can only come from the location
        // fix.
        long id = site(0, 0);
        // With fine location already granted, the activity goes straight to location updates and
        // shows no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SiteLocationServicesActivity activity = open(id).get();
        // before the map has loaded the edit button does nothing
        TextView edit = activity.findViewById(R.id.action_edit_map);
        // The label still reads edit_map after the click, which shows the click changed nothing
        // while no map is set.
        edit.performClick();
        assertEquals(activity.getString(R.string.edit_map), edit.getText().toString());
        // From here the activity holds the inert map, and the edit button becomes active.
        activity.onMapReady(map());

        Location fix = new Location("fused");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // the first fix is stored; stopping the updates then needs the connected client
        assertThrows(IllegalStateException.class, () -> activity.onLocationChanged(fix));
        // The latitude is stored even though onLocationChanged threw, so the save happens before
        // the updates are stopped.
        assertEquals(51.5, table.getSiteInformation(id).getLocationLat(), 0);

        // Enters edit mode, in which touches on the map must not scroll the page.
        edit.performClick();
        // A touch-down at (5,5) on the map fragment's view should make the enclosing ScrollView
        // stop intercepting, so a drag moves the map.
        activity.getSupportFragmentManager().findFragmentById(R.id.map).getView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shadowOf((ScrollView) activity.findViewById(R.id.scrollMap)).getDisallowInterceptTouchEvent());
        // Plays the camera callback for a dragged map: target 51.6,-0.2 at zoom 12.
        activity.onCameraChange(new CameraPosition(new LatLng(51.6, -0.2), 12f, 0f, 0f));
        // The second click leaves edit mode, and it is this click that writes the camera position
        // to the site.
        edit.performClick();

        Site saved = table.getSiteInformation(id);
        assertEquals(51.6, saved.getLocationLat(), 0);
        assertEquals(-0.2, saved.getLocationLng(), 0);
        assertEquals(12f, saved.getLocationZoom(), 0);
        // Saving an edited position leaves the GeoSphere user state at -1.
        assertEquals(-1, saved.getGeoSphereUserState());
    }

    @Test
    public void switchesAreStoredAndGeofencesRequested() {
        // Starts from a stored position, so the geofence code has coordinates to work with.
        long id = site(51.5, -0.12);
        SiteLocationServicesActivity activity = open(id).get();
        Switch geoActions = activity.findViewById(R.id.switch_geo_actions);
        Switch onLeaving = activity.findViewById(R.id.switch_check_status_on_leaving);

        // Turning geo actions on only shows a confirmation dialog. The assertion of 0 shows that
        // nothing is stored before the positive button is pressed.
        geoActions.performClick();
        assertEquals(0, table.getSiteInformation(id).getGeoActions());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button before the stored value is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, table.getSiteInformation(id).getGeoActions());
        // GeofenceUtils scheduled the provider-change job, then dropped the fences: no client connected
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(144);
        assertEquals(JobSchService.class.getName(), job.getService().getClassName());
        // The "no yet connected" message logged under GeofenceUtils shows that the geofences were
        // not added.
        assertTrue(ShadowLog.getLogsForTag("GeofenceUtils").stream().anyMatch(l -> l.msg.contains("no yet connected")));

        // This switch is stored straight away with no confirmation dialog.
        onLeaving.performClick();
        assertEquals(1, table.getSiteInformation(id).getStatusOnLeaving());
        // Turning both switches off is checked without pressing any dialog button, so switching
        // off stores 0 immediately.
        geoActions.performClick();
        onLeaving.performClick();
        Site site = table.getSiteInformation(id);
        assertEquals(0, site.getGeoActions());
        assertEquals(0, site.getStatusOnLeaving());
        assertEquals(-1, site.getGeoSphereUserState());
    }

    @Test
    public void sunriseSunsetLocationIsSetOnThePanel() throws Exception {
        // The cloud gets the app's own apikey resource, and it is stopped in the finally block
        // even when an assertion fails.
        RelayServerStub cloud = new RelayServerStub(app.getString(R.string.apikey));
        cloud.start();
        try {
            // The serial, password, user and PIN match what site() stores, so the app's login to
            // the panel succeeds.
            cloud.addSite("SN-LOC", "12345678");
            cloud.addUser("SN-LOC", "User 1", "1234", 1);
            long id = site(51.5, -0.12);
            SiteLocationServicesActivity activity = open(id).get();
            // Sends the site's stored position to the panel as its sunrise/sunset location,
            // asynchronously.
            activity.findViewById(R.id.setSunriseSunsetLocTV).performClick();
            // Polls for up to 500 × 10 ms, about five seconds. It idles the main looper on each
            // pass so the reply, posted to the main thread, can update the table.
            for (int i = 0; i < 500 && table.getSiteInformation(id).getSunriseSunsetLoc() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The panel receives the coordinates unrounded, as strings.
            assertArrayEquals(new String[]{"51.5", "-0.12"}, cloud.site("SN-LOC").sunriseSunset);
            // The stored text is rounded to one decimal and padded. For example, -0.12 becomes "
            // -0.1", and 51.5 stays "  51.5".
            assertEquals("  51.5\u00b0,  -0.1\u00b0", table.getSiteInformation(id).getSunriseSunsetLoc());
            assertEquals(activity.getString(R.string.current_coordinates) + "  51.5\u00b0,  -0.1\u00b0",
                    ((TextView) activity.findViewById(R.id.currentCoordinatesTV)).getText().toString());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void deniedLocationPermissionShowsTheDeniedDialog() {
        // No permission is granted here, unlike the first test.
        ActivityController<SiteLocationServicesActivity> controller = open(site(0, 0));
        SiteLocationServicesActivity activity = controller.get();
        // Once the map is ready, the activity asks for the location permission with request code
        // 100.
        activity.onMapReady(map());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The denial is delivered with the same code 100 that the activity asked with.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denied dialog is only shown once the activity resumes. The test therefore cycles
        // pause and resume and drains the looper before looking for the fragment tagged "dialog".
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PermissionUtils.PermissionDeniedDialog);
    }
}
