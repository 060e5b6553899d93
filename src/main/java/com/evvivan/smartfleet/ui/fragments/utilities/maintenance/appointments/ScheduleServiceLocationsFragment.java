/*
 * Lets the user pick a service location as one step of a multi-step scheduling flow, then hands
 * the chosen location on to the date and time step. Locations are first loaded for the vehicle's
 * device and can be reloaded around a point picked in a place picker. They are drawn as markers on
 * a Google map or shown in a list, and the user switches between the two views. The current choice
 * lives in three places kept in step: selectedLocation, the adapter's selection and the next
 * button's selected flag (true means nothing is chosen). Markers are drawn only once both the map
 * and the locations are ready, whichever comes second.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import appointment.ServiceLocationAdapter;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetFirestoneServiceLocationsCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetFirestoneServiceLocationsCommTask.ServiceLocation;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Choose nearest service locations for schedule service
 */
public class ScheduleServiceLocationsFragment
        extends FleetBaseFragment
	    implements View.OnClickListener,
	               OnMapReadyCallback,
	               GoogleMap.OnMarkerClickListener,
	               GoogleMap.OnInfoWindowClickListener,
	               GoogleMap.InfoWindowAdapter,
	               GoogleMap.OnCameraMoveStartedListener,
	               GoogleMap.OnCameraMoveListener,
	               GoogleMap.OnInfoWindowCloseListener,
	               ClassCallback
{

    /**
     * The toggle button's icon shows the view it switches to: a list icon while the map is shown
     * and a map icon while the list is shown.
     */
    private FloatingActionButton mapToggleButton;
    private FloatingActionButton reboundButton;
    private ListView listView;
    private EmptyDataLayout emptyDataView;
    private View listContainer;

    private ServiceLocationAdapter locationAdapter;

    /**
     * Set to true only when a camera move starts with reason 1, which the Maps API defines as a
     * user gesture. It is cleared by resetSelection and in onCreateView.
     */
    private boolean cameraMoving;

    /**
     * While this is true, refreshUI keeps the empty/loading view up and hides both the map and the
     * list.
     */
    private boolean locationCallInProgress;
    private ScheduleServiceBean serviceBean;
    private GetFirestoneServiceLocationsCommTask commTask;
    /**
     * Raw list of ServiceLocation taken from the last successful request. A null or empty list
     * makes refreshUI show the empty view.
     */
    private List serviceLocations;
    /**
     * Holds every marker point plus the picked place, built in showServiceLocations.
     * adjustMapBounds fits the camera to it when nothing is selected.
     */
    private LatLngBounds.Builder mapBounds;
    /**
     * Set to true only at the end of onMapReady. Until then showServiceLocations draws nothing.
     */
    private boolean mapReady;
    /**
     * The place last returned by the place picker. It is null while locations are loaded by
     * device.
     */
    private LatLngPoint selectedPlace;
    private ServiceLocation selectedLocation;
    /**
     * The marker whose info window was built last, set in getInfoWindow. onInfoWindowClose uses it
     * to clear the selection only when that marker's window closes.
     */
    private Marker selectedMarker;

    private View mapContainer;

    private TextView placeNameView;
    private MyMap mapView;

    private ImageView compassButton;
    private GoogleMap googleMap;
    private AppDialog vehicleWeightDialog;

    /**
     * Formats a distance to at most one decimal, e.g. 1.5534 becomes "1.6" and 2.0 becomes "2".
     */
    private final DecimalFormat distanceFormat = new DecimalFormat("#.#");

    private boolean showingList = false;

    /**
     * Maps a location id to its marker and is rebuilt each time markers are drawn. A value can be
     * null when the map returned no marker.
     */
    private final HashMap markersByLocationId = new HashMap<>();
    private View nextButton;

    /**
     * With no selection, fits the camera to all markers with 200 px padding. With a selection,
     * fits it to that one point and opens its info window when the animation finishes. Any
     * exception raised here, including one from building bounds that were never filled, is logged
     * and the camera is left as it was.
     */
    private void adjustMapBounds()
    {
        try {

            if (selectedLocation == null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 200));
            }
            else {

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                bounds.include(new LatLng(selectedLocation.getLat(), selectedLocation.getLon()));

                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 200), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish()
                    {
                        // Looks up the marker of whichever location is selected when the animation
                        // ends. This needs selectedLocation to still be set at that moment.
                        Marker marker = (Marker) markersByLocationId.get(selectedLocation.getLocationId());
                        marker.showInfoWindow();
                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
            }

            // A compass that is already showing is hidden after a delay once the camera is reset.
            if (compassButton.getVisibility() == View.VISIBLE) {
                GMapV2Utility.hideAfterDelay(googleMap, compassButton, true);
            }

        }
        catch (Exception e) {
            FileLogger.error(getScreenName(), "Error while adjusting map bounds.");
        }
    }

    /**
     * Clears the selection, shows the loading state and enqueues a request. Passing both
     * coordinates searches around that point. Passing null for either falls back to the device id
     * in the bean. Both handlers treat msg.what 1 as success and 0 as failure.
     */
    private void loadServiceLocations(Double latitude, Double longitude)
    {
        locationCallInProgress = true;

        selectedLocation = null;
        locationAdapter.setSelectedLocation(null);
        // Selected is true here because no location is chosen. The inverted flag is used the same
        // way throughout.
        nextButton.setSelected(true);

        emptyDataView.setLoading(R.string.ss_location_progress_msg, true);

        // locationCallInProgress is already true, so this shows only the loading view.
        refreshUI();

        if (latitude != null && longitude != null) {

            commTask = new GetFirestoneServiceLocationsCommTask(null, latitude, longitude, new CommunicationHandler()
            {
                @Override
                public void handleMessage(Message msg)
                {

                    // The reply can arrive after the fragment is detached. Without this check the
                    // view updates and getString calls would run on a detached fragment.
                    if (getActivity() == null) {
                        return;
                    }

                    locationCallInProgress = false;

                    emptyDataView.resetEmptyState();

                    switch (msg.what) {

                        case 1:

                            // Reads the list from the commTask field, then draws markers. Drawing
                            // is skipped until onMapReady has run.
                            serviceLocations = commTask.getServiceLocationList();
                            showServiceLocations();
                            break;

                        case 0:
                            if (!NetworkUtils.isNetworkAvailable()) {
                                // In the coordinate search, losing the network shows an inline
                                // error and blanks the place name, so the user can pick a place
                                // again.
                                emptyDataView.showErrorText(BaseApplication.getAppContext().getString(R.string.ss_no_network_msg));
                                placeNameView.setText("");
                            }
                            else {

                                // A CommunicationException with error code NO_RESPONSE is shown as
                                // the empty-results message. Any other failure shows the text that
                                // AppUtils derives from the message.
                                if (msg.obj instanceof CommunicationException &&
                                    "NO_RESPONSE".equals(((CommunicationException) msg.obj).errorCode)) {
                                    emptyDataView.showErrorText(BaseApplication.getAppContext()
                                                                               .getString(R.string.ss_empty_service_locations_2));

                                }
                                else {
                                    emptyDataView.showErrorText(AppUtils.getErrorFromMessage(msg));
                                }
                            }

                            // Dropping the old list makes refreshUI below show the empty view
                            // instead of stale markers.
                            serviceLocations = null;

                            refreshUI();
                            break;
                    }
                }
            });

        } else {

            // The first load uses no coordinates and asks for locations by the vehicle's device
            // id.
            commTask = new GetFirestoneServiceLocationsCommTask(serviceBean.getDeviceId(), null, null, new CommunicationHandler()
            {
                @Override
                public void handleMessage(Message msg)
                {

                    if (getActivity() == null) {
                        return;
                    }

                    locationCallInProgress = false;

                    emptyDataView.resetEmptyState();

                    switch (msg.what) {

                        case 1:

                            serviceLocations = commTask.getServiceLocationList();
                            showServiceLocations();
                            break;

                        case 0:
                            if (!NetworkUtils.isNetworkAvailable()) {
                                // With no network on the device-based load, the user gets an
                                // alert, and confirming it leaves this screen.
                                AppNavigator.getInstance()
                                            .showAlertDialog(R.string.error, R.string.ss_no_network_msg, R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                    AppNavigator.getInstance().goBack();
                                                }
                                            });
                            }
                            else {
                                // A CommunicationException sets text only for NO_RESPONSE or HTTP
                                // status 204. Other codes leave the empty view's text as it was.
                                if (msg.obj instanceof CommunicationException) {

                                    if ("NO_RESPONSE".equals(((CommunicationException) msg.obj).errorCode)) {
                                        emptyDataView.showErrorText(getString(R.string.ss_empty_service_locations_1));

                                    }
                                    else if (204 == ((CommunicationException) msg.obj).statusCode) {
                                        emptyDataView.showErrorText(getString(R.string.ss_empty_service_locations_3));
                                    }
                                }
                                else {
                                    emptyDataView.showErrorText(AppUtils.getErrorFromMessage(msg));
                                }
                            }
                            locationCallInProgress = false;
                            break;
                    }
                }
            });
        }
        // Both branches have assigned commTask before this line, so whichever request was built is
        // the one queued.
        CommunicationService.getInstance().enqueue(commTask);
    }

    /**
     * Copies the chosen location into the bean and passes the bean to the next step under the same
     * key that onCreate reads here. Navigation is posted 100 ms later on the map view.
     */
    private void openScheduleDateTime()
    {
        serviceBean.applyServiceLocation(selectedLocation);

        final ScheduleServiceDateTimeFragment dateTimeFragment = new ScheduleServiceDateTimeFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("SERVICE_ENTRY_USER_DATA", serviceBean);
        dateTimeFragment.setArguments(bundle);

        mapView.postDelayed(new Runnable()
        {
            @Override public void run() {
                AppNavigator.getInstance().navigateTo(dateTimeFragment);
            }
        }, 100);
    }

    /**
     * Returning null here has effect only when getInfoWindow also returns null, and the Maps API
     * then draws its default window.
     */
    @Override
    public View getInfoContents(Marker marker)
    {
        return null;
    }

    /**
     * Clears the selection, closes any open info window and fits the camera back to all markers.
     */
    private void resetSelection()
    {
        selectedLocation = null;
        locationAdapter.setSelectedLocation(null);
        nextButton.setSelected(true);
        cameraMoving = false;
        if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
            selectedMarker.hideInfoWindow();
        }
        adjustMapBounds();
    }

    /**
     * A vehicle weight that is missing, zero or above 10000 shows a warning before going on. For
     * example 12000 or null shows it, while 5000 goes straight to the date and time step.
     */
    private void confirmLocation()
    {
        if (serviceBean.getVehicleWeight() == null || serviceBean.getVehicleWeight() == 0 ||
            serviceBean.getVehicleWeight() > 10000) {

            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.ss_vehicle_weight_warning_prompt, null, false);
            view.findViewById(R.id.ss_call_service_center_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // fall back to the default service number when the location has none
                    if (AppUtils.isBlankString(selectedLocation.getPhone())) {
                        // Dials the fixed fallback number when the selected location has a blank
                        // phone.
                        AppUtils.dialNumber("18005550100");
                    }
                    else {
                        AppUtils.dialNumber(selectedLocation.getPhone());
                    }
                }
            });
            view.findViewById(R.id.ss_change_service_center_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    if (vehicleWeightDialog != null && vehicleWeightDialog.isShowing()) {
                        vehicleWeightDialog.dismiss();
                    }

                    // Closes the selected marker's window first, so that the reset below starts
                    // with no info window open.
                    Marker marker = (Marker) markersByLocationId.get(selectedLocation.getLocationId());
                    marker.hideInfoWindow();

                    selectedLocation = null;
                    locationAdapter.setSelectedLocation(selectedLocation);
                    nextButton.setSelected(true);
                    resetSelection();
                }
            });

            builder.setMessage(R.string.ss_vehicle_weight_warning_msg);
            builder.setView(view);
            // Proceeding despite the warning keeps the current selection and moves on to the date
            // and time step.
            builder.setPositiveButton(R.string.ss_vehicle_weight_proceed_btn, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    openScheduleDateTime();
                }
            });
            vehicleWeightDialog = builder.create();
        }
        else {
            openScheduleDateTime();
        }
    }

    @Override
    public void initViews()
    {

    }

    /**
     * Only markers tagged with a ServiceLocation are handled. Returning true stops the Maps API's
     * default centering and window, because adjustMapBounds animates the camera and then opens the
     * window itself. Untagged markers return false and get the default behavior.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        if (marker.getTag() instanceof ServiceLocation) {
            selectedLocation = (ServiceLocation) marker.getTag();
            locationAdapter.setSelectedLocation(selectedLocation);
            nextButton.setSelected(false);
            adjustMapBounds();
            return true;
        }
        return false;
    }

    @Override
    public void onCameraMoveStarted(int reason)
    {
        // Only user gestures mark the camera as moving. Camera animations started by code never
        // show the compass.
        if (reason == 1) {
            cameraMoving = true;
        }
    }

    @Override
    public void onMapReady(final GoogleMap map)
    {

        FileLogger.debug(getScreenName(), "onMapReady");

        // The map is stored before the activity check, so later code that reads googleMap still
        // has it even when setup below is skipped.
        googleMap = map;

        if (getActivity() == null) {
            return;
        }

        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnInfoWindowCloseListener(this);

        refreshUI();

        // Map type 4 is the Maps API's hybrid type, satellite imagery with labels. Type 1 is the
        // normal road map.
        if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
            googleMap.setMapType(4);
        }
        else {
            googleMap.setMapType(1);
        }

        mapReady = true;

        if (selectedPlace != null) {
            placeNameView.setText(selectedPlace.getDisplayName());
        }

        // Draws markers if the locations arrived before the map did. Otherwise this does nothing,
        // and the later response draws them.
        showServiceLocations();
    }

    @Override
    public String getScreenName()
    {
        return ScheduleServiceLocationsFragment.class.getSimpleName();
    }

    @Override
    public String getModuleName()
    {
        return "ScheduleService";
    }

    @Override
    public void onCameraMove()
    {
        // The compass appears only while the map is shown, after a user gesture, and when the map
        // is rotated.
        if (!showingList && cameraMoving) {

            if (googleMap.getCameraPosition().bearing != 0) {
                compassButton.setVisibility(View.VISIBLE);
            }
        }

        // Counter-rotates the icon so that it keeps pointing north. For example a bearing of 30
        // gives a rotation of -30.
        compassButton.setRotation(-googleMap.getCameraPosition().bearing);
    }

    @Override
    public void onInfoWindowClose(Marker marker)
    {
        // Windows of other markers can close without clearing the current choice.
        if (marker.equals(selectedMarker)) {
            selectedLocation = null;
            locationAdapter.setSelectedLocation(null);
            nextButton.setSelected(true);
        }
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
    }

    /**
     * Builds the window from selectedLocation, not from the marker's tag. Callers therefore set
     * the selection before asking a marker to show its window.
     */
    @Override
    public View getInfoWindow(Marker marker)
    {
        if (getActivity() == null) {
            return null;
        }

        selectedMarker = marker;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.schedule_service_info_window, null);
        TextView locNameView = view.findViewById(R.id.ss_loc_name);
        locNameView.setText(selectedLocation.getLocationName());
        ((TextView) view.findViewById(R.id.ss_loc_address)).setText(selectedLocation.getAddress());

        String dist;
        String unit;

        // The distance is taken as metres. For example 2500 gives 2500 × 0.000621371 = 1.553,
        // shown as "1.6 Miles", or 2500 × 0.001 shown as "2.5 Km". MILES is the default when no
        // distance setting is stored.
        if ("MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES"))) {
            dist = distanceFormat.format(selectedLocation.getDistance() * 0.000621371);
            unit = "Miles";
        }
        else {
            dist = distanceFormat.format(selectedLocation.getDistance() * 0.001);
            unit = "Km";
        }

        ((TextView) view.findViewById(R.id.ss_loc_distance_away)).setText(dist + " " + unit + " Away");
        view.findViewById(R.id.ss_loc_eta).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Tapping the window confirms the location, with the same weight check as the next button.
        confirmLocation();
    }

    /**
     * Delays the access re-check after an activity result. It posts to the looper of the thread
     * that created the fragment.
     */
    private Handler handler = new Handler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 29861 is the request code used when launching the place picker in onClick.
        if (requestCode == 29861 && resultCode == Activity.RESULT_OK) {
            LatLngPoint place = (LatLngPoint) data.getSerializableExtra("com.evvivan.placepicker.place");
            applySelectedPlace(place);
        }

        // After any result, including a cancel, maintenance access is checked again 400 ms later.
        handler.postDelayed(new Runnable()
        {
            @Override public void run() {
                onClass(null);
            }
        }, 400);
    }

	/**
	 * Ignores a null place, a place without a point, or a call made before the map or activity
	 * exists. Otherwise it clears the old markers and reloads locations around the place.
	 */
	private void applySelectedPlace(LatLngPoint place)
    {
        if (place == null) {
            return;
        }

        if (place.getPoint() == null || googleMap == null || getActivity() == null) {
            return;
        }

        selectedPlace = place;

        // Old markers are removed here. showServiceLocations only adds markers and never removes
        // them.
        googleMap.clear();

        placeNameView.setText(place.getDisplayName());

        loadServiceLocations(place.getLatitude(), place.getLongitude());

    }

    @Override
    public void onClick(View v)
    {

        if (v.getId() == R.id.ss_nearest_loc_text_view) {
            try {
                startActivityForResult(new Intent(getContext(), PlacePickerActivity.class), 29861);

            }
            catch (Exception e) {
                FileLogger.error(getScreenName(), "Error while launching place picker", e);
            }

        } else if (v.getId() == R.id.ss_nearest_loc_map_rebound) {
            resetSelection();

        } else if (v.getId() == R.id.ss_nearest_loc_map_toggle) {
            showingList = !showingList;
            refreshUI();

        } else if (v.getId() == R.id.ss_nearest_loc_compass_btn) {

            GMapV2Utility.resetBearingAndHide(googleMap, compassButton, true);

        } else if (v.getId() == R.id.ss_nearest_loc_next_btn) {

            // The next button works only once a location is chosen. Otherwise it shows an error
            // dialog.
            if (selectedLocation == null) {
                AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.ss_service_center_not_selected);
                return;
            }

            confirmLocation();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The bean carries the data gathered in earlier steps. Confirming a location and the
        // device-based load both read it.
        if (getArguments() != null) {
            serviceBean = (ScheduleServiceBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.ss_nearest_service_center, container, false);

        // Resets the flags on each view creation, so a pending call or gesture from an earlier
        // view does not block the new one.
        cameraMoving = false;
        locationCallInProgress = false;

        StepBar stepBar = rootView.findViewById(R.id.ss_step_bar);
        placeNameView = rootView.findViewById(R.id.ss_nearest_loc_text_view);
        mapContainer = rootView.findViewById(R.id.ss_nearest_loc_mapview_container);

        mapView = rootView.findViewById(R.id.ss_nearest_loc_mapview);

        compassButton = rootView.findViewById(R.id.ss_nearest_loc_compass_btn);

        listContainer = rootView.findViewById(R.id.ss_nearest_loc_listview_container);
        listView = rootView.findViewById(R.id.ss_nearest_loc_listview);

        mapToggleButton = rootView.findViewById(R.id.ss_nearest_loc_map_toggle);
        reboundButton = rootView.findViewById(R.id.ss_nearest_loc_map_rebound);

        emptyDataView = rootView.findViewById(R.id.ss_nearest_loc_no_data_view);
        emptyDataView.setup(R.drawable.nodata_ic_err, R.string.ss_empty_service_locations_2);

        nextButton = rootView.findViewById(R.id.ss_nearest_loc_next_btn);

        placeNameView.setOnClickListener(this);
        reboundButton.setOnClickListener(this);
        mapToggleButton.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        locationAdapter = new ServiceLocationAdapter();
        listView.setAdapter(locationAdapter);

        // Picking a row selects that location and switches back to the map. There refreshUI opens
        // the marker's window and frames it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ServiceLocation location = locationAdapter.getItem(position);

                // Rows without coordinates cannot be shown on the map, so they are rejected with a
                // toast.
                if (!location.hasCoordinates()) {
                    Toast.makeText(getActivity(), R.string.ss_location_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }

                selectedLocation = location;

                locationAdapter.setSelectedLocation(selectedLocation);
                nextButton.setSelected(false);
                showingList = !showingList;
                refreshUI();

            }
        });

        // The device-based load runs only when nothing has been picked yet. A view recreated with
        // a chosen place or location keeps its earlier results.
        if (selectedPlace == null && selectedLocation == null) {
            loadServiceLocations(null, null);
        }

        // MapView must get the fragment's lifecycle calls forwarded to it. That is why onStart,
        // onResume, onPause, onStop, onLowMemory, onSaveInstanceState and onDestroyView each pass
        // the call on.
        mapView.onCreate(savedInstanceState);

        AppUtils.addGoogleMapsTermsLink(mapView, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);

        // Cleared before getMapAsync(this) so that locations arriving before onMapReady has run are not drawn. onMapReady
        // calls showServiceLocations itself, so whichever comes second (map or response) draws the
        // markers.
        mapReady = false;
        mapView.getMapAsync(this);

        int[] stepBar1Colors = getResources().getIntArray(R.array.step_bar_1);
        int[] stepBar2Colors = getResources().getIntArray(R.array.step_bar_2);
        int[] stepBar3Colors = getResources().getIntArray(R.array.step_bar_3);
        int[] stepBar4Colors = getResources().getIntArray(R.array.step_bar_4);

        // Joins the four colour arrays in order 1 to 4 into one array for the step bar.
        int[] stepColors = ArrayUtils.addAll(stepBar1Colors, stepBar2Colors);
        stepColors = ArrayUtils.addAll(stepColors, stepBar3Colors);
        stepColors = ArrayUtils.addAll(stepColors, stepBar4Colors);
        stepBar.setStepInfo(new StepBar.Info(4, 6, stepColors));

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Stops listening for class callbacks while paused. onResume adds the listener back.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Each resume checks maintenance access before listening again.
        onClass(null);
        CommunicationService.getInstance().addListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            try {
                // Failures while saving the map's state are ignored, so the fragment's own state
                // is still saved.
                mapView.onSaveInstanceState(outState);
            }
            catch (Exception e) {
                // do nothing
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * Adds one marker per location and fits the camera to them. The marker map is cleared before
     * the readiness check, so it is emptied even when drawing is postponed.
     */
    private void showServiceLocations()
    {
        FileLogger.debug(getScreenName(), "showServiceLocations");

        markersByLocationId.clear();

        if (!mapReady) {
            return;
        }

        if (serviceLocations == null || serviceLocations.size() == 0) {
            refreshUI();
            return;
        }
        else {

            mapBounds = new LatLngBounds.Builder();

            // Including the picked place keeps the search point in view together with the results.
            if (selectedPlace != null) {
                mapBounds.include(new LatLng(selectedPlace.getLatitude(), selectedPlace.getLongitude()));
            }

            for (final ServiceLocation location : (List<ServiceLocation>) serviceLocations) {

                LatLng point = new LatLng(location.getLat(), location.getLon());

                // Each marker is tagged with its location. onMarkerClick depends on this tag to
                // recognise the marker.
                Marker marker = googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_marker_service_loc)));

                if (marker != null) {
                    marker.setTag(location);
                }

                markersByLocationId.put(location.getLocationId(), marker);

                mapBounds.include(point);
            }

            // Fitting the bounds waits one second after the markers are added.
            mapView.postDelayed(new Runnable() {
                @Override public void run() {
                    adjustMapBounds();
                }
            }, 1000);

            locationAdapter.setLocations(serviceLocations);

            refreshUI();
        }
    }

    /**
     * Shows one of three states: the empty or loading view, the map, or the list. The toggle icon
     * and the next button's visibility follow showingList in all three.
     */
    private void refreshUI()
    {

        FileLogger.debug(getScreenName(), "refreshUI isServiceLocationCallInProgress " + locationCallInProgress);

        // A request in flight, or having no locations, always wins over the map and list views.
        if (locationCallInProgress || serviceLocations == null || serviceLocations.size() == 0) {

            emptyDataView.setVisibility(View.VISIBLE);

            mapContainer.setVisibility(View.GONE);
            reboundButton.hide();

            listContainer.setVisibility(View.GONE);

            if (!showingList) {
                mapToggleButton.setImageResource(R.drawable.fab_ic_list);
                nextButton.setVisibility(View.VISIBLE);
            }
            else {
                mapToggleButton.setImageResource(R.drawable.fab_ic_map);
                nextButton.setVisibility(View.GONE);
            }

            return;
        }

        if (!showingList) {

            emptyDataView.setVisibility(View.GONE);

            listContainer.setVisibility(View.GONE);
            mapContainer.setVisibility(View.VISIBLE);
            reboundButton.show();

            if (googleMap.getCameraPosition().bearing != 0) {
                compassButton.setVisibility(View.VISIBLE);
            }
            else {
                compassButton.setVisibility(View.GONE);
            }

            mapToggleButton.setImageResource(R.drawable.fab_ic_list);

            nextButton.setVisibility(View.VISIBLE);

            // On returning to the map, the selected marker's window is opened again and the camera
            // is framed on it.
            if (selectedLocation != null && markersByLocationId.containsKey(selectedLocation.getLocationId())) {
                Marker marker = (Marker) markersByLocationId.get(selectedLocation.getLocationId());
                if (marker != null) {
                    marker.showInfoWindow();
                }
                adjustMapBounds();
            }

        }
        else {

            emptyDataView.setVisibility(View.GONE);

            mapContainer.setVisibility(View.GONE);
            reboundButton.hide();

            // Runs 100 ms later: stops any camera animation, hides the compass, syncs the
            // adapter's selection and scrolls to the chosen row.
            compassButton.postDelayed(new Runnable()
            {
                @Override public void run() {
                    googleMap.stopAnimation();
                    compassButton.setVisibility(View.GONE);

                    if (selectedLocation != null) {

                        if (locationAdapter.getSelectedLocation() == null) {
                            locationAdapter.setSelectedLocation(selectedLocation);
                        }

                        listView.smoothScrollToPosition(serviceLocations.indexOf(selectedLocation));
                    }
                }
            }, 100);

            listContainer.setVisibility(View.VISIBLE);

            mapToggleButton.setImageResource(R.drawable.fab_ic_map);

            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * Its argument is ignored. Each call requests maintenance access unless it is already granted.
     */
    @Override
    public void onClass(Class classType)
    {

        if (!MaintenanceAccessHelper.isAccessGranted()) {
            MaintenanceAccessHelper.requestAccess();
        }
    }

}
