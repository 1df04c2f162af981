/*
 * Base class for wizard screens that need one device location fix before they can detect the
 * initial Wi-Fi SSID, but only on Android O and later and only in camera or Zerowire wizard mode.
 * A subclass calls initializeLocationAPI with its mode, which builds the clients, callback and
 * request. onStart then runs accessUserLocation, which checks the permission, checks the location
 * settings and requests updates. The first location result calls the subclass's detectInitSSID and
 * stops updates. A denied permission or a refused settings change sets mLocationPermissionDenied,
 * and onResume turns that into a one-time explanation dialog.
 */
package com.melvodex.ultraconnect.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.Html;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.melvodex.ultraconnect.utils.PermissionUtils;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

/**
 * Base activity for building location aware wizard activities.
 *
 */
public abstract class WizardsActivity extends BaseActivity {

    private String TAG = WizardsActivity.class.getSimpleName();

    /**
     * Identifies the permission request this class starts, so onRequestPermissionsResult can
     * ignore results for other requests.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 200;

    /**
     * Stays null when the wizard mode needs no location. stopLocationUpdates checks for that.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;
    /**
     * Registered with requestLocationUpdates and later passed to removeLocationUpdates, so the
     * same instance must be used for both.
     */
    private LocationCallback mLocationCallback;

    protected final static int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Provides access to the Geofencing API.
     */
    protected GeofencingClient mGeofencingClient;
    private SettingsClient mSettingsClient;

    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Set when the permission or a settings change is refused, and cleared once onResume has shown
     * the dialog.
     */
    private boolean mLocationPermissionDenied = false;

    /**
     * The cap on updates. In practice the callback stops updates after the first result.
     */
    public static final int NUM_LOCATION_UPDATES = 2;

    // Update every 10 seconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    // Update every 5 seconds
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Default mode, for which doesRequireLocationPermission is false, so every location step is
     * skipped unless a subclass sets another mode.
     */
    protected String wizardMode = "HelpVideos";

    /**
     * Inherited classes must call this method in order to initialize the location API
     * @param mode  the wizard mode
     */
    protected void initializeLocationAPI(String mode) {
        // Must run before onStart, because startLocationUpdates uses mSettingsClient,
        // mLocationSettingsRequest and mLocationRequest, which are built only here.
        wizardMode = mode;
        if (!doesRequireLocationPermission()) {
            return; // only initialize the location api if the wizard mode needs it
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        createLocationCallback();
        // The request has to exist before buildLocationSettingsRequest, which adds
        // mLocationRequest to the settings check.
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    protected void accessUserLocation() {
        if (checkPermissions()) {
            startLocationUpdates();
        } else {
            requestPermissions();
        }
    }

    /**
     *Return the current state of the permissions needed
     */
    protected boolean checkPermissions() {
        // Only fine location is checked. Coarse location alone counts as not granted.
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the fine location permission.
     */
    protected void requestPermissions() {
        PermissionUtils.requestPermission(this, REQUEST_PERMISSIONS_REQUEST_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION, false,
                getString(R.string.permission_rationale_location),
                getString(R.string.location_permission_required));
    }

    /**
     * Creates a callback for receiving location events.
     */
    protected void createLocationCallback() {
        // Each location result is used only as a trigger: the location itself is not read. After
        // detectInitSSID runs, updates stop so the subclass is called once per start.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Trace.d(TAG, "##received new location...");
                detectInitSSID();
                stopLocationUpdates();
            }
        };
    }

    protected abstract void detectInitSSID();

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        Trace.e(TAG, "##stop location updates...");

        // Returns early when initializeLocationAPI skipped client setup for a mode that needs no
        // location.
        if (mFusedLocationClient == null) {
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, task -> {

                });
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Sets up the high accuracy location request.
     */
    protected void createLocationRequest() {
        // High accuracy with a 10 s interval, a 5 s fastest interval and a two-update cap. The
        // settings check then asks the system for location settings that can meet this request.
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Sets the maximum number of updates for the location request.
        mLocationRequest.setNumUpdates(NUM_LOCATION_UPDATES);
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        Trace.e(TAG, "##start location updates...");

        // Checked again here because the settings-dialog path in onActivityResult calls this
        // method directly, and requestLocationUpdates requires the permission to be granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    Trace.i(TAG, "##All location settings are satisfied.");

                    // Looper.myLooper runs in the success listener, which is on the main thread,
                    // so location callbacks, and so detectInitSSID, are delivered on the main
                    // thread.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                            mLocationCallback, Looper.myLooper());
                })
                .addOnFailureListener(this, e -> {
                    // A failure from the settings check is treated as an ApiException, and its
                    // status code decides between offering the system settings dialog and giving
                    // up.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            Trace.i(TAG, "##Location settings are not satisfied. Attempting to upgrade " +
                                    "location settings ");
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // Shows the system dialog that lets the user turn on the needed
                                // settings. The answer comes back through onActivityResult with
                                // REQUEST_CHECK_SETTINGS.
                                rae.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sie) {
                                Trace.i(TAG, "##PendingIntent unable to execute request.");
                            }
                            break;
                        }
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                            String errorMessage = "##Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.";
                            Trace.e(TAG, errorMessage);
                            // This case clears the flag instead of setting it, so no denial dialog
                            // follows when the settings cannot be changed from the app.
                            mLocationPermissionDenied = false;

                        }
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Trace.i(TAG, "##User agreed to make required location settings changes.");
                        // The user turned on the needed settings, so the whole check runs again
                        // and this time should reach requestLocationUpdates.
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Trace.i(TAG, "##User chose not to make required location settings changes.");
                        // The refusal is shown as the denial dialog on the next onResume.
                        mLocationPermissionDenied = true;
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_PERMISSIONS_REQUEST_CODE) {
            return;
        }

        // A grant goes back through accessUserLocation, which now passes the permission check and
        // starts updates. A denial is deferred to onResume for the dialog.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Permission granted, access the user location.
            accessUserLocation();
        } else {
            // Permission was denied.
            // Display the missing permission error dialog when the activity resumes.
            mLocationPermissionDenied = true;
        }
    }

    /**
     * Starts accessing the user location when the wizard mode needs it.
     *
     * use this to perform possible location detection via WiFi
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, so a permission that is still
        // missing is asked for again each time and the single location fix is requested again.
        if (doesRequireLocationPermission()) {
            accessUserLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (doesRequireLocationPermission()) {
            // The dialog text is the HTML resource converted to plain text, using the
            // FROM_HTML_MODE_COMPACT overload on Android N and later and the older overload
            // otherwise, and then passed through String.format to fill its placeholder with
            // "ultrasyncplus".
            if (mLocationPermissionDenied) {
                // Permission was not granted, display error dialog.
                PermissionUtils.PermissionDeniedDialog
                        .newInstance(true, String.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                        Html.fromHtml(getString(R.string.location_permission_denied), Html.FROM_HTML_MODE_COMPACT).toString() :
                                        Html.fromHtml(getString(R.string.location_permission_denied)).toString(), "ultrasyncplus"),
                                getString(R.string.location_permission_required))
                        .show(getSupportFragmentManager(), "dialog");
                // Cleared at once so the dialog appears only once for each denial, not on every
                // resume.
                mLocationPermissionDenied = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop location updates
        if (doesRequireLocationPermission()) {
            // Removes the callback registered in startLocationUpdates so no location result
            // arrives after the activity is destroyed.
            stopLocationUpdates();
        }
    }

    protected boolean doesRequireLocationPermission() {
        // Both conditions are needed. For example, mode "zerowirewizard" on API 28 returns true,
        // but on API 25 it returns false and every location step is skipped.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (wizardMode.equalsIgnoreCase("CameraWizard") ||
                        wizardMode.equalsIgnoreCase("ZerowireWizard"));
    }
}
