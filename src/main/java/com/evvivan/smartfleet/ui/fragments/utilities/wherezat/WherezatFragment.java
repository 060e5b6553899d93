/*
 * Shows where the vehicle was last left and guides the user back to it. fetchVehicleLocation shows
 * a position cached in preferences at once and then asks the server; onVehicleLocationLoaded
 * places the marker, fills the details panel and starts a route request from the user's fix to the
 * vehicle. GPS fixes arrive through onLocation, which updates the straight-line distance, moves
 * the step pager as step ends are reached and switches to VEHICLE_FOUND within 5 m. The viewMode
 * field decides what updateForMode shows, while cameraMode and the orientation sensors decide
 * whether the camera follows the user and turns with the compass. The map arrives asynchronously
 * in onMapReady, so most drawing methods return early while googleMap is null.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.wherezat;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;
import app.gps.ReverseGeocoder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.viewpager.widget.ViewPager;

import adapters.DirectionStepsAdapter;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.SessionManager;
import com.evvivan.smartfleet.communication.commTasks.utilities.VehicleLocationCommTask;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.handlers.GoogleRouteThread;
import com.evvivan.smartfleet.utility.pojo.DirectionsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import maps.GoogleMapWrapper;
import maps.MapEventListener;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.List;

public class WherezatFragment extends FleetBaseFragment implements GoogleMapWrapper.OnMarkerClickListener,
        ViewPager.OnPageChangeListener, GpsListener, SensorEventListener, MapEventListener,
        ConnectivityReceiver.ConnectivityListener {
    /**
     * Set in onMapReady and cleared in onDestroyView; null means the map is not ready, and most
     * drawing methods return early then. Package-visible so the share listener can animate it.
     */
    GoogleMapWrapper googleMap;

    /**
     * Current user's location.
     */
    Location currentLocation = null;

    /**
     * Copy of "currentLocation" taken when a route is requested, so that later location updates do
     * not change the route's origin.
     */
    private Location userLocation = null;

    /**
     * Vehicle's location.
     */
    private Location destinationLocation = null;

    /**
     * Route origin, filled by setUserLocation (and again on the first fix); route requests, bounds
     * and the straight line all start here rather than at the live fix.
     */
    private LatLng originLatLng = null;
    /**
     * Vehicle position as a LatLng, kept in step with destinationLocation by placeVehicleMarker;
     * package-visible so the share listener can frame it.
     */
    LatLng destinationLatLng = null;
    /**
     * Camera target for the route views: just origin and vehicle when set by focusRoute, or every
     * decoded route point when set by buildRouteSteps, whichever ran last.
     */
    private LatLngBounds routeBounds = null;

    private Marker vehicleMarker;
    /**
     * Kept so onMapReady can add the vehicle marker again on a new map when no marker id exists
     * yet.
     */
    private MarkerOptions vehicleMarkerOptions;
    /**
     * Red marker at the end of the step before the selected card; removed on every page change and
     * hidden in the straight-line view.
     */
    private Marker stepMarker = null;

    /**
     * Driving-route line; when both lines exist only one of them is visible at a time, and
     * updateDetailsPanel removes both.
     */
    private Polyline routePolyline;
    private Polyline directRoutePolyline;

    // Requests that we can make:
    private VehicleLocationCommTask locationTask;

    // Views:
    private MyMap mapView;
    private View rootView;
    private FloatingActionButton myLocationButton;
    private LinearLayout placeDetailsLayout;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    // Views of the place-details panel:
    private TextView dateTimeView;
    private TextView addressView;
    private TextView addressHeader;
    private TextView vehicleDistanceView;
    private TextView directionTab;
    private TextView directRouteTab;
    private View getDirectionButton;

    // Views available when a route is shown:
    private FrameLayout stepsLayout;
    private LinearLayout routeButtons;
    private ImageView refreshButton;
    private LinearLayout noDirectionLayout;
    /**
     * Package-visible because ShareMapCallback sets its click listener once a map snapshot is
     * ready.
     */
    ImageView shareIcon;
    private TextView noDirectionText;
    private ViewPager stepsPager;
    private TextView stepText;

    /**
     * Route leg returned by the directions request; null until one has been loaded.
     */
    private DirectionsResponse.Leg routeInfo;
    /**
     * Leg whose first and last step distances already include the gaps to the user and the
     * vehicle.
     */
    private DirectionsResponse.Leg distanceAdjustedLeg = null;
    /**
     * Working copy of routeInfo's steps, possibly with an added first and last step. Null means
     * buildRouteSteps must rebuild steps, points, adapter and bounds; the route handlers and the
     * Get Direction button null it to force that.
     */
    private ArrayList<DirectionsResponse.Step> routeSteps;
    /**
     * Points of the drawn route, in order; the polyline is rebuilt from this list each time
     * buildRouteSteps runs.
     */
    private List<LatLng> routePoints;
    private DirectionStepsAdapter stepsAdapter;

    // State variables:
    private VehicleLocationCommTask.TrackeeLocation vehicleLocation;

    /**
     * Bearing and speed from the latest GPS fix, truncated to int (speed as Location reports it,
     * in meters per second). They decide whether the camera turns by GPS bearing or by compass,
     * and are zeroed when a null fix arrives.
     */
    private int vehicleBearing;
    private int vehicleSpeed;

    /**
     * Result of the last vehicle-location load; null until a fetch starts, and it picks which
     * message updateDetailsPanel shows.
     */
    private LocationState locationState;
    private ViewMode viewMode;
    private CameraMode cameraMode;

    /**
     * Straight-line meters between the user and the vehicle, from Location.distanceTo, used to
     * build directRouteText.
     */
    private int directDistance;
    /**
     * Set in onCreate; screenHeight is already reduced to 90% of the display, and animateToBounds
     * further subtracts the header and footer heights.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Last ViewPager scroll state, kept to detect the dragging-to-settling and settling-to-idle
     * transitions in onPageScrollStateChanged.
     */
    private int pageScrollState = 0;
    /**
     * Pager index that pruneReachedSteps has advanced to; it grows by i + 1 each time the i'th
     * remaining reference point is reached, and restarts at 0 when steps are rebuilt.
     */
    private int stepOffset = 0;
    /**
     * Last index passed to goToStep; buildRouteSteps reselects it when it sets an already built
     * adapter on the pager again.
     */
    private int pendingStepIndex = 0;

    /**
     * Magnetic declination in degrees at the latest fix. It is added to the sensor azimuth to
     * give a true-north bearing.
     */
    private float declination;
    /**
     * Bearing at the last camera rotation; a new sensor bearing only counts when it differs from
     * this by more than 10 degrees, so small jitter does not keep turning the camera.
     */
    private double lastBearing = 0;

    /**
     * True while the orientation sensors are registered.
     */
    private boolean sensorListening;
    /**
     * Device features read once in onCreateView. With a compass and a gyroscope the
     * rotation-vector sensor is used, with a compass only the accelerometer plus magnetometer, and
     * without a compass no sensor is registered.
     */
    private boolean hasCompass;
    private boolean hasGyroscope;
    /**
     * True while a pager move should move the map to the step. Set by the next/previous buttons
     * and when a drag starts settling; cleared by every onPageScrolled call and when settling
     * ends.
     */
    private boolean programmaticScroll = false;
    /**
     * True while a route thread is running; a Get Direction tap is refused meanwhile, and either
     * route handler clears it when a result arrives.
     */
    private boolean loadingDirections = false;
    /**
     * Set in onCreateView so the first GPS fix sets the route origin, frames the route and
     * requests directions once.
     */
    private boolean needsInitialLocation = false;

    private String directRouteText = null;
    /**
     * Text last shown in the address field; the vehicle marker dialog shows the same text.
     */
    private String addressText;
    private String serverErrorMessage = null;
    /**
     * Id of the current vehicle marker, compared in onMarkerClick; null means no vehicle marker
     * has been added to the present map.
     */
    private String vehicleMarkerId;

    /**
     * End points of steps ahead of the user, one per step at first; pruneReachedSteps drops those
     * already reached. Null when the route has one step or none.
     */
    private ArrayList<Location> stepReferenceLocations = null;

    /**
     * Used so that we don't ask for permissions every time we are opened and permissions have not
     * been granted.
     */
    private boolean permissionAsked = false;

    /**
     * Used so that the GPS prompt is only shown once while GPS is disabled.
     */
    private boolean gpsPromptShown = false;

    // Sensors:
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magnetometerSensor;
    private Sensor rotationVectorSensor;
    /**
     * Latest accelerometer and magnetometer readings; each event replaces one array and the pair
     * is combined into a rotation matrix.
     */
    private float[] accelerometerValues;
    private float[] magnetometerValues;
    /**
     * Matrix and angle buffers reused by every sensor event so no arrays are allocated per reading
     * (except the angles in the rotation-vector path).
     */
    private float[] rotationMatrix;
    private float[] inclinationMatrix;
    private float[] orientationValues;
    /**
     * Latest sensor bearing in true-north degrees; getCameraBearing falls back to it when the GPS
     * bearing is not used.
     */
    private double bearingDegrees;

    /**
     * Lets only one share chooser start at a time: cleared when the chooser starts and set again
     * when its result, request 3004, comes back.
     */
    private boolean shareReady = true;

    private void centerCameraOn(LatLng latLngToCenter) {
        // Nothing to do without an activity, a map or a target point.
        if (getActivity() == null || googleMap == null || latLngToCenter == null) {
            return;
        }
        float currentZoom = googleMap.getCameraPosition().zoom;
        // Keeps the current zoom unless it is below 13, in which case it zooms to 15: e.g. zoom 10
        // becomes 15, while zoom 17 stays 17.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLngToCenter, currentZoom < 13 ? 15 : currentZoom);
        googleMap.animateCamera(update);
    }

    /**
     * If the user's location and the vehicle's location are known, shift the camera such that they
     * both fit in our view. Otherwise center on whichever one is known.
     */
    private void focusRoute() {
        // With only one end known the camera centres on it; note the first check is on the live
        // fix, while the bounds below use originLatLng.
        if (currentLocation == null) {
            centerCameraOn(destinationLatLng);
        } else if (destinationLatLng == null) {
            centerCameraOn(originLatLng);
        } else {
            // The bounds hold just the two end points, so the whole route may still reach outside
            // the view until buildRouteSteps replaces routeBounds.
            routeBounds = new LatLngBounds.Builder().include(originLatLng).include(destinationLatLng).build();
            animateToBounds(googleMap, routeBounds);
        }
    }

    /**
     * Called when entering in a new viewMode to adapt and adjust camera/panels for that viewMode.
     */
    private void updateForMode() {
        // Called from onResume, onMapReady, connectivity changes and the route handlers, so it
        // must tolerate every mode and a missing map.
        if (googleMap == null) {
            return;
        }

        // Without a vehicle position, a state of null (nothing fetched yet),
        // NO_INTERNET_CONNECTION or LOC_SERVER_ERROR starts a new fetch in LOCATION mode;
        // SEARCHING means one is running, and the fetch result drives the panel, so nothing more
        // is shown now.
        if (vehicleLocation == null) {
            if (locationState != LocationState.SEARCHING && locationState != LocationState.SUCCESS
                    && locationState != LocationState.LOC_NOT_AVAIL) {
                viewMode = ViewMode.LOCATION;
                fetchVehicleLocation();
                return;
            }
        }

        // Each mode maps to one show method; LOCATION also redraws the marker, since
        // onVehicleLocationLoaded may have cleared the map.
        if (viewMode == ViewMode.LOCATION) {
            placeVehicleMarker(vehicleLocation);
            updateDetailsPanel();
        } else if (viewMode == ViewMode.DIRECTION) {
            showDirections();
        } else if (viewMode == ViewMode.DIRECT_ROUTE) {
            showDirectRoute();
        } else if (viewMode == ViewMode.VEHICLE_FOUND) {
            showVehicleFound();
        }
    }

    /**
     * Marks the camera as no longer following the user's location.
     */
    private void setCameraNotCentered() {
        // Resets the button's icon and tint so it no longer shows the following state; onLocation
        // stops recentring once cameraMode is NOT_CENTERED.
        myLocationButton.setImageResource(R.drawable.fab_ic_my_loc);
        ImageViewCompat.setImageTintList(myLocationButton, null);
        cameraMode = CameraMode.NOT_CENTERED;
    }

    private void updateVehicleInfo() {
        // Fills header, time and address from vehicleLocation. A time of 0 leaves time and address
        // untouched; a non-empty lastLocation is shown as is, otherwise the coordinates are
        // reverse-geocoded.
        if (vehicleLocation == null) {
            return;
        }

        // An empty name hides the header rather than showing a blank line.
        if (TextUtils.isEmpty(vehicleLocation.name)) {
            addressHeader.setVisibility(View.GONE);
        } else {
            addressHeader.setVisibility(View.VISIBLE);
            addressHeader.setText(vehicleLocation.name);
        }

        long time = vehicleLocation.time;
        if (time != 0) {
            // The date and the time are split across two lines by the "\n" separator.
            dateTimeView.setText(AppUtils.formatDateTime(time, true, "\n"));
            if (!AppUtils.isNullOrEmpty(vehicleLocation.lastLocation)) {
                addressText = vehicleLocation.lastLocation;
                addressView.setText(addressText);
            } else {
                ReverseGeocoder.getInstance().fetchAddress(vehicleLocation.getLatitude(), vehicleLocation.getLongitude(),
                        new ReverseGeocoder.AddressCallback() {
                            @Override
                            public void onAddressResolved(final GpsAddress address) {
                                // The result is dropped if the fragment has lost its activity by
                                // then; otherwise the views are updated through runOnUiThread.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (address != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addressText = address.getFormattedAddress();
                                            addressView.setText(addressText);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // addressText gets the same message so the marker
                                            // dialog shows it too.
                                            addressText = getString(R.string.wzat_address_not_avail);
                                            addressView.setText(R.string.wzat_address_not_avail);
                                        }
                                    });
                                }
                            }
                        });
            }
        }
    }

    /**
     * Called when fetching or updating the vehicle's location is finished.
     */
    private void onVehicleLocationLoaded() {
        if (googleMap != null) {
            // clear removes every marker and line from the map, so the marker and route are drawn
            // again below.
            googleMap.clear();
        }

        // SUCCESS needs both coordinates; a missing one counts as not available and
        // updateDetailsPanel shows that message.
        if (vehicleLocation != null && vehicleLocation.getLatitude() != null && vehicleLocation.getLongitude() != null) {
            locationState = LocationState.SUCCESS;
        } else {
            locationState = LocationState.LOC_NOT_AVAIL;
        }

        // Order matters: placeVehicleMarker sets destinationLatLng and destinationLocation, which
        // focusRoute and the route request below read.
        updateDetailsPanel();
        placeVehicleMarker(vehicleLocation);
        focusRoute();

        // A route is requested only with both ends known; the result goes to routeRefreshHandler,
        // which updates whatever mode is current.
        if (originLatLng != null && destinationLatLng != null) {
            loadingDirections = true;

            new GoogleRouteThread(originLatLng, destinationLatLng, GoogleRouteThread.RouteScope.FIRST_LEG_ONLY,
                    routeRefreshHandler).start();

            // Straight-line meters from the route origin to the vehicle, truncated: e.g. 1234.7 m
            // becomes 1234. userLocation is set together with originLatLng by setUserLocation.
            directDistance = (int) userLocation.distanceTo(destinationLocation);

            // The unit comes from the "distance" setting, MILES when unset.
            directRouteText = String.format(BaseApplication.getAppContext().getString(R.string.wzat_direct_route_text),
                    AppUtils.formatDistance(directDistance, AppSettings.getInstance().getString("distance", "MILES")));
            stepText.setText(directRouteText);
        }
    }

    /**
     * Shows the route from directions API. the camera is repositioned to focus on the route.
     */
    private void showDirections() {
        // The Directions tab is selected even without a fix, but nothing is built until
        // currentLocation exists.
        if (googleMap == null) {
            return;
        }
        directionTab.setSelected(true);
        directRouteTab.setSelected(false);
        if (currentLocation == null) {
            return;
        }

        // Swap the details panel for the steps panel and route buttons.
        refreshButton.setVisibility(View.VISIBLE);
        placeDetailsLayout.setVisibility(View.GONE);
        routeButtons.setVisibility(View.VISIBLE);
        getDirectionButton.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
        // buildRouteSteps may replace routeBounds with the decoded route's extent, so the camera
        // animates only after it.
        buildRouteSteps();
        animateToBounds(googleMap, routeBounds);
    }

    /**
     * Shows a straight line between the user's location and the vehicle's.
     */
    private void showDirectRoute() {
        // Unlike showDirections, this draws even without a current fix, using the stored origin
        // and vehicle points.
        if (googleMap == null) {
            return;
        }
        directRouteTab.setSelected(true);
        directionTab.setSelected(false);
        placeDetailsLayout.setVisibility(View.GONE);
        getDirectionButton.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
        routeButtons.setVisibility(View.VISIBLE);
        stepText.setVisibility(View.VISIBLE);
        stepsPager.setVisibility(View.GONE);
        refreshButton.setVisibility(View.VISIBLE);

        int pWidth = getResources().getDimensionPixelSize(R.dimen.gmap_polyline_width);
        PolylineOptions polyOptions = new PolylineOptions().width(pWidth).color(0xff888888);
        polyOptions.add(originLatLng);
        polyOptions.add(destinationLatLng);

        // Any earlier straight line is removed first so only one exists on the map.
        if (directRoutePolyline != null) {
            directRoutePolyline.remove();
        }
        directRoutePolyline = googleMap.addPolyline(polyOptions);
        directRoutePolyline.setColor(ContextCompat.getColor(BaseApplication.getAppContext(),
                R.color.wzat_direct_route_color));

        // The driving route is hidden only when both lines exist; when the straight line is the
        // only one it is already visible.
        if (routePolyline != null && directRoutePolyline != null) {
            routePolyline.setVisible(false);
            directRoutePolyline.setVisible(true);
        }
        if (stepMarker != null) {
            stepMarker.setVisible(false);
        }

        // directRouteText stays null until a distance has been computed, which leaves the text
        // empty.
        stepText.setText(directRouteText);
        animateToBounds(googleMap, routeBounds);
    }

    /**
     * Shown once the user has reached the vehicle.
     */
    private void showVehicleFound() {
        // Hides every route and details view and shows the arrival message in the footer.
        routeButtons.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.GONE);
        getDirectionButton.setVisibility(View.GONE);
        placeDetailsLayout.setVisibility(View.GONE);
        noDirectionText.setText(R.string.wherezat_share_dialog_msg);
        noDirectionLayout.setVisibility(View.VISIBLE);
        // The share icon appears only when the ALLOW_SOCIAL_SHARING setting is true;
        // shareVehicleLocation then prepares what a tap on it shares.
        if (AppSettings.getInstance().getBoolean("ALLOW_SOCIAL_SHARING", false)) {
            shareIcon.setVisibility(View.VISIBLE);
            shareVehicleLocation();
        } else {
            shareIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Share map image:
     */
    final void shareMapImage(Bitmap mapImage, String shareText) {
        // ACTION_SEND with any image type; the text is put both as EXTRA_TEXT and as sms_body.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getAppContext().getString(R.string.wherezat_share_sub));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra("sms_body", shareText);

        // With no snapshot the whole root view is drawn to a bitmap instead; either bitmap is
        // saved to a file and turned into a shareable Uri.
        intent.putExtra(Intent.EXTRA_STREAM, FileTransferUtils.getShareUri(mapImage == null
                ? AppUtils.saveBitmap(getActivity(), AppUtils.getViewBitmap(rootView))
                : AppUtils.saveBitmap(getActivity(), mapImage), null));
        // shareReady ^= true flips true to false, so later taps start no chooser until
        // onActivityResult sees request 3004.
        if (shareReady) {
            startActivityForResult(Intent.createChooser(intent,
                    BaseApplication.getAppContext().getString(R.string.share_title)), 3004);
            shareReady ^= true;
        }
    }

    /**
     * Camera gets moved to encapsulate a specified bound fully.
     */
    final void animateToBounds(GoogleMapWrapper gmap, LatLngBounds bounds) {
        // Without an activity there are no resources for the padding, and without a map nothing
        // can move.
        if (getActivity() == null || gmap == null) {
            return;
        }

        // The bounds are fitted into the full width and the height left over after header and
        // footer, with padding from resources: e.g. screenHeight 1728, header 200 and footer 300
        // leave a 1228-pixel-high area.
        int cPadding = getResources().getDimensionPixelSize(R.dimen.wzat_camera_padding);
        gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth,
                screenHeight - headerLayout.getHeight() - footerLayout.getHeight(), cPadding));
        // Fitting bounds means the camera no longer follows the user.
        setCameraNotCentered();
    }

    private void updateFromRotationVector(float[] newValues) {
        if (newValues == null) {
            return;
        }
        // Turns the rotation vector into a 3x3 matrix, from which getOrientation yields the
        // azimuth as the first angle, in radians.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, newValues);

        float[] angles = new float[3];
        SensorManager.getOrientation(rotationMatrix, angles);
        // Radians to degrees, then the declination turns magnetic north into true north: e.g. an
        // azimuth of 90° with a declination of -3° gives 87°.
        bearingDegrees = (float) Math.toDegrees(angles[0]) + declination; // Convert from radians, then to true-north
        // Only changes of more than 10 degrees count. The camera turns with the compass only while
        // sensors are registered and the GPS gives no bearing or a speed below 3.
        if (Math.abs(bearingDegrees - lastBearing) > 10) {
            lastBearing = bearingDegrees;
            if ((vehicleBearing == 0 || vehicleSpeed < 3) && sensorListening) {
                GMapV2Utility.rotateCamera(googleMap, bearingDegrees);
            }
        }
    }

    private void updateFromAccelerometerMagnetometer(float[] newAcceleration, float[] newMagnetic) {
        if (newAcceleration == null || newMagnetic == null) {
            return;
        }
        // getRotationMatrix returns false when the two readings give no usable matrix; nothing
        // changes then.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, newAcceleration, newMagnetic)) {
            SensorManager.getOrientation(rotationMatrix, orientationValues);
            // Same true-north correction as the rotation-vector path.
            bearingDegrees = Math.toDegrees(orientationValues[0]) + declination;

            if (Math.abs(bearingDegrees - lastBearing) > 10) {
                lastBearing = bearingDegrees;

                if ((vehicleBearing == 0 || vehicleSpeed < 3) && sensorListening) {
                    GMapV2Utility.rotateCamera(googleMap, bearingDegrees);
                }
            }
        }
    }

    /**
     * Sets destinationLocation and destinationLatLng and replaces the vehicle marker. A location
     * without both coordinates is ignored. The position is stored even without a map, so
     * route math works before onMapReady.
     */
    private void placeVehicleMarker(VehicleLocationCommTask.TrackeeLocation location) {
        if (location == null || location.getLatitude() == null || location.getLongitude() == null) {
            return;
        }
        destinationLocation = new Location("DestinationLocation");
        destinationLocation.setLatitude(location.getLatitude());
        destinationLocation.setLongitude(location.getLongitude());
        destinationLatLng = new LatLng(destinationLocation.getLatitude(),
                destinationLocation.getLongitude());

        // The marker is replaced rather than moved; its id is kept for onMarkerClick.
        if (googleMap != null) {
            if (vehicleMarker != null) {
                vehicleMarker.remove();
            }
            vehicleMarkerOptions = new MarkerOptions().position(destinationLatLng).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.wzat_car_marker));
            vehicleMarker = googleMap.addMarker(vehicleMarkerOptions);
            if (vehicleMarker != null) {
                vehicleMarkerId = vehicleMarker.getId();
            }
        }
    }

    /**
     * Shows or hides the blue dot, so that it's only ever shown when we have permissions.
     */
    private void setMyLocationEnabled(boolean state) {
        // Either fine or coarse permission is enough to show the blue dot.
        if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(state);
            }
        }
    }

    /**
     * Sets the origin of the route to the given location.
     */
    private void setUserLocation(Location location) {
        // A null location leaves the previous origin in place.
        if (location == null) {
            return;
        }
        userLocation = location;
        originLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
    }

    private void registerSensors() {
        // Guarded so repeated calls do not register the same sensors twice.
        if (sensorListening) {
            return;
        }
        if (hasCompass) {
            if (hasGyroscope) {
                sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        // Set even without a compass, which also lets onLocation turn the camera by GPS bearing on
        // each fix.
        sensorListening = true;
    }

    /**
     * Builds the step cards and the route polyline from "routeInfo". Called from showDirections().
     */
    private void buildRouteSteps() {
        // No leg loaded: show the no-route message in the footer instead of steps, and hide the
        // share icon there.
        if (routeInfo == null) {
            stepsLayout.setVisibility(View.GONE);
            noDirectionText.setText(R.string.wherezat_no_direction_found);
            shareIcon.setVisibility(View.GONE);
            noDirectionLayout.setVisibility(View.VISIBLE);
            return;
        }

        // routeSteps == null means a full build; otherwise the cached adapter is only set again
        // and the polyline redrawn.
        if (routeSteps == null) {
            routeSteps = routeInfo.steps == null ? null : new ArrayList<DirectionsResponse.Step>(routeInfo.steps);
            // The Step objects are shared with routeInfo, so a distance added to the first or last
            // step would persist; adjustDistances is true only the first time this leg is built,
            // so the gap is added once.
            boolean adjustDistances = routeInfo != distanceAdjustedLeg;
            distanceAdjustedLeg = routeInfo;
            routePoints = new ArrayList<>();

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            if (routeSteps != null) {
                // Add an initial step:
                if (userLocation != null && !routeSteps.isEmpty()) {
                    Location firstLocation = new Location("start_location");
                    firstLocation.setLatitude(routeSteps.get(0).startLocation.lat);
                    firstLocation.setLongitude(routeSteps.get(0).startLocation.lng);

                    float distanceToFirstStart = userLocation.distanceTo(firstLocation);
                    if (distanceToFirstStart >= 10) {
                        DirectionsResponse.Step initialStep = new DirectionsResponse.Step();
                        DirectionsResponse.Distance stepDistance = new DirectionsResponse.Distance();
                        stepDistance.value = (int) distanceToFirstStart;
                        stepDistance.text = AppUtils.formatDistance(stepDistance.value,
                                AppSettings.getInstance().getString("distance", "MILES"));
                        initialStep.distance = stepDistance;
                        initialStep.startLocation = new DirectionsResponse.Location2(userLocation.getLatitude(),
                                userLocation.getLongitude()); // user location
                        initialStep.endLocation = new DirectionsResponse.Location2(firstLocation.getLatitude(),
                                firstLocation.getLongitude()); // first step's start
                        initialStep.htmlInstructions = String.format(getString(R.string.wzat_additioan_start_step),
                                stepDistance.text);
                        routeSteps.add(0, initialStep);
                    } else {
                        routePoints.add(originLatLng);
                        boundsBuilder.include(originLatLng);
                        routeSteps.get(0).distance.value += adjustDistances ? (int) distanceToFirstStart : 0;
                    }
                }

                // Add a last step, or end the line at the destination when it is close enough:
                boolean appendDestination = false;
                // The same rule at the end: e.g. 40 m from the last step's end to the vehicle adds
                // a final step, while 4 m is added to the last step and the vehicle point is
                // appended after all step points.
                if (destinationLocation != null && !routeSteps.isEmpty()) {
                    Location lastStepLocation = new Location("last_location");
                    lastStepLocation.setLatitude(routeSteps.get(routeSteps.size() - 1).endLocation.lat);
                    lastStepLocation.setLongitude(routeSteps.get(routeSteps.size() - 1).endLocation.lng);

                    float distanceToDestination = lastStepLocation.distanceTo(destinationLocation);
                    if (distanceToDestination >= 10) {
                        DirectionsResponse.Step lastStep = new DirectionsResponse.Step();
                        DirectionsResponse.Distance stepDistance = new DirectionsResponse.Distance();
                        stepDistance.value = (int) distanceToDestination;
                        stepDistance.text = AppUtils.formatDistance(stepDistance.value,
                                AppSettings.getInstance().getString("distance", "MILES"));
                        lastStep.distance = stepDistance;
                        lastStep.startLocation = new DirectionsResponse.Location2(lastStepLocation.getLatitude(),
                                lastStepLocation.getLongitude()); // last step's end
                        lastStep.endLocation = new DirectionsResponse.Location2(destinationLocation.getLatitude(),
                                destinationLocation.getLongitude()); // destination
                        lastStep.htmlInstructions = String.format(getString(R.string.wzat_additioan_last_step),
                                stepDistance.text);
                        routeSteps.add(lastStep);
                    } else {
                        routeSteps.get(routeSteps.size() - 1).distance.value += adjustDistances ? (int) distanceToDestination : 0;
                        appendDestination = true;
                    }
                }

                // Collect the points of every step into routePoints:
                for (int i = 0; i < routeSteps.size(); i++) {
                    if (routeSteps.get(i).polyline != null) {
                        ArrayList<LatLng> segment = GMapV2Utility.decodePolyline(routeSteps.get(i).polyline.points);
                        for (int j = 0; j < segment.size(); j++) {
                            routePoints.add(new LatLng(segment.get(j).latitude, segment.get(j).longitude));
                            boundsBuilder.include(routePoints.get(routePoints.size() - 1));
                        }
                    } else {
                        double startLat = routeSteps.get(i).startLocation.lat;
                        double startLng = routeSteps.get(i).startLocation.lng;
                        routePoints.add(new LatLng(startLat, startLng));
                        boundsBuilder.include(routePoints.get(routePoints.size() - 1));

                        double endLat = routeSteps.get(i).endLocation.lat;
                        double endLng = routeSteps.get(i).endLocation.lng;
                        routePoints.add(new LatLng(endLat, endLng));
                        boundsBuilder.include(routePoints.get(routePoints.size() - 1));
                    }
                }

                if (appendDestination) {
                    routePoints.add(destinationLatLng);
                    boundsBuilder.include(routePoints.get(routePoints.size() - 1));
                }

                // The adapter is given clickListener, whose handlers cover the next and previous
                // step ids that onCreateView does not wire.
                stepsAdapter = new DirectionStepsAdapter(routeSteps, clickListener);
                stepsPager.setAdapter(stepsAdapter);

                // Reference points are the end of each step in order, with stepOffset back at 0;
                // routes of one step or none get no reference points and no pruning.
                if (routeSteps != null && routeSteps.size() > 1) {
                    stepOffset = 0;

                    if (stepReferenceLocations == null) {
                        stepReferenceLocations = new ArrayList<>();
                    } else {
                        stepReferenceLocations.clear();
                    }

                    for (DirectionsResponse.Step step : routeSteps) {
                        Location toStepEnd = new Location("reference sake");
                        toStepEnd.setLatitude(step.endLocation.lat);
                        toStepEnd.setLongitude(step.endLocation.lng);
                        stepReferenceLocations.add(toStepEnd);
                    }
                } else {
                    stepReferenceLocations = null;
                }
            }

            // routeBounds now covers the whole decoded route, replacing the two-point bounds from
            // focusRoute.
            routeBounds = boundsBuilder.build();
        } else {
            // Steps are already built: the cached adapter is set on the pager again and the last
            // step chosen by goToStep is reselected.
            stepsPager.setAdapter(stepsAdapter);
            if (pendingStepIndex != 0) {
                goToStep(pendingStepIndex);
            }
        }

        // The polyline below needs an activity for its color.
        if (getActivity() == null) {
            return;
        }

        int pWidth = getResources().getDimensionPixelSize(R.dimen.gmap_polyline_width);
        PolylineOptions polyOptions = new PolylineOptions().width(pWidth)
                .color(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_bright));

        if (routePoints != null && !routePoints.isEmpty()) {
            for (int i = 0; i < routePoints.size(); i++) {
                polyOptions.add(routePoints.get(i));
            }
        }

        // The previous route line is removed so only one exists after each call.
        if (routePolyline != null) {
            routePolyline.remove();
        }
        routePolyline = googleMap.addPolyline(polyOptions);
        routePolyline.setColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_bright));
    }

    private void unregisterSensors() {
        // Mirrors registerSensors' choice, so the same sensors are released.
        if (hasCompass) {
            if (hasGyroscope) {
                sensorManager.unregisterListener(this, rotationVectorSensor);
            } else {
                sensorManager.unregisterListener(this, magnetometerSensor);
                sensorManager.unregisterListener(this, accelerometerSensor);
            }
        }
        sensorListening = false;
    }

    /**
     * This gets called by the view pager each time the user scrolls to a new card.
     */
    @Override
    public void onPageSelected(int position) {
        // Any page change removes the step marker; only programmatic moves place a new one and
        // move the camera.
        if (routeSteps == null) {
            return;
        }
        if (stepMarker != null) {
            stepMarker.remove();
        }
        if (!programmaticScroll) {
            return;
        }

        // Center on the page just before "position":
        DirectionsResponse.Step step = null;
        // The card at a position describes the step starting where the previous step ends, so the
        // marker goes to that end point; card 0 gets no marker.
        if (routeSteps != null && position > 0) {
            step = routeSteps.get(position - 1);
        }

        if (stepMarker != null) {
            stepMarker.remove();
        }
        if (step != null) {
            LatLng latlng = new LatLng(step.endLocation.lat, step.endLocation.lng);
            stepMarker = googleMap.addMarker(new MarkerOptions().position(latlng).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_red_marker)));
            centerCameraOn(latlng);
        }

        // Moving to a step releases the camera from following the user.
        setCameraNotCentered();
    }

    /**
     * Any movement of the pager clears "programmaticScroll" and leaves the compass mode.
     */
    @Override
    public void onPageScrolled(int position, float offsetPercent, int offsetPixel) {
        programmaticScroll = false;

        // Leaving compass mode also resets the button icon and tint, but cameraMode is left as it
        // was.
        if (sensorListening) {
            myLocationButton.setImageResource(R.drawable.fab_ic_my_loc);
            ImageViewCompat.setImageTintList(myLocationButton, null);
            unregisterSensors();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A drag that turns into settling is treated like a button move, so the map may follow the
        // card; reaching idle ends that.
        if (pageScrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            programmaticScroll = true;
        } else if (pageScrollState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
            programmaticScroll = false;
        }
        pageScrollState = state;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the share chooser's request code makes sharing possible again.
        if (requestCode == 3004) {
            shareReady = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            // 90% of the display height; animateToBounds subtracts header and footer from it.
            screenHeight = (int) (metrics.heightPixels * 0.9);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset with each new view, so each view may ask for permission and prompt for GPS once.
        permissionAsked = false;
        gpsPromptShown = false;
        rootView = inflater.inflate(R.layout.fragment_wherezat, container, false);

        mapView = (MyMap) rootView.findViewById(R.id.wzat_mapview);
        // The map view is created without saved state; this fragment forwards the map lifecycle
        // calls to it.
        mapView.onCreate(null);
        AppUtils.positionMapControls(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);

        myLocationButton = (FloatingActionButton) rootView.findViewById(R.id.wzat_my_location_btn);
        myLocationButton.setOnClickListener(clickListener);

        directRouteTab = (TextView) rootView.findViewById(R.id.wzat_btn_tab_direct_route);
        directionTab = (TextView) rootView.findViewById(R.id.wzat_btn_tab_direction);

        dateTimeView = (TextView) rootView.findViewById(R.id.wherzat_date_time);
        addressView = (TextView) rootView.findViewById(R.id.wherzat_current_vehicle_address);

        stepsPager = (ViewPager) rootView.findViewById(R.id.wherzat_direction_steps_pager);
        stepText = (TextView) rootView.findViewById(R.id.wherzat_direct_route_step_text);
        routeButtons = (LinearLayout) rootView.findViewById(R.id.wzat_layout_route_btns);
        stepsLayout = (FrameLayout) rootView.findViewById(R.id.wherzat_direction_steps_layout);
        noDirectionLayout = (LinearLayout) rootView.findViewById(R.id.wherzat_no_direction_layout);
        noDirectionText = (TextView) rootView.findViewById(R.id.wherezat_footer_no_direction_text);
        shareIcon = (ImageView) rootView.findViewById(R.id.wherezat_footer_no_direction_icon);

        placeDetailsLayout = (LinearLayout) rootView.findViewById(R.id.place_details_panel);
        addressHeader = (TextView) rootView.findViewById(R.id.wherzat_address_header);
        refreshButton = (ImageView) rootView.findViewById(R.id.wherezat_refresh_button);
        getDirectionButton = rootView.findViewById(R.id.wzat_get_direction_btn);
        vehicleDistanceView = (TextView) rootView.findViewById(R.id.wherzat_vehicle_distance);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.wzat_frag_header);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.wzat_frag_footer);

        // Prepare for sensor-use:
        PackageManager packageManager = getActivity().getPackageManager();
        // Sensors are chosen once here: the rotation vector with a gyroscope, otherwise
        // accelerometer and magnetometer, none without a compass.
        hasGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (hasCompass) {
            if (hasGyroscope) {
                rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            } else {
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        }
        // Buffers for the accelerometer and magnetometer path, sized for three axes and 3x3
        // matrices.
        accelerometerValues = new float[3];
        magnetometerValues = new float[3];
        rotationMatrix = new float[9];
        inclinationMatrix = new float[9];
        orientationValues = new float[3];

        stepsPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        refreshButton.setOnClickListener(clickListener);
        getDirectionButton.setOnClickListener(clickListener);
        stepsPager.addOnPageChangeListener(this);
        placeDetailsLayout.setOnClickListener(clickListener);
        directionTab.setOnClickListener(clickListener);
        directRouteTab.setOnClickListener(clickListener);
        // Start by following the user; the first fix then sets the route origin through
        // needsInitialLocation.
        cameraMode = CameraMode.TOP_CENTER;
        needsInitialLocation = true;
        // Offline: the message goes in the address field and the footer is hidden until
        // onConnectivityChanged shows it again.
        if (!NetworkUtils.isConnected()) {
            addressText = getString(R.string.no_network_msg);
            addressView.setText(addressText);
            footerLayout.setVisibility(View.GONE);
        }
        mapView.setOnMovedListener(mapMovedListener);
        // Setup continues in onMapReady once the map is ready.
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppNavigator.getInstance().hideProgressDialog();
        mapView.onDestroy();

        // Listeners are detached and the map reference dropped so later callbacks find googleMap
        // null.
        if (googleMap != null) {
            googleMap.setOnMapClickListener(null);
            googleMap.setOnInfoWindowClickListener(null);
            googleMap = null;
        }

        // A new view gets a new map, so the old marker and its id no longer apply; onMapReady
        // re-adds the marker.
        vehicleMarker = null;
        vehicleMarkerId = null;
        mapView = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        // The blue dot is turned off while paused and on again in onResume.
        if (googleMap != null) {
            setMyLocationEnabled(false);
        }

        // Leaving compass mode on pause returns the camera to following, shown by the accent tint.
        if (sensorListening) {
            unregisterSensors();
            cameraMode = CameraMode.TOP_CENTER;
            myLocationButton.setImageResource(R.drawable.fab_ic_my_loc);
            ImageViewCompat.setImageTintList(myLocationButton,
                    ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getAppContext(),
                            R.color.color_accent)));
        }

        // GPS and connectivity callbacks stop here and are registered again in onResume.
        GpsRequestHelper.getInstance().removeLocationUpdates(this);
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // With a map, refresh the current mode; otherwise ask for the map again.
        if (googleMap != null) {
            setMyLocationEnabled(true);
            updateForMode();
        } else {
            mapView.getMapAsync(this);
        }

        // With permissions: when GPS is off, updates are requested only on the first resume of
        // this view; with GPS on, on every resume. Without permissions they are requested once per
        // view.
        if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!AppUtils.isGpsEnabled()) {
                if (!gpsPromptShown) {
                    GpsRequestHelper.getInstance().requestLocationUpdates(this);
                    gpsPromptShown = true;
                } else {
                    FileLogger.log("WherezatMainFragment", "GPS is not enabled and permission already asked. Don't show prompt again.");
                }
            } else {
                GpsRequestHelper.getInstance().requestLocationUpdates(this);
            }
        } else if (!permissionAsked) {
            permissionAsked = true;
            PermissionUtils.checkOrRequestPermissions(this, 10002,
                    R.string.permission_gps_explain, R.string.permission_gps_blocked, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Connectivity changes are received until onPause.
        ConnectivityReceiver.getInstance().addListener(this);
        if (!NetworkUtils.isConnected()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_STYLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each accelerometer or magnetometer event stores a copy of its values and recomputes from
        // the latest pair; rotation-vector events are used directly.
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();
            updateFromAccelerometerMagnetometer(accelerometerValues, magnetometerValues);
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = event.values.clone();
            updateFromAccelerometerMagnetometer(accelerometerValues, magnetometerValues);
        } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
            updateFromRotationVector(event.values);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Gets called when the user taps a marker on the map.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only the vehicle marker opens a dialog, with its name (or a default title) and the
        // current addressText. The method returns true for every marker.
        if (marker.getId().equals(vehicleMarkerId)) {
            String vehicleName = getString(R.string.wherezat_vehicle_marker_title);
            if (vehicleLocation != null && !AppUtils.isNullOrEmpty(vehicleLocation.name)) {
                vehicleName = vehicleLocation.name;
            }

            AppNavigator.getInstance().showDialog(vehicleName, addressText,
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            setCameraNotCentered();
        }

        return true;
    }

    /**
     * Gets called by the GPS handler with each new location fix, or with null.
     */
    @Override
    public void onLocation(final Location location) {
        // All work is posted to the UI thread and skipped when the fragment has no activity or is
        // being removed.
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || isRemoving()) {
                    return;
                }
                // A null fix clears the position and motion values, so the compass path is used
                // and no distance is computed until a new fix.
                if (location == null) {
                    currentLocation = null;
                    vehicleBearing = 0;
                    vehicleSpeed = 0;
                    declination = 0;
                    return;
                }

                currentLocation = location;

                // Declination at the fix's position, altitude and current time converts magnetic
                // sensor bearings to true north.
                GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
                        (float) location.getLongitude(), (float) location.getAltitude(),
                        System.currentTimeMillis());

                declination = field.getDeclination();
                vehicleBearing = (int) location.getBearing();
                vehicleSpeed = (int) location.getSpeed();

                // While sensors are registered, each fix turns the camera to getCameraBearing: GPS
                // bearing when moving faster than 3, else the compass bearing.
                if (sensorListening) {
                    GMapV2Utility.rotateCamera(googleMap, getCameraBearing());
                }

                // Follow the user in both following modes; NOT_CENTERED leaves the camera where
                // the user put it.
                if (cameraMode == CameraMode.TOP_CENTER || cameraMode == CameraMode.ISO_METRIC) {
                    centerCameraOn(new LatLng(location.getLatitude(), location.getLongitude()));
                }

                // First fix only: set the route origin, frame both ends and request directions if
                // the vehicle position is known.
                if (needsInitialLocation) {
                    needsInitialLocation = false;
                    setUserLocation(currentLocation);
                    focusRoute();
                    if (currentLocation != null && destinationLatLng != null) {
                        originLatLng =
                                new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        loadingDirections = true;
                        new GoogleRouteThread(originLatLng, destinationLatLng,
                                GoogleRouteThread.RouteScope.FIRST_LEG_ONLY, routeRefreshHandler).start();
                    }
                    if (viewMode == ViewMode.LOCATION) {
                        updateDetailsPanel();
                    }
                }

                // The remaining updates need both positions.
                if (destinationLocation == null) {
                    return;
                }

                if (currentLocation == null) {
                    return;
                }
                // Straight-line meters from the live fix, so the direct-route text updates as the
                // user walks.
                directDistance = (int) currentLocation.distanceTo(destinationLocation);
                directRouteText = String.format(getResources().getString(R.string.wzat_direct_route_text),
                        AppUtils.formatDistance(directDistance, AppSettings.getInstance().getString("distance", "MILES")));
                stepText.setText(directRouteText);

                // Only routes with several steps have reference points to prune.
                if (stepReferenceLocations != null) {
                    pruneReachedSteps();
                }

                // Runs on every fix, so while within 5 m each new fix shows VEHICLE_FOUND and
                // prepares sharing again.
                checkVehicleArrived();
            }
        });
    }

    @Override
    public void onLocationUnavailable() {

    }

    @Override
    public void onError(String message) {

    }

    /**
     * Checks whether the user is within 5 meters of the vehicle.
     * If so, switches to "VEHICLE_FOUND", otherwise stays in the current viewMode.
     */
    public void checkVehicleArrived() {
        // Callers must pass non-null destinationLocation and currentLocation; onLocation checks
        // both before calling.
        if (destinationLocation.distanceTo(currentLocation) < 5) {
            viewMode = ViewMode.VEHICLE_FOUND;
            showVehicleFound();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sens, int acc) {
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only while resumed: show the footer, check or request location permission, start GPS
        // updates when granted, then refresh the mode, which may fetch the vehicle again after an
        // offline failure.
        if (isConnected && isResumed()) {
            footerLayout.setVisibility(View.VISIBLE);
            if (PermissionUtils.checkOrRequestPermissions(this, 10002,
                    R.string.permission_gps_explain, R.string.permission_gps_blocked, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                GpsRequestHelper.getInstance().requestLocationUpdates(this);
            }
            updateForMode();
        }
    }

    public void pruneReachedSteps() {
        // Finds the first remaining reference point within 20 m of the user, moves the pager ahead
        // by its index + 1, drops it and the points before it, and appends up to jumpIndex + 1
        // later step ends. E.g. stepOffset 0 and the user near reference 1: stepOffset becomes 2,
        // the pager goes to card 2, references 0 and 1 go, and the ends of steps 3 and 4 are
        // appended if they exist.
        int jumpIndex = -1;

        // If within 20m of any step-destination, forget all of those before it:
        for (int i = 0; i < stepReferenceLocations.size(); i++) {
            if (stepReferenceLocations.get(i).distanceTo(currentLocation) < 20) {
                jumpIndex = i;
                stepOffset += i + 1;
                goToStep(stepOffset);
                break;
            }
        }

        if (jumpIndex > -1) {
            // Remove <= jumpIndex'th elements:
            for (int i = jumpIndex; i >= 0; i--) {
                stepReferenceLocations.remove(i);
            }
            // Add the ends of the following steps to the end of stepReferenceLocations:
            for (int i = 0; routeSteps != null && stepOffset + i + 1 < routeSteps.size()
                    && i <= jumpIndex; i++) {
                DirectionsResponse.Step step = routeSteps.get(stepOffset + i + 1);
                Location toStepEnd = new Location("reference sake");
                toStepEnd.setLatitude(step.endLocation.lat);
                toStepEnd.setLongitude(step.endLocation.lng);
                stepReferenceLocations.add(toStepEnd);
            }
        }
    }

    public void goToStep(int step) {
        stepsPager.setCurrentItem(step);
        // Remembered so buildRouteSteps can reselect this card after setting the adapter again.
        pendingStepIndex = step;
    }

    @Override
    public String getAnalyticsName() {
        return "WhereDidIPark";
    }

    /**
     * When the user drags the map, stop following the user's location and stop the compass mode.
     */
    private final MyMap.MapMovedListener mapMovedListener = new MyMap.MapMovedListener() {
        @Override
        public void onMapMoved(MotionEvent event) {
            // Only ACTION_MOVE counts as a drag; a plain touch leaves the camera mode unchanged.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                setCameraNotCentered();
                unregisterSensors();
            }
        }
    };

    public int getCameraBearing() {
        // GPS bearing wins when set and speed exceeds 3; otherwise the sensor bearing, truncated,
        // on compass devices; otherwise 0. E.g. bearing 120 at speed 5 gives 120, at speed 2 the
        // compass value.
        int bearing = 0;
        if (vehicleBearing != 0 && vehicleSpeed > 3) {
            bearing = vehicleBearing;
        } else if (hasCompass) {
            bearing = (int) bearingDegrees;
        }
        return bearing;
    }

    public void fetchVehicleLocation() {
        Activity activity = getActivity();
        // No activity, a detached fragment or a finishing activity means there is nothing to show
        // a result in.
        if (activity == null || isDetached() || activity.isFinishing()) {
            return;
        }

        // Cached last trip end, stored as "lat,lng" by the success branch below. Without it a
        // progress message is shown while the server is asked; with it the vehicle appears at
        // once, timed from the cache and with the address-not-available text.
        String latLngString = AppPreferences.getInstance().getString("APP_LAST_TRIP_END_LOC", null);
        long endTime = AppPreferences.getInstance().getLong("APP_LAST_TRIP_END_TIME", 0L);
        if (TextUtils.isEmpty(latLngString)) {
            AppNavigator.getInstance().showProgressMessage(
                    BaseApplication.getAppContext().getString(R.string.wzat_loading_vehicle_loc_msg));
        } else {
            String[] location = latLngString.split(",");
            vehicleLocation = new VehicleLocationCommTask.TrackeeLocation();
            vehicleLocation.time = endTime;
            // The string is split on its comma: e.g. "12.5,-3.25" gives latitude 12.5 and
            // longitude -3.25.
            vehicleLocation.setCoordinates(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
            vehicleLocation.lastLocation = getString(R.string.wzat_address_not_avail);

            onVehicleLocationLoaded();
        }

        // The server request runs even when the cached position was shown, so it can confirm or
        // replace it.
        locationTask = new VehicleLocationCommTask(SessionManager.getUserName(null), new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                AppNavigator.getInstance().hideProgressDialog();

                switch (msg.what) {
                    case 1:
                        if (getActivity() != null) {
                            VehicleLocationCommTask.TrackeeLocation newLocation = locationTask.getVehicleLastLocation();
                            if (newLocation != null) {
                                if (vehicleLocation != null) {
                                    // Positions are compared floored at four decimal places: e.g.
                                    // 12.34567 and 12.34561 both give 123456, so they count as one
                                    // place and only the text fields are refreshed, without
                                    // redrawing marker or route.
                                    int oldLatitude = (int) Math.floor(vehicleLocation.getLatitude() * 10000);
                                    int newLatitude = (int) Math.floor(newLocation.getLatitude() * 10000);
                                    int oldLongitude = (int) Math.floor(vehicleLocation.getLongitude() * 10000);
                                    int newLongitude = (int) Math.floor(newLocation.getLongitude() * 10000);

                                    if (oldLatitude == newLatitude && oldLongitude == newLongitude) {
                                        vehicleLocation = newLocation;
                                        updateVehicleInfo();
                                        return;
                                    } else {
                                        // A moved vehicle alerts the user only while the fragment
                                        // is visible, then returns to the details view.
                                        if (!isDetached() && isResumed()) {
                                            AppNavigator.getInstance().showAlert(R.string.wzat_new_location_title,
                                                    R.string.wzat_new_location_desc);
                                        }
                                        viewMode = ViewMode.LOCATION;
                                    }
                                }

                                vehicleLocation = newLocation;

                                // The new position and time are cached for the next visit, in the
                                // format parsed above.
                                AppPreferences.getInstance().putString("APP_LAST_TRIP_END_LOC",
                                        vehicleLocation.getLatitude() + "," + vehicleLocation.getLongitude());
                                AppPreferences.getInstance().putLong("APP_LAST_TRIP_END_TIME",
                                        vehicleLocation.time);
                            } else {
                                // A success without a location clears the vehicle, so
                                // onVehicleLocationLoaded reports LOC_NOT_AVAIL.
                                vehicleLocation = null;
                            }

                            onVehicleLocationLoaded();
                        }
                        break;
                    case 0:
                        // Error code -101 is shown as no internet; any other error keeps the
                        // server's message for the panel, which falls back to a generic one when
                        // empty.
                        if (CommunicationHandler.getErrorCode(msg) == -101) {
                            locationState = LocationState.NO_INTERNET_CONNECTION;
                        } else {
                            serverErrorMessage = AppUtils.getErrorMessage(msg);
                            locationState = LocationState.LOC_SERVER_ERROR;
                        }
                        updateDetailsPanel();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        });

        CommunicationService.getInstance().execute(locationTask);

        // SEARCHING only when nothing was shown from the cache; updateForMode then waits instead
        // of fetching again.
        if (vehicleLocation == null) {
            locationState = LocationState.SEARCHING;
        }
    }

    /**
     * Removes any route from the map and shows the place-details panel, filled according to
     * "locationState".
     */
    public void updateDetailsPanel() {
        if (directRoutePolyline != null) {
            directRoutePolyline.remove();
        }
        if (routePolyline != null) {
            routePolyline.remove();
        }
        directRoutePolyline = null;
        routePolyline = null;
        routeButtons.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.GONE);
        noDirectionLayout.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        placeDetailsLayout.setVisibility(View.VISIBLE);

        // The route distance is shown only once a leg with a distance has arrived.
        if (locationState == LocationState.SUCCESS) {
            getDirectionButton.setVisibility(View.VISIBLE);
            addressHeader.setVisibility(View.VISIBLE);
            dateTimeView.setVisibility(View.VISIBLE);

            updateVehicleInfo();

            if (routeInfo != null && routeInfo.distance != null) {
                vehicleDistanceView.setVisibility(View.VISIBLE);
                vehicleDistanceView.setText(routeInfo.distance.text);
            }
        } else {
            getDirectionButton.setVisibility(View.GONE);
            addressHeader.setVisibility(View.GONE);
            dateTimeView.setVisibility(View.GONE);

            if (locationState == LocationState.LOC_NOT_AVAIL) {
                addressText = BaseApplication.getAppContext().getString(R.string.wzat_loc_not_avail);
                addressView.setText(addressText);
            } else if (locationState == LocationState.NO_INTERNET_CONNECTION) {
                addressText = BaseApplication.getAppContext().getString(R.string.no_network_msg);
                addressView.setText(addressText);
            } else if (locationState == LocationState.LOC_SERVER_ERROR) {
                // An empty server message falls back to the generic error text.
                if (AppUtils.isNullOrEmpty(serverErrorMessage)) {
                    addressText = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                    addressView.setText(addressText);
                } else {
                    addressText = serverErrorMessage;
                    addressView.setText(addressText);
                }
            }
            vehicleDistanceView.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares the share icon to share the vehicle's location together with a map image.
     */
    public void shareVehicleLocation() {
        if (getActivity() == null) {
            return;
        }

        AnalyticsUtils.getInstance().logEvent("WherezAt");

        // The text grows from a base string; with a known position it gains a space, a label and
        // "lat,lng".
        final StringBuilder shareText =
                new StringBuilder(BaseApplication.getAppContext().getString(R.string.wherezat_share_text1));
        if (vehicleLocation != null && vehicleLocation.getLatitude() != null && vehicleLocation.getLongitude() != null) {
            shareText.append(" ");
            shareText.append(BaseApplication.getAppContext().getString(R.string.wherezat_share_text2));
            shareText.append(vehicleLocation.getLatitude());
            shareText.append(",");
            shareText.append(vehicleLocation.getLongitude());
        }

        // With a map, the snapshot callback arms the share icon once the image is ready; without
        // one, the icon shares a bitmap of the whole root view.
        if (mapView != null && googleMap != null) {
            googleMap.snapshot(new ShareMapCallback(this, shareText));
            return;
        }
        if (getActivity() == null) {
            return;
        }
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                shareMapImage(null, shareText.toString());
            }
        });
    }

    @Override
    public String toString() {
        return "WherezatMainFragment";
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.wherezat_title);
    }

    @Override
    public String getFragmentName() {
        return "WherezatFragment";
    }

    /**
     * SEARCHING means a request is running with nothing to show; SUCCESS and LOC_NOT_AVAIL are set
     * by onVehicleLocationLoaded; the last two come from a failed request.
     */
    private enum LocationState {
        SUCCESS, LOC_NOT_AVAIL, SEARCHING, NO_INTERNET_CONNECTION, LOC_SERVER_ERROR
    }

    /**
     * Each value maps to one show method in updateForMode.
     */
    private enum ViewMode {
        LOCATION, DIRECTION, DIRECT_ROUTE, VEHICLE_FOUND,
    }

    /**
     * TOP_CENTER follows the user flat, ISO_METRIC follows tilted with sensor rotation,
     * NOT_CENTERED leaves the camera where it is.
     */
    private enum CameraMode {
        TOP_CENTER, ISO_METRIC, NOT_CENTERED,
    }

    // Handler/Listeners
    Handler routeRefreshHandler = new CommunicationHandler() {
        // Receives routes requested on load, on the first fix and by the refresh button. A new leg
        // updates the distance in LOCATION mode, or clears the built steps so the route views
        // rebuild from it.
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    if (msg.obj instanceof DirectionsResponse.Leg) {
                        routeInfo = (DirectionsResponse.Leg) msg.obj;

                        if (viewMode == ViewMode.LOCATION) {
                            if (routeInfo.distance != null) {
                                vehicleDistanceView.setText(routeInfo.distance.text);
                            }
                            updateDetailsPanel();
                        } else if (viewMode == ViewMode.DIRECTION || viewMode == ViewMode.DIRECT_ROUTE) {
                            routeSteps = null;
                            routePoints = null;
                            stepsAdapter = null;
                            stepsPager.setAdapter(null);
                            stepText.setText(null);
                            updateForMode();
                        }
                    }
                    break;
                case 0:
                    // Errors are shown, and the mode stays as it was.
                    String errorMessage = AppUtils.getErrorMessage(msg);
                    if (AppUtils.isNullOrEmpty(errorMessage)) {
                        errorMessage = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                    }

                    AppNavigator.getInstance().showError(errorMessage);
                    break;
            }
            // Progress is hidden and the request flag cleared after either outcome.
            AppNavigator.getInstance().hideProgressDialog();
            loadingDirections = false;
            super.handleMessage(msg);
        }
    };

    Handler directionFetchHandler = new CommunicationHandler() {
        // Receives the route requested by the Get Direction button. A leg resets the step state
        // and shows it; a String, an empty result with arg1 0, or an error shows a message and
        // returns to LOCATION mode.
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (msg.obj instanceof DirectionsResponse.Leg) {
                        routeInfo = (DirectionsResponse.Leg) msg.obj;
                        routeSteps = null;
                        routePoints = null;
                        stepsAdapter = null;
                        stepsPager.setAdapter(null);
                        stepText.setText(null);
                        updateForMode();
                    } else if (msg.obj instanceof String) {
                        AppNavigator.getInstance().showError((String) msg.obj);
                        viewMode = ViewMode.LOCATION;
                    } else if (msg.obj == null && msg.arg1 == 0) {
                        AppNavigator.getInstance().showError(getString(R.string.wzat_no_routes));
                        viewMode = ViewMode.LOCATION;
                    }
                    break;
                case 0:
                    String errorMessage = AppUtils.getErrorMessage(msg);
                    if (AppUtils.isNullOrEmpty(errorMessage)) {
                        errorMessage = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                    }
                    AppNavigator.getInstance().showError(errorMessage);
                    viewMode = ViewMode.LOCATION;
                    break;
            }
            AppNavigator.getInstance().hideProgressDialog();
            loadingDirections = false;
            super.handleMessage(msg);
        }
    };

    /**
     * One listener for every button, told apart by view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Directions tab: ignored when already selected; steps are built only when the pager
            // has no adapter yet, otherwise the existing lines are just swapped.
            if (v.getId() == R.id.wzat_btn_tab_direction) {
                if (directionTab.isSelected()) {
                    return;
                }
                viewMode = ViewMode.DIRECTION;
                if (stepsPager.getAdapter() == null) {
                    showDirections();
                }
                stepsPager.setVisibility(View.VISIBLE);
                directionTab.setSelected(true);
                directRouteTab.setSelected(false);
                stepText.setVisibility(View.GONE);
                if (routePolyline != null && directRoutePolyline != null) {
                    routePolyline.setVisible(true);
                    directRoutePolyline.setVisible(false);
                }
                // The step marker comes back only when a card past the first is shown, as
                // onPageSelected places none for card 0.
                if (stepMarker != null && stepsPager != null && stepsPager.getCurrentItem() > 0) {
                    stepMarker.setVisible(true);
                }
                animateToBounds(googleMap, routeBounds);
            } else if (v.getId() == R.id.wzat_btn_tab_direct_route) {
                if (directRouteTab.isSelected()) {
                    return;
                }
                viewMode = ViewMode.DIRECT_ROUTE;
                showDirectRoute();
            } else if (v.getId() == R.id.wzat_get_direction_btn) {
                // Get Direction: refused while a route request runs.
                if (loadingDirections) {
                    Toast.makeText(getActivity(), R.string.fetching_direction, Toast.LENGTH_SHORT).show();
                    return;
                }
                // No leg yet: without an origin, check permissions and GPS and wait for a fix;
                // with both ends, request a route behind a progress dialog; without a vehicle
                // position, fetch it.
                if (routeInfo == null) {
                    if (originLatLng == null) {
                        if (PermissionUtils.checkOrRequestPermissions(WherezatFragment.this, 10002,
                                R.string.permission_gps_explain, R.string.permission_gps_blocked,
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            if (!AppUtils.isGpsEnabled()) {
                                GpsRequestHelper.getInstance().requestLocationUpdates(WherezatFragment.this);
                            } else {
                                Toast.makeText(getActivity(), R.string.fetching_location_msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.fetching_location_msg, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    if (!NetworkUtils.isConnected()) {
                        AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_STYLE);
                    } else if (originLatLng != null && destinationLatLng != null) {
                        loadingDirections = true;
                        viewMode = ViewMode.DIRECTION;
                        AppNavigator.getInstance().showProgressDialog(R.string.loading_text);
                        new GoogleRouteThread(originLatLng, destinationLatLng,
                                GoogleRouteThread.RouteScope.FIRST_LEG_ONLY, directionFetchHandler).start();
                    } else if (destinationLatLng == null) {
                        fetchVehicleLocation();
                    }
                } else {
                    // A leg is already loaded: clearing steps and points makes showDirections
                    // rebuild them from it.
                    viewMode = ViewMode.DIRECTION;
                    routeSteps = null;
                    routePoints = null;
                    showDirections();
                }
            } else if (v.getId() == R.id.wzat_my_location_btn) {
                // The button cycles NOT_CENTERED to TOP_CENTER (flat, following), TOP_CENTER to
                // ISO_METRIC (tilted, compass), and ISO_METRIC back to TOP_CENTER; without a fix
                // it only asks for location updates.
                if (currentLocation == null) {
                    GpsRequestHelper.getInstance().requestLocationUpdates(WherezatFragment.this);
                    return;
                }

                if (cameraMode == CameraMode.NOT_CENTERED) {
                    GMapV2Utility.showFlatView(googleMap);
                    myLocationButton.setImageResource(R.drawable.fab_ic_my_loc);
                    ImageViewCompat.setImageTintList(myLocationButton, ColorStateList.valueOf(ContextCompat.getColor(
                            BaseApplication.getAppContext(), R.color.color_accent)));
                    cameraMode = CameraMode.TOP_CENTER;
                } else if (cameraMode == CameraMode.TOP_CENTER) {
                    GMapV2Utility.showTiltedView(googleMap);
                    myLocationButton.setImageResource(R.drawable.fab_ic_compass);
                    ImageViewCompat.setImageTintList(myLocationButton, ColorStateList.valueOf(ContextCompat.getColor(
                            BaseApplication.getAppContext(), R.color.color_accent)));
                    ImageViewCompat.setImageTintList(myLocationButton, null);
                    cameraMode = CameraMode.ISO_METRIC;
                    registerSensors();
                } else {
                    myLocationButton.setImageResource(R.drawable.fab_ic_my_loc);
                    ImageViewCompat.setImageTintList(myLocationButton, ColorStateList.valueOf(ContextCompat.getColor(
                            BaseApplication.getAppContext(), R.color.color_accent)));
                    GMapV2Utility.showFlatView(googleMap);
                    cameraMode = CameraMode.TOP_CENTER;
                    unregisterSensors();
                }

                // In compass mode the camera is not recentred here; onLocation follows the user on
                // the next fix.
                if (cameraMode != CameraMode.ISO_METRIC) {
                    LatLng latLngToCenter = new LatLng(currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                    centerCameraOn(latLngToCenter);
                }
            } else if (v.getId() == R.id.place_details_panel) {
                // Tapping the details panel centres on the vehicle and releases the camera.
                if (vehicleLocation != null) {
                    LatLng latLngToCenter = new LatLng(vehicleLocation.getLatitude(), vehicleLocation.getLongitude());
                    centerCameraOn(latLngToCenter);
                    setCameraNotCentered();
                }
            } else if (v.getId() == R.id.wherezat_refresh_button) {
                // Refresh needs a fix and a network, and clears the map first. Outside LOCATION
                // mode it resets the origin to the current fix, re-adds the vehicle marker and
                // requests a new route; in LOCATION mode it refetches the vehicle position.
                if (currentLocation == null) {
                    return;
                }
                if (!NetworkUtils.isConnected()) {
                    AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_STYLE);
                    return;
                }

                if (googleMap != null) {
                    googleMap.clear();
                }

                if (viewMode != ViewMode.LOCATION) {
                    AppNavigator.getInstance().showProgressDialog(R.string.fif_progress_refresh);
                    setUserLocation(currentLocation);
                    placeVehicleMarker(vehicleLocation);
                    focusRoute();

                    if (directRoutePolyline != null) {
                        directRoutePolyline.remove();
                    }
                    if (routePolyline != null) {
                        routePolyline.remove();
                    }

                    routePolyline = null;
                    directRoutePolyline = null;
                    loadingDirections = true;
                    new GoogleRouteThread(originLatLng, destinationLatLng,
                            GoogleRouteThread.RouteScope.FIRST_LEG_ONLY, routeRefreshHandler).start();
                } else {
                    fetchVehicleLocation();
                }
            } else if (v.getId() == R.id.wherzat_next_step_btn) {
                // The next and previous buttons stop at the last and first card, and mark the move
                // as programmatic so onPageSelected moves the map.
                if (stepsPager.getCurrentItem() + 1 >= routeSteps.size()) {
                    return;
                }
                programmaticScroll = true;
                stepsPager.setCurrentItem(stepsPager.getCurrentItem() + 1);
            } else if (v.getId() == R.id.wherzat_prev_step_btn) {
                if (stepsPager.getCurrentItem() <= 0) {
                    return;
                }
                programmaticScroll = true;
                stepsPager.setCurrentItem(stepsPager.getCurrentItem() - 1);
            }
        }
    };

    @Override
    public void onMapReady(GoogleMapWrapper gmap) {
        // Stored first, since setMyLocationEnabled and later calls read the field.
        googleMap = gmap;

        gmap.getUiSettings().setMapToolbarEnabled(false);
        setMyLocationEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The map type follows the SETTINGS_SHOW_SATELLITE_MAP preference.
        if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
            googleMap.setMapType(4);
        } else {
            googleMap.setMapType(1);
        }

        // A style that cannot be found or parsed is only logged; setup continues.
        try {
            boolean success = gmap.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(),
                    AppUtils.getMapStyleRes()));
            if (!success) {
                FileLogger.log("WherezatMainFragment", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e1) {
            FileLogger.logException("WherezatMainFragment", "Can't find style.", e1);
        }

        googleMap.setOnMarkerClickListener(this);

        // Re-adds the vehicle marker from saved options when this map has none, e.g. after the
        // view was recreated and onDestroyView cleared vehicleMarkerId.
        if (vehicleLocation != null && vehicleMarkerId == null && vehicleMarkerOptions != null) {
            vehicleMarker = googleMap.addMarker(vehicleMarkerOptions);
            if (vehicleMarker != null) {
                vehicleMarkerId = vehicleMarker.getId();
            }
        }
        // Then show what viewMode asks for, fetching the vehicle location on first use.
        updateForMode();
    }
}
