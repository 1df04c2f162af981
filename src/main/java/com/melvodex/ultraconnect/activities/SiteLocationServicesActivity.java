/*
 * Shows one stored site on a map and lets the user save a new location for it, switch its
 * geofence-based features on and off, and push its coordinates to the panel as the sunrise/sunset
 * location. onCreate loads the Site named by the "id" extra and builds a GoogleApiClient. onStart
 * connects that client; when it connects, the map loads, and onMapReady either centres on the
 * stored coordinates or falls back to the last known location, then a location settings check,
 * then a single location update, writing any fix it finds back to TableSite. The two switches
 * write flags to the site row and add or remove geofences, which stay registered while either
 * switch is on. Camera moves keep mLat, mLng and mZoom current so the edit button can save them,
 * and the sunrise button runs three chained AsyncTasks behind one shared progress dialog.
 */
package com.melvodex.ultraconnect.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melvodex.ultraconnect.customviews.WorkaroundMapFragment;
import com.melvodex.ultraconnect.database.Database;
import com.melvodex.ultraconnect.database.TableSite;
import com.melvodex.ultraconnect.geosphere.GeofenceUtils;
import com.melvodex.ultraconnect.global.GlobalData;
import com.melvodex.ultraconnect.models.Site;
import com.melvodex.ultraconnect.utils.APIManager;
import com.melvodex.ultraconnect.utils.PermissionUtils;
import com.melvodex.ultraconnect.utils.Trace;
import com.melvodex.ultrasyncplus.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the switches, the API client connection, the location settings
 * check, location updates, camera moves and map readiness, so all of these callbacks run on this
 * instance and share its fields.
 */
public class SiteLocationServicesActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener,  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener,
        GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    private final String TAG = SiteLocationServicesActivity.class.getSimpleName();
    /**
     * Built once in buildGoogleApiClient, connected in onStart and disconnected in onStop; every
     * geofence, settings and location call in this class goes through it.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Set in onMapReady; together with mUiSettings it holds the map state that editMapAction and
     * onRequestPermissionsResult change.
     */
    private GoogleMap mMap;
    private UiSettings mUiSettings;
    /**
     * Cached copy of the site row. Most writes first re-read it from tableSite, so each update
     * starts from the currently stored values.
     */
    private Site mSite;
    /**
     * False means the map is locked, with no gestures, no controls and no my-location layer.
     * editMapAction flips it on each press.
     */
    private boolean mEditMode;
    private TableSite tableSite;
    private long mSiteId;
    private SiteLocationServicesActivity mActivity;
    private TextView currentCoordinatesTV;
    private Switch mSwitchGeoActions, mSwitchCheckStatusOnLeaving;
    private TextView setSunriseSunsetLocTV;
    private ScrollView scrollView;
    /**
     * Current camera target. It is seeded from the site row and then overwritten by camera moves,
     * by the last known location or by a location update. A 0 in either value counts as "no
     * location" in populateUserLocation.
     */
    private double mLat, mLng;
    /**
     * The default of 15 also replaces a stored zoom of 0 in onCreate.
     */
    private float mZoom = 15f;
    private LocationRequest mLocationRequest;
    /**
     * Set when the permission, a settings change or a settings resolution is refused.
     * onResumeFragments reads it, shows the denial dialog once and then clears it.
     */
    private boolean mLocationPermissionDenied = false;
    private GlobalData globalData = GlobalData.getGlobalData();
    /**
     * Shared by the three sunrise tasks and created on first display.
     */
    private ProgressDialog pDialog;
    private int selectedSiteIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalData.setLocale(this);
        setContentView(R.layout.activity_location_service);
        mActivity = this;

        Database database = Database.getDatabase(this);
        tableSite = database.openTableSite();

        Intent intent = getIntent();
        mSiteId = intent.getLongExtra("id", -1);

        if(intent.hasExtra("KEY_SELECTED_SITE_INDEX")) {
            selectedSiteIndex = intent.getIntExtra("KEY_SELECTED_SITE_INDEX", -1);
        }

        // If no site row comes back, the rest of setup is skipped. The views get no listeners and
        // no API client is built, so onStart never connects and the map is never requested.
        mSite = tableSite.getSiteInformation(mSiteId);
        if(mSite == null) {
            Trace.e(TAG, "The site is invalid");
        } else {
            mEditMode = false;
            mZoom = mSite.getLocationZoom();
            // A stored zoom of 0 means none was saved. Falling back to 15 keeps the camera from
            // opening at whole-world zoom.
            if (mZoom == 0) mZoom = 15f;
            mLng = mSite.getLocationLng();
            mLat = mSite.getLocationLat();

            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
                actionBar.hide();

            scrollView = (ScrollView) findViewById(R.id.scrollMap);
            setSunriseSunsetLocTV = (TextView) findViewById(R.id.setSunriseSunsetLocTV);
            currentCoordinatesTV = (TextView) findViewById(R.id.currentCoordinatesTV);
            updateCurrentCoordinates(mSite);
            addListenerSunriseLocBtn(setSunriseSunsetLocTV);

            mSwitchGeoActions = (Switch) findViewById(R.id.switch_geo_actions);
            mSwitchCheckStatusOnLeaving = (Switch) findViewById(R.id.switch_check_status_on_leaving);

            // A stored flag of 1 shows the switch on; any other value shows it off.
            mSwitchGeoActions.setChecked(mSite.getGeoActions() == 1);
            mSwitchCheckStatusOnLeaving.setChecked(mSite.getStatusOnLeaving() == 1);

            addListenerBackButton();
            addListenerEditMapButton();

            // The listeners are attached only after the setChecked calls above, so loading the
            // stored state does not cause database writes or geofence calls.
            mSwitchGeoActions.setOnCheckedChangeListener(this);
            mSwitchCheckStatusOnLeaving.setOnCheckedChangeListener(this);

            // The client is connected later, in onStart. The location request must exist before
            // checkLocationSettings or startLocationUpdates reads it.
            buildGoogleApiClient();
            createLocationRequest();
        }
    }

    private void addListenerSunriseLocBtn(TextView setSunriseSunsetLocTV) {
        setSunriseSunsetLocTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the relay, login and set-location chain for the Site held at the moment
                // of the click.
                new PostRelayServerTask(mSite).execute();
            }
        });
    }

    private void updateCurrentCoordinates(Site site) {
        // The stored text begins with its own spaces, from the format in SetSunriseSunsetLocTask,
        // so no separator is added. An empty value shows the label, a space and the "none" string
        // instead.
        String sunriseSunsetLoc = site.getSunriseSunsetLoc();
        if(!TextUtils.isEmpty(sunriseSunsetLoc)) {
            currentCoordinatesTV.setText(getString(R.string.current_coordinates) + sunriseSunsetLoc);
        } else {
            currentCoordinatesTV.setText(getString(R.string.current_coordinates)+ " " + getString(R.string.lbl_none));
        }
    }

    /* Get a GoogleApiClient object */
    protected synchronized void buildGoogleApiClient() {
        Trace.i(TAG, "Building GoogleApiClient");
        // Builds the client only once, so repeated calls keep the same client and its registered
        // callbacks.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Handles both switches. Switching on needs a network connection and enabled device location;
     * switching off skips both checks. Geofences are removed, and the stored geosphere user state
     * reset to -1, only when both switches end up off.
     */
    @Override
    public void onCheckedChanged(CompoundButton switchButton, boolean state) {
        if(!globalData.isOnline(mActivity) && state) {
            displayAlert(getString(R.string.err_no_connection), getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            }, null, null);
            // state is true here, so this unchecks the switch. That fires this listener again with
            // state false, which passes both checks and runs the switch-off branch for that
            // switch.
            switchButton.setChecked(!state);
        }
        else {
            boolean isLocationEnabled = GeofenceUtils.isLocationEnabled(this);
            Trace.i(TAG, "isLocationEnabled: " +isLocationEnabled);
            if ((!isLocationEnabled && state)) {
                displayAlert(getString(R.string.validate_current_location), getString(R.string.action_settings),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                },getString(R.string.cancel_button),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                // state is true in this branch, so this always unchecks the switch; as above, that
                // re-enters this listener with false.
                switchButton.setChecked(state ? false : !state);
            } else {
                switch (switchButton.getId()) {
                    case R.id.switch_geo_actions:
                        if (state) {
                            // Enabling geo actions needs confirmation, and nothing is written
                            // until OK is pressed. The dialog is not cancelable, so one of its two
                            // buttons must be used.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setTitle(R.string.app_name);
                            alertDialogBuilder.setMessage(R.string.enable_geo_actions_msg);
                            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Re-reads the row so the update keeps any fields changed
                                    // elsewhere since onCreate.
                                    mSite = tableSite.getSiteInformation(mSiteId);
                                    mSite.setGeoActions(1);
                                    tableSite.update(mSite);
                                    GeofenceUtils.addGeofences(mGoogleApiClient, mSite, new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {
                                            Trace.d(TAG, new StringBuilder("[").append(mSite.getSiteName())
                                                    .append("]addGeofences # ResultCallback: status:").append(status != null ? status.isSuccess() : null).toString());
                                        }
                                    });
                                }
                            });

                            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Unchecking re-enters this listener with false and runs the
                                    // switch-off branch, which writes 0 and may remove geofences.
                                    mSwitchGeoActions.setChecked(false);
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            if(!isFinishing()) {
                                alertDialog.show();
                            }

                        } else {
                            mSite = tableSite.getSiteInformation(mSiteId);
                            mSite.setGeoActions(0);
                            tableSite.update(mSite);

                            // Geofences are still needed while check-status-on-leaving is on, so
                            // they are kept.
                            if (!mSwitchCheckStatusOnLeaving.isChecked()) {
                                GeofenceUtils.removeGeofences(mGoogleApiClient, mSite, new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        Trace.d(TAG, new StringBuilder("[").append(mSite.getSiteName())
                                                .append("]removeGeofences # ResultCallback: status:").append(status != null ? status.isSuccess() : null).toString());
                                    }
                                });
                                // The removal is asynchronous; the row is re-read and the user
                                // state reset without waiting for its callback.
                                mSite = tableSite.getSiteInformation(mSiteId);
                                mSite.setGeoSphereUserState(-1);
                                tableSite.update(mSite);
                            }
                        }
                        break;
                    case R.id.switch_check_status_on_leaving:
                        // Unlike geo actions, this flag is written at once in both directions,
                        // with no confirmation dialog.
                        mSite = tableSite.getSiteInformation(mSiteId);
                        mSite.setStatusOnLeaving(state ? 1 : 0);
                        tableSite.update(mSite);

                        if (state) {
                            GeofenceUtils.addGeofences(mGoogleApiClient, mSite, new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    Trace.d(TAG, new StringBuilder("[").append(mSite.getSiteName())
                                            .append("]addGeofences # ResultCallback: status:").append(status != null ? status.isSuccess() : null).toString());
                                }
                            });
                        } else {
                            // Removes geofences only when geo actions is also off.
                            if (!mSwitchGeoActions.isChecked()) {
                                GeofenceUtils.removeGeofences(mGoogleApiClient, mSite, new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        Trace.d(TAG, new StringBuilder("[").append(mSite.getSiteName())
                                                .append("]removeGeofences # ResultCallback: status:").append(status != null ? status.isSuccess() : null).toString());
                                    }
                                });
                                mSite = tableSite.getSiteInformation(mSiteId);
                                mSite.setGeoSphereUserState(-1);
                                tableSite.update(mSite);
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Trace.i(TAG, "Connected to GoogleApiClient");
        // The map is requested only after the client connects, because populateUserLocation, run
        // from onMapReady, reads the last location through this client. This runs again on every
        // reconnect.
        WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Installs the touch handler for the current mode. The mode starts false, so touching the
        // map initially lets the page scroll.
        mapTouchListener(mEditMode);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Trace.i(TAG, "Connection suspended");
        // Reconnects right away; onConnected requests the map again if that succeeds.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged. No resolution is attempted, so the map stays unloaded until a later onStart
        // connects again.
        Trace.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only if connected, pairing with the connect in onStart.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Toggles between the locked view and edit mode. Pressed while the button reads save_map, it
     * saves the camera target and zoom to the site row, resets the geosphere user state and
     * re-registers geofences at the new place. Pressed while it reads edit_map, it only unlocks
     * the map. The label is compared case-insensitively with the localized string, so the label
     * must only ever be set from these two strings.
     */
    private void editMapAction(TextView editMapActionBtn) {
        // Until the map has loaded there is nothing to unlock or save.
        if (mMap == null) {
            return;
        }
        // The new coordinates go on a fresh copy of the row, but the copy is written only when
        // saving.
        mSite = tableSite.getSiteInformation(mSiteId);
        mSite.setLocationZoom(mZoom);
        mSite.setLocationLat(mLat);
        mSite.setLocationLng(mLng);
        if (editMapActionBtn.getText().toString().equalsIgnoreCase(getString(R.string.save_map))) {
            mSite.setGeoSphereUserState(-1);
            tableSite.update(mSite);
            if (mSwitchGeoActions.isChecked() || mSwitchCheckStatusOnLeaving.isChecked()) {
                // Adding is chained inside the removal callback, so new geofences are registered
                // only after the old ones are removed, whatever the removal status.
                GeofenceUtils.removeGeofences(mGoogleApiClient, mSite, new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Trace.d(TAG, new StringBuilder("[").append(mSite.getSiteName())
                                .append("]removeGeofences # ResultCallback: status:").append(status != null ? status.isSuccess() : null).toString());
                        GeofenceUtils.addGeofences(mGoogleApiClient, mSite, new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Trace.d(TAG, new StringBuilder("[").append(mSite.getSiteName())
                                        .append("]addGeofences # ResultCallback: status:").append(status != null ? status.isSuccess() : null).toString());
                            }
                        });
                    }
                });
            }
        }

        // Flips after saving so the settings below match the new mode. For example, a save press
        // changes true to false and turns every gesture and control off.
        mEditMode = !mEditMode;
        editMapActionBtn.setText(mEditMode ? R.string.save_map : R.string.edit_map);
        mUiSettings.setZoomControlsEnabled(mEditMode);
        mUiSettings.setCompassEnabled(mEditMode);
        mUiSettings.setScrollGesturesEnabled(mEditMode);
        mUiSettings.setZoomGesturesEnabled(mEditMode);
        mUiSettings.setTiltGesturesEnabled(mEditMode);
        mUiSettings.setRotateGesturesEnabled(mEditMode);
        mUiSettings.setMyLocationButtonEnabled(mEditMode);

        try {
            // Throws SecurityException without location permission. The exception also skips
            // mapTouchListener, so the touch handler keeps its previous mode.
            mMap.setMyLocationEnabled(mEditMode);
            mapTouchListener(mEditMode);
        } catch (SecurityException se) {
            Trace.e(TAG, "failed for my location [" + se + "]");
        }
    }

    /**
     * Replaces the fragment's touch listener. With editMode true, the scroll view is told not to
     * intercept the touch, so drags pan the map instead of scrolling the page. editMode is
     * captured by value, so this must be called again whenever the mode changes.
     */
    private void mapTouchListener(final boolean editMode) {
        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).setListener(new WorkaroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(editMode);
            }
        });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Also fires for camera moves made in code, such as in onLocationChanged. These values are
        // persisted only by a save in editMapAction or by the automatic location paths.
        LatLng target = cameraPosition.target;
        mZoom = cameraPosition.zoom;
        mLng = target.longitude;
        mLat = target.latitude;
    }

    private void addListenerBackButton() {
        TextView backButton = (TextView) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void addListenerEditMapButton() {
        final TextView editMapActionBtn = (TextView) findViewById(R.id.action_edit_map);
        editMapActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMapAction(editMapActionBtn);
            }
        });
    }

    /**
     * Applies the locked or edit state from mEditMode, then positions the camera. The camera
     * listener is attached last, after populateUserLocation has set the first position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mUiSettings = mMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(mEditMode);
        mUiSettings.setCompassEnabled(mEditMode);
        mUiSettings.setScrollGesturesEnabled(mEditMode);
        mUiSettings.setZoomGesturesEnabled(mEditMode);
        mUiSettings.setTiltGesturesEnabled(mEditMode);
        mUiSettings.setRotateGesturesEnabled(mEditMode);
        mUiSettings.setMyLocationButtonEnabled(mEditMode);

        try {
            // Without location permission this is logged, and the map loads without the
            // my-location layer.
            mMap.setMyLocationEnabled(mEditMode);
        } catch (SecurityException se) {
            Trace.e(TAG, "failed for my location [" + se + "]");
        }
        populateUserLocation();

        mMap.setOnCameraChangeListener(this);
    }

    /**
     * Centres on the stored coordinates when both are nonzero, e.g. 51.5/-0.12 at zoom 15. A site
     * at latitude 0 or longitude 0 is treated as having no location. Without fine location
     * permission it asks for it with code 100, and onRequestPermissionsResult calls this method
     * again once the permission is granted.
     */
    private void populateUserLocation() {
        if (mLat != 0 && mLng != 0) {
            Trace.d(TAG, "Fly to home [" + mLat + "/" + mLng + "@" + mZoom + "]");
            LatLng myPosition = new LatLng(mLat, mLng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, mZoom));
        } else {
            Trace.d(TAG, "No location available, trying to fetch last known location if not user current location...");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Can be null when the device has no recent fix; checkLocationSettings then leads
                // to a fresh update instead.
                final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (lastLocation != null) {
                    mLat = lastLocation.getLatitude();
                    mLng = lastLocation.getLongitude();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLng), mZoom));

                    // The found fix becomes the site's stored location without a press of the save
                    // button.
                    mSite = tableSite.getSiteInformation(mSiteId);
                    mSite.setLocationZoom(mZoom);
                    mSite.setLocationLat(mLat);
                    mSite.setLocationLng(mLng);
                    tableSite.update(mSite);
                } else {
                    checkLocationSettings();
                }
            } else {
                // Code 100 must match the check in onRequestPermissionsResult.
                requestLocationPermission(100);
            }
        }
    }

    /**
     * Requests the location permission
     */
    public void requestLocationPermission(int requestCode) {
        // The outcome arrives in onRequestPermissionsResult.
        PermissionUtils.requestPermission(this, requestCode,
                Manifest.permission.ACCESS_FINE_LOCATION, false,
                getString(R.string.permission_rationale_location),
                getString(R.string.location_permission_required));
    }

    /**
     * Checks the device location settings against the location request; the result arrives in onResult().
     */
    protected void checkLocationSettings() {
        // The check runs asynchronously, and onResult below receives the outcome.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, buildLocationSettingsRequest());
        result.setResultCallback(this);
    }

    protected LocationSettingsRequest buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Wraps only the single high-accuracy request, so the check asks whether the device
        // settings allow that request.
        builder.addLocationRequest(mLocationRequest);

        return builder.build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Asks for high-accuracy fixes every 10 seconds, accepting them as often as every 5
        // seconds. onLocationChanged stops updates after the first fix, so only one fix is used.
        mLocationRequest.setInterval(10000L);
        mLocationRequest.setFastestInterval(5000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Requests location updates from the FusedLocationApi. Note: we don't call this unless we have
     * the location permission.
     */
    protected void startLocationUpdates() {
        // Checked again because onResult and onActivityResult reach this method without going back
        // through populateUserLocation.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Trace.d(TAG, new StringBuilder("requestLocationUpdates # ResultCallback: status:")
                                    .append(status != null ? status.isSuccess() : null).toString());
                        }
                    });
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Called from onLocationChanged right after the first fix is stored.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        Trace.d(TAG, new StringBuilder("removeLocationUpdates # ResultCallback: status:")
                                .append(status != null ? status.isSuccess() : null).toString());
                    }
                });
    }

    /**
     * Handles the check started by checkLocationSettings. Satisfied settings start updates. An
     * unfixable problem sets the flag so onResumeFragments shows the denial dialog. Other status
     * codes are ignored.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Trace.i(TAG, "All location settings are satisfied.");
                startLocationUpdates();
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Trace.i(TAG, "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution cannot start, only this log entry remains and no location
                    // is fetched.
                    Trace.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Trace.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                mLocationPermissionDenied = true;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from startResolutionForResult in onResult. Other request codes, and result
        // codes other than OK and cancel, are ignored.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Trace.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Trace.i(TAG, "User chose not to make required location settings changes.");
                        mLocationPermissionDenied = true;
                        break;
                }
                break;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 100, used by populateUserLocation, is handled here.
        if (requestCode != 100) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            mUiSettings.setMyLocationButtonEnabled(mEditMode);
            try {
                mMap.setMyLocationEnabled(mEditMode);
            } catch (SecurityException se) {
                Trace.e(TAG, "failed for my location [" + se + "]");
            }
            // Retries now that permission is granted; this time it reaches the last known location
            // or the settings check.
            populateUserLocation();
        } else {
            mLocationPermissionDenied = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Applies the first fix: moves the camera to it at the current zoom, stores it in the site
        // row, then stops updates so later fixes are not applied.
        mLat = location.getLatitude();
        mLng = location.getLongitude();

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLng), mZoom));

        mSite = tableSite.getSiteInformation(mSiteId);
        mSite.setLocationZoom(mZoom);
        mSite.setLocationLat(mLat);
        mSite.setLocationLng(mLng);
        tableSite.update(mSite);

        stopLocationUpdates();
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The dialog is shown here rather than in the result callbacks that set the flag, so the
        // DialogFragment is added once fragments are resumed. Clearing the flag shows it only once
        // per denial.
        if (mLocationPermissionDenied) {
            // Permission was not granted, display error dialog.
            PermissionUtils.PermissionDeniedDialog
                    .newInstance(false, String.format(getString(R.string.location_permission_denied), "ultrasyncplus"),
                            getString(R.string.location_permission_required)).show(getSupportFragmentManager(), "dialog");
            mLocationPermissionDenied = false;
        }
    }

    /**
     * Both single-message forms give an OK button that only dismisses, and, unlike the
     * five-argument form, the dialog stays cancelable.
     */
    private void displayAlert(int msgId) {
        displayAlert(getResources().getString(msgId));
    }

    private void displayAlert(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        if(!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Each button is added only when both its text and its listener are given, so passing nulls
     * leaves that button off. The dialog is not cancelable.
     */
    private void displayAlert(String msg, String positiveBtnText, DialogInterface.OnClickListener positiveBtnClicklistener,
                              String negativeBtnText, DialogInterface.OnClickListener negativeBtnClicklistener ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setCancelable(false);

        if(!TextUtils.isEmpty(positiveBtnText) && positiveBtnClicklistener != null) {
            builder.setPositiveButton(positiveBtnText, positiveBtnClicklistener);
        }

        if(!TextUtils.isEmpty(negativeBtnText) && negativeBtnClicklistener != null) {
            builder.setNegativeButton(negativeBtnText, negativeBtnClicklistener);
        }

        AlertDialog alert = builder.create();
        if(!isFinishing()) {
            alert.show();
        }
    }

    /**
     * The content view is set after show because the dialog builds its own layout when first
     * shown, which would replace a view set earlier. The transparent background leaves only the
     * custom layout visible. A BadTokenException from show is swallowed, and the dialog is still
     * configured and returned.
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(mActivity);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_progressdialog);
        return dialog;
    }

    private void displayProgressDialog() {
        // Created once and reused by the three sunrise tasks, so only the final step or a failing
        // step dismisses it.
        if(pDialog == null) {
            pDialog = createProgressDialog();
        }
        if(!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if(pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * First step: asks the server at the global xServer URL for the site's relay server, sending
     * the app version, serial number, passcode and language tag. A response with both relay_server
     * and webkey nonempty is passed whole to LoginTask. An error, a missing field or bad JSON
     * dismisses the progress dialog and shows an alert.
     */
    private class PostRelayServerTask extends AsyncTask<Void, Void, String> {

        private Site site;

        public PostRelayServerTask(Site site) {
            this.site = site;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            displayProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            String xServer = globalData.getxServer_URL();
            String serialNumber = site.getSerialNumber();
            String passcode = site.getPasscode();
            String lang = GlobalData.toLanguageTag(mActivity);
            return APIManager.post_relay(xServer, globalData.getAppVersionName(), serialNumber, passcode, lang);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The bad-response text is passed as the fallback message, and a null return is
            // treated as success.
            String error = APIManager.getError(result, getString(R.string.err_bad_response));
            if (error != null) {
                dismissProgressDialog();
                displayAlert(error);
            } else {
                JSONObject obj;
                String relayServer, relayWebKey;
                try {
                    obj = new JSONObject(result);
                    // optString returns an empty string for a missing key, and the emptiness check
                    // below rejects that.
                    relayServer = obj.optString("relay_server");
                    relayWebKey = obj.optString("webkey");
                    Trace.d(TAG, "Relay server [" + relayServer + "]");

                    if (TextUtils.isEmpty(relayServer) || TextUtils.isEmpty(relayWebKey)) {
                        dismissProgressDialog();
                        displayAlert(R.string.err_bad_response);
                    } else {
                        // The progress dialog stays up; LoginTask or the task after it dismisses
                        // it.
                        new LoginTask(site, result).execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Trace.d(TAG, "Error processing relay server response");
                    dismissProgressDialog();
                    displayAlert(R.string.err_processing_err2);
                }
            }
        }
    }

    /**
     * Second step: logs in to the site with the relay response and the site's panel PIN. Success
     * needs a menu array whose first or fourth entry is 1. The login's session and the first
     * response's relay_server are then passed to SetSunriseSunsetLocTask.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        private Site site;
        private String relayResponse;

        public LoginTask(Site site, String relayResponse) {
            this.site = site;
            this.relayResponse = relayResponse;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return APIManager.getInstance().loginSite(site,relayResponse, site.getPanelPin());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            String error = APIManager.getError(result, getString(R.string.err_bad_response));
            if (error != null) {
                dismissProgressDialog();
                displayAlert(error);
            } else {
                JSONObject obj;
                JSONArray menuArray;
                try {
                    obj = new JSONObject(result);
                    // getJSONArray throws JSONException when menu is missing or is not an array,
                    // which leads to the processing-error alert.
                    menuArray = obj.getJSONArray("menu");

                    // length > 3 makes sure index 3 exists before getInt(3). For example,
                    // [0,0,0,1] passes, while [0,1,0] gets the permission error.
                    if (menuArray != null && menuArray.length() > 3) {
                        if(menuArray.getInt(0) == 1 || menuArray.getInt(3) == 1){
                            String session = APIManager.getValue(result, "session");
                            String relayServer = APIManager.getValue(relayResponse, "relay_server");
                            new SetSunriseSunsetLocTask(relayServer, session, site).execute();
                        } else {
                            dismissProgressDialog();
                            displayAlert(R.string.sunrise_sunset_permission_error);
                        }
                    } else {
                        dismissProgressDialog();
                        displayAlert(R.string.sunrise_sunset_permission_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    displayAlert(R.string.err_processing_err2);
                }
            }
        }
    }

    /**
     * Task used to set the sunrise/sunset location to the site coordinates
     */
    private class SetSunriseSunsetLocTask extends AsyncTask<Void, Void, String> {

        private String relayServer;
        private String session;
        private Site site;

        /**
         * Takes the relay server from the first response and the session from the login, so it
         * only runs after both earlier steps succeed.
         */
        public SetSunriseSunsetLocTask(String relayServer, String session, Site site) {
            this.relayServer = relayServer;
            this.session = session;
            this.site = site;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Sends the coordinates stored on the Site captured at click time, not the current
            // camera target, so an unsaved map edit is not sent.
            return APIManager.setSunriseSunsetLocation(relayServer, session, site.getLocationLat(), site.getLocationLng());
        }

        /**
         * Dismisses the progress dialog first, so every outcome of the chain's last step closes
         * it.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            dismissProgressDialog();
            String error = APIManager.getError(result, getString(R.string.err_bad_response));
            if (error != null) {
                displayAlert(error);
            } else {
                // One decimal each, with a degree sign and two leading spaces: 40.7128 and
                // -74.0060 give "  40.7°,  -74.0°". String.format uses the default locale, so the
                // decimal separator follows it.
                String sunriseSunsetLoc = String.format("  %.1f\u00b0,  %.1f\u00b0", site.getLocationLat(), site.getLocationLng());
                site.setSunriseSunsetLoc(sunriseSunsetLoc);
                // Writes back the Site object held since the click, with the new text set on it,
                // then refreshes the label from that same object.
                tableSite.update(site);
                updateCurrentCoordinates(site);
            }
        }
    }
}
