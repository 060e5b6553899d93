/*
 * Shows one stored violation on a details screen: a Google map with a marker at its location, plus
 * its time, vehicle, driver, address and type icon. onCreate loads the record from the local
 * database using the id passed in the fragment arguments. onCreateView binds the views and asks
 * for the map asynchronously, and onMapReady then fills every view. When no address is stored but
 * coordinates exist, a reverse-geocoding callback fills in the address, writes it back to the
 * database and updates the screen. The MapView only works if the fragment passes its own lifecycle
 * calls on to it.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ViolationType;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import database.DatabaseManager;

import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import java.util.List;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import violation.Violation;

public class ViolationDetailsFragment extends FleetBaseFragment implements OnMapReadyCallback {

    private MapView mapView;

    private ImageView typeIcon;
    private TextView dateText;
    private TextView vehicleText;
    private TextView driverText;
    private TextView addressText;

    private FloatingActionButton reboundButton;

    /**
     * Loaded once in onCreate and read later by onMapReady and onAddressResolved; the callback
     * also writes the resolved address back into this object.
     */
    private Violation violation;

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.home_item_title_violation);
    }

    @Override
    public String getLogTag() {
        return "ViolationDetailsFragment";
    }

    @Override
    public String getTitle() {
        return "Violations";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must carry VIOLATION_ID; if the id is missing, String.valueOf turns
        // it into the literal text null inside the query.
        String violationId = getArguments().getString("VIOLATION_ID");
        // Quotes are doubled so the id cannot break out of the SQL literal
        List<Violation> violations = DatabaseManager.getInstance().query(Violation.class, "VIOLATION_ID='" + String.valueOf(violationId).replace("'", "''") + "'");
        // Only the first match is used, and an empty result makes get(0) throw, so a row with this
        // id must exist before the fragment is created.
        violation = violations.get(0);
    }

    @Override
    public void initViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_violation_details, container, false);

        mapView = rootView.findViewById(R.id.violation_details_map);
        // This onCreate call pairs with the overrides below, which forward onStart, onResume,
        // onSaveInstanceState, onStop and destruction to the map.
        mapView.onCreate(savedInstanceState);
        AppUtils.alignMapLogo(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);

        typeIcon = rootView.findViewById(R.id.violation_details_type);
        dateText = rootView.findViewById(R.id.violation_details_date);
        vehicleText = rootView.findViewById(R.id.violation_details_vehicle);
        driverText = rootView.findViewById(R.id.violation_details_driver);
        addressText = rootView.findViewById(R.id.violation_details_loc);
        reboundButton = rootView.findViewById(R.id.violation_details_map_rebound);

        // onMapReady fills every text and image view, so they keep their layout contents until the
        // map has loaded.
        mapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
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
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field after destroying it makes every later forward skip, so whichever of
        // onDestroyView or onDestroy runs second does not destroy the map again.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        googleMap.setBuildingsEnabled(false);
        googleMap.setMyLocationEnabled(false);

        // The preference defaults to false, so the plain road map is used until the setting is
        // turned on.
        if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
            // hybrid map type
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            // normal map type
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // A missing raw resource throws, while a style that fails to parse only returns false;
        // both cases are logged and the map keeps its default look.
        try {
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(),
                            AppUtils.getMapStyleResId()));

            if (!success) {
                FileLogger.logWarning("ViolationDetailsFragment", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FileLogger.logError("ViolationDetailsFragment", "Can't find style.", e);
        }

        // A null or exactly zero value in either coordinate counts as no location, so a point on
        // the equator or prime meridian gets no marker and the re-centre button is hidden.
        if (violation.longitude != null && violation.latitude != null && violation.longitude != 0 && violation.latitude != 0) {
            LatLng position = new LatLng(violation.latitude, violation.longitude);
            googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_red_marker)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 10.0f));

            reboundButton.show();
            // The lambda captures this map and position, so a tap returns to the marker even after
            // the user has panned away.
            reboundButton.setOnClickListener(v -> moveCameraTo(googleMap, position, v));
        } else {
            reboundButton.hide();
        }

        dateText.setText(AppUtils.formatDateTime(violation.violationTime, true, " | "));
        vehicleText.setText(violation.vehicleName);
        driverText.setText(violation.driverName);

        // A stored address is shown first. Failing that, usable coordinates show a dash while the
        // geocoder works, and with neither the not-available string is shown.
        if (!AppUtils.isEmpty(violation.address)) {
            addressText.setText(violation.address);
        } else if (violation.latitude != null && violation.longitude != null && violation.latitude != 0 && violation.longitude != 0) {
            addressText.setText("--");
            ReverseGeocoder.getInstance()
                    .resolveAddress(violation.latitude, violation.longitude, this::onAddressResolved);
        } else {
            addressText.setText(BaseApplication.getAppContext().getString(R.string.violation_address_na));
        }


        // Only PSL and FMF set an icon; other types keep whatever image the layout gives the view.
        if (violation.getEventType() == ViolationType.PSL) {
            typeIcon.setImageResource(R.drawable.violation_ic_psl);
        } else if (violation.getEventType() == ViolationType.FMF) {
            typeIcon.setImageResource(R.drawable.violation_ic_fmf);
        }
    }

    private static void moveCameraTo(GoogleMap googleMap, LatLng position, View v) {
        // Uses the same zoom of 10 as the first camera move in onMapReady, so the button restores
        // the opening view.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 10.0f));
    }

    private void showAddressText(GpsAddress address) {
        addressText.setText(address.getFormattedAddress());
    }

    private void onAddressResolved(GpsAddress address) {
        // A null result saves nothing and leaves the dash placeholder on screen.
        if (address != null) {
            violation.address = address.getFormattedAddress();
            // Saving the address means the next time this violation is opened, the stored-address
            // branch is used and geocoding is skipped.
            DatabaseManager.getInstance().save(violation);

            // The callback can arrive after the screen was left. This check keeps the update off
            // the views of a detached fragment, and the text is posted to the UI thread rather
            // than set from the callback's thread.
            if (getActivity() != null && !isDetached()) {
                AppNavigator.getInstance().runOnUiThread(() -> showAddressText(address));
            }
        }
    }
}
