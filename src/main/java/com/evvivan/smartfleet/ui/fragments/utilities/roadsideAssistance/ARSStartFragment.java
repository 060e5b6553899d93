/*
 * Lets the user choose where roadside help is needed, either from a GPS fix or from a place
 * picker, and checks that point against a remote service area before moving on. onMapReady,
 * onResume, onLocation and onActivityResult all lead to showPlace, which stops GPS updates, draws
 * one marker, moves the camera and looks up an address for unnamed points; selectedPlace is the
 * shared state that every later step reads. Tapping next makes sure a stored token exists and has
 * not expired, fetching one first if needed, then runs checkServiceArea. On success that method
 * stores a RoadsideAssistanceData in serviceRequest and opens the vehicle-info screen, or leaves
 * onResume to open it if the fragment was not resumed at the time. Each fragment lifecycle
 * callback forwards to the MapView by hand.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import org.joda.time.DateTime;
import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;
import app.gps.ReverseGeocoder;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.utilities.AllstateTokenCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

/**
 * Fragment to load the Map.
 */
public class ARSStartFragment extends FleetBaseFragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, View.OnClickListener, GpsListener, GoogleMap.OnMarkerClickListener
{
    /**
     * Static, so every instance of this fragment shares one lock; showPlace holds it while it
     * clears the map, adds the marker and stores selectedPlace.
     */
    private static final Object markerLock = new Object();

    private View rootView; // Root view.
    private MapView mapView; // Map view.
    private GoogleMap map; // Map instance.
    private TextViewWithCustomFont locationLabel; // Label showing the selected place's name.
    private LatLngPoint selectedPlace; // Currently selected place.
    // Dialog reference.
    private AppDialog activeDialog;
    // Compass widget.
    private ImageView compassButton;
    /**
     * Set by onCameraMoveStarted when the reason is 1, and cleared once onCameraMove has shown the
     * compass for a non-zero bearing.
     */
    private boolean pendingCompassShow;
    // If true, indicates that the place came from the place picker.
    private boolean placeFromPicker = false;
    // If true, indicates that the location permission has been requested once.
    private boolean permissionRequested = false;
    // If true, indicates that the GPS enable prompt has been shown at least once.
    private boolean gpsPromptShown = false;
    /**
     * Non-null only after a successful service-area check; onResume then goes straight to the
     * vehicle-info screen. onCreateView resets it, so a rebuilt view starts without it.
     */
    private RoadsideAssistanceData serviceRequest = null;

    /**
     * Left empty; checkServiceArea's error callback also calls it, where it changes nothing.
     */
    @Override
    public void initViews()
    {
    }

    /**
     * Returns the screen name used for tracking.
     *
     * @return The screen name used for tracking.
     */
    @Override
    public String getTrackingName()
    {
        return "ARSStartFragment";
    }

    /**
     * Returns the service name used for tracking.
     *
     * @return The service name used for tracking.
     */
    @Override
    public String getServiceName()
    {
        return "AllStateRescueService";
    }

    /**
     * Sets up the map once it is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Initialize the map.
        if (this.map == null) {
            // The first callback for a view keeps the map, configures it and attaches the camera
            // and marker listeners; onDestroyView clears map, so a rebuilt view passes through
            // here again.
            this.map = googleMap;
            this.setUpMap();
            this.map.setOnCameraMoveStartedListener(this);
            this.map.setOnCameraMoveListener(this);
            this.map.setOnMarkerClickListener(this);
            // selectedPlace outlives the view: after returning from a later screen the new map
            // redraws the old place instead of waiting for a fresh GPS fix.
            if (selectedPlace != null) {
                showPlace(selectedPlace);
            } else {
                GpsRequestHelper.getInstance().requestUpdates(this);
            }
        } else {
            // Repeated callbacks only redraw; showPlace ignores a null place.
            showPlace(selectedPlace);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Returning false lets the map apply its default marker-click handling.
        return false;
    }

    /**
     * Remembers to show the compass when the camera move has reason 1.
     *
     * @param reason
     *         The reason of the camera move.
     */
    @Override
    public void onCameraMoveStarted(int reason)
    {
        // Only arms the compass; it becomes visible later, once onCameraMove sees a non-zero
        // bearing.
        if (reason == 1) {
            pendingCompassShow = true;
        }
    }

    /**
     * Keeps the compass button in sync with the map bearing.
     */
    @Override
    public void onCameraMove()
    {
        if (pendingCompassShow) {
            // A move that leaves the bearing at 0 keeps the compass hidden and the flag armed.
            if (this.map.getCameraPosition().bearing != 0) {
                compassButton.setVisibility(View.VISIBLE);
                pendingCompassShow = false;
            }
        }
        // Negated so the icon turns against the map; a bearing of 90 gives a rotation of -90.
        compassButton.setRotation(-this.map.getCameraPosition().bearing);
    }

    /**
     * Inflates the view and initializes all views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_ars_disablement_location, container, false);

        mapView = rootView.findViewById(R.id.ars_mapview);
        // The MapView gets the saved state here, before getMapAsync is called below.
        mapView.onCreate(savedInstanceState);

        Utils.addGoogleMapsTermsLink(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);

        compassButton = rootView.findViewById(R.id.ars_start_compass_button);
        locationLabel = rootView.findViewById(R.id.ars_current_location_label);
        locationLabel.setOnClickListener(this);
        rootView.findViewById(R.id.ars_my_location_btn).setOnClickListener(this);
        rootView.findViewById(R.id.ars_car_location_next).setOnClickListener(this);

        compassButton.setOnClickListener(this);

        // map is null for every new view, because onDestroyView clears it together with mapView.
        if (map == null) {
            mapView.getMapAsync(this);
        }

        // Drops any earlier successful check so that the next onResume does not jump ahead to the
        // vehicle-info screen.
        serviceRequest = null;

        return rootView;
    }

    /**
     * Cleans up memory references.
     */
    @Override
    public void onDestroy()
    {
        // mapView is usually already null here because onDestroyView destroyed and cleared it; a
        // NullPointerException from the MapView is logged and ignored.
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
                FileLogger.error("ARSStartFragment", "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }

        map = null;
        mapView = null;

        super.onDestroy();
    }

    /**
     * Cleans up memory references.
     */
    @Override
    public void onDestroyView()
    {
        // Dismissed so the dialog does not outlive the view it was shown from.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        // Detached so that camera callbacks stop touching compassButton, which belongs to the view
        // being destroyed.
        if (map != null) {
            map.setOnCameraMoveStartedListener(null);
            map.setOnCameraMoveListener(null);
        }

        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
                FileLogger.error("ARSStartFragment", "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
            // Clearing both makes the next onCreateView ask for a new map.
            map = null;
            mapView = null;
        }

        super.onDestroyView();
    }

    /**
     * Delegates to {@link MapView#onLowMemory()}.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Pauses GPS and notifies MapView.
     */
    @Override
    public void onPause()
    {
        if (mapView != null) {
            mapView.onPause();
        }

        // GPS stops while the screen is paused; onResume starts it again when no place is
        // selected.
        GpsRequestHelper.getInstance().removeUpdates(this);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the location-permission request, which uses this code, is handled.
        if (requestCode != 10002) {
            return;
        }

        // Empty arrays mean the request was interrupted, so updates are not started.
        if (permissions.length != 0 && grantResults.length != 0) {
            GpsRequestHelper.getInstance().requestUpdates(this);
        }
    }

    /**
     * Resumes the Map view.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        if (serviceRequest != null) {
            // The move to the vehicle-info screen is posted with a 100 ms delay rather than done
            // inside onResume itself.
            rootView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ARSVehicleInfoFragment fragment = new ARSVehicleInfoFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("SERVICE_REQUEST_DATA", ARSStartFragment.this.serviceRequest);
                    fragment.setArguments(b);
                    AppNavigator.getInstance().replaceFragment(fragment, true);
                }
            }, 100);
            // Skips the GPS and permission steps; this screen is being left.
            return;
        }

        // Start the GPS request if there's no place selected.
        if (selectedPlace == null) {
            // With permission granted but GPS off, updates are requested only once per fragment
            // instance; later resumes just log a warning.
            if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!Utils.isGpsEnabled()) {
                    if (!gpsPromptShown) {
                        GpsRequestHelper.getInstance().requestUpdates(this);
                        gpsPromptShown = true;
                    } else {
                        FileLogger.warn("ARSStartFragment", "GPS is not enabled and permission already asked. Don't show prompt again.");
                    }
                } else {
                    GpsRequestHelper.getInstance().requestUpdates(this);
                }
            } else {
                // The permission prompt is shown from onResume at most once per fragment instance;
                // the my-location button can still ask again.
                if (!permissionRequested) {
                    permissionRequested = true;
                    PermissionUtils.requestPermissions(this, 10002, R.string.permission_gps_explain,
                            R.string.permission_gps_blocked, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
        } else {
            // A place already chosen is redrawn instead of starting GPS.
            showPlace(selectedPlace);
        }
    }

    /**
     * Delegates to {@link MapView#onSaveInstanceState(Bundle)}.
     *
     * @param outState
     *         The bundle needed for saving state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Delegates to {@link MapView#onStart()}.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }
    }

    /**
     * Delegates to {@link MapView#onStop()}.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onLocation(final Location location)
    {
        // Null fixes are ignored and updates keep running.
        if (location == null) {
            return;
        }

        // After a pick from the place picker, GPS fixes must not overwrite the chosen place, so
        // updates are only stopped.
        if (!placeFromPicker) {
            AppNavigator.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been detached or be leaving between the fix and this
                    // runnable.
                    if (getActivity() == null || isRemoving()) {
                        return;
                    }

                    // The empty name makes showPlace look up the street address for this point.
                    showPlace(new LatLngPoint("", location.getLatitude(), location.getLongitude()));
                }
            });
        } else {
            GpsRequestHelper.getInstance().removeUpdates(this);
        }
    }

    /**
     * Not used.
     */
    @Override
    public void onError(String message)
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // placeFromPicker is set before showPlace so that any later GPS fix is dropped rather than
        // drawn.
        if (requestCode == 29860 && resultCode == Activity.RESULT_OK) {
            placeFromPicker = true;
            // The same extra key is used to pass the current place into the picker in onClick.
            LatLngPoint place = (LatLngPoint) data.getSerializableExtra("com.evvivan.placepicker.place");
            showPlace(place);
        }
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.ars_current_location_label) {
            try {
                // The picker opens with the current place; a failure to start it is only logged.
                Intent i = new Intent(getContext(), PlacePickerActivity.class);
                i.putExtra("com.evvivan.placepicker.place", selectedPlace);
                startActivityForResult(i, 29860);
            } catch (Exception e) {
                FileLogger.error("ARSStartFragment", "Error while launching place picker", e);
            }
        } else if (view.getId() == R.id.ars_car_location_next) {
            // Without a place there is nothing to check; any dialog already showing is dismissed
            // first so activeDialog holds only one dialog.
            if (selectedPlace == null) {
                AppDialog.Builder b = new AppDialog.Builder(getActivity());
                b.setTitle(R.string.info);
                b.setMessage(R.string.ars_loc_missing);
                b.setNeutralButton(R.string.ok, null);
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }
                activeDialog = b.show();
            } else {
                // Without a network neither the token request nor the area check is started.
                if (!NetworkUtils.isNetworkAvailable()) {
                    AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_MESSAGE_STYLE);
                    return;
                }

                // Fetch a new token unless the stored one is still valid.
                if (AppPreferences.getInstance().getString("ARS_TOKEN", null) == null
                        || AppPreferences.getInstance().getLong("ARS_TOKEN_VALID_UNTIL", -1L) < DateTime.now()
                        .getMillis()) {
                    // A missing expiry reads as -1, which is always in the past, so the token is
                    // fetched again; the progress shown here stays up until checkServiceArea or
                    // the error branch hides it.
                    AppNavigator.getInstance().showProgress(R.string.ars_validate_location_progress);
                    CommunicationService.getInstance().execute(new AllstateTokenCommTask(new CommunicationHandler()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            // The reply can arrive after the fragment has left its activity.
                            if (getActivity() == null) {
                                return;
                            }

                            switch (msg.what) {
                                // Token stored: the area check runs with the progress still
                                // showing.
                                case 1:
                                    checkServiceArea();
                                    break;
                                case 0:
                                    // A blank server message falls back to the generic error text.
                                    String errMsg = Utils.getErrorMessage(msg);
                                    if (Utils.isNullOrEmpty(errMsg)) {
                                        errMsg = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                                    }
                                    AppNavigator.getInstance().hideProgress();
                                    // An error dialog appears only for a CommunicationException
                                    // whose status is not 401; a 401 or any other error object
                                    // just hides the progress.
                                    if (msg.obj instanceof CommunicationException && ((CommunicationException) msg.obj).statusCode
                                            != 401) {
                                        AppDialog.Builder b = new AppDialog.Builder(getActivity());
                                        b.setTitle(R.string.error);
                                        b.setMessageText(errMsg);
                                        b.setNeutralButton(R.string.ok, null);
                                        if (activeDialog != null && activeDialog.isShowing()) {
                                            activeDialog.dismiss();
                                        }
                                        activeDialog = b.show();
                                    }
                                    break;
                            }
                        }
                    }));
                } else {
                    // A stored token that has not expired skips the request and goes straight to
                    // the area check.
                    AppNavigator.getInstance().showProgress(R.string.ars_validate_location_progress);
                    checkServiceArea();
                }
            }
        } else if (view.getId() == R.id.ars_my_location_btn) {
            // Clearing the flag lets onLocation draw GPS fixes again instead of discarding them.
            placeFromPicker = false;
            if (!PermissionUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionUtils.requestPermissions(this, 10002, R.string.permission_gps_explain,
                        R.string.permission_gps_blocked, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                GpsRequestHelper.getInstance().requestUpdates(this);
            }
        } else if (view.getId() == R.id.ars_start_compass_button) {
            // Resets the map bearing through the shared helper, passing the compass button along
            // with the map.
            GMapV2Utility.resetBearing(map, compassButton, true);
        }
    }

    /**
     * Set up the map.
     */
    private void setUpMap()
    {
        if (map != null) {
            // The map's own compass and zoom controls are turned off; this screen uses its own
            // compass button.
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);

            map.setBuildingsEnabled(false);

            // The map type depends on the satellite preference, which defaults to false.
            if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
                map.setMapType(4);
            } else {
                map.setMapType(1);
            }

            // A style that fails to parse only logs a warning and a missing style resource only
            // logs an error; the map is shown either way.
            try {
                boolean success = map.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(BaseApplication.getAppContext(), Utils.getMapStyleResId()));
                if (!success) {
                    FileLogger.warn("ARSStartFragment", "Style parsing failed.");
                }
            } catch (Resources.NotFoundException e) {
                FileLogger.error("ARSStartFragment", "Can't find style.", e);
            }
        }
    }

    /**
     * Helper to display a place in the map.
     *
     * @param place
     *         The place to display.
     */
    private void showPlace(LatLngPoint place)
    {
        // Stop listening for location updates.
        GpsRequestHelper.getInstance().removeUpdates(this);

        // Both the place checks and the marker work run under the shared lock.
        synchronized (markerLock) {
            // A null place or one with no LatLng leaves the map and selectedPlace unchanged.
            if (place != null && place.toLatLng() != null) {
                // With no map or no activity the place is not stored either, so a place picked
                // before the map is ready is dropped.
                if (map == null || getActivity() == null) {
                    return;
                }

                // Zoom is kept when it is at least 13, otherwise 16 is used: a camera at zoom 5
                // moves to 16, while one at 14.5 stays at 14.5.
                float minZoom = 13; // Below this zoom the default zoom is used.
                float defaultZoom = 16;
                float currentZoom = map.getCameraPosition().zoom;
                if (currentZoom < minZoom) {
                    currentZoom = defaultZoom;
                }

                // Stored before the address lookup so the callback can tell whether this place is
                // still the selected one.
                selectedPlace = place;

                // Remove any existing markers and add new one.
                map.clear();
                // clear() removes every overlay first, so the map never holds more than this one
                // marker.
                map.addMarker(new MarkerOptions()
                                .position(place.toLatLng())
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.ars_ic_tracking_user))
                );

                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(place.toLatLng(), currentZoom);
                map.animateCamera(cu);

                // GPS places carry an empty name, so the label stays blank until the address comes
                // back.
                locationLabel.setText(place.getName());
                // Look up the address when the place has no name.
                if (Utils.isNullOrEmpty(place.getName())) {
                    ReverseGeocoder.getInstance().getAddress(place.toLatLng().latitude, place.toLatLng().longitude, new ReverseGeocoder
                            .AddressCallback()
                    {
                        @Override
                        public void onAddressResolved(GpsAddress gpsAddress)
                        {
                            // Coordinates are compared with the current selectedPlace so a late
                            // answer for an older point is dropped; if a GPS fix is replaced by a
                            // picked place before its lookup ends, the fix's address is ignored.
                            if (gpsAddress != null && selectedPlace != null
                                    && selectedPlace.toLatLng().latitude == place.toLatLng().latitude
                                    && selectedPlace.toLatLng().longitude == place.toLatLng().longitude) {
                                // The name is written into selectedPlace so it also travels into
                                // the service request and the place picker.
                                selectedPlace.setName(gpsAddress.getFormattedAddress());
                                // Posted through the label so the text is set on the UI thread,
                                // whatever thread the callback runs on.
                                locationLabel.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        locationLabel.setText(gpsAddress.getFormattedAddress());
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Needs a non-null selectedPlace, which both callers guarantee, and expects the caller to have
     * shown the progress; each path out hides it again.
     */
    private void checkServiceArea()
    {
        // Checked again because this also runs after the token request, which may have taken a
        // while.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().hideProgress();
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_MESSAGE_STYLE);
            return;
        }
        AllStateVolleyRequests.validateServiceArea(selectedPlace.toLatLng().latitude, selectedPlace.toLatLng()
                .longitude, new AllStateVolleyRequests.ServiceCallback()
        {
            @Override
            public void onError(VolleyError error)
            {
                // The progress is hidden before the state check so it never stays on screen after
                // a failure.
                AppNavigator.getInstance().hideProgress();
                // No dialog is shown unless the fragment is attached and resumed.
                if (getActivity() == null || !isResumed()) {
                    return;
                }
                AppDialog.Builder err = new AppDialog.Builder(getActivity());
                err.setTitle(R.string.error);
                err.setMessage(R.string.unexpected_error_msg);
                err.setNeutralButton(R.string.ok, null);
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }
                activeDialog = err.show();
                initViews();
            }

            @Override
            public void onSuccess(final JsonObject response)
            {
                // The UI work is posted to the UI thread through AppNavigator.
                AppNavigator.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppNavigator.getInstance().hideProgress();
                        if (getActivity() == null) {
                            return;
                        }
                        // The area counts as served only when isAvailable is present, not JSON
                        // null and true; a null response or a missing, null or false flag shows
                        // the unserviceable dialog.
                        if (response != null && response.has("isAvailable") && !response.get("isAvailable")
                                .isJsonNull()
                                && response.get("isAvailable").getAsBoolean()) {
                            // Proceed to next screen.
                            serviceRequest = new RoadsideAssistanceData();
                            // Stored even when not resumed, so onResume can open the next screen
                            // once the user comes back.
                            serviceRequest.setLocation(selectedPlace);
                            if (isResumed()) {
                                ARSVehicleInfoFragment fragment = new ARSVehicleInfoFragment();
                                Bundle b = new Bundle();
                                b.putSerializable("SERVICE_REQUEST_DATA", serviceRequest);
                                fragment.setArguments(b);
                                AppNavigator.getInstance().replaceFragment(fragment, true);
                            }
                        } else {
                            if (activeDialog != null && activeDialog.isShowing()) {
                                activeDialog.dismiss();
                            }
                            AppDialog.Builder selectionDialog = new AppDialog.Builder(getActivity());
                            View view = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view,
                                    null);
                            ((TextView) view.findViewById(R.id.ars_err_dialog_title))
                                    .setText(R.string
                                            .ars_unserviceable_area_title);
                            ((TextView) view.findViewById(R.id.ars_err_dialog_msg))
                                    .setText(R.string
                                            .ars_unserviceable_area_msg);
                            selectionDialog.setView(view);
                            // The dialog cannot be cancelled; the user has to choose either call
                            // or OK.
                            selectionDialog.setCancelable(false);
                            selectionDialog.setNegativeButton(R.string.call, new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    try {
                                        // A failure to place the call shows a short toast instead
                                        // of an error dialog.
                                        Utils.callNumber("8005550199");
                                    } catch (Exception e) {
                                        Toast.makeText(BaseApplication.getAppContext(), "Error while calling.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            selectionDialog.setPositiveButton(R.string.ok, null);
                            activeDialog = selectionDialog.show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.ars_title);
    }
}
