/*
 * Screen where the driver picks a nearby vehicle to pair with or, when allowed, unpairs the
 * current one. On resume it checks the pairing settings, loads the user's pairing state and any
 * stored paired vehicle, then waits for a location fix. The first fix that is accurate enough
 * starts a NearestVehicleCommTask, and NearestVehicleHandler filters, sorts and lists its result.
 * A row tap opens a confirm dialog that enqueues a VehiclePairCommTask, and a search bar filters
 * the list by name or plate.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.NearestVehicleCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.VehiclePairCommTask;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.pairingReminder.PairingReminderAlarmManager;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.evvivan.smartfleet.utility.pojo.PairedVehicle;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Acts as listener for GPS fixes, list taps, connectivity changes and CommunicationService class
 * notifications. Each registration is made in onStart or onResume and undone in onStop or onPause.
 */
public class VehicleSelectionFragment extends FleetBaseFragment implements GpsListener,
        AdapterView.OnItemClickListener, ConnectivityReceiver.ConnectivityListener, ClassCallback {
    private ListView listView;
    private VehicleSelectionAdapter
            adapter;
    /**
     * Latest nearby list from NearestVehicleHandler, after filtering and sorting. It is null until
     * a reply arrives and is reset by initViews. Search reads it but never changes it.
     */
    private List vehicles;
    private LinearLayout searchLayout, header;
    private FrameLayout listContainer;
    /**
     * The paired vehicle built from the local VehicleRecord. It goes to the adapter apart from the
     * nearby list, and is cleared when the user is no longer paired or when it is found unselected
     * inside that list.
     */
    private PairedVehicle selectedVehicle;
    private ImageView carLogo, searchIcon, searchCloseIcon;
    private TextView statusView, emptyView, errorButton;
    private EditText searchText;

    /**
     * Kept so that NearestVehicleHandler can read the vehicle list from the task that was last
     * enqueued.
     */
    private NearestVehicleCommTask
            nearestVehicleTask;
    /**
     * First GPS fix accurate enough for the query. onStart resets it to null, so every start waits
     * for a fresh fix, and once set it makes onLocation ignore later fixes.
     */
    private Location location;

    // current user's pairing state
    UserRecord pairingInfo;

    /**
     * Background of carLogo. onResume reads it again because loadNearbyVehicles and the handler
     * replace that background with another drawable.
     */
    private AnimationDrawable carAnimation;

    /**
     * fromNotification changes the route returnToDashboard takes. permissionRequested limits the
     * automatic location prompt to once per created view.
     */
    private boolean fromNotification, permissionRequested;

    /**
     * Constructor for VehicleSelectionFragment.
     * constructs a VehicleSelectionFragment from notification
     *
     * @param fromNotif boolean indicating whether this fragment constructed from
     *                  notification or not
     */
    public VehicleSelectionFragment(boolean fromNotif) {
        permissionRequested = false;
        fromNotification = fromNotif;
    }

    /**
     * Constructor for VehicleSelectionFragment.
     */
    public VehicleSelectionFragment() {
        this(false);
    }

    /**
     * gets the section name
     *
     * @return section name
     */
    @Override
    public String getSectionName() {
        return "Pairing";
    }

    /**
     * gets the fragment name
     *
     * @return fragment name
     */
    @Override
    public String getFragmentName() {
        return "VehicleSelectionFragment";
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.vehicle_selection_title);
    }

    /**
     * Adds the skip action to the header.
     */
    @Override
    public void loadData() {
        // Without an activity there is nothing to build the header button with, so nothing
        // happens.
        if (getActivity() == null) {
            return;
        }

        // Posted to the UI thread because it creates a view and adds it to the header.
        AppNavigator.getNavigator().runOnUiThread(new Runnable() {
            @Override
            public void
            run() {
                // setup skip button
                final TextView skipBtn = new TextView(getActivity());
                // Styled as an underlined, right-aligned link in bold with 13sp text.
                skipBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                skipBtn.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
                skipBtn.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                skipBtn.setText(R.string.vehicle_selection_skip);
                skipBtn.setTextColor(skipBtn.getContext().getColor(R.color.color_accent_dark));
                skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                AppNavigator.getNavigator().showHeaderAction(skipBtn, new
                        View.OnClickListener
                                () {
                            @Override
                            public void onClick(View view) {
                                // Skip leaves the screen without pairing, by the same route that a
                                // successful pairing uses.
                                returnToDashboard();
                            }
                        });
            }
        });
    }

    /**
     * reloads the pairing state and the nearby vehicles
     */
    @Override
    public void initViews() {
        // Read again on every call because the pairing may have changed elsewhere, for example
        // through a sync reported to onClass.
        pairingInfo = UserManager.getCurrentUser();

        // Without a user nothing below can run, so the list and the query are left as they were.
        if (pairingInfo == null) {
            AppNavigator.getNavigator().showToast(R.string.unexpected_error_msg);
            return;
        }

        // drop the selected vehicle when the user is no longer paired
        if (selectedVehicle != null && !pairingInfo.isPaired) {
            selectedVehicle = null;
        } else if (pairingInfo.isPaired && !AppUtils.isBlankString(pairingInfo.getPairedVehicleId
                ())) {
            // load the paired vehicle from the local records
            DatabaseManager db = DatabaseManager.getInstance();
            String id = pairingInfo.getPairedVehicleId();
            // Looks up the paired vehicle by its id; only the first matching record is used.
            @SuppressWarnings("unchecked")
            List list = db.query(VehicleRecord.class, "TRACKEE_ID=" + DatabaseUtils.sqlEscapeString(id));

            // If no record exists, the previous selectedVehicle is kept unchanged.
            if (!list.isEmpty()) {
                VehicleRecord v = (VehicleRecord) list.get(0);
                // Built already selected so that the adapter and onItemClick treat it as the
                // current pairing. Its distance of -1 is the value the sort puts last.
                selectedVehicle = new PairedVehicle();
                selectedVehicle.setSelected(true);
                selectedVehicle.vehicleName = v.getTrackeeName();
                selectedVehicle.vehicleId = v.getTrackeeId();
                selectedVehicle.vehicleType = v.getVehicleTypeId();
                selectedVehicle.licensePlateNum = v.getLicensePlateNo();
                selectedVehicle.deviceSerialNumber = v.serialNumber;
                selectedVehicle.distance = -1;
            }
        }

        // don't show the vehicles because we are doing a fresh query
        // for getting vehicles.
        vehicles = null;
        // Leaves at most the selected vehicle in the list. With a null text, the empty view stays
        // blank if nothing is shown.
        showVehicles(null, selectedVehicle, null);

        // query the nearby vehicles
        loadNearbyVehicles();
    }

    /**
     * sets up click listeners for the search related views
     */
    private void setupListeners() {
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected icon means search is already open, so a second tap does nothing.
                if (searchIcon.isSelected()) {
                    return;
                }

                openSearch();
            }
        });

        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeSearch clears the text. This call then restores the full list together with
                // the selected vehicle.
                closeSearch();
                showVehicles(vehicles, selectedVehicle, null);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (cs == null) {
                    return;
                }

                // Filtered by a case-insensitive substring of name or plate. For example, typing
                // "ab" matches a plate "XAB12".
                List filteredVehicles = filterVehicles(cs.toString());

                // show the selected vehicle only if the search text can find it
                if (selectedVehicle != null
                        && ((selectedVehicle.vehicleName != null
                        && selectedVehicle.vehicleName.toLowerCase().contains(
                        cs.toString().toLowerCase()))
                        || (selectedVehicle.licensePlateNum != null
                        && selectedVehicle.licensePlateNum.toLowerCase().contains(
                        cs.toString().toLowerCase())))) {
                    showVehicles(filteredVehicles, selectedVehicle, BaseApplication
                            .getAppContext().getString(R.string.vehicle_selection_search_no));
                } else {
                    // Passing null as the selected vehicle hides it while it does not match. The
                    // search-no text appears only when nothing at all is listed.
                    showVehicles(filteredVehicles, null, BaseApplication.getAppContext().getString
                            (R.string.vehicle_selection_search_no));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * shows or hides the selected vehicle and vehicle list based on the search text
     *
     * @param vehicles search result
     * @param selectedVehicle {@link PairedVehicle} object that represents the selected car
     * @param emptyListFormat text shown when there is nothing to list
     */
    private void showVehicles(List vehicles, PairedVehicle selectedVehicle, String
            emptyListFormat) {
        // The adapter exists only after onCreateView, so calls made before the view is built do
        // nothing.
        if (adapter == null) {
            return;
        }

        // The adapter decides how the selected vehicle and the list are combined. The visibility
        // below depends only on its resulting count.
        adapter.setVehicles(vehicles, selectedVehicle);

        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // With a null text the empty view shows nothing, as happens in the calls made outside
            // search.
            emptyView.setText(emptyListFormat);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * shows the search icon
     */
    private void showSearchIcon() {
        searchIcon.setVisibility(View.VISIBLE);
    }

    /**
     * hides the search icon
     */
    private void hideSearchIcon() {
        searchIcon.setVisibility(View.GONE);
    }

    /**
     * closes the search view
     */
    private void closeSearch() {
        // Posted to the UI thread because it is also reached from onStop, onReturnedToForeground
        // and returnToDashboard.
        AppNavigator.getNavigator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The names run against the resources: in holds the slide out to the right for the
                // search views, and out holds the slide in from the top for the header and list.
                Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim
                        .slide_view_out_right);
                Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_view_in_top);

                searchIcon.setSelected(false);
                searchLayout.startAnimation(in);
                searchIcon.startAnimation(in);
                header.startAnimation(out);
                listContainer.startAnimation(out);
                searchLayout.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
                // Clearing the text fires the TextWatcher, which filters again with an empty
                // string. That string matches every vehicle whose name or plate is not null.
                searchText.setText("");
                AppNavigator.getNavigator().hideOverlay();
            }
        });
    }

    /**
     * filters the vehicle list based on be search text
     *
     * @param text text provide by the user for filtering
     * @return filtered list
     */
    private List filterVehicles(String text) {
        // A new list is built on each call, so the stored vehicles are never changed. It is empty
        // when no reply has arrived yet.
        List filteredList = new ArrayList();

        if (vehicles == null) {
            return filteredList;
        }

        for (Iterator iter = vehicles.iterator(); iter.hasNext();) {
            PairedVehicle vehicle = (PairedVehicle) iter.next();

            // Null names or plates simply don't match. For example, the text "van" matches the
            // name "Van 7" but not the plate "AB123".
            if ((vehicle.vehicleName != null && vehicle.vehicleName.toLowerCase().contains(text
                    .toLowerCase()))
                    || (vehicle.licensePlateNum != null && vehicle.licensePlateNum.toLowerCase()
                    .contains((text.toLowerCase())))) {
                filteredList.add(vehicle);
            }
        }
        return filteredList;
    }

    /**
     * called when location is changed
     *
     * @param location location received
     */
    @Override
    public void onLocation(final Location location) {
        // Posted to the UI thread because it changes views and starts the query.
        AppNavigator.getNavigator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fixes that arrive after the fragment has lost its activity or is being removed
                // are ignored.
                if (getActivity() == null || isRemoving()) {
                    return;
                }

                // Only the first fix that reports an accuracy under 100 metres is used. For
                // example, an accuracy of 150 is ignored and updates continue, while 40 is
                // accepted.
                if (VehicleSelectionFragment.this.location == null && location != null
                        && location.hasAccuracy() && location.getAccuracy() < 100.0F) {
                    VehicleSelectionFragment.this.location = location;
                    // Updates stop once a usable fix is stored, because later fixes would be
                    // ignored anyway.
                    GpsRequestHelper.getInstance().removeUpdates(VehicleSelectionFragment.this);
                    errorButton.setVisibility(View.GONE);
                    carAnimation.start();
                    loadNearbyVehicles();
                }
            }
        });
    }

    /**
     * updates nearby vehicles when internet is restored
     *
     * @param isNetworkAvailable connected or not
     */
    @Override
    public void onConnectivityChanged(boolean isNetworkAvailable) {
        // A reconnect runs the query again; it still returns early while no location is known.
        if (isNetworkAvailable) {
            loadNearbyVehicles();
        }
    }

    /**
     * loads nearby vehicles
     */
    private void loadNearbyVehicles() {
        // When offline, the animation stops and the car background is replaced with the loading
        // drawable. Setting 0 first clears the old background.
        if (!NetworkUtils.isConnected()) {
            carAnimation.stop();
            carLogo.setBackgroundResource(0);
            carLogo.setBackgroundResource(R.drawable.vehicle_selection_loading);
            statusView.setText(R.string.no_network_msg);

            // A RETRY button can't help while offline, so it is hidden. A GPS_ERROR button stays
            // visible.
            if ("RETRY".equals(errorButton.getTag())) {
                errorButton.setVisibility(View.GONE);
            }

            return;
        } else if (location == null) { // still trying to find current location
            // onLocation calls this again once a usable fix arrives.
            return;
        }

        errorButton.setVisibility(View.GONE);

        if (statusView != null) {
            statusView.setText(R.string.vehicle_pair_status_vehicle);
        }

        // Queries around the stored fix with an empty first argument and the value 100. The reply
        // goes to NearestVehicleHandler, which reads the result through this field.
        nearestVehicleTask = new NearestVehicleCommTask("", location.getLatitude(),
                location.getLongitude(), 100, new NearestVehicleHandler());
        CommunicationService.getInstance()
                .enqueue(nearestVehicleTask);
    }

    /**
     * called when an item in the vehicle list is clicked
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps that arrive before the view is built are ignored.
        if (adapter == null) {
            return;
        }

        // Pop up a confirmation dialog
        PairedVehicle vehicle = adapter.getItem(position);

        // A tap on the current pairing can unpair it only when VEHICLE_PAIRING_ENABLE_UNPAIR is
        // true, which defaults to false. Otherwise such a tap does nothing.
        if (vehicle.isSelected()) {
            // show unpair option if enabled
            if (AppSettings.getInstance().getBoolean("VEHICLE_PAIRING_ENABLE_UNPAIR",
                    false)) {
                confirmUnpair(vehicle);
            }
        } else {
            // Any other row asks to pair with that vehicle.
            confirmPairing(vehicle);
        }
    }

    /**
     * pops up confirmation dialog to pair a vehicle
     *
     * @param vehicle selected vehicle
     */
    private void confirmPairing(final PairedVehicle vehicle) {
        if (vehicle == null) {
            return;
        }

        String title;
        String msg;

        // A vehicle already flagged as paired gets different title and message strings from an
        // unpaired one. Both titles include the vehicle name.
        if (vehicle.paired) {
            title = String.format(getString(R.string.vehicle_pair_paired_notification_title),
                    vehicle.vehicleName);
            msg = getString(R.string.vehicle_pair_paired_notification_msg);
        } else {
            title = String.format(getString(R.string.vehicle_pair_notification_title),
                    vehicle.vehicleName);
            msg = getString(R.string.vehicle_pair_notification_msg);
        }

        // The No button has no listener. Yes passes the vehicle to PairConfirmListener, which
        // reloads and sets pairingInfo on this fragment.
        AppNavigator.getNavigator().showConfirmDialog(title, msg, getString(R.string.yes),
                new PairConfirmListener(this, vehicle), getString(R.string.no), null);
    }

    /**
     * shows unpair confirmation dialog
     *
     * @param v PairedVehicle object
     */
    private void confirmUnpair(final PairedVehicle v) {
        // Unpairing needs a known user who is paired and a tapped vehicle.
        if (pairingInfo == null || !pairingInfo.isPaired || v == null) {
            return;
        }

        // The title uses the vehicle name stored with the user's pairing, not the name of the
        // tapped row.
        String title = String.format(getString(R.string.vehicle_unpair_notification_title),
                pairingInfo.getVehicleName());

        AppNavigator.getNavigator().showConfirmDialog(title, getString(R.string
                        .vehicle_unpair_notification_msg), getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();

                        if (!NetworkUtils.isConnected()) {
                            AppNavigator.getNavigator().showErrorDialog(R.string
                                            .vehicle_unpair_error_title,
                                    R.string.no_network_msg);
                            return;
                        }

                        // Loaded again at confirm time because the pairing may have changed while
                        // the dialog was open.
                        pairingInfo = UserManager.getCurrentUser();
                        if (pairingInfo == null) {
                            AppNavigator.getNavigator().showToast(R.string.unexpected_error_msg);
                            return;
                        } else if (!pairingInfo.isPaired || selectedVehicle == null
                                || !v.vehicleId.equals(pairingInfo.getPairedVehicleId())) {
                            // If the user is no longer paired, nothing is selected, or the tapped
                            // vehicle is not the paired one, the screen is rebuilt from the
                            // current state instead of unpairing.
                            initViews();
                            return;
                        }

                        // unpair the vehicle
                        AppNavigator.getNavigator().showProgress(String.format(BaseApplication
                                .getAppContext().getString(R.string.vehicle_pair_unpairing), v
                                .vehicleName));
                        // Same task type as pairing, but with the flag set to true where
                        // PairConfirmListener passes false.
                        VehiclePairCommTask vehiclePairCommTask = new VehiclePairCommTask(
                                v.vehicleId, true, new CommunicationHandler() {
                            @Override
                            public void
                            handleMessage(Message msg) {
                                // The progress shown above is hidden for every result code.
                                AppNavigator.getNavigator().hideProgress();
                                switch (msg.what) {
                                    case 1:
                                        // The local pairing state is cleared and saved before the
                                        // visibility check, so it is recorded even when the screen
                                        // is gone.
                                        pairingInfo.isPaired = false;
                                        pairingInfo.setPairedVehicleId(null);
                                        pairingInfo.setVehicleName(null);
                                        UserManager.saveUser(pairingInfo);

                                        // enable pairing reminder when driver is not paired
                                        if (AppSettings.getInstance().getBoolean
                                                ("mobile.pairing.audio.reminder", false)) {
                                            // Reminder transitions are registered only when
                                            // mobile.pairing.audio.reminder is true, which
                                            // defaults to false.
                                            PairingReminderAlarmManager.getInstance()
                                                    .registerTransitions();
                                        }

                                        // Returning here skips the UI feedback. It also skips the
                                        // MOPHO_SERIAL_NUM removal, unregisterVehicle,
                                        // logMophoState and super.handleMessage further down.
                                        if (!isVisible()) {
                                            return;
                                        }

                                        AppNavigator.getNavigator().showToast(String.format
                                                (
                                                        getString(R.string
                                                                .vehicle_pair_unpairing_success
                                                        ),
                                                        v.vehicleName));
                                        // Both the tapped row and the stored selectedVehicle are
                                        // unmarked, since they can be different objects. The
                                        // adapter is then told to redraw.
                                        v.setSelected(false);
                                        if (selectedVehicle != null) {
                                            selectedVehicle.setSelected(false);
                                        }
                                        adapter.notifyDataSetChanged();

                                        // Returning here also skips the preference removal, the
                                        // unregistration and the state log below.
                                        if (statusView == null) {
                                            return;
                                        }

                                        if (vehicles != null && !vehicles.isEmpty()) {
                                            // The count adds one for the unpaired vehicle, which
                                            // is shown apart from the list. For example, 3 nearby
                                            // vehicles report 4 found, and an empty or null list
                                            // reports 1.
                                            statusView.setText(BaseApplication.getAppContext()
                                                    .getResources().getQuantityString(R.plurals
                                                                    .vehicle_pair_status_vehicle_found,
                                                            vehicles.size() + 1, vehicles.size() +
                                                                    1));
                                        } else {
                                            statusView.setText(BaseApplication.getAppContext()
                                                    .getResources().getQuantityString(R.plurals
                                                            .vehicle_pair_status_vehicle_found,
                                                            1, 1));
                                        }

                                        searchIcon.setVisibility(View.VISIBLE);

                                        // Undoes what PairResultHandler stored and registered when
                                        // the vehicle was paired.
                                        AppPreferences.getInstance().remove("MOPHO_SERIAL_NUM");
                                        PairingHandler.unregisterVehicle(UserManager
                                                .getCurrentUser().userId, v.deviceSerialNumber);

                                        AppUtils.logMophoState(false);
                                        break;
                                    case 0:
                                        // A blank result picks the generic unpair error message
                                        // instead of the server text.
                                        String errorMsg = AppUtils.getErrorFromMessage(msg);

                                        if (!isVisible()) {
                                            return;
                                        }

                                        if (AppUtils.isBlankString(errorMsg)) {
                                            AppNavigator.getNavigator().showErrorDialog(R.string
                                                            .vehicle_unpair_error_title,
                                                    R.string.vehicle_unpair_error_msg);
                                        } else {
                                            AppNavigator.getNavigator().showErrorDialog(
                                                    getString(R.string.vehicle_unpair_error_title),
                                                    errorMsg);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Runs for each result code after the switch, unless one of the
                                // early returns above was taken.
                                super.handleMessage(msg);
                            }
                        });

                        CommunicationService.getInstance().enqueue(vehiclePairCommTask);
                    }
                }, getString(R.string.no), null);
    }

    /**
     * reads whether the screen was opened from a notification
     *
     * @param data extra data
     */
    @Override
    public boolean isSameContent(Object data) {
        // When pairing is disabled or a forced selection is due, this screen is not reused, so
        // false is returned.
        if (!AppUtils.isVehiclePairingEnabled() || AppUtils.shouldSelectVehicle()) {
            return false;
        } else if (data == null) {
            return false;
        }

        try {
            // A value that is not a Boolean throws ClassCastException, which is logged and
            // reported as false, leaving fromNotification unchanged.
            this.fromNotification = (Boolean) data;
            return true;
        } catch (Exception ex) {
            FileLogger.error("VehicleSelectionFragment", "Error while initWithNotificationData",
                    ex);
            return false;
        }
    }

    @Override
    public void onReturnedToForeground() {
        // Coming back from the background always closes search and shows the full list again.
        closeSearch();
        showVehicles(vehicles, selectedVehicle, null);
    }

    /**
     * creates and caches the fragment views
     *
     * @param inflater layout inflater
     * @param container view group for adding the options menu
     * @param savedInstanceState bundle save for the previous state of the fragment
     * @return fragment view root
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_selection, null);

        // Initialize the views
        statusView = (TextView) v.findViewById(R.id.vehicle_selection_status);
        listView = (ListView) v.findViewById(R.id.vehicle_selection_list);
        listView.setOnItemClickListener(this);
        // A new adapter is made for each view, so showVehicles and onItemClick do nothing until
        // this has run.
        adapter = new VehicleSelectionAdapter();
        listView.setAdapter(adapter);
        emptyView = (TextView) v.findViewById(R.id.vehicle_selection_empty_view);

        carLogo = (ImageView) v.findViewById(R.id.vehicle_selection_carlogo);
        // The layout's background must be an AnimationDrawable, or this cast fails.
        carAnimation = (AnimationDrawable) carLogo.getBackground();

        errorButton = (TextView) v.findViewById(R.id.vehicle_selection_error_btn);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag records which error the button stands for. GPS_ERROR asks for location
                // permission, and opens the location settings if requestPermission returns true
                // while location is off.
                if ("GPS_ERROR".equals(errorButton.getTag())) {
                    if (PermissionUtils.requestPermission(VehicleSelectionFragment.this, 10002,
                            R.string.permission_gps_explain, R.string.permission_gps_blocked, Manifest
                                    .permission.ACCESS_FINE_LOCATION, Manifest.permission
                                    .ACCESS_COARSE_LOCATION) && !AppUtils.isLocationEnabled()) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                } else if ("RETRY".equals(errorButton.getTag())) {
                    // RETRY restarts the animation and runs the nearby query again.
                    carAnimation.start();
                    loadNearbyVehicles();
                }
            }
        });

        searchIcon = (ImageView) v.findViewById(R.id.vehicle_selection_search_icon);
        searchCloseIcon = (ImageView) v.findViewById(R.id.vehicle_selection_search_close_icon);
        searchText = (EditText) v.findViewById(R.id.vehicle_search_text);
        searchLayout = (LinearLayout) v.findViewById(R.id.vehicle_search_layout);

        header = (LinearLayout) v.findViewById(R.id.vehicle_selection_header);
        listContainer = (FrameLayout) v.findViewById(R.id.vehicle_selection_list_container);

        setupListeners();

        // allow the permission prompt again for the new views
        permissionRequested = false;
        return v;
    }

    /**
     * checks the pairing state and starts looking for the current location.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Leaving is posted with a 100 ms delay and runs only if the fragment is still resumed,
        // instead of navigating from inside onResume.
        if (!AppUtils.isVehiclePairingEnabled()) {
            // check if pairing is enabled
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        returnToDashboard();
                    }
                }
            }, 100);
            return;
        } else if (AppUtils.shouldSelectVehicle()) {
            // check if we should do a forced vehicle selection
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        returnToDashboard();
                        // After leaving, the pairing screen is launched again with the value
                        // false.
                        AppUtils.launchPairingScreen(false);
                    }
                }
            }, 100);
            return;
        }

        // Added here and removed in onPause, so onClass reacts only while the fragment is resumed.
        CommunicationService.getInstance().addListener(this);
        carAnimation = (AnimationDrawable) carLogo.getBackground();

        // reload the pairing state and the nearby vehicles
        initViews();

        // A stored location means the query can run already. Otherwise the status text and error
        // button show the first step that fails: permission first, then location services.
        if (location == null) {
            // check if we have permission
            if (PermissionUtils.hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                    .permission.ACCESS_FINE_LOCATION)) {
                // check if GPS is enabled or not
                if (!AppUtils.isLocationEnabled()) {
                    carAnimation.stop();
                    statusView.setText(R.string.gps_not_found_err_msg);
                    errorButton.setText(R.string.vehicle_selection_settings_redirect);
                    errorButton.setTag("GPS_ERROR");
                    errorButton.setVisibility(View.VISIBLE);
                } else {
                    // All preconditions hold, so onLocation will receive fixes and start the
                    // query.
                    GpsRequestHelper.getInstance().requestUpdates(this);
                    carAnimation.start();
                    statusView.setText(R.string.vehicle_pair_status_gps);
                    errorButton.setVisibility(View.GONE);
                }
            } else {
                carAnimation.stop();
                statusView.setText(R.string.gps_not_found_err_msg);
                errorButton.setText(R.string.vehicle_selection_settings_redirect);
                errorButton.setTag("GPS_ERROR");
                errorButton.setVisibility(View.VISIBLE);

                // prompt for permission only once per created view
                if (!permissionRequested) {
                    PermissionUtils.requestPermission(VehicleSelectionFragment.this, 10002, R
                                    .string.permission_gps_explain, R.string.permission_gps_blocked, Manifest
                                    .permission
                                    .ACCESS_FINE_LOCATION, Manifest.permission
                                    .ACCESS_COARSE_LOCATION);
                    permissionRequested = true;
                }
            }
        } else {
            // Both branches request updates again after onStop removed them. A leftover GPS_ERROR
            // button is also hidden.
            if ("GPS_ERROR".equals(errorButton.getTag())) {
                GpsRequestHelper.getInstance().requestUpdates(this);
                errorButton.setVisibility(View.GONE);
            } else {
                GpsRequestHelper.getInstance().requestUpdates(this);
            }
        }

        // The offline state is applied last so that it overrides the status text set above.
        if (!NetworkUtils.isConnected()) {
            carAnimation.stop();
            carLogo.setBackgroundResource(0);
            carLogo.setBackgroundResource(R.drawable.vehicle_selection_loading);
            statusView.setText(R.string.no_network_msg);
        }
    }

    /**
     * on error
     *
     * @param error error messages
     */
    @Override
    public void onError(final String error) {
        // Shows the GPS error text only; the animation and error button are left as they are.
        AppNavigator.getNavigator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // statusView is null until onCreateView has run.
                if (statusView != null) {
                    statusView.setText(R.string.vehicle_pair_status_gps_error);
                }
            }
        });
    }

    /**
     * on start
     */
    @Override
    public void onStart() {
        super.onStart();
        // Cleared so each start needs a new fix, which makes the nearby query run again.
        location = null;

        ConnectivityReceiver.getInstance().addListener(this);
    }

    /**
     * on stop
     */
    @Override
    public void onStop() {
        // Undoes the registrations made in onStart and onResume. It also closes search and hides
        // its icon, so the next start opens with the plain header.
        GpsRequestHelper.getInstance().removeUpdates(this);
        ConnectivityReceiver.getInstance().removeListener(this);
        AppNavigator.getNavigator().hideOverlay();
        if (searchIcon.isSelected()) {
            closeSearch();
        }
        // The icon appears again only when a query returns vehicles or after an unpair.
        hideSearchIcon();

        super.onStop();
    }

    /**
     * on pause
     */
    @Override
    public void onPause() {
        super.onPause();
        CommunicationService.getInstance().removeListener(this);
    }

    /**
     * returns to dashboard
     */
    final void
    returnToDashboard() {
        // Navigation happens only while this screen is visible, resumed and not being removed.
        // Other calls, such as a late network reply, do nothing.
        if (!isVisible() || !isResumed() || isRemoving()) {
            return;
        }
        if (searchIcon.isSelected()) {
            closeSearch();
        }

        if (fromNotification) {
            // isPaired only records whether the navigator has a current screen. When it has none,
            // the landing tile is loaded after goHome.
            boolean isPaired = AppNavigator.getNavigator().getCurrentScreen() != null;
            AppNavigator.getNavigator().goHome();

            if (!isPaired) {
                TileManager.loadLandingTile();
            }
        } else {
            // When a PairingDashboard is in the back stack, the app returns there; otherwise the
            // app goes home.
            if (AppNavigator.getNavigator().isInBackStack(PairingDashboard.class.getName())) {
                AppNavigator.getNavigator().popTo(PairingDashboard.class);
            } else {
                AppNavigator.getNavigator().goHome();
            }
        }
    }

    /**
     * @return whether the search is open
     */
    @Override
    public boolean isFullScreen() {
        // Search counts as open exactly while the search icon is selected.
        return searchIcon.isSelected();
    }

    /**
     * starts search open animation
     */
    private void openSearch() {
        // The same slide animations as closeSearch, run the other way. The header is hidden only
        // when its slide-out ends.
        Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_view_in_right);
        Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_view_out_top);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                header.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        header.startAnimation(out);
        searchLayout.startAnimation(in);
        searchIcon.startAnimation(in);
        listContainer.startAnimation(out);

        searchLayout.setVisibility(View.VISIBLE);

        // The selected state marks search as open for isFullScreen, onStop, returnToDashboard and
        // the icon's own click handler.
        searchIcon.setSelected(true);

        searchText.requestFocus();

        InputMethodManager imm = (InputMethodManager)
                BaseApplication.getAppContext().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * handles enabling/disabling car animation on permission result.
     *
     * @param requestCode  request code
     * @param permissions  permissions requested
     * @param grantResults result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 10002: {
                // Empty result arrays mean the request was interrupted, so nothing changes.
                if (permissions.length == 0 || grantResults.length == 0) {
                    return;
                }

                // A single denial is enough to show the GPS error state, even if the other
                // permission was granted.
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        carAnimation.stop();
                        statusView.setText(R.string.gps_not_found_err_msg);
                        errorButton.setText(R.string.vehicle_selection_settings_redirect);
                        errorButton.setTag("GPS_ERROR");
                        errorButton.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                // Updates are requested even when location services are off. In that case the
                // button points to the settings.
                GpsRequestHelper.getInstance().requestUpdates(this);
                // check if gps is already on
                if (!AppUtils.isLocationEnabled()) {
                    carAnimation.stop();
                    statusView.setText(R.string.gps_not_found_err_msg);
                    errorButton.setText(R.string.vehicle_selection_settings_redirect);
                    errorButton.setTag("GPS_ERROR");
                    errorButton.setVisibility(View.VISIBLE);
                } else {
                    carAnimation.start();
                    statusView.setText(R.string.vehicle_pair_status_gps);
                    errorButton.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * callback function for NearestVehicleCommTask
     */
    class NearestVehicleHandler extends CommunicationHandler {
        @Override
        public void
        handleMessage(Message msg) {
            // Replies that arrive after the fragment is detached or paused are dropped.
            if (isDetached() || !isResumed()) { // fragment is no longer visible
                return;
            }
            // The loading animation ends for every result code.
            carAnimation.stop();
            carLogo.setBackgroundResource(0);
            carLogo.setBackgroundResource(R.drawable.vehicle_selection_loading);

            switch (msg.what) {
                case 1:
                    // Taken from the task stored in nearestVehicleTask.
                    vehicles = nearestVehicleTask.getVehicleList();

                    if (vehicles != null) {
                        // remove paired vehicles from list if required
                        if (!AppSettings.getInstance().getBoolean(
                                "VEHICLE_PAIRING_SHOW_PAIRED_VEHICLES", false)) {
                            // Vehicles flagged as paired are removed unless
                            // VEHICLE_PAIRING_SHOW_PAIRED_VEHICLES is true. Removing through the
                            // iterator keeps the loop valid.
                            for (ListIterator iter = vehicles.listIterator(); iter.hasNext();) {
                                PairedVehicle v = (PairedVehicle) iter.next();
                                if (v.paired) {
                                    iter.remove();
                                }
                            }
                        }

                        // sort vehicle by distance by default
                        Collections.sort(vehicles, new Comparator() {
                            // Ascending distance, with vehicles at distance -1 placed last. For
                            // example, distances 5 and 3 give 2, so the vehicle at 3 comes
                            // first.
                            int compareDistance(PairedVehicle x, PairedVehicle y) {
                                // put the objects with distance = -1 to the end
                                // of list
                                if (x.distance == -1 && y.distance == -1) {
                                    // Collections.sort is stable, so two vehicles without a
                                    // distance keep their order.
                                    return 0;
                                } else if (x.distance == -1) {
                                    return 1;
                                } else if (y.distance == -1) {
                                    return -1;
                                } else {
                                    return (int) (x.distance - y.distance);
                                }
                            }

                            @Override
                            public int compare(Object x, Object y) {
                                return compareDistance((PairedVehicle) x, (PairedVehicle) y);
                            }
                        });
                    }

                    // Checked again after the list work, before any view is touched.
                    if (!isResumed()) {
                        return;
                    }

                    if (statusView != null) {
                        if (vehicles != null && !vehicles.isEmpty()) {
                            statusView.setText(BaseApplication.getAppContext().getResources()
                                    .getQuantityString(R.plurals
                                                    .vehicle_pair_status_vehicle_found,
                                            vehicles.size(), vehicles.size()));
                            // Search is offered only once at least one vehicle is listed.
                            showSearchIcon();
                        } else {
                            statusView.setText(R.string.vehicle_pair_status_no_vehicle);
                        }
                    }

                    // drop the separate entry for an unselected vehicle that is
                    // already part of the nearby list
                    if (selectedVehicle != null && !selectedVehicle.isSelected() && vehicles !=
                            null) {
                        // Compared by vehicleId; the first match ends the scan.
                        boolean exists = false;
                        for (ListIterator iter = vehicles.listIterator(); iter.hasNext();) {
                            if (((PairedVehicle) iter.next()).vehicleId.equals(selectedVehicle
                                    .vehicleId)) {
                                exists = true;
                                break;
                            }
                        }

                        if (exists) {
                            selectedVehicle = null;
                        }
                    }

                    // A null text leaves the empty view blank when nothing is listed.
                    showVehicles(vehicles, selectedVehicle, null);
                    break;
                case 0:
                    // A failure offers a RETRY button, which loadNearbyVehicles hides again if the
                    // device is offline.
                    statusView.setText(R.string.unexpected_error_msg);
                    errorButton.setText(R.string.driver_id_btn_retry);
                    errorButton.setTag("RETRY");
                    errorButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onClass(Class c) {
        // Only SyncCommTask and its subclasses matter; other notifications are ignored.
        if (!SyncCommTask.class.isAssignableFrom(c)) {
            return;
        }

        // After a sync the pairing settings are checked again. Disabled pairing leaves the screen,
        // a pairing type other than 0 leaves and launches the pairing screen again, and type 0
        // reloads this screen.
        if (!AppUtils.isVehiclePairingEnabled()) {
            returnToDashboard();
        } else if (AppUtils.getPairingType() != 0) {
            returnToDashboard();
            AppUtils.launchPairingScreen(false);
        } else {
            initViews();
        }
    }
}
