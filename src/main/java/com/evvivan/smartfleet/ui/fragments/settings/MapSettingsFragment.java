/*
 * Lets the user pick one of six map themes with radio buttons and previews the choice on a live
 * map. onCreateView checks the button that matches AppUtils.getMapThemeResource before attaching
 * listeners, then asks the MapView for its map. onMapReady keeps the map, applies the style and
 * enables the theme container. Each newly checked button unchecks the other five, stores a theme
 * number from 1 to 6 and applies the style again. The fragment forwards its lifecycle calls to the
 * MapView and drops the map in onDestroyView, so later style calls return early.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFamily;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class MapSettingsFragment extends FleetBaseFragment implements OnMapReadyCallback,
        CompoundButton.OnCheckedChangeListener {

    private MapView mapView;

    /**
     * Null until onMapReady and again after onDestroyView; applyMapStyle checks it before any use.
     */
    private GoogleMap googleMap;

    private View mapThemeContainer;
    private RadioButton standardThemeButton;
    private RadioButton silverThemeButton;
    private RadioButton retroThemeButton;
    private RadioButton darkThemeButton;
    private RadioButton nightThemeButton;
    private RadioButton aubergineThemeButton;

    @Override
    public void initViews() {

    }

    /**
     * Sets the map type from the satellite preference, then loads the current theme's raw style
     * resource. A missing resource throws NotFoundException, which is logged. A style that fails
     * to parse makes setMapStyle return false, which is logged as well.
     */
    private void applyMapStyle() {
        // Reached when a radio button changes before the map is ready or after the view is
        // destroyed.
        if (googleMap == null) {
            FileLogger.debug("MapSettingsFragment", "Map is null returning.");
            return;
        }

        try {
            // 4 shows the satellite map, 1 the normal one.
            if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
                googleMap.setMapType(4);
            } else {
                googleMap.setMapType(1);
            }

            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(),
                    AppUtils.getMapThemeResource()))) {
                FileLogger.debug("MapSettingsFragment", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FileLogger.error("MapSettingsFragment", "Can't find style.", e);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before applyMapStyle runs, since that method returns early while the field is
        // null.
        this.googleMap = map;

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Moves the preview camera, with animation, to a fixed point at zoom level 10; the
        // my-location button is turned off.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.714413, -73.986251), 10f));

        applyMapStyle();

        // The container was disabled in onCreateView and is enabled only once a map exists to show
        // the chosen style.
        mapThemeContainer.setEnabled(true);
    }

    @Override
    public String getTrackingName() {
        return "MapSettingsFragment";
    }

    @Override
    public String getSectionName() {
        return "Settings";
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking a button returns here, including the setChecked(false) calls below, which
        // re-enter this listener. Only the newly checked button therefore stores a value and
        // restyles the map.
        if (!isChecked) {
            return;
        }

        if (buttonView.getId() == R.id.map_theme_standard) {
            silverThemeButton.setChecked(false);
            retroThemeButton.setChecked(false);
            darkThemeButton.setChecked(false);
            nightThemeButton.setChecked(false);
            aubergineThemeButton.setChecked(false);
            // Theme numbers follow the button ids: 1 standard, 2 silver, 3 retro, 4 dark, 5 night,
            // 6 aubergine.
            AppPreferences.getInstance().putInt("SETTINGS_MAP_THEME", 1);
        } else if (buttonView.getId() == R.id.map_theme_silver) {
            standardThemeButton.setChecked(false);
            retroThemeButton.setChecked(false);
            darkThemeButton.setChecked(false);
            nightThemeButton.setChecked(false);
            aubergineThemeButton.setChecked(false);

            AppPreferences.getInstance().putInt("SETTINGS_MAP_THEME", 2);
        } else if (buttonView.getId() == R.id.map_theme_retro) {
            standardThemeButton.setChecked(false);
            silverThemeButton.setChecked(false);
            darkThemeButton.setChecked(false);
            nightThemeButton.setChecked(false);
            aubergineThemeButton.setChecked(false);

            AppPreferences.getInstance().putInt("SETTINGS_MAP_THEME", 3);
        } else if (buttonView.getId() == R.id.map_theme_dark) {
            standardThemeButton.setChecked(false);
            silverThemeButton.setChecked(false);
            retroThemeButton.setChecked(false);
            nightThemeButton.setChecked(false);
            aubergineThemeButton.setChecked(false);

            AppPreferences.getInstance().putInt("SETTINGS_MAP_THEME", 4);
        } else if (buttonView.getId() == R.id.map_theme_night) {
            standardThemeButton.setChecked(false);
            silverThemeButton.setChecked(false);
            retroThemeButton.setChecked(false);
            darkThemeButton.setChecked(false);
            aubergineThemeButton.setChecked(false);

            AppPreferences.getInstance().putInt("SETTINGS_MAP_THEME", 5);
        } else if (buttonView.getId() == R.id.map_theme_aubergine) {
            standardThemeButton.setChecked(false);
            silverThemeButton.setChecked(false);
            retroThemeButton.setChecked(false);
            darkThemeButton.setChecked(false);
            nightThemeButton.setChecked(false);

            AppPreferences.getInstance().putInt("SETTINGS_MAP_THEME", 6);
        }

        // Runs after the preference write, so the theme resource it asks AppUtils for is looked up
        // after the new value is stored.
        applyMapStyle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_settings, container, false);

        standardThemeButton = v.findViewById(R.id.map_theme_standard);
        silverThemeButton = v.findViewById(R.id.map_theme_silver);
        retroThemeButton = v.findViewById(R.id.map_theme_retro);
        darkThemeButton = v.findViewById(R.id.map_theme_dark);
        nightThemeButton = v.findViewById(R.id.map_theme_night);
        aubergineThemeButton = v.findViewById(R.id.map_theme_aubergine);
        mapThemeContainer = v.findViewById(R.id.map_theme_container);
        // Stays disabled until onMapReady enables it.
        mapThemeContainer.setEnabled(false);

        // All six start unchecked, and then exactly one is checked from the current theme
        // resource; a resource that matches none of them falls back to standard.
        standardThemeButton.setChecked(false);
        silverThemeButton.setChecked(false);
        retroThemeButton.setChecked(false);
        darkThemeButton.setChecked(false);
        nightThemeButton.setChecked(false);
        aubergineThemeButton.setChecked(false);

        Typeface bold = FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName());
        standardThemeButton.setTypeface(bold);
        silverThemeButton.setTypeface(bold);
        retroThemeButton.setTypeface(bold);
        darkThemeButton.setTypeface(bold);
        nightThemeButton.setTypeface(bold);
        aubergineThemeButton.setTypeface(bold);

        if (AppUtils.getMapThemeResource() == R.raw.maptheme_silver) {
            silverThemeButton.setChecked(true);
        } else if (AppUtils.getMapThemeResource() == R.raw.maptheme_retro) {
            retroThemeButton.setChecked(true);
        } else if (AppUtils.getMapThemeResource() == R.raw.maptheme_dark) {
            darkThemeButton.setChecked(true);
        } else if (AppUtils.getMapThemeResource() == R.raw.maptheme_night) {
            nightThemeButton.setChecked(true);
        } else if (AppUtils.getMapThemeResource() == R.raw.maptheme_aubergine) {
            aubergineThemeButton.setChecked(true);
        } else {
            standardThemeButton.setChecked(true);
        }

        // Listeners are attached only after the initial check, so setting that check neither
        // rewrites the preference nor restyles the map.
        standardThemeButton.setOnCheckedChangeListener(this);
        silverThemeButton.setOnCheckedChangeListener(this);
        retroThemeButton.setOnCheckedChangeListener(this);
        darkThemeButton.setOnCheckedChangeListener(this);
        nightThemeButton.setOnCheckedChangeListener(this);
        aubergineThemeButton.setOnCheckedChangeListener(this);

        mapView = v.findViewById(R.id.map_settings_mapview);
        // The MapView gets onCreate with the saved state before getMapAsync; the map later arrives
        // through onMapReady on this fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The MapView is destroyed together with the view. Clearing both fields makes
        // applyMapStyle return early and lets onLowMemory and onSaveInstanceState skip the
        // MapView.
        mapView.onDestroy();
        googleMap = null;
        mapView = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Null once the view has been destroyed.
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the MapView pauses along with the fragment, just as onStart, onResume and
        // onStop are forwarded.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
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

    @Override
    protected String getScreenTitle() {
        return getString(R.string.settings_title);
    }
}
