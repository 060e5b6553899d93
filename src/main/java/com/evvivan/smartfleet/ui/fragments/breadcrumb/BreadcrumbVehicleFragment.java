/*
 * Lets the user choose a vehicle or asset and a day, then opens the breadcrumb screen for that
 * pair. When the view is created it fetches the trackee list over the network, sorts it and feeds
 * it to the autocomplete field. It then loads the saved recent searches from preferences and drops
 * any whose id is no longer in that list. A vehicle comes either from the autocomplete dropdown,
 * which sets selectedTrackee, or from the recent-searches strip, which sets selectedRecentVehicle.
 * Each of these two paths clears the other and picks a default date from the trackee's last
 * contact time. The submit button checks the choice and passes id, name, types, last update time
 * and date to a new BreadcrumbFragment in a Bundle.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import app.BaseApplication;
import app.AppNavigator;
import app.calendar.CalendarPicker;
import app.calendar.DateClickListener;
import database.DatabaseManager;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeNameKeyExtractor;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Acts as the click listener for the name field, date row and submit button, as the recent-strip
 * selection callback and as the calendar's date callback, so the choice state below is shared
 * across all of them.
 */
public class BreadcrumbVehicleFragment extends FleetBaseFragment implements View.OnClickListener, RecentVehicleAdapter.OnVehicleSelectedListener, DateClickListener {

    /**
     * Rebuilt in every onCreateView, with bounds from 89 days before now up to now, so the minimum
     * and maximum used in the last-contact checks move with the clock.
     */
    private CalendarPicker calendarPicker;

    private TextView dateValueText;
    private View datePickerLayout;
    private View dateSelectionWidget;

    /**
     * Holds the date in place before the most recent calendar pick; hideDatePicker falls back to
     * it when selectedDate is null.
     */
    private DateTime previousDate = null;
    /**
     * Kept across view recreation because onCreateView only defaults it to today's start of day
     * when it is null.
     */
    private DateTime selectedDate = null;

    private AppCompatAutoCompleteTextView vehicleNameInput;
    private View rootView;
    private View recentSearchesLabel;
    private RecyclerView recentRecyclerView;
    private RecentVehicleAdapter recentAdapter;
    private VehicleSelectAdapter vehicleSelectAdapter;
    private ProgressBar progressBar;
    /**
     * Raw list of Trackee objects from the last successful fetch, sorted by name; null until a
     * fetch succeeds.
     */
    private List vehicles;

    /**
     * At most one of these two selections is left set after a pick, since each pick path nulls the
     * other; submit prefers selectedRecentVehicle when both are present.
     */
    private RecentVehicle selectedRecentVehicle;
    private Trackee selectedTrackee;

    /**
     * vehiclesLoading blocks clicks on the name field and stops onViewCreated from starting a
     * second fetch; vehicleLoadFailed switches the next click to a retry dialog.
     */
    private boolean vehicleLoadFailed = false;
    private boolean vehiclesLoaded = false;
    private boolean vehiclesLoading;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Bottom edge of the visible window frame at the last handled layout pass; 0 means no pass has
     * been handled yet for this view.
     */
    private int lastKeyboardBottom = 0;

    /**
     * True while the hide animation runs, so isFullScreen reports false during that time.
     */
    private boolean animating = false;
    /**
     * Raised while onVehicleSelected writes into the name field, so afterTextChanged does not
     * treat that write as a manual edit.
     */
    private boolean updatingText = false;

    /**
     * Must run before onCreateView registers layoutListener, because the listener object is only
     * created here.
     */
    private void setupListeners() {
        vehicleNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter may hold items other than Trackee; only Trackee items go on to
                // change the selection.
                Object item = parent.getItemAtPosition(position);
                vehicleNameInput.dismissDropDown();
                if (item instanceof Trackee) {
                    AppNavigator.getInstance().hideKeyboard();
                    selectedTrackee = (Trackee) item;
                    vehicleNameInput.setText(selectedTrackee.getTrackeeName());
                    // Assets have no vehicle type, so -1 is passed for anything that is not a
                    // VehicleRecord.
                    updateVehicleIcon(selectedTrackee.getTrackeeTypeId(),
                            selectedTrackee instanceof VehicleRecord ? ((VehicleRecord) selectedTrackee).getVehicleTypeId() : -1);
                    if (selectedTrackee.getTrackeeName() != null) {
                        // Places the cursor after the name just inserted; this is skipped for a
                        // null name.
                        vehicleNameInput.setSelection(selectedTrackee.getTrackeeName().length());
                    }
                    // A dropdown pick replaces any recent-strip selection, so the strip's
                    // highlight is cleared as well.
                    if (selectedRecentVehicle != null) {
                        selectedRecentVehicle = null;
                        if (recentAdapter != null) {
                            recentAdapter.clearSelection();
                        }
                    }
                    vehicleNameInput.setError(null);
                    vehicleNameInput.clearFocus();

                    // Check for last update time and try to update the selected date
                    AppNavigator.getInstance().hideKeyboard();
                    // The last contact time is used only if it lies strictly inside the picker's
                    // range, and it keeps its time of day. Example: contact 3 days ago gives that
                    // exact moment, while contact 120 days ago, or none, gives the start of today.
                    if (selectedTrackee.lastContactDate != null && selectedTrackee.lastContactDate > 0 && selectedTrackee.lastContactDate
                            > calendarPicker.getMinDate().getMillis() && selectedTrackee.lastContactDate < calendarPicker.getMaxDate().getMillis()) {
                        selectedDate = new DateTime(selectedTrackee.lastContactDate);
                    } else {
                        selectedDate = calendarPicker.getMaxDate().withTimeAtStartOfDay();
                    }
                    calendarPicker.setSelectedRange(selectedDate, null);
                    updateDateText();
                }
            }
        });

        vehicleNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            /*
                If the name of the selected recent vehicle is replaced by manually typing then the selection is removed.
                If the exact name of the selected recent vehicle is typed, then the selection is retained.
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Without this guard, the setText calls in onVehicleSelected would run while the
                // previous recent vehicle is still stored, and its mismatch would clear the
                // strip's new highlight.
                if (updatingText) {
                    return;
                }
                String val = s.toString().trim();
                if (selectedRecentVehicle != null && !val.equals(selectedRecentVehicle.getVehicleName())) {
                    selectedRecentVehicle = null;
                    if (recentAdapter != null) {
                        recentAdapter.clearSelection();
                    }
                }
            }
        });

        // Shows the dropdown on its own when the soft keyboard opens, so the user sees matches
        // without tapping again.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isResumed() || getActivity() == null) {
                    // Fragment is not in the foreground of the activity, ignore.
                    return;
                }

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Layout passes that leave the bottom edge unchanged are skipped, so the dropdown
                // is not reopened on every redraw.
                if (lastKeyboardBottom > 0 && lastKeyboardBottom == r.bottom) {
                    // No change in keyboard state.
                    return;
                }
                lastKeyboardBottom = r.bottom;


                // Example: a root height of 2000 with a frame from 50 to 1100 gives a gap of 950,
                // read as keyboard open. A frame from 50 to 2000 gives 50, read as closed. The
                // threshold is in raw pixels.
                if (keypadHeight > 300) {
                    if (vehicles != null && !vehicles.isEmpty()) {
                        // The dropdown opens on empty text to show the whole list, or when the
                        // current filter still has matches; it stays closed when typed text
                        // matches nothing.
                        if (vehicleNameInput.getText().toString().isEmpty() || (vehicleSelectAdapter.getFilteredCount() > 0)) {
                            vehicleNameInput.showDropDown();
                        }
                    }
                }
            }
        };
    }

    /**
     * The bounds are recomputed from now on each show, and the current selectedDate is passed as a
     * single-day range with no end.
     */
    private void showDatePicker() {
        datePickerLayout.setSelected(true);

        calendarPicker.show(dateSelectionWidget,
                selectedDate,
                null,
                DateTime.now().minusDays(89),
                DateTime.now());
    }

    /**
     * Called on pause without animation and after a date pick or return to foreground with
     * animation; the date row stops being selected either way.
     */
    private void hideDatePicker(boolean animate) {
        // Falls back to the date held before the last pick, so the label never ends up blank after
        // the picker closes when an earlier value exists.
        if (selectedDate == null) {
            selectedDate = previousDate;
            updateDateText();
        }

        datePickerLayout.setSelected(false);
        // The animation listener toggles animating, which isFullScreen reads; the non-animated
        // path hides the widget at once.
        if (animate) {
            calendarPicker.hideView(dateSelectionWidget, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            dateSelectionWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only from the fetch success callback, after vehicles is filled. The recent list is
     * stored as JSON under a preferences key, and the strip and its label are hidden when that key
     * is absent or the pruned list is empty.
     */
    private void loadRecentVehicles() {
        String recentVehiclesJson = AppPreferences.getInstance().getString("APP_BREADCRUMB_RECENT_SEARCHES", null);
        if (recentVehiclesJson != null) {
            Gson vehicleGson = new Gson();
            Type type = new TypeToken<ArrayList<RecentVehicle>>() {
            }.getType();
            ArrayList<RecentVehicle> recentVehicles = vehicleGson.fromJson(recentVehiclesJson, type);

            // Remove any previously selected trackees that are no longer available
            Set vehicleIds = (Set) vehicles.stream().map(new VehicleIdFunction()).collect(Collectors.toSet());
            // Removes entries whose id is not among the ids of the loaded vehicles;
            // iterator.remove avoids a concurrent modification error during the loop.
            ListIterator<RecentVehicle> iterator = recentVehicles.listIterator();
            boolean listChanged = false;
            while (iterator.hasNext()) {
                if (!vehicleIds.contains(iterator.next().getVehicleId())) {
                    iterator.remove();
                    listChanged = true;
                }
            }
            recentAdapter.setVehicles(recentVehicles);

            if (!recentVehicles.isEmpty()) {
                recentRecyclerView.setVisibility(View.VISIBLE);
                recentSearchesLabel.setVisibility(View.VISIBLE);
            } else {
                recentRecyclerView.setVisibility(View.GONE);
                recentSearchesLabel.setVisibility(View.GONE);
            }

            // The pruned list is written back only when something was removed, so an unchanged
            // list causes no preference write.
            if (listChanged) {
                recentVehiclesJson = vehicleGson.toJson(recentVehicles);
                AppPreferences.getInstance().putString("APP_BREADCRUMB_RECENT_SEARCHES", recentVehiclesJson);
            }
        } else {
            recentRecyclerView.setVisibility(View.GONE);
            recentSearchesLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the name field and shows the spinner for the whole fetch; every exit path turns the
     * spinner off and enables the field again.
     */
    private void loadVehicles() {
        progressBar.setVisibility(View.VISIBLE);
        vehicleNameInput.setEnabled(false);
        vehicleNameInput.setFocusableInTouchMode(false);
        vehiclesLoaded = false;

        // Offline, no request is made and vehiclesLoaded stays false, so the next tap on the name
        // field shows the no-network alert; any adapter from an earlier load is attached again.
        if (!NetworkUtils.isNetworkAvailable()) {
            vehiclesLoading = false;
            progressBar.setVisibility(View.GONE);
            vehicleNameInput.setEnabled(true);
            vehicleNameInput.setFocusableInTouchMode(true);
            vehicleNameInput.clearFocus();
            if (vehicleSelectAdapter != null) {
                vehicleNameInput.setAdapter(vehicleSelectAdapter);
            }
            return;
        }

        vehiclesLoading = true;
        // The callback may arrive after the view is gone, which is why the success path checks the
        // activity before touching the adapter.
        TrackeeManager.getInstance().fetchTrackees(5, true, new VolleyCallback() {
            @Override
            public void onError(VolleyError error) {
                FileLogger.debug("BreadcrumbVehicleFragment", "onError error " + error);
                vehiclesLoading = false;
                vehicleLoadFailed = true;
                vehiclesLoaded = false;

                progressBar.setVisibility(View.GONE);
                vehicleNameInput.setEnabled(true);
                vehicleNameInput.clearFocus();
                vehicleNameInput.setError(null);
            }

            @Override
            public void onResponse(Object response) {
                FileLogger.debug("BreadcrumbVehicleFragment", "onResponse success " + response);
                vehiclesLoading = false;
                vehiclesLoaded = true;

                // The response is taken as the trackee list; sorting runs only for two or more
                // items, by the name key first and then by VehicleNameComparator for ties.
                vehicles = (ArrayList<Trackee>) response;
                if (vehicles != null && vehicles.size() > 1) {
                    vehicles = (List) vehicles.stream().sorted(Comparator.comparing(new TrackeeNameKeyExtractor())
                            .thenComparing(new VehicleNameComparator())).collect(Collectors.toList());
                }

                // The sorted list is still kept in vehicles when the fragment has no activity or
                // is detached, but no view is updated.
                if (getActivity() == null || isDetached()) {
                    return;
                }

                vehicleSelectAdapter = new VehicleSelectAdapter(getActivity(), vehicles);
                vehicleNameInput.setAdapter(vehicleSelectAdapter);

                progressBar.setVisibility(View.GONE);
                vehicleNameInput.setEnabled(true);
                // An empty result leaves the field enabled but not focusable by touch, so a tap
                // reaches onClick, which shows the no-vehicles alert.
                if (vehicles != null && !vehicles.isEmpty()) {
                    vehicleNameInput.setFocusableInTouchMode(true);
                    vehicleNameInput.clearFocus();
                } else {
                    vehicleNameInput.setFocusableInTouchMode(false);
                }
                vehicleLoadFailed = false;
                vehicleNameInput.setError(null);

                // Load recent search vehicles
                loadRecentVehicles();
            }
        });
    }

    /**
     * Shows "--" while no date is chosen; otherwise the date is formatted by AppUtils.
     */
    private void updateDateText() {
        if (selectedDate == null) {
            dateValueText.setText("--");
        } else {
            dateValueText.setText(AppUtils.formatDate(selectedDate.toDate(), false, null));
        }
    }

    @Override
    public void initViews() {

    }

    @Override
    public String getFragmentName() {
        return "BreadcrumbVehicleFragment";
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Breadcrumb";
    }

    /**
     * Only acts while the date row is marked selected, which holds from showDatePicker until
     * hideDatePicker, so stray callbacks change nothing.
     */
    @Override
    public void onDateSelected(Date date) {
        if (datePickerLayout.isSelected()) {
            if (selectedDate != null) {
                previousDate = selectedDate;
            }

            // Every date picked in the calendar is cut to the start of its day, unlike the
            // last-contact default, which keeps its time.
            selectedDate = new DateTime(date.getTime()).withTimeAtStartOfDay();
            updateDateText();
            hideDatePicker(true);
        }
    }

    /**
     * hasTrackeeId false means the strip's own entry carries no trackee, so the field is emptied
     * and no recent selection is kept.
     */
    @Override
    public void onVehicleSelected(RecentVehicle vehicle, boolean hasTrackeeId) {
        updatingText = true;
        if (vehicle != null) {
            if (hasTrackeeId) {
                vehicleNameInput.setText(vehicle.getVehicleName());
                updateVehicleIcon(vehicle.getTrackeeType(), vehicle.getVehicleType());
                // Escape quotes so the id stays a single SQL string literal
                String trackeeId = vehicle.getVehicleId() == null ? null : vehicle.getVehicleId().replace("'", "''");
                // Looks up the id in vehicle records first and in assets only if no vehicle record
                // matched; exactly one hit is needed to use its last contact time.
                List<Trackee> selectedTrackees = new ArrayList<>(
                        DatabaseManager.getInstance().query(VehicleRecord.class, "TRACKEE_ID='" + trackeeId + "'"));
                if (selectedTrackees.isEmpty()) {
                    selectedTrackees.addAll(
                            DatabaseManager.getInstance().query(Asset.class, "TRACKEE_ID='" + trackeeId + "'"));
                }
                // Zero or several matches fall back to the start of the picker's maximum day.
                if (selectedTrackees.size() == 1) {
                    selectedTrackee = selectedTrackees.get(0);
                    // Check for last update time and try to update the selected date
                    if (selectedTrackee.lastContactDate != null && selectedTrackee.lastContactDate > 0 && selectedTrackee.lastContactDate
                            > calendarPicker.getMinDate().getMillis() && selectedTrackee.lastContactDate < calendarPicker.getMaxDate().getMillis()) {
                        selectedDate = new DateTime(selectedTrackee.lastContactDate);
                    } else {
                        selectedDate = calendarPicker.getMaxDate().withTimeAtStartOfDay();
                    }
                } else {
                    selectedDate = calendarPicker.getMaxDate().withTimeAtStartOfDay();
                }

                // Set after setText, so the text watcher, which is muted here anyway, would
                // compare against the new name.
                selectedRecentVehicle = vehicle;
            } else {
                selectedRecentVehicle = null;
                vehicleNameInput.setText("");
                updateVehicleIcon(vehicle.getTrackeeType(), 1);
                selectedDate = calendarPicker.getMaxDate().withTimeAtStartOfDay();
            }
            // The calendar is moved to the chosen day so that opening the picker shows it
            // highlighted.
            calendarPicker.setSelectedRange(selectedDate, null);
            updateDateText();

            vehicleNameInput.clearFocus();
            // Cleared even when the lookup above filled it, so a strip pick leaves only
            // selectedRecentVehicle for submit, and the name-match check there is skipped.
            selectedTrackee = null;
            vehicleNameInput.setError(null);
        }
        updatingText = false;
    }

    @Override
    public void onClick(View view) {
        // The date row opens the picker; the name field's focus is dropped first so the keyboard
        // does not hold the picker.
        if (view.getId() == R.id.bcv_datepicker_layout) {
            vehicleNameInput.clearFocus();
            showDatePicker();
        } else if (view.getId() == R.id.bcv_vehicle_name) {
            // Taps during a fetch are ignored, since the result will attach the adapter.
            if (vehiclesLoading) {
                return;
            }
            if (vehiclesLoaded) {
                // An empty but successful load shows an alert whose button leaves this screen.
                if (vehicles == null || vehicles.isEmpty()) {
                    AppNavigator.getInstance().showActionAlert(R.string.bc_no_vehicle_alert_title, R.string.bc_no_vehicle_alert_msg, R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppNavigator.getInstance().goBack();
                                }
                            });
                } else {
                    // Tapping the field to search again drops any strip selection so that the
                    // typed choice is what counts.
                    if (recentAdapter != null && selectedRecentVehicle != null) {
                        recentAdapter.clearSelection();
                        selectedRecentVehicle = null;
                    }
                    if (vehicleNameInput.getText().toString().isEmpty() || (vehicleSelectAdapter.getFilteredCount() > 0)) {
                        vehicleNameInput.showDropDown();
                    }
                }
            } else {
                // Offline taps reset the failure flag, so once online again the next tap fetches
                // directly instead of showing the retry dialog.
                if (!NetworkUtils.isNetworkAvailable()) {
                    vehicleLoadFailed = false;
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.no_network_msg);
                } else if (vehicleLoadFailed) {
                    // The retry button sets the same busy look before loadVehicles runs;
                    // loadVehicles then sets it again.
                    AppNavigator.getInstance().showActionAlert(R.string.error, R.string.bc_vehicle_load_fail, R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            progressBar.setVisibility(View.VISIBLE);
                            vehicleNameInput.setEnabled(false);
                            loadVehicles();
                        }
                    });
                } else {
                    loadVehicles();
                }
            }
        } else if (view.getId() == R.id.bcv_submit_btn) {
            String vehicleName = vehicleNameInput.getText().toString();

            // A strip selection is enough on its own; a dropdown pick also needs the field to be
            // non-empty.
            if ((selectedRecentVehicle == null) && (selectedTrackee == null || TextUtils.isEmpty(vehicleName))) {
                vehicleNameInput.requestFocus();
                vehicleNameInput.setError(getResources().getString(R.string.bcv_vehicle_name_not_selected));
                return;
            }
            // Catches text edited after a dropdown pick: the trimmed field must still equal the
            // picked trackee's name exactly.
            if ((selectedTrackee != null) && !selectedTrackee.getTrackeeName().equals(vehicleName.trim())) {
                vehicleNameInput.requestFocus();
                vehicleNameInput.setError(getResources().getString(R.string.bcv_vehicle_name_invalid));
                return;
            }
            // A null date ends the submit with no message.
            if (selectedDate == null) {
                return;
            }

            if (!NetworkUtils.isNetworkAvailable()) {
                AppNavigator.getInstance().showAlert(R.string.error, R.string.no_network_msg);
            } else {
                BreadcrumbFragment fragment = new BreadcrumbFragment();
                Bundle args = new Bundle();
                // The same keys are filled from whichever selection is active; a missing last
                // update time is sent as 0.
                if (selectedRecentVehicle != null) {
                    args.putString("BC_KEY_VEHICLE_ID", selectedRecentVehicle.getVehicleId());
                    args.putString("BC_KEY_VEHICLE_NAME", selectedRecentVehicle.getVehicleName());
                    args.putInt("BC_KEY_VEHICLE_TYPE", selectedRecentVehicle.getVehicleType());
                    args.putInt("BC_KEY_TRACKEE_TYPE", selectedRecentVehicle.getTrackeeType());
                    args.putLong("KEY_VEHICLE_LAST_UPDATE_MILLIS",
                            (selectedRecentVehicle.getLastUpdateTime() != null) ? selectedRecentVehicle.getLastUpdateTime() : 0);
                } else {
                    args.putString("BC_KEY_VEHICLE_ID", selectedTrackee.getTrackeeId());
                    args.putString("BC_KEY_VEHICLE_NAME", selectedTrackee.getTrackeeName());
                    // Assets carry no vehicle type, so -1 is sent for them, matching the icon
                    // logic above.
                    args.putInt("BC_KEY_VEHICLE_TYPE",
                            selectedTrackee instanceof VehicleRecord ? ((VehicleRecord) selectedTrackee).getVehicleTypeId() : -1);
                    args.putInt("BC_KEY_TRACKEE_TYPE", selectedTrackee.getTrackeeTypeId());
                    args.putLong("KEY_VEHICLE_LAST_UPDATE_MILLIS",
                            selectedTrackee.lastContactDate != null ? selectedTrackee.lastContactDate : 0);
                }
                // The date is sent as epoch milliseconds of the chosen day or last-contact moment.
                args.putLong("BC_KEY_DATE", selectedDate.getMillis());
                fragment.setArguments(args);
                AppNavigator.getInstance().showFragment(fragment);
            }
        } else {
            view.getId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Reset so the first layout pass of the new view is always handled.
        lastKeyboardBottom = 0;

        rootView = inflater.inflate(R.layout.fragment_breadcrumb_vehicle_select, container, false);
        progressBar = rootView.findViewById(R.id.bcv_progress_bar);
        vehicleNameInput = rootView.findViewById(R.id.bcv_vehicle_name);
        recentSearchesLabel = rootView.findViewById(R.id.bcv_recent_searches_label);
        recentRecyclerView = rootView.findViewById(R.id.bcv_recent_searches_recycler_view);
        datePickerLayout = rootView.findViewById(R.id.bcv_datepicker_layout);
        dateValueText = rootView.findViewById(R.id.bcv_date_selector_val);
        dateSelectionWidget = rootView.findViewById(R.id.bcv_date_selection_widget);

        setupListeners();

        vehicleNameInput.setOnClickListener(this);

        (rootView.findViewById(R.id.bcv_submit_btn)).setOnClickListener(this);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        datePickerLayout.setOnClickListener(this);
        dateSelectionWidget.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recentRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter outlives the view so its items and highlight survive recreation; only the
        // RecyclerView is new.
        if (recentAdapter == null) {
            recentAdapter = new RecentVehicleAdapter(this);
        }
        recentRecyclerView.setAdapter(recentAdapter);

        // Defaults to the start of today only on the first view; later views keep the earlier
        // choice.
        if (selectedDate == null) {
            selectedDate = new DateTime().withTimeAtStartOfDay();
        }

        // The date callback is this fragment, so picks reach onDateSelected.
        calendarPicker = new CalendarPicker();
        calendarPicker.setup(rootView.findViewById(R.id.bcv_date_selection_widget_picker),
                DateTime.now().minusDays(89),
                DateTime.now(),
                this);

        updateDateText();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onCreateView so a destroyed view's observer no longer
        // calls back into this fragment.
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden without animation because the fragment is leaving the screen.
        hideDatePicker(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the field icon from whichever selection survived; with none, -1 and 1 are
        // passed as the default trackee and vehicle types.
        if (selectedTrackee != null) {
            updateVehicleIcon(selectedTrackee.getTrackeeTypeId(),
                    selectedTrackee instanceof VehicleRecord ? ((VehicleRecord) selectedTrackee).getVehicleTypeId() : -1);
        } else if (selectedRecentVehicle != null) {
            updateVehicleIcon(selectedRecentVehicle.getTrackeeType(), selectedRecentVehicle.getVehicleType());
        } else {
            updateVehicleIcon(-1, 1);
        }

        // A fetch still in flight from an earlier view keeps the busy look instead of starting a
        // second request.
        if (vehiclesLoading) {
            progressBar.setVisibility(View.VISIBLE);
            vehicleNameInput.setEnabled(false);
        } else {
            loadVehicles();
        }
    }

    /**
     * The asset icon is used only when the trackee type equals the ASSET constant; any other value
     * picks a vehicle icon from the vehicle type.
     */
    private void updateVehicleIcon(int trackeeType, int vehicleType) {
        Resources res = BaseApplication.getAppContext().getResources();

        Drawable drawable;
        if (trackeeType == TrackeeType.ASSET.getTypeConstant()) {
            drawable = ResourcesCompat.getDrawable(res, R.drawable.lm_ic_asset, null);
        } else {
            drawable = ResourcesCompat.getDrawable(res, AppUtils.getVehicleIconResource(vehicleType), null);
        }

        // Scales the icon to a 50dp width and keeps its aspect ratio with integer math. Example:
        // density 2 gives 100px, so a 48x64 drawable becomes 100 by 64*100/48 = 133 pixels.
        int minBoxWidth = (int) (50 * res.getDisplayMetrics().density);
        if (drawable != null) {
            drawable.setBounds(0, 0, minBoxWidth, drawable.getIntrinsicHeight() * minBoxWidth / drawable.getIntrinsicWidth());
        }
        vehicleNameInput.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Reports full screen only while the picker widget is visible and not in the middle of its
     * hide animation.
     */
    @Override
    public boolean isFullScreen() {
        return dateSelectionWidget != null && dateSelectionWidget.getVisibility() == View.VISIBLE && !animating;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.bc_title);
    }

    @Override
    public void onReturnedToForeground() {
        // An open picker is closed with animation when the app comes back to the foreground.
        if (dateSelectionWidget != null && dateSelectionWidget.getVisibility() == View.VISIBLE) {
            hideDatePicker(true);
        }
    }
}
