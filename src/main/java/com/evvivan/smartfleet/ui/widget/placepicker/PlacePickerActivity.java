/*
 * Lets the user choose a point by panning the map or by picking a search suggestion, shows the
 * resolved address in a bottom sheet, and returns the chosen LatLngPoint to the caller. onCreate
 * reads an optional preselected place and wires up the views. onMapReady then installs camera
 * listeners and a LocationTracker, shows the preselected place or reverse-geocodes the map centre,
 * and requests location permission. A user pan first runs onCameraMoveStarted, which lifts the
 * marker image and sets cameraMovePending, and then onCameraIdle, which reverse-geocodes the new
 * centre. showPlace applies every result on the UI thread, and placeSelected stops later GPS fixes
 * from recentring the camera.
 */
package com.evvivan.smartfleet.ui.widget.placepicker;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import maps.GoogleMapWrapper;
import maps.MapEventListener;

/**
 * Custom implementation of the google map picker.
 */
public class PlacePickerActivity extends AppCompatActivity implements MapEventListener, GoogleMapWrapper.MapCameraListener,
    GoogleMapWrapper.MapLongClickListener, GoogleMapWrapper.CameraMoveStartedListener, View.OnClickListener, LocationListener {

    private View bottomSheet;

    private View addressContainer;

    private TextView addressName;

    private TextView addressText;

    private com.evvivan.smartfleet.ui.widget.placepicker.PlaceAutocompleteAdapter
        autocompleteAdapter;

    private ImageView markerImage;

    private MapView mapView;

    private FloatingActionButton chooseFab;

    private FloatingActionButton reboundFab;

    private FloatingActionButton compassFab;

    private ProgressBar spinner;

    private GoogleMapWrapper map;

    private com.evvivan.smartfleet.ui.widget.placepicker.LocationTracker
        locationTracker;

    /**
     * The place the choose button returns. Each showPlace call replaces it, including with null.
     */
    private LatLngPoint selectedPlace;

    /**
     * Once true, moveMapToLocation ignores unforced moves, so GPS fixes no longer pull the camera
     * away from the chosen spot.
     */
    private boolean placeSelected = false;

    /**
     * Set when a move starts with the marker at rest, and consumed by onCameraIdle so the centre
     * is reverse-geocoded only after that move ends.
     */
    private boolean cameraMovePending = false;

    /**
     * Becomes true when any camera move starts and false after the compass button resets the
     * bearing. onCameraMove shows the compass only while it is true.
     */
    private boolean followingMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // if the place is preselected
        if (this.getIntent().getExtras() != null) {
            // finishWithPlace uses the same extra key, so a caller can pass back a previous result
            // to open with it selected.
            selectedPlace = (LatLngPoint) this.getIntent().getExtras().getSerializable(
                "com.evvivan.placepicker.place");
            if (selectedPlace != null) {
                this.placeSelected = true;
            }
        }

        setContentView(com.evvivan.smartfleet.R.layout.activity_google_placepicker);

        AutoCompleteTextView autocompleteText = (AutoCompleteTextView) findViewById(com.evvivan.smartfleet.R.id.placepicker_autocomplete_text);
        mapView = (MapView) findViewById(com.evvivan.smartfleet.R.id.placepicker_mapview);
        markerImage = (ImageView) findViewById(com.evvivan.smartfleet.R.id.placepicker_marker_img);
        bottomSheet = findViewById(com.evvivan.smartfleet.R.id.placepicker_bottom_sheet);
        spinner = (ProgressBar) findViewById(com.evvivan.smartfleet.R.id.placepicker_spinner);
        addressContainer = findViewById(com.evvivan.smartfleet.R.id.placepicker_address_container);
        addressName = (TextView) findViewById(com.evvivan.smartfleet.R.id.placepicker_address_name);
        addressText = (TextView) findViewById(com.evvivan.smartfleet.R.id.placepicker_address_text);
        chooseFab = (FloatingActionButton) findViewById(com.evvivan.smartfleet.R.id.placepicker_choose_button);
        reboundFab = (FloatingActionButton) findViewById(com.evvivan.smartfleet.R.id.placepicer_map_rebound);
        compassFab = (FloatingActionButton) findViewById(com.evvivan.smartfleet.R.id.placepicer_map_compass);

        // MapView needs the activity's lifecycle calls forwarded to it. That starts with onCreate
        // here and continues in the overrides at the end.
        mapView.onCreate(savedInstanceState);
        // The sheet and all three buttons stay hidden until there is a place or a GPS fix to act
        // on.
        bottomSheet.setVisibility(View.GONE);
        chooseFab.hide();
        compassFab.hide();
        reboundFab.hide();

        // The rest of the map setup waits for onMapReady, so map stays null until then.
        mapView.getMapAsync(this);
        autocompleteAdapter =
            new com.evvivan.smartfleet.ui.widget.placepicker.PlaceAutocompleteAdapter(
                BaseApplication.getAppContext(), "establishment", null);
        autocompleteText.setAdapter(autocompleteAdapter);

        autocompleteText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // Marks the search result as the selection so that GPS fixes stop moving the
                // camera. The sheet shows the spinner until the details arrive.
                placeSelected = true;
                hideKeyboard();
                bottomSheet.setVisibility(View.VISIBLE);
                chooseFab.hide();
                addressContainer.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);

                // fetch details
                autocompleteAdapter.fetchPlaceDetails(
                    autocompleteAdapter.getItem(position),
                    new com.evvivan.smartfleet.ui.widget.placepicker.PlaceAutocompleteAdapter.PlaceSelectionCallback() {

                        @Override
                        public void onResult(LatLngPoint place)
                        {
                            // moveCamera is true, so the map animates to the searched place at
                            // zoom 16.
                            showPlace(place, true);
                        }
                    });
            }
        });

        chooseFab.setOnClickListener(this);
        reboundFab.setOnClickListener(this);
        compassFab.setOnClickListener(this);
        bottomSheet.setOnClickListener(this);

        autocompleteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done only hides the keyboard and consumes the action; other actions keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == com.evvivan.smartfleet.R.id.placepicker_choose_button) {
            // Before any address resolves, selectedPlace is null, so a snackbar asks for a
            // selection instead of finishing.
            if (selectedPlace == null) {
                Snackbar.make(v, "Please select a place.", BaseTransientBottomBar.LENGTH_SHORT)
                    .show();
            } else {
                finishWithPlace();
            }
        } else if (v.getId() == com.evvivan.smartfleet.R.id.placepicer_map_rebound) {
            // map rebound
            if (locationTracker != null) {
                // force is true, so the camera returns to the last fix even after a place was
                // chosen.
                moveMapToLocation(locationTracker.getLastLocation(), true);
            }
        } else if (v.getId() == com.evvivan.smartfleet.R.id.placepicer_map_compass) {
            if (map != null) {
                GMapV2Utility.resetBearingAndHide(map.getMap(), compassFab, true);
                // Clearing followingMap keeps the compass hidden on later camera moves until the
                // next move starts.
                followingMap = false;
            }
        }
    }

    void finishWithPlace()
    {
        // Returns RESULT_OK with the place under the key that onCreate reads.
        Intent i = new Intent();
        i.putExtra("com.evvivan.placepicker.place", selectedPlace);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onLocationChanged(final Location location)
    {
        // The button is shown through runOnUiThread because fixes are not tied to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                reboundFab.show();
            }
        });

        // if the place has been selected, do not move
        moveMapToLocation(location, false);
    }

    @Override
    public void onMapReady(GoogleMapWrapper map)
    {
        // From here on map is non-null, which reverseGeocodeCenter, moveMapToLocation and
        // showPlace rely on.
        PlacePickerActivity.this.map = map;
        // set listeners
        map.setCameraListener(this);
        map.setEventListener(this);
        map.setLongClickListener(this);
        // set location source
        locationTracker = new LocationTracker(this);
        map.setLocationSource(locationTracker);
        map.setMyLocationEnabled(true);

        // check if there is a preselected place
        if (placeSelected && selectedPlace != null) {
            // A preselected place is shown with the camera moved to it. The early return then
            // skips the permission request below.
            showPlace(selectedPlace, true);
            return;
        } else {
            // Without a preselected place, the initial camera centre is reverse-geocoded so the
            // sheet has an address straight away.
            this.reverseGeocodeCenter();

        }

        // check for location permission
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // show permission dialog
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // OK opens the system application-details settings screen as a new task;
                    // Cancel only closes the dialog.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        // open settings activity
                        Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts(
                            "package", BaseApplication.getInstance().getServerUrl(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseApplication.getAppContext().startActivity(intent);
                    }
                };

                // The dialog cannot be dismissed by tapping outside it, so the user has to choose
                // a button.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(com.evvivan.smartfleet.R.string.ok, listener);
                builder.setNegativeButton(com.evvivan.smartfleet.R.string.cancel, null);
                builder.setCancelable(false);
                builder.setTitle(com.evvivan.smartfleet.R.string.permission_screen_denied_title);
                builder.setMessage(com.evvivan.smartfleet.R.string.permission_gps_blocked);
                builder.show();
            } else {
                // Request code 10002 is matched in onRequestPermissionsResult.
                requestPermissions(
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }, 10002);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty array means the request was interrupted, so nothing is decided.
        if (permissions.length == 0) {
            return;
        }
        switch (requestCode) {
            case 10002:
                // A single denial shows the settings dialog and stops; for example, granting fine
                // but denying coarse still ends here. If every permission is granted, the tracker
                // is reactivated only when the map already gave it a listener, which restarts GPS
                // updates.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.dismiss();
                                Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                                    .fromParts(
                                        "package", BaseApplication.getInstance()
                                        .getServerUrl(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                BaseApplication.getAppContext().startActivity(intent);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                            this);
                        builder.setPositiveButton(com.evvivan.smartfleet.R.string.ok, listener);
                        builder.setNegativeButton(com.evvivan.smartfleet.R.string.cancel, null);
                        builder.setCancelable(false);
                        builder.setTitle(com.evvivan.smartfleet.R.string.permission_screen_denied_title);
                        builder.setMessage(com.evvivan.smartfleet.R.string.permission_gps_blocked);
                        builder.show();

                        return;
                    }
                }
                // all permissions have been granted for GPS
                if (locationTracker.getMapListener() != null) {
                    // start gps updates
                    locationTracker.activate(locationTracker.getMapListener());
                }
                break;
        }
    }

    /**
     * Animates to the fix at zoom 16 on the UI thread. Unforced calls, which come from GPS fixes,
     * are dropped once placeSelected is true.
     */
    private void moveMapToLocation(final Location location, boolean force)
    {
        // if the place has been selected, do not move
        if (!placeSelected || force) {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    map.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(new LatLng(
                            location.getLatitude(), location.getLongitude()), 16), null);
                }
            });
        }
    }

    public void reverseGeocodeCenter()
    {
        // The sheet switches to its loading state and the choose button hides until the address
        // arrives.
        bottomSheet.setVisibility(View.VISIBLE);
        chooseFab.hide();
        addressContainer.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        // Uses the point the camera is currently centred on.
        LatLng target = map.getCameraPosition().target;
        ReverseGeocoder.getInstance().reverseGeocode(
            target.latitude, target.longitude, new ReverseGeocoder.AddressCallback() {

                @Override
                public void onAddressResolved(GpsAddress address)
                {
                    // A null address gives an empty name, which showPlace replaces with
                    // coordinates.
                    LatLngPoint place = new LatLngPoint(
                        address == null ? "" : address.getFormattedAddress(), target);

                    hideKeyboard();
                    // moveCamera is false because the camera is already at this point.
                    PlacePickerActivity.this.showPlace(place, false);
                }
            });
    }

    /**
     * All view and state changes run on the UI thread because this is called from geocoding and
     * place-detail callbacks.
     */
    private void showPlace(LatLngPoint place, final boolean moveCamera)
    {
        final LatLngPoint finalPlace = place;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                selectedPlace = finalPlace;
                if (selectedPlace != null) {
                    if (moveCamera) {
                        // The camera listener is detached for the animation and the marker image
                        // is raised 75 pixels; onFinish undoes both.
                        map.setCameraListener(null);
                        markerImage.animate().translationY(-75).setInterpolator(
                            new OvershootInterpolator()).setDuration(250)
                            .start();
                        map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                selectedPlace.toLatLng(), 16), new GoogleMapWrapper.CameraCallback() {
                                @Override
                                public void onFinish()
                                {
                                    map.setCameraListener(PlacePickerActivity.this);
                                    markerImage.animate().translationY(0).setInterpolator(
                                        new OvershootInterpolator()).setDuration(250)
                                        .start();
                                }

                                @Override
                                public void onCancel()
                                {
                                    // A cancelled animation restores the listener and marker the
                                    // same way, so the listener is not left detached.
                                    onFinish();
                                }
                            });
                    }

                    // show address
                    bottomSheet.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    addressContainer.setVisibility(View.VISIBLE);

                    // When present, the snippet is shown as the title line; otherwise that line is
                    // hidden.
                    if (!StringUtils2.isNullOrEmpty(selectedPlace.getSnippet())) {
                        addressName.setText(selectedPlace.getSnippet());
                        addressName.setVisibility(View.VISIBLE);
                    } else {
                        addressName.setVisibility(View.GONE);
                    }

                    // An empty name is replaced by coordinates: latitude 48.85 and longitude 2.35
                    // give "48.85 / 2.35". finishWithPlace then returns that text as the name.
                    if (StringUtils2.isNullOrEmpty(selectedPlace.getName())) {
                        selectedPlace.setName(
                            selectedPlace.getLatitude() + " / " + selectedPlace.getLongitude());
                    }

                    addressText.setText(selectedPlace.getName());
                    chooseFab.show();
                } else {
                    // A null place hides the sheet and the choose button.
                    bottomSheet.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    addressContainer.setVisibility(View.GONE);

                    chooseFab.hide();
                }

            }
        });

    }

    @Override
    public void onCameraIdle()
    {
        // Lowers the marker after every camera move, whether the user or the code started it.
        markerImage.animate().translationY(0).setInterpolator(
            new OvershootInterpolator()).setDuration(250)
            .start();

        // A pending move makes the new centre the selection, which also stops GPS recentring, and
        // the flag is cleared so the next idle does nothing unless another move starts.
        if (cameraMovePending) {
            placeSelected = true;
            this.reverseGeocodeCenter();
            cameraMovePending = false;
        }
    }

    @Override
    public void onCameraMove()
    {
        // The compass appears only while followingMap is true and the map is rotated. Its icon is
        // counter-rotated, so a bearing of 30 gives a rotation of -30.
        if (followingMap && map.getCameraPosition().bearing != 0) {
            compassFab.show();
        } else {
            compassFab.hide();
        }

        compassFab.setRotation(-map.getCameraPosition().bearing);
    }

    @Override
    public void onCameraMoveStarted(int reason)
    {
        followingMap = true;
        // Acts only when the marker rests at 0, so repeated start events while it is lifted do not
        // re-arm the pending flag or restart the lift.
        if (markerImage.getTranslationY() == 0) {
            hideKeyboard();
            cameraMovePending = true;
            markerImage.animate().translationY(-75).setInterpolator(
                new OvershootInterpolator()).setDuration(250)
                .start();

            chooseFab.hide();
            bottomSheet.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context
            .INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus or the focused view has no window token.
        if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager
                .HIDE_NOT_ALWAYS);
        }
    }

    /**
     * This and the following overrides forward each lifecycle event to the MapView, guarded for
     * the case where it is null.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
