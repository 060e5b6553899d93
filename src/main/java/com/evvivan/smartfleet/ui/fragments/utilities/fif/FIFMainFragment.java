/*
 * Finds places around the device's position and shows them both as a list and as map markers,
 * split into places ahead in the direction of travel and places behind. A search starts from a
 * category icon, typed text or an external query. It runs either as a background web request or as
 * a queued landmark request, and both kinds end in showPlaces, which rebuilds the list, the
 * markers and the camera. Location updates set currentLocation, bearing, speed and declination,
 * and compass sensors set azimuth; both reach updateRotation, which maps the angle to one of eight
 * heading sectors and may restart a ten-second timer that filters the last results again. Shared
 * fields such as places, filteredPlaces, outOfRangePlaces and carDirectionLimit are written by the
 * filter and read by the adapter and marker code, so filtering must finish before updateList runs.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.fif;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.utilities.FIFLandmarksCommTask;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.CompoundImageView;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.SearchRadius;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.pojo.MapItem;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import maps.GoogleMapWrapper;
import maps.MapEventListener;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment registers itself as the listener for map, list, sensor, GPS, click, keyboard and
 * connectivity callbacks. All of these callbacks therefore read and write the same set of fields
 * below, and most of them run on the UI thread. The exceptions are the background search task and
 * the timer thread, which read some of these fields.
 */
public class FIFMainFragment extends FleetBaseFragment implements GoogleMapWrapper.MarkerTapListener,
        AdapterView.OnItemClickListener, GoogleMapWrapper.MarkerClickListener, GoogleMapWrapper.MapClickListener,
        MyMap.OnMovedListener, GpsListener, SensorEventListener, View.OnClickListener,
        TextView.OnEditorActionListener, MapEventListener, ConnectivityReceiver.ConnectivityListener {

    private static final String TAG = "FIFMainFragment";

    /**
     * Lifecycle calls are forwarded to this view from onCreate through onDestroyView. It is set to
     * null at the end of onDestroyView.
     */
    private MyMap mapView;

    private View rootView, placeListContainer, mapContainer, footerOptions, fullscreenControls, locationOffView;
    private EditText searchField;
    private FloatingActionButton mapToggleButton, locationButton;
    private SensorManager sensorManager;
    /**
     * rotationSensor is looked up only when the device reports both a compass and a gyroscope.
     * accelerometer and magnetometer are looked up only when it reports a compass without a
     * gyroscope. Otherwise they all stay null.
     */
    private Sensor accelerometer, magnetometer, rotationSensor;
    private boolean hasGyroscope, hasCompass;

    /**
     * Camera modes cycled by the location button. NONE stops the camera from recentring on new
     * positions. FOLLOW recentres it on each position. COMPASS also turns the map by the sensor
     * azimuth.
     */
    private final int MODE_NONE = 0;
    private final int MODE_COMPASS = 1;
    private final int MODE_FOLLOW = 2;
    private int locationMode = MODE_NONE;
    /**
     * azimuth is in degrees from 0 to 360 and already includes declination. lastAzimuth changes
     * only when a new reading differs from it by more than 10 degrees.
     */
    private double azimuth;
    private double lastAzimuth;
    /**
     * Magnetic declination at the last reported position, added to the sensor azimuth so that it
     * points to true north. It is reset to zero when a null location arrives.
     */
    private float declination;

    /**
     * At most one dialog is tracked here. Each path that builds a new dialog dismisses a showing
     * one first.
     */
    private AppDialog activeDialog;
    /**
     * The camera is centred on the first position even when the mode is NONE.
     */
    private boolean firstFix = true;
    /**
     * Set by showPlaces so that showMarkers fits the camera to the new markers once. Timer
     * refreshes take the updateList(true) path and so never refit.
     */
    private boolean fitBoundsPending;
    /**
     * Picks the refreshing progress text instead of the searching text. It is set by the
     * radius-crossed dialog and cleared whenever setSelectedPoiIcon gets a non-null icon.
     */
    private boolean refreshing;

    /**
     * Position at the moment the last results were shown. onLocation measures how far the device
     * has travelled from here against the search radius.
     */
    private Location searchOrigin;
    /**
     * A value of -1 means the configured radiusIndex is used. Any other value is an index into
     * SearchRadius.RADII, chosen from the no-result dialog. Each new category, text or external
     * search sets it back to -1.
     */
    private int radiusOverride = -1;

    /**
     * These buffers are allocated in onCreateView. The two 9-element arrays hold 3x3 matrices
     * filled in by SensorManager. accelValues and magnetValues are replaced by copies of each new
     * sensor reading.
     */
    private float[] accelValues;
    private float[] magnetValues;
    private float[] rotationMatrix;
    private float[] inclinationMatrix;
    private float[] orientationValues;

    /**
     * True between registerSensors and unregisterSensors. It also decides whether updateRotation
     * turns the map camera.
     */
    private boolean compassActive;
    /**
     * The GPS bearing in degrees and the speed in m/s, both truncated to int. Both are zero after
     * a null location.
     */
    private int bearing, speed;


    /**
     * Restarts the refresh timer when the heading sector changes.
     */
    private void onHeadingChanged(int angle) {

        // updateHeadingDirection moves the old sector into lastHeading before it sets the new one,
        // so the check compares against the sector in use before this call. For example, an angle
        // of 45 after "N" gives "NE", and the timer restarts.
        updateHeadingDirection(angle);
        if (isHeadingChanged()) {
            startPlaceTimer();
        }
    }

    private ListView listView;
    private PlaceAdapter placeAdapter;
    private final View[] poiViews = new View[6]; // Quick-search category slots
    private PlaceSearchTask placeSearchTask;
    private FIFLandmarksCommTask landmarksTask;

    private GoogleMapWrapper googleMap;
    /**
     * filteredPlaces holds the places ahead in the current heading sector. outOfRangePlaces holds
     * the rest. visiblePlaces is the list last handed to the adapter and the markers.
     */
    private ArrayList filteredPlaces, outOfRangePlaces, visiblePlaces;
    /**
     * The number of ahead places at the top of the list. The adapter receives it as the car path
     * index, and updateList scrolls to this row.
     */
    private int carDirectionLimit;
    /**
     * Index into SearchRadius.RADII with a default of 1. refreshPoiIcons reloads it from
     * preferences.
     */
    private int radiusIndex = 1;
    private int mapWidth;
    private int mapHeight;
    /**
     * While true the map container is shown. The toggle button flips it, and a false value goes
     * with the list container.
     */
    private boolean listMode = true;
    private ImageView selectedPoiIcon;
    /**
     * Tag of the selected category icon. The landmark tag sends the search to the landmark request
     * instead of the web search.
     */
    private String placeType;
    private View emptyView;
    private MapItem selectedPlace;
    /**
     * Maps each marker to its MapItem so that a marker tap can find its place. showMarkers
     * rebuilds it for every new result set.
     */
    private MarkerPlaceMap markerPlaces;
    /**
     * Query set from outside through setSearchQuery or isSameContent. When it is not blank,
     * fetchPlaces uses it as the category in place of placeType.
     */
    private String searchQuery;

    /**
     * One of the eight sector names used by filterPlacesByHeading, starting at "N". lastHeading is
     * null until the first update, so the first comparison counts as a change.
     */
    private String heading = "N", lastHeading;
    private Location currentLocation;
    /**
     * autoSelectOff is false after a list row tap and true after a marker tap.
     * clearSelection(false) goes back to the list only when it is false. fromTextSearch marks that
     * the last search came from the keyboard.
     */
    private boolean autoSelectOff = true, fromTextSearch;
    private ImageView detailIcon, directionButton, phoneButton, uploadButton;
    private TextView detailName, detailAddress, detailDistance, attributionLink;
    private String searchText;
    /**
     * Baseline for the 10-metre movement check. isMovedSignificantly moves it forward each time it
     * reports movement.
     */
    private Location lastSearchLocation;
    private PlaceTimerThread placeTimer;
    /**
     * Set by the timer thread after ten seconds and cleared when shouldRefreshForHeading uses it.
     * It is written from the timer thread and read on the UI thread.
     */
    private boolean timerExpired;
    /**
     * Raw result of the last search before heading filtering. A place search at speed removes the
     * places behind from this list.
     */
    private ArrayList places;
    /**
     * Lets onResume reopen the detail card if it was showing when the fragment paused.
     */
    private boolean placeDetailsShown;
    private ImageView selectedIcon;
    /**
     * Armed by showPlaces. It is disarmed once the radius-crossed dialog is built, so that dialog
     * appears at most once per result set.
     */
    private boolean radiusCheckActive;
    /**
     * Prevents a second share chooser from opening until onActivityResult receives request 3001.
     */
    private boolean shareReady = true;

    /**
     * The refreshing text is shown only when the radius-crossed prompt started the search; any
     * other search shows the searching text.
     */
    private void showSearchingMessage() {

        if (refreshing) {
            AppNavigator.current().showProgress(R.string.fif_refreshing_msg);
        } else {
            AppNavigator.current().showProgress(R.string.fif_searching_msg);
        }
    }

    /**
     * Common end point of both search kinds, run on the UI thread. It is called with error true
     * from the failure paths, which have already reported their problem, so only an empty result
     * without an error leads to a dialog here.
     */
    private void showPlaces(boolean error, ArrayList places) {

        // Removes the old selection, markers and list rows before the new result set is shown.
        clearResults();
        AppNavigator.current().hideProgress();
        // Marks the start of a new result set. The camera fit is armed, the radius origin and
        // movement baseline move to the current position, and the radius check is armed again.
        fitBoundsPending = true;
        searchOrigin = currentLocation;
        radiusCheckActive = true;
        lastSearchLocation = currentLocation;
        visiblePlaces = places;
        // The false argument makes showMarkers clear the map and add every marker again, rather
        // than only updating existing icons.
        updateList(false);
        // Switches to mode NONE, so later location updates do not pull the camera away from the
        // bounds that were just fitted.
        resetLocationButton();
        // Highlights the category icon again. This also clears refreshing when an icon is
        // selected.
        setSelectedPoiIcon(selectedPoiIcon);
        if (!error && (places == null || places.isEmpty())) {
            if (isVisible() && !isDetached()) {
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }
                // Example: with radiusIndex 1 and no override, currentRadius is 1. If RADII has
                // more than two entries, the dialog offers RADII[2], and Yes stores override 2 and
                // searches again. At the last index, a maximum-radius message is shown instead.
                final int currentRadius = radiusOverride != -1 ? radiusOverride : radiusIndex;
                if (currentRadius < (SearchRadius.RADII.length - 1)) {
                    String message = String.format(
                            BaseApplication.getAppContext().getString(R.string.fif_no_result_increase_radius),
                            SearchRadius.RADII[currentRadius + 1], getDistanceUnit());
                    AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                    builder.setTitle(R.string.fif_no_result_title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The larger radius stays in effect for timer and automatic searches
                            // until the next user-started search sets radiusOverride back to -1.
                            radiusOverride = currentRadius + 1;
                            search();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    activeDialog = builder.create();
                } else {
                    AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                    builder.setTitle(R.string.fif_no_result_title);
                    builder.setMessageRes(R.string.fif_no_result_max_radius);
                    builder.setPositiveButton(R.string.ok, null);
                    activeDialog = builder.create();
                }
            }
        }
    }

    /**
     * Any setting other than KM, including the MILES default, gives "mi".
     */
    private String getDistanceUnit() {

        String dist = SettingsCache.getInstance().getString("distance", "MILES");
        if ("KM".equalsIgnoreCase(dist)) {
            return "km";
        } else {
            return "mi";
        }
    }

    private boolean isHeadingChanged() {

        // A null lastHeading never equals heading, so it counts as a change.
        return !heading.equals(lastHeading);
    }

    /**
     * Returns true only when both locations exist and the device has moved more than 10 m since
     * the baseline. It then moves the baseline to the current position, so the next check measures
     * from here.
     */
    private boolean isMovedSignificantly() {

        if (lastSearchLocation != null && currentLocation != null
                && currentLocation.distanceTo(lastSearchLocation) > 10) {
            lastSearchLocation = currentLocation;
            return true;
        }

        return false;
    }

    /**
     * Updates the sector first, so heading is current for the filter. The checks run in a fixed
     * order: movement, then an expired timer, then a sector change. timerExpired is cleared only
     * in its own branch, so after a movement refresh an expired flag can trigger the next call.
     */
    private boolean shouldRefreshForHeading(int angle) {
        boolean refreshNeeded = false;

        updateHeadingDirection(angle);
        if (isMovedSignificantly()) {
            refreshNeeded = true;
        } else if (timerExpired) {
            refreshNeeded = true;
            timerExpired = false;
        } else if (isHeadingChanged()) {
            refreshNeeded = true;
        }

        return refreshNeeded;
    }

    /**
     * Returns the previously highlighted icon to the accent background and gives the new icon a
     * white background. A null argument only clears the old highlight and leaves refreshing
     * unchanged.
     */
    private void setSelectedPoiIcon(ImageView view) {

        if (selectedIcon != null) {
            selectedIcon.setSelected(false);
            UiUtils.setDrawableColor(
                    selectedIcon.getBackground(), ContextCompat.getColor(BaseApplication.getAppContext(),
                            R.color.color_accent
                    )
            );
        }

        if (view == null) {
            return;
        }

        selectedIcon = view;
        selectedIcon.setSelected(true);
        UiUtils.setDrawableColor(selectedIcon.getBackground(), Color.WHITE);
        refreshing = false;
    }

    /**
     * Goes back to mode NONE with an untinted icon and stops the compass sensors, so camera
     * following and map rotation both end.
     */
    private void resetLocationButton() {

        locationButton.setImageResource(R.drawable.fab_ic_my_loc);
        ImageViewCompat.setImageTintList(locationButton, null);
        locationMode = MODE_NONE;
        unregisterSensors();
    }

    /**
     * Converts a radius given in the user's distance unit to metres. It multiplies by 1000 for the
     * KM setting and by 1609.34 otherwise. Example: a radius of 5 in miles becomes 8046.7 m.
     */
    private float toMeters(float km) {

        String dist = SettingsCache.getInstance().getString("distance", "MILES");
        float ratio = "KM".equalsIgnoreCase(dist) ? 1000 : 1609.34f;
        return km * ratio;
    }

    /**
     * Clears the card text, hides the card and shows the footer again.
     */
    private void hideDetails() {

        clearDetails();
        fullscreenControls.setVisibility(View.INVISIBLE);
        footerOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the details of a place popup when a location is tapped upon.
     */
    public void showPlaceDetails(MapItem place) {

        // Reset icon for any changes in API
        detailIcon.setImageBitmap(null);
        // The old bitmap is removed first so that the previous place's icon does not stay on
        // screen while the new one loads.
        ProfilePicUtils.displayImage(detailIcon, selectedPlace.getIconUrl(), 0);
        detailName.setText(place.getName());
        detailAddress.setText(place.getAddress());
        // A negative distance means no distance is known, and the field is left blank. Example:
        // 2500 m shows as "2.5 km", or as 2500 × 0.000621371 = 1.553, which formats to "1.55 mi".
        if (place.getDistance() >= 0) {
            String dist = SettingsCache.getInstance().getString("distance", "MILES");
            if ("KM".equalsIgnoreCase(dist)) {
                detailDistance.setText(new DecimalFormat("###0.0# km").format(place.getDistance() / 1000.0));
            } else {
                detailDistance.setText(new DecimalFormat("###0.0# mi").format(place.getDistance() * 0.000621371));
            }
        } else {
            detailDistance.setText("");
        }
    }

    /**
     * Builds a send intent with the share subject, the text in both the text and SMS extras, and a
     * watermarked image written out for sharing. Request 3001 is matched in onActivityResult.
     */
    private void shareBitmap(Bitmap bmp, String sub) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getAppContext().getString(R.string.fif_share_sub));
        share.putExtra(Intent.EXTRA_TEXT, sub);
        share.putExtra("sms_body", sub);
        Bitmap captureBmp = Utils.addAppWatermark(getActivity(), bmp);
        share.putExtra(Intent.EXTRA_STREAM, FileTransferUtils.getShareImageUri(captureBmp, null));
        if (shareReady) {
            startActivityForResult(
                    Intent.createChooser(share, BaseApplication.getAppContext().getString(R.string.share_title)),
                    3001
            );
            // This is reached only while shareReady is true, so the XOR sets it to false until the
            // chooser returns.
            shareReady ^= true;
        }
    }

    /**
     * Before the first layout the container can report a width or height of 0. The last non-zero
     * size is therefore cached and passed to newLatLngBounds together with 40 px of padding. Any
     * exception while moving the camera is logged and the camera stays where it was.
     */
    private void setCameraBounds(GoogleMapWrapper map, LatLngBounds newBounds) {

        try {
            if (mapContainer.getWidth() != 0) {
                mapWidth = mapContainer.getWidth();
            }
            if (mapContainer.getHeight() != 0) {
                mapHeight = mapContainer.getHeight();
            }

            map.moveCamera(CameraUpdateFactory.newLatLngBounds(newBounds, mapWidth, mapHeight, 40));
        } catch (Exception e) {
            FileLogger.error(TAG, "setCameraView error ", e);
        }
    }

    /**
     * getOrientation returns the azimuth in radians in the range -π..π. After conversion to
     * degrees and adding declination, a negative value is moved into 0..360. Example: -90° with 2°
     * of declination gives -88, which becomes 272.
     */
    private void onRotationVector(float[] values) {

        if (values == null) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        azimuth = (float) Math.toDegrees(orientation[0]) + declination;
        if (azimuth < 0) {
            azimuth += 360;
        }
        // Small jitter is ignored: only changes of more than 10 degrees are passed on. Even then
        // the map turns only while GPS reports no bearing or a speed under 3 m/s, so the GPS
        // heading takes priority while moving.
        if (Math.abs(azimuth - lastAzimuth) > 10) {
            lastAzimuth = azimuth;
            if (bearing == 0 || speed < 3) {
                updateRotation(lastAzimuth);
            }
        }
    }

    /**
     * Fallback for devices without a gyroscope: the newest accelerometer and magnetometer readings
     * are combined into a rotation matrix. getRotationMatrix returns false when it cannot build a
     * matrix, and that reading is skipped.
     */
    private void onRotationMatrix(float[] accelValues, float[] magnetValues) {

        if (accelValues != null && magnetValues != null) {
            boolean success = SensorManager.getRotationMatrix(
                    rotationMatrix, inclinationMatrix, accelValues, magnetValues
            );

            if (success) {
                SensorManager.getOrientation(rotationMatrix, orientationValues);
                azimuth = Math.toDegrees(orientationValues[0]) + declination;
                if (azimuth < 0) {
                    azimuth += 360;
                }
                if (Math.abs(azimuth - lastAzimuth) > 10) {
                    lastAzimuth = azimuth;
                    if (bearing == 0 || speed < 3) {
                        updateRotation(lastAzimuth);
                    }
                }
            }
        }
    }

    /**
     * Example: bearing 90 at speed 5 returns 90. At speed 2, or with bearing 0, the truncated
     * sensor azimuth is returned instead.
     */
    public int getCurrentHeading() {

        // GPS bearing is used while moving, the sensor azimuth otherwise.
        return bearing != 0 && speed > 3 ? bearing : (int) azimuth;
    }

    /**
     * Does nothing unless the last position has a non-zero bearing or the device has a compass.
     * With results on screen, the angle may restart the refresh timer. In compass mode, it also
     * turns the map camera.
     */
    public void updateRotation(double angle) {

        if ((currentLocation != null && currentLocation.getBearing() != 0) || hasCompass) {

            if (places != null && !places.isEmpty()) {
                onHeadingChanged((int) angle);
            }

            if (compassActive) {
                GMapV2Utility.setCameraBearing(googleMap, angle);
            }
        }
    }

    private void updateHeadingDirection(int angle) {

        // The old sector is saved first, so isHeadingChanged can compare the two.
        lastHeading = heading;

        // Eight compass sectors (N-NE-E-ES-S-SW-W-WN)
        if (angle < 60 && angle >= 30)
            heading = "NE";
        else if (angle < 120 && angle >= 60)
            heading = "E";
        else if (angle < 150 && angle >= 120)
            heading = "ES";
        else if (angle < 210 && angle >= 150)
            heading = "S";
        else if (angle < 240 && angle >= 210)
            heading = "SW";
        else if (angle < 300 && angle >= 240)
            heading = "W";
        else if (angle < 330 && angle >= 300)
            heading = "WN";
        else if (angle >= 330 || angle < 30)
            heading = "N";
    }

    /**
     * Toggles the map's my-location layer. It does this only when at least one location permission
     * is held and the map is ready; otherwise it does nothing.
     */
    private void requestLocationUpdates(boolean request) {

        if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION) || PermissionUtils
                .hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {

            if (googleMap != null) {
                googleMap.setMyLocationEnabled(request);
            }
        }
    }

    /**
     * Repeated calls return early while the compass is active, so listeners are not registered
     * twice. The rotation vector is used when a gyroscope exists, otherwise the accelerometer and
     * magnetometer pair. The flag is set even on devices without a compass.
     */
    private void registerSensors() {

        if (compassActive) {
            return;
        }

        if (hasCompass) {
            if (hasGyroscope) {
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        compassActive = true;
    }

    /**
     * Removes whichever sensor listeners registerSensors could have added for this device and
     * clears the compass flag.
     */
    private void unregisterSensors() {

        if (hasCompass) {
            if (!hasGyroscope) {
                sensorManager.unregisterListener(this, accelerometer);
                sensorManager.unregisterListener(this, magnetometer);
            }
            sensorManager.unregisterListener(this, rotationSensor);
        }
        compassActive = false;
    }

    /**
     * Requires onCreateView to have filled all six category slots and found every button. Every
     * view given this listener is dispatched in onClick.
     */
    private void setListeners() {

        for (View pv : poiViews) {
            pv.findViewById(R.id.fif_poi_ic).setOnClickListener(this);
        }

        locationButton.setOnClickListener(this);
        mapToggleButton.setOnClickListener(this);
        searchField.setOnEditorActionListener(this);
        fullscreenControls.setOnClickListener(this);
        directionButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        attributionLink.setOnClickListener(this);
        locationOffView.setOnClickListener(this);
    }

    /**
     * Cancels and drops any running countdown before starting a fresh ten-second countdown.
     */
    private void startPlaceTimer() {
        if (placeTimer != null) {
            if (!placeTimer.isCancelled()) {
                placeTimer.cancelTimer();
            }
            placeTimer = null;
        }
        placeTimer = new PlaceTimerThread();
        placeTimer.start();
    }

    /**
     * Fills the category slots from the settings list in order and hides any unused slots. If the
     * selected category is no longer offered, the selection, the map and the list are cleared;
     * otherwise its icon is highlighted again. Finally the search radius is reloaded from
     * preferences.
     */
    private void refreshPoiIcons() {

        List<Integer> stickyIds = Utils.getPlaceCategories();
        ArrayList<String> stickyTags = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < poiViews.length; i++) {
            if (i < stickyIds.size()) {
                poiViews[i].setVisibility(View.VISIBLE);
                CompoundImageView icon = poiViews[i].findViewById(R.id.fif_poi_ic);
                icon.setImageId(stickyIds.get(i));
                // Tags are collected in slot order, so indexOf below maps a tag back to its icon
                // view.
                stickyTags.add((String) icon.getTag());
                views.add(icon);
            } else {
                poiViews[i].setVisibility(View.GONE);
            }
        }

        if (placeType != null) {
            if (!stickyTags.contains(placeType)) {
                // Currently selected icon is not available in the new list
                placeType = null;
                selectedPlace = null;
                clearSelection(true);
                if (googleMap != null) {
                    googleMap.clear();
                }

                if (markerPlaces != null) {
                    markerPlaces.clear();
                }

                if (visiblePlaces != null) {
                    visiblePlaces = null;
                    setAdapterList(null);
                    places = null;
                }
            } else {
                selectedPoiIcon = (ImageView) views.get(stickyTags.indexOf(placeType));
                setSelectedPoiIcon(selectedPoiIcon);
            }
        }

        // Example: index 1 in memory with 2 now stored in preferences. Something is still
        // searchable, so the override is cleared and the search runs again with RADII[2].
        float currentRadius = radiusIndex;
        radiusIndex = AppPreferences.getInstance().getInt("FIF_SEARCH_RADIUS_INDEX", 1);
        if (currentRadius != radiusIndex && (placeType != null
                || (fromTextSearch && !Utils.isBlankString(searchText)) || !Utils.isBlankString(searchQuery))) {
            // Search radius setting changed, fetch again
            radiusOverride = -1;
            search();
        }
    }

    /**
     * Shows the map container and the location button. The search argument allows a new search
     * only once the map is ready.
     */
    private void showMapMode(boolean search) {

        if (placeListContainer != null) {
            placeListContainer.setVisibility(View.GONE);
        }
        mapContainer.setVisibility(View.VISIBLE);
        mapToggleButton.setImageResource(R.drawable.fab_ic_list);
        if ((googleMap != null) && search) {
            search(); // Only refresh data if search is required
        }
        mapView.setOnMovedListener(this);
        footerOptions.setVisibility(View.VISIBLE);
        locationButton.setImageResource(R.drawable.fab_ic_my_loc);
        ImageViewCompat.setImageTintList(
                locationButton, ColorStateList.valueOf(
                        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent)
                )
        );
        locationButton.show();
    }

    /**
     * Keeps the current zoom when it is at least 13, otherwise zooms to 16. Tilt and bearing are
     * always reset to 0. Example: zoom 10 becomes 16, while zoom 15 stays 15.
     */
    private void moveCamera(LatLng loc) {

        if (loc != null && googleMap != null) {
            float zoom = googleMap.getCameraPosition().zoom;
            // If clicked on an already zoomed in map then no need to zoom
            // again. Else zoom to 16
            if (zoom < 13) {
                zoom = 16;
            }

            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder().target(loc).zoom(zoom).tilt(0).bearing(0).build()
            );
            googleMap.moveCamera(camera);
        }
    }

    /**
     * The first position always centres the camera. Later positions move it only in FOLLOW or
     * COMPASS mode.
     */
    private void updateCameraForLocation(Location currentLocation) {

        if (mapView != null && currentLocation != null) {
            if (firstFix || (locationMode == MODE_FOLLOW || locationMode == MODE_COMPASS)) {
                firstFix = false;
                double lat = currentLocation.getLatitude();
                double lon = currentLocation.getLongitude();
                moveCamera(new LatLng(lat, lon));
            }
        }
    }

    /**
     * Centres the camera on the selected place and opens its card. placeDetailsShown lets onResume
     * reopen the card.
     */
    private void showSelectedPlace() {

        if (selectedPlace == null) {
            return;
        }

        LatLng target = new LatLng(selectedPlace.getLatitude(), selectedPlace.getLongitude());
        moveCamera(target);
        placeDetailsShown = true;
        showDetailCard();
    }

    /**
     * The share button appears only when ALLOW_SOCIAL_SHARING is true in the settings cache.
     */
    private void showDetailCard() {

        showPlaceDetails(selectedPlace);
        footerOptions.setVisibility(View.GONE);
        fullscreenControls.setVisibility(View.VISIBLE);
        if (SettingsCache.getInstance().getBoolean("ALLOW_SOCIAL_SHARING", false)) {
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            uploadButton.setVisibility(View.GONE);
        }
    }

    /**
     * The switch between list and empty view happens only when listMode is false, which is when
     * the list container is visible; in map mode only the adapter data changes.
     */
    private void setAdapterList(ArrayList places) {

        placeAdapter.setPlaces(places);
        if (!listMode) {
            if (placeAdapter.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each step is guarded, so this also works before the map or adapter exists.
     */
    private void clearResults() {

        clearSelection(true);
        if (markerPlaces != null) {
            markerPlaces.clear();
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        if (placeAdapter != null) {
            setAdapterList(null);
        }
    }

    /**
     * Searches that the user starts may ask for GPS when location services are off.
     */
    private void search() {

        search(true);
    }

    /**
     * With updateList true, only the existing markers are refreshed, for example after their
     * direction flag changes. Each marker is wrapped in its own try so one failure does not stop
     * the rest. With updateList false, the map and marker table are cleared and rebuilt.
     */
    private void showMarkers(ArrayList places, boolean updateList) {

        if (updateList) {
            for (Object place : places) {
                MapItem item = (MapItem) place;
                try {
                    item.refreshMarker();
                } catch (Exception e) {
                    FileLogger.error(TAG, "Marker issue, IllegalArgument or NPE...", e);
                }
            }
        } else {
            if (googleMap != null) {
                googleMap.clear();
                if (markerPlaces != null) {
                    markerPlaces.clear();
                }

                // Without a position, the map is left empty even if places were passed in.
                if (currentLocation == null) {
                    return;
                }
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                if (places != null && !places.isEmpty()) {
                    markerPlaces = new MarkerPlaceMap();
                    for (int i = 0; i < places.size(); i++) {
                        MapItem place = (MapItem) places.get(i);
                        double lat = place.getLatitude();
                        double lon = place.getLongitude();
                        LatLng ll = new LatLng(lat, lon);
                        // Places ahead in the current heading get a green marker and the rest a
                        // red one.
                        int resId = place.isInDirection() ? R.drawable.gmap_green_marker : R.drawable.gmap_red_marker;
                        Marker marker = googleMap.addMarker(
                                new MarkerOptions().position(ll).title(place.getName())
                                        .icon(BitmapDescriptorFactory.fromResource(resId))
                        );
                        place.setMarker(marker);
                        markerPlaces.put(marker, place);
                        boundsBuilder.include(ll);
                    }
                    LatLngBounds bounds = boundsBuilder.build();
                    // The camera is fitted only on the first build after showPlaces, so later
                    // rebuilds keep the user's view.
                    if (fitBoundsPending) {
                        setCameraBounds(googleMap, bounds);
                        fitBoundsPending = false;
                    }
                }
            }
        }
    }

    /**
     * Runs guard checks in order: network, then position, then search source. The sources are
     * tried in priority order: typed text, then the external query, then the category. Any refresh
     * timer is cancelled. The landmark category sends a queued request; every other source starts
     * a new background task.
     */
    private void search(boolean allowGpsPrompt) {

        String query = null;
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.current().showToast(R.string.no_network_msg, AppNavigator.TYPE_ERROR);
            return;
        }
        // Without a position nothing is searched. With permissions, either a locating toast is
        // shown, or, when location services are off, the GPS helper is asked for updates. The
        // helper is not asked if prompting is disallowed or the location-off view is already
        // visible.
        if (currentLocation == null) {
            if (PermissionUtils.hasPermissions(
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
            )) {
                if (Utils.isLocationEnabled()) {
                    AppNavigator.current().showToast(R.string.fetching_location_msg, AppNavigator.STATE_LOCATING);
                } else {
                    if (allowGpsPrompt && locationOffView.getVisibility() != View.VISIBLE) {
                        GpsRequestHelper.getInstance().addListener(this);
                    }
                }
            }
            return;
        }
        // A typed search clears the category highlight and the category. The text becomes the
        // query, and a blank text stops here.
        if (fromTextSearch) {
            selectedPoiIcon = null;
            setSelectedPoiIcon(null);
            if (Utils.isBlankString(searchText)) {
                return;
            }
            placeType = null;
            query = searchText;
        } else if (!Utils.isBlankString(searchQuery)) {
            // Need to clean only if it was selected before.
            selectedPoiIcon = null;
            setSelectedPoiIcon(null);
            searchField.setText(null);
        } else if (!Utils.isBlankString(placeType)) {
            searchField.setText(null);
        } else {
            Toast.makeText(getActivity(), "Please search for a type", Toast.LENGTH_LONG).show();
            return;
        }
        if (placeTimer != null) {
            if (!placeTimer.isCancelled()) {
                placeTimer.cancelTimer();
            }
            placeTimer = null;
        }
        if (!Utils.isBlankString(placeType) && "evvivan-landmark".equals(placeType)) {
            showSearchingMessage();
            if (currentLocation == null) {
                showPlaces(false, null);
            }

            // The radius is RADII at the override index, or at radiusIndex when the override is
            // -1, converted to metres. Example: radiusIndex 1 with no override uses RADII[1].
            landmarksTask = new FIFLandmarksCommTask(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    toMeters(SearchRadius.RADII[radiusOverride == -1 ? radiusIndex :
                            radiusOverride]), new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1:
                            // isSameContent sets landmarksTask to null, so a reply that arrives
                            // after that is dropped.
                            if (landmarksTask == null) {
                                return;
                            }
                            // Results are filtered as a new, user-started set before showPlaces
                            // shows them. The web attribution link is hidden for landmark results.
                            places = landmarksTask.getLandmarkPlacesResult();
                            ArrayList filtered = null;
                            if (places != null) {
                                filtered = getFilteredPlaces(true);
                            }
                            showPlaces(false, filtered);
                            attributionLink.setVisibility(View.GONE);
                            break;
                        case 0:
                            Object obj = msg.obj;
                            // A CommunicationException with a status other than 401 shows the
                            // server's message as an alert. Any other failure object, or a 401,
                            // shows the generic error.
                            if (obj instanceof CommunicationException
                                    && ((CommunicationException) obj).statusCode != 401) {
                                // this is an error message
                                AppNavigator.current().showAlert(
                                        BaseApplication.getAppContext().getString(R.string.error),
                                        Utils.getErrorFromMessage(msg)
                                );
                            } else {
                                AppNavigator.current().showError(R.string.unexpected_error_msg);
                            }

                            // The error flag clears the old results without opening the no-result
                            // dialog.
                            showPlaces(true, null);
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }

                }
            });
            CommunicationService.getInstance().enqueue(landmarksTask);
        } else {
            // Each search creates a new task. The query is non-null only for typed text.
            placeSearchTask = new PlaceSearchTask(query);
            placeSearchTask.execute(new String[0]);
        }
    }

    /**
     * With user true, a fresh result set is split and ordered from scratch. With user false, from
     * the timer, the split is recomputed only when shouldRefreshForHeading reports a change. Null
     * means nothing changed. The returned list puts the places ahead first, followed by the sorted
     * places behind unless those were dropped at speed.
     */
    public ArrayList getFilteredPlaces(boolean user) {

        boolean showAllPlaces = true;
        if (user) {
            filteredPlaces = null;
            outOfRangePlaces = null;
        }
        // This runs even for a user-started call, so it also advances the movement baseline and
        // uses up an expired timer.
        boolean filterChanged = shouldRefreshForHeading(getCurrentHeading());
        if (user || filterChanged) {
            filterPlacesByHeading();
            // Get the current speed
            if (user) {
                try {
                    // Speed is in m/s. Above 4.4704 m/s, the places behind are removed from places
                    // itself, not only from the returned list.
                    float currentSpeed = currentLocation.getSpeed();
                    // 4.4704 m/s is 10 mph; above that, places behind are dropped.
                    if (currentSpeed > 4.4704) {
                        if (outOfRangePlaces != null && !outOfRangePlaces.isEmpty()) {
                            // Remove the outOfRange places
                            places.removeAll(outOfRangePlaces);
                            showAllPlaces = false;
                        } else {
                            showAllPlaces = true;
                        }
                    }

                } catch (Exception e) {
                    FileLogger.error(TAG, "getFilteredPlaces error ", e);
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    showAllPlaces = true;
                }
            }
            ArrayList tmpPlaces = null;
            // When nothing lies ahead in a fresh result, the whole list is used. With a compass
            // the ahead count is set to 0; without one, every place is marked as ahead and the
            // count equals the list size.
            if ((filteredPlaces == null || filteredPlaces.isEmpty()) && user) {
                filteredPlaces = places;
                if (hasCompass) {
                    // Track the limit of original position on the list on
                    // the basis of heading
                    carDirectionLimit = 0;
                } else {
                    carDirectionLimit = filteredPlaces.size();
                    if (!places.isEmpty()) {
                        for (int i = 0; i < places.size(); i++) {
                            ((MapItem) places.get(i)).setInDirection(true);
                        }
                    }
                }
                // Sorting in the MapItem natural order and then reversing gives the reverse of
                // that order. filteredPlaces is the same list as places here, so places is
                // reordered too.
                Collections.sort(filteredPlaces);
                Collections.reverse(filteredPlaces);
                tmpPlaces = filteredPlaces;
            } else {
                // Builds a new list: the places ahead in reverse order come first, then, if
                // allowed, the places behind in natural order. carDirectionLimit records where the
                // places ahead end.
                tmpPlaces = new ArrayList();
                if (filteredPlaces != null) {
                    Collections.sort(filteredPlaces);
                    Collections.reverse(filteredPlaces);
                    tmpPlaces.addAll(filteredPlaces);
                    carDirectionLimit = filteredPlaces.size();
                }
                if (showAllPlaces) {
                    if (outOfRangePlaces != null && !outOfRangePlaces.isEmpty()) {
                        Collections.sort(outOfRangePlaces);
                        tmpPlaces.addAll(outOfRangePlaces);
                    }
                }
            }
            return tmpPlaces;
        }

        return null;
    }

    /**
     * Splits places by the current sector and sets each place's direction flag. tPlaces starts as
     * a copy of places and loses each place that lies ahead, so whatever remains becomes
     * outOfRangePlaces. With an empty list only outOfRangePlaces changes, to an empty list.
     */
    private void filterPlacesByHeading() {

        ArrayList tPlaces = new ArrayList(places);
        ArrayList tmpPlaces = new ArrayList();

        if (!places.isEmpty()) {

            double alat = currentLocation.getLatitude();
            double alon = currentLocation.getLongitude();

            // A latitude or longitude of exactly 0 returns without changing either list or any
            // flag.
            if (alon == 0.0 || alat == 0.0) {
                return;
            }

            if (heading.equals("NE") || heading.equals("SW") || heading.equals("ES") || heading.equals("WN")) {

                // Coordinates rotated by 45 degrees for the diagonal headings
                double x = (1 / Math.sqrt(2) * alat) + (1 / Math.sqrt(2) * alon);
                double y = (-1 * (1 / Math.sqrt(2) * alat)) + (1 / Math.sqrt(2) * alon);
                for (int i = 0; i < places.size(); i++) {
                    MapItem place = (MapItem) places.get(i);
                    double lat = place.getLatitude();
                    double lon = place.getLongitude();

                    double xp = 1 / Math.sqrt(2) * lat + (1 / Math.sqrt(2) * lon);
                    double yp = -1 * (1 / Math.sqrt(2) * lat) + (1 / Math.sqrt(2) * lon);

                    switch (heading) {
                        case "NE":

                            if (x <= xp) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                        case "ES":

                            if (y <= yp) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                        case "SW":

                            if (x >= xp) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                        case "WN":

                            if (y >= yp) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;

                    }
                }

                filteredPlaces = tmpPlaces;
            } else {
                for (int i = 0; i < places.size(); i++) {
                    MapItem place = (MapItem) places.get(i);
                    double lat = place.getLatitude();
                    double lon = place.getLongitude();

                    switch (heading) {
                        case "N":

                            // Cardinal sectors compare one coordinate only. A place level with the
                            // current position passes both opposite tests, for example N and S.
                            if (alat <= lat) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                        case "S":

                            if (alat >= lat) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                        case "W":

                            if (alon >= lon) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                        case "E":

                            if (alon <= lon) {
                                tmpPlaces.add(place);
                                tPlaces.remove(place);
                                place.setInDirection(true);
                            } else {
                                place.setInDirection(false);
                            }
                            break;
                    }

                }
                filteredPlaces = tmpPlaces;

            }
        }

        // Places not added to the ahead list end up here, including all places when the heading
        // matched no case.
        outOfRangePlaces = tPlaces;
    }

    /**
     * Runs the web search as an AsyncTask. The network work runs in the background, and
     * onPostExecute shows the results on the UI thread. If the task is cancelled, as in onPause,
     * only the progress indicator is hidden. The failed flag is written in the background and read
     * in showResults.
     */
    class PlaceSearchTask extends AsyncTask {
        private final String query;
        private boolean failed = false;

        public PlaceSearchTask(String query) {

            this.query = query;
        }

        @Override
        protected void onPreExecute() {

            failed = false;
            showSearchingMessage();
        }

        @Override
        protected ArrayList doInBackground(Object[] params) {
            // The array passed to execute is forwarded, but fetchPlaces reads its inputs from the
            // fragment's fields.
            return fetchPlaces((String[]) params);
        }

        @Override
        protected void onCancelled(Object result) {

            hideProgress((ArrayList) result);
        }

        @Override
        protected void onPostExecute(Object result) {

            showResults((ArrayList) result);
        }

        /**
         * Runs on the background thread and reads fields that the UI thread sets. With a typed
         * query, no category is sent and placeType is cleared; otherwise placeType is the
         * category. A non-blank external query replaces the category in both cases. The radius
         * follows the override rule and is converted to metres for the request URL.
         */
        protected ArrayList fetchPlaces(String... arg0) {

            if (currentLocation == null) {
                return null;
            }

            double alat = currentLocation.getLatitude();
            double alon = currentLocation.getLongitude();

            String pType = null;
            if (query != null) {
                placeType = null;
            } else {
                pType = placeType;
            }

            if (!Utils.isBlankString(searchQuery)) {
                pType = searchQuery;
            }

            if (!NetworkUtils.isNetworkAvailable()) {
                AppNavigator.current().showToast(R.string.no_network_msg, AppNavigator.TYPE_ERROR);
                failed = true;
                return null;
            }

            int radius = SearchRadius.RADII[radiusOverride == -1 ? radiusIndex : radiusOverride];
            String requestUrl = GMapV2Utility.buildFoursquareSearchUrl(alat, alon, pType, query, toMeters(radius));
            ArrayList parsed;
            try {
                String result = GMapV2Utility.fetchUrl(requestUrl);
                parsed = GMapV2Utility.parsePlaces(result);
            } catch (CommunicationException ce) {
                FileLogger.error(TAG, "Server Error in Fetching Places ", ce);
                String errorMessage = Utils.getErrorMessage(ce);
                if (Utils.isBlankString(errorMessage)) {
                    errorMessage = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                }
                AppNavigator.current().showErrorMessage(errorMessage);
                failed = true;
                return null;
            } catch (Exception e) {
                FileLogger.error(TAG, "Server Exception", e);
                AppNavigator.current().showErrorMessage(
                        BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)
                );
                failed = true;
                return null;
            }

            // Filtering happens on the UI thread in showResults.
            return parsed;
        }

        protected void hideProgress(ArrayList places) {

            AppNavigator.current().hideProgress();
        }

        /**
         * On failure, places is left unchanged and showPlaces gets the error flag. The attribution
         * link is shown for web results only.
         */
        protected void showResults(ArrayList places) {

            ArrayList filtered = null;
            if (!failed) {
                FIFMainFragment.this.places = places;
                if (places != null && currentLocation != null) {
                    filtered = getFilteredPlaces(true);
                }
            }
            showPlaces(failed, filtered);
            attributionLink.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts ten one-second sleeps and checks the cancel flag before each one. After the full
     * count, with the fragment still attached, it sets timerExpired and filters the results again
     * on the UI thread. Only existing markers are refreshed then, so the camera is not refitted.
     */
    class PlaceTimerThread extends Thread {

        private boolean cancelled = false;

        /**
         * The interrupt wakes a sleeping thread at once, so the thread sees the flag without
         * waiting out the second.
         */
        public void cancelTimer() {

            cancelled = true;
            interrupt();
        }

        public boolean isCancelled() {

            return cancelled;
        }

        @Override
        public void run() {

            timerExpired = false;
            for (int i = 1; i <= 10; i++) {
                if (cancelled) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    FileLogger.error(TAG, "TimerTask Interrupted error ", ie);
                    // Sets the interrupt status again and marks the timer as cancelled, so the
                    // loop ends and no refresh happens.
                    Thread.currentThread().interrupt();
                    timerExpired = false;
                    cancelled = true;
                }
            }

            Activity activity = getActivity();
            if (activity == null || cancelled) {
                timerExpired = false;
                return;
            }
            timerExpired = true;
            // Filtering touches the list view and markers, so the work moves to the UI thread.
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {

                            // A null filter result means the heading, position and timer gave no
                            // reason to refresh, so the list is left as it is.
                            if (places != null) {
                                ArrayList filtered = getFilteredPlaces(false);
                                visiblePlaces = filtered;
                                if (visiblePlaces != null) {
                                    updateList(true);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void initViews() {
    }

    /**
     * Keeps the map wrapper and turns on the my-location layer. It connects the marker, click and
     * touch listeners and turns off the built-in zoom, compass, toolbar and rotate gestures. It
     * applies the map type and theme, then starts a search, which may only prompt for GPS while
     * there is no position.
     */
    @Override
    public void onMapReady(GoogleMapWrapper map) {

        googleMap = map;

        requestLocationUpdates(true);

        googleMap.setOnMarkerClickListener(this);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.setTrafficEnabled(false);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapTouchListener(this);

        boolean showSatellite = AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false);
        if (showSatellite) {
            googleMap.setMapType(4); // hybrid
        } else {
            googleMap.setMapType(1); // normal
        }

        // If the style cannot be found or parsed, the problem is logged and the map keeps its
        // default look.
        try {
            boolean success = map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            BaseApplication.getAppContext(),
                            Utils.getMapThemeResource()
                    )
            );

            if (!success) {
                FileLogger.warn(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FileLogger.error(TAG, "Can't find style.", e);
        }

        search();
    }

    @Override
    public String getScreenName() {

        return "FIFMainFragment";
    }

    @Override
    public String getAnalyticsName() {

        return "FindItForward";
    }

    /**
     * Skipped while the fragment is detached. After updating the adapter, the list scrolls so that
     * row carDirectionLimit sits half a screen from the top; for example, limit 4 on a 1920 px
     * tall display puts row 4 at 960 px. Markers are then refreshed or rebuilt depending on
     * updateList.
     */
    public void updateList(boolean updateList) {

        if (getActivity() != null) {
            placeAdapter.setCarPathIndex(carDirectionLimit);
            setAdapterList(visiblePlaces);
            // Scroll so that the first place in driving direction is centred
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            listView.setSelectionFromTop(carDirectionLimit, dm.heightPixels / 2);
            showMarkers(visiblePlaces, updateList);

        }
    }

    /**
     * With allowReposition false, the view goes back to the list only if the last selection came
     * from a list tap. Every call clears the card and shows the footer.
     */
    public void clearSelection(boolean allowReposition) {

        if (selectedPlace != null) {
            selectedPlace.setSelected(false);
        }
        selectedPlace = null;
        if (!allowReposition && !autoSelectOff) {
            showListView();
            listMode = false;
        }
        clearDetails();
        hideDetails();

    }

    /**
     * Tapping the selected marker again only recentres the map and reopens its card. Tapping a
     * different marker moves the highlight and the card to that place.
     */
    @Override
    public void onMarkerClick(Marker marker) {

        MapItem place = markerPlaces.getPlaceForMarker(marker);

        if (selectedPlace != null) {

            if (selectedPlace == place) {
                showSelectedPlace();
                return;
            }

            selectedPlace.setSelected(false);
        }
        selectedPlace = place;
        selectedPlace.setSelected(true);
        autoSelectOff = true;
        showSelectedPlace();

    }

    /**
     * Any touch hides the keyboard. Lifting the finger goes back to mode NONE, so a panned map is
     * not pulled back to the current position.
     */
    @Override
    public void onMapTouch(MotionEvent motion) {

        AppNavigator.current().hideKeyboard();
        searchField.setCursorVisible(false);
        if (motion.getAction() == MotionEvent.ACTION_UP) {
            resetLocationButton();
        }
    }

    /**
     * Raw HashMap keyed by the Marker objects returned from addMarker.
     */
    static class MarkerPlaceMap extends HashMap {

        public MapItem getPlaceForMarker(Marker m) {
            return (MapItem) get(m);
        }
    }

    public void clearDetails() {

        detailName.setText("");
        detailAddress.setText("");
        detailDistance.setText("");
    }

    /**
     * The share text gets a maps link only when both coordinates are real numbers. The image is a
     * map snapshot delivered later through a callback; before the map is ready, a capture of the
     * root view is used instead.
     */
    public void sharePlace() {

        AnalyticsUtils.getInstance().trackScreen("FIF");

        String mapText = String.format(BaseApplication.getAppContext().getString(R.string.fif_share_text),
                selectedPlace.getName()
        );
        final StringBuilder sb = new StringBuilder(mapText);

        if (selectedPlace != null && !Double.isNaN(selectedPlace.getLatitude())
                && !Double.isNaN(selectedPlace.getLongitude())) {
            sb.append("\nhttp://maps.google.com/?q=").append(selectedPlace.getLatitude()).append(",")
                    .append(selectedPlace.getLongitude());
        }

        if (googleMap != null) {
            googleMap.takeSnapshot(
                    new GoogleMapWrapper.SnapshotListener() {
                        @Override
                        public void onSnapshotReady(Bitmap bmp) {

                            shareBitmap(bmp, sb.toString());
                        }
                    }
            );
        } else {
            Bitmap bmp = Utils.captureView(rootView);
            shareBitmap(bmp, sb.toString());
        }
    }

    /**
     * Hides the card but keeps the selection. Clearing placeDetailsShown stops onResume from
     * reopening the card.
     */
    @Override
    public void onMapClick(LatLng point) {

        AppNavigator.current().hideKeyboard();
        searchField.setCursorVisible(false);
        if (selectedPlace != null && isVisible()) {
            fullscreenControls.setVisibility(View.INVISIBLE);
            footerOptions.setVisibility(View.VISIBLE);
            placeDetailsShown = false;
        }
    }

    /**
     * A tap on a marker other than the selected one clears the selection and closes the card.
     */
    @Override
    public boolean onMarkerOtherTap(Marker marker) {

        if (markerPlaces != null && selectedPlace != null) {
            MapItem place = markerPlaces.getPlaceForMarker(marker);
            if (selectedPlace != place) {
                selectedPlace.setSelected(false);
                selectedPlace = null;
                hideDetails();
            }
        }

        return false;
    }

    /**
     * True only while the detail card is visible and the fragment is on screen.
     */
    @Override
    public boolean isFullScreen() {

        return fullscreenControls.getVisibility() == View.VISIBLE && isVisible();
    }

    /**
     * Any result for request 3001 allows sharing again, whether the user shared or backed out.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 3001:
                shareReady = true;
                break;
            default:
                break;
        }
    }

    /**
     * Dispatch is by view id. The final branch handles every other registered view, which
     * setListeners limits to the six category icons.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.map_grid_toggle) {
            if (!listMode) {
                listMode = true;
                showMapMode(true);
            } else {
                listMode = false;
                showListView();
            }
        } else if (v.getId() == R.id.fif_my_location_btn) {

            if (currentLocation == null) {
                return;
            }

            // The button cycles through the modes. NONE centres the map and moves to FOLLOW.
            // FOLLOW starts the compass and moves to COMPASS. COMPASS centres the map, stops the
            // sensors and moves back to FOLLOW.
            if (locationMode == MODE_NONE) {
                double lat = currentLocation.getLatitude();
                double lon = currentLocation.getLongitude();
                moveCamera(new LatLng(lat, lon));
                locationMode = MODE_FOLLOW;
                locationButton.setImageResource(R.drawable.fab_ic_my_loc);
                ImageViewCompat.setImageTintList(
                        locationButton, ColorStateList.valueOf(
                                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent)
                        )
                );
            } else if (locationMode == MODE_FOLLOW) {
                locationButton.setImageResource(R.drawable.fab_ic_compass);
                ImageViewCompat.setImageTintList(locationButton, null);
                GMapV2Utility.followBearing(googleMap);
                locationMode = MODE_COMPASS;
                registerSensors();
            } else {
                // Return back to Car Location
                locationButton.setImageResource(R.drawable.fab_ic_my_loc);
                ImageViewCompat.setImageTintList(
                        locationButton, ColorStateList.valueOf(
                                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent)
                        )
                );
                double lat = currentLocation.getLatitude();
                double lon = currentLocation.getLongitude();
                moveCamera(new LatLng(lat, lon));
                locationMode = MODE_FOLLOW;
                unregisterSensors();
            }
        } else if (v.getId() == R.id.fif_place_details_direction_btn) {

            try {
                startActivity(Utils.buildNavigationIntent(selectedPlace.getLatitude(), selectedPlace.getLongitude()));
            } catch (ActivityNotFoundException anfe) {
                AppNavigator.current().showErrorMessage(
                        "Google Map is not installed on device. " + "Please install Google Map and try again."
                );
            }
        } else if (v.getId() == R.id.fif_place_details_phone_btn) {
            // A place without a phone number shows an information dialog instead of dialling.
            if (Utils.isBlankString(selectedPlace.getPhone())) {
                String message = String.format(
                        getString(R.string.fif_contact_number_unavailable), selectedPlace.getName()
                );
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }
                AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                builder.setTitle(R.string.utility_item_title_fif);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, null);
                activeDialog = builder.create();
            } else {
                Utils.dialNumber(selectedPlace.getPhone());
            }
        } else if (v.getId() == R.id.fif_place_details_upload_btn) {
            sharePlace();
        } else if (v.getId() == R.id.fullscreen_content_controls) {
            // Do nothing
            FileLogger.debug(TAG, "Content Control clicked. Ignore");
        } else if (v.getId() == R.id.fif_foursquare_attr_link) {
            String url = GMapV2Utility.buildFoursquareVenueUrl(selectedPlace.getName(), selectedPlace.getId());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else if (v.getId() == R.id.fif_location_off_view) {
            // Request code 10002 is handled in onRequestPermissionsResult. When the call returns
            // true and location services are off, the GPS helper is asked for updates.
            if (PermissionUtils.requestPermissions(
                    this,
                    10002,
                    R.string.permission_gps_explain,
                    R.string.permission_gps_blocked,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            )) {
                if (!Utils.isLocationEnabled()) {
                    GpsRequestHelper.getInstance().addListener(this);
                }
            }
        } else {

            // With location services off, the fragment registers with the GPS helper again and
            // does not search.
            if (!Utils.isLocationEnabled()) {
                GpsRequestHelper.getInstance().removeListener(this);
                GpsRequestHelper.getInstance().addListener(this);
                return;
            }

            if (!NetworkUtils.isNetworkAvailable()) {
                AppNavigator.current().showToast(R.string.no_network_msg, AppNavigator.TYPE_ERROR);
                return;
            }

            // A category tap replaces any text or external search and goes back to the configured
            // radius.
            fromTextSearch = false;
            selectedPoiIcon = (ImageView) v.findViewById(R.id.fif_poi_ic);
            placeType = (String) selectedPoiIcon.getTag();
            searchQuery = null;
            radiusOverride = -1;
            search();
        }
        // Any click hides the text cursor until the search field is touched again.
        searchField.setCursorVisible(false);

    }

    /**
     * Views are looked up before any handler uses them, and map view onCreate is forwarded before
     * its other lifecycle calls. Compass hardware decides which sensors exist. The map starts in
     * FOLLOW mode and is shown first. Category icons are loaded before their click listeners are
     * attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fif_main_fragment, container, false);

        placeListContainer = rootView.findViewById(R.id.fif_place_list_container);
        listView = rootView.findViewById(R.id.grid_layout);
        emptyView = rootView.findViewById(R.id.grid_layout_empty_view);
        locationOffView = rootView.findViewById(R.id.fif_location_off_view);
        mapContainer = rootView.findViewById(R.id.fif_map_container);
        mapView = rootView.findViewById(R.id.fif_mapview);

        mapView.onCreate(savedInstanceState);

        Utils.addGoogleMapsTermsLink(mapView, Gravity.BOTTOM | Gravity.CENTER, 0);

        poiViews[0] = rootView.findViewById(R.id.qs1);
        poiViews[1] = rootView.findViewById(R.id.qs2);
        poiViews[2] = rootView.findViewById(R.id.qs3);
        poiViews[3] = rootView.findViewById(R.id.qs4);
        poiViews[4] = rootView.findViewById(R.id.qs5);
        poiViews[5] = rootView.findViewById(R.id.qs6);

        footerOptions = rootView.findViewById(R.id.fif_footer_options);
        mapToggleButton = rootView.findViewById(R.id.map_grid_toggle);
        searchField = rootView.findViewById(R.id.fif_search);
        searchField.setTypeface(FontLoader.load(FontFamily.PROXIMANOVA.getName()));
        locationButton = rootView.findViewById(R.id.fif_my_location_btn);
        fullscreenControls = rootView.findViewById(R.id.fullscreen_content_controls);
        detailIcon = rootView.findViewById(R.id.fif_place_details_icon);
        detailName = rootView.findViewById(R.id.place_name);
        detailAddress = rootView.findViewById(R.id.addr_line_one);
        attributionLink = rootView.findViewById(R.id.fif_foursquare_attr_link);
        detailDistance = rootView.findViewById(R.id.miles_away);
        directionButton = rootView.findViewById(R.id.fif_place_details_direction_btn);
        phoneButton = rootView.findViewById(R.id.fif_place_details_phone_btn);
        uploadButton = rootView.findViewById(R.id.fif_place_details_upload_btn);

        // Compass Indicator

        PackageManager pkgMgr = BaseApplication.getAppContext().getPackageManager();
        // A gyroscope allows the rotation vector sensor; otherwise accelerometer and magnetometer are used.
        hasGyroscope = pkgMgr.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        hasCompass = pkgMgr.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        sensorManager = (SensorManager) BaseApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);

        if (hasCompass) {
            if (hasGyroscope) {
                // Use the rotation vector sensor
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            } else {
                // Use the accelerometer and magnetometer.
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }

        // Reusable buffers for SensorManager. The rotation and inclination matrices are 3x3 and so
        // hold 9 floats each.
        accelValues = new float[3];
        magnetValues = new float[3];
        rotationMatrix = new float[9];
        inclinationMatrix = new float[9];
        orientationValues = new float[3];

        ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(
                BaseApplication.getAppContext(), R.drawable.fif_ic_no_places), null, null
        );

        // Add underline to the existing link
        String linkText = getString(R.string.fif_foursquare_link);
        SpannableString underlined = new SpannableString(linkText);
        underlined.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);

        attributionLink.setText(underlined);

        placeAdapter = new PlaceAdapter();
        listView.setAdapter(placeAdapter);

        // Starts in FOLLOW mode so location updates keep the camera centred until the user touches
        // the map.
        locationMode = MODE_FOLLOW;

        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent arg1) {

                        AppNavigator.current().hideKeyboard();
                        searchField.setCursorVisible(false);
                        return false;
                    }
                }
        );
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchField.setCursorVisible(true);
                return false;
            }
        });

        // listMode starts true, so the map is shown first. Its search waits for onMapReady because
        // googleMap is still null here.
        if (listMode) {
            showMapMode(true);
        } else {
            showListView();
        }

        // Need to refresh the poi in any case so as to make sure that change in
        // settings reflects the view.
        refreshPoiIcons();
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        selectedIcon = null;
        super.onDestroy();
    }

    /**
     * The map view is destroyed together with the view hierarchy. Dropping googleMap makes
     * onResume request a new map asynchronously.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        mapView.onDestroy();
        if (googleMap != null) {
            googleMap.setOnMapLoadedListener(null);
            googleMap.setOnCameraMoveListener(null);
            googleMap = null;
        }
        mapView = null;
    }

    /**
     * Only the keyboard search action is handled and consumed. With location services off, the
     * fragment asks for GPS and does not search. Blank text marks a text search but starts
     * nothing.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            AppNavigator.current().hideKeyboard();
            searchField.setCursorVisible(false);
            if (!Utils.isLocationEnabled()) {
                GpsRequestHelper.getInstance().addListener(this);
                return true;
            }
            fromTextSearch = true;
            searchText = textView.getText().toString();
            if (!Utils.isBlankString(searchText)) {
                searchQuery = null;
                radiusOverride = -1;
                search();
            }
            return true;
        }
        return false;
    }

    /**
     * Taps that land on an ImageView are ignored. A row tap selects that place, opens the map
     * without a new search and shows its card.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        AppNavigator.current().hideKeyboard();
        searchField.setCursorVisible(false);

        if (view instanceof ImageView) {
            return;
        }

        if (selectedPlace != null) {
            selectedPlace.setSelected(false);
        }

        selectedPlace = placeAdapter.getItem(position);
        autoSelectOff = false;
        showMapMode(false);
        listMode = true;
        selectedPlace.setSelected(true);
        showSelectedPlace();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Stops the map view, the background search, which then hides its progress, the timer and the
     * my-location layer. An active compass is stopped and the mode drops back to FOLLOW.
     * Connectivity callbacks stop until onResume.
     */
    @Override
    public void onPause() {

        super.onPause();
        mapView.onPause();
        if (placeSearchTask != null) {
            placeSearchTask.cancel(true);
        }
        if (placeTimer != null) {
            if (!placeTimer.isCancelled()) {
                placeTimer.cancelTimer();
            }
            placeTimer = null;
        }

        requestLocationUpdates(false);

        if (compassActive) {
            unregisterSensors();
            locationMode = MODE_FOLLOW;
            locationButton.setImageResource(R.drawable.fab_ic_my_loc);
            ImageViewCompat.setImageTintList(
                    locationButton, ColorStateList.valueOf(
                            ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent)
                    )
            );
        }

        ConnectivityReceiver.getInstance().removeListener(this);
    }

    /**
     * Every result must be a grant. Only then does the fragment register with the GPS helper, and
     * it turns on the my-location layer only while it is resumed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (permissions.length != 0) {
            switch (requestCode) {
                case 10002:
                    boolean permissionGranted = true;
                    for (int grant : grantResults) {
                        if (grant != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }

                    if (permissionGranted) {
                        GpsRequestHelper.getInstance().addListener(this);
                        requestLocationUpdates(isResumed());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On the first resume the map is requested and onMapReady searches. On later resumes either
     * the open card is shown again or the search runs again. The location-off view stays hidden
     * only with both permissions and either a known position or location services turned on.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (googleMap == null) {
            mapView.getMapAsync(this);
        } else {
            requestLocationUpdates(true);
            if (selectedPlace != null && placeDetailsShown) {
                showDetailCard();
            } else {
                search();
            }
        }

        if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
                && (currentLocation != null || Utils.isLocationEnabled())) {
            locationOffView.setVisibility(View.GONE);
        } else {
            locationOffView.setVisibility(View.VISIBLE);
        }
        ConnectivityReceiver.getInstance().addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Each accelerometer or magnetometer reading is paired with the last reading of the other
     * sensor. Rotation vector readings are handled on their own.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetValues = event.values.clone();
                onRotationMatrix(accelValues, magnetValues);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelValues = event.values.clone();
                onRotationMatrix(accelValues, magnetValues);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                onRotationVector(event.values);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The GPS helper listener follows the started state: it is added in onStart and removed in
     * onStop.
     */
    @Override
    public void onStart() {

        super.onStart();
        mapView.onStart();
        GpsRequestHelper.getInstance().addListener(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        GpsRequestHelper.getInstance().removeListener(this);
        mapView.onStop();
    }

    /**
     * Work moves to the UI thread and is skipped once the fragment is detached or being removed. A
     * null location clears everything derived from the last position.
     */
    @Override
    public void onLocation(final Location loc) {
        AppNavigator.current().runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || isRemoving()) {
                    return;
                }
                if (loc != null) {
                    if (locationOffView.getVisibility() == View.VISIBLE) {
                        locationOffView.setVisibility(View.GONE);
                    }

                    currentLocation = loc;
                    if (AppNavigator.current().getState() == AppNavigator.STATE_LOCATING) {
                        AppNavigator.current().clearState();
                    }
                    // Declination depends on latitude, longitude, altitude in metres and the
                    // current time in milliseconds.
                    GeomagneticField field = new GeomagneticField(
                            (float) loc.getLatitude(),
                            (float) loc.getLongitude(),
                            (float) loc.getAltitude(),
                            System.currentTimeMillis()
                    );
                    declination = field.getDeclination();
                    // Truncated to int. getCurrentHeading uses these two values to choose between
                    // the GPS bearing and the compass.
                    bearing = (int) loc.getBearing();
                    speed = (int) loc.getSpeed();
                    updateRotation(getCurrentHeading());
                    updateCameraForLocation(loc);
                    FileLogger.debug(TAG, "onGpsPointReceived getPlaceTask " + placeSearchTask);
                    FileLogger.debug(TAG, "onGpsPointReceived fifLandmarksCommTask " + landmarksTask);
                    // Starts a search when neither request object exists yet and a category or
                    // external query is waiting. This covers searches that were waiting for a
                    // position.
                    if (landmarksTask == null && placeSearchTask == null
                            && (selectedPoiIcon != null || !Utils.isBlankString(searchQuery))) {
                        AppNavigator.current().clearState();
                        radiusOverride = -1;
                        search();
                    }

                    if (searchOrigin != null && currentLocation != null && radiusCheckActive) {
                        float distance = searchOrigin.distanceTo(currentLocation);
                        // Measured against RADII[radiusIndex] in metres, even when an override is
                        // active. Example: a radius of 5 miles is crossed beyond 8046.7 m.
                        if (distance > toMeters(SearchRadius.RADII[radiusIndex])) {
                            radiusCheckActive = false;
                            if (activeDialog != null && activeDialog.isShowing()) {
                                activeDialog.dismiss();
                            }
                            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                            builder.setTitle(R.string.fif_radius_crossed_title);
                            builder.setMessage(String.format(
                                    BaseApplication.getAppContext().getString(R.string.fif_radius_crossed_msg),
                                    SearchRadius.RADII[radiusIndex], getDistanceUnit()
                            ));
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    refreshing = true;
                                    radiusOverride = -1;
                                    search();
                                }
                            });
                            builder.setNegativeButton(R.string.no, null);
                            activeDialog = builder.create();
                        }
                    }
                } else {
                    currentLocation = null;
                    bearing = 0;
                    speed = 0;
                    declination = 0;
                }
            }
        });
    }

    @Override
    public String toString() {

        return "FIFMainFragment";
    }

    /**
     * Stores the query, including a blank one, but searches only when it is not blank.
     */
    public void setSearchQuery(String searchQuery, boolean allowGpsPrompt) {

        this.searchQuery = searchQuery;
        if (!Utils.isBlankString(searchQuery)) {
            radiusOverride = -1;
            search(allowGpsPrompt);
        }
    }

    /**
     * Clears the category and text search and closes any open dialog. The external query and the
     * current results stay as they are.
     */
    public void resetSearch() {

        placeType = null;
        searchText = null;
        fromTextSearch = false;
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    public void onError(String error) {
    }

    @Override
    protected String getScreenTitle() {

        return getString(R.string.utility_item_title_fif);
    }

    /**
     * When the network returns while the fragment is resumed, it registers again for GPS updates.
     * Those updates can then start a waiting search.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            if (isResumed()) {
                GpsRequestHelper.getInstance().addListener(this);
            }
        }
    }

    /**
     * Returns false when this utility is turned off in settings. Otherwise it takes obj as the
     * external query, cancels the web task and drops the landmark task reference so that a late
     * reply is ignored. obj must be a String or null for the cast.
     */
    @Override
    public boolean isSameContent(Object obj) {

        if (!SettingsCache.getInstance().getBoolean("UTILITIES_FIND_IT_FORWARD", false)) {
            return false;
        }

        searchQuery = (String) obj;
        if (placeSearchTask != null) {
            placeSearchTask.cancel(true);
            placeSearchTask = null;
        }
        if (landmarksTask != null) {
            landmarksTask = null;
        }
        return true;
    }

    /**
     * Shows either the list or its empty view depending on the adapter count, and hides the
     * location button, which only applies to the map.
     */
    public void showListView() {

        if (placeListContainer != null) {
            placeListContainer.setVisibility(View.VISIBLE);
        }
        if (mapContainer != null) {
            mapContainer.setVisibility(View.GONE);
        }

        if (placeAdapter.getCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        mapToggleButton.setImageResource(R.drawable.fab_ic_map);
        footerOptions.setVisibility(View.VISIBLE);
        locationButton.hide();
    }

    /**
     * Closes the detail card when the app comes back to the foreground, keeping the selected
     * place, and stops onResume from reopening it.
     */
    @Override
    public void onReturnedToForeground() {

        if (selectedPlace != null && isVisible() && fullscreenControls.getVisibility() == View.VISIBLE) {
            fullscreenControls.setVisibility(View.INVISIBLE);
            footerOptions.setVisibility(View.VISIBLE);
            placeDetailsShown = false;
        }
    }
}
