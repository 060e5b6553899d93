/*
 * Lets the user edit the live map filters: the selected vehicles or assets, an optional address
 * with a radius and a show-distance switch, and the sort order. Unapplied choices live in the
 * fields selectedPlace, pendingRadius and sortOption and in the widgets, while AppPreferences
 * holds the applied values. loadFilters copies stored values into the widgets unless a pending
 * choice overrides them, and Apply writes the pending choices back before asking the navigator to
 * refresh. The group selection, the show-distance switch and clearing the address skip Apply and
 * write to preferences at once. onCreateView must set distanceUnit and the seek bar maximum before
 * loadFilters runs, and loadFilters must run before initViews so a stored place is already loaded.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.widget.SwitchCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.liveMaps.LiveMapFilter.SortOption;
import com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;

/**
 * Filter screen. Each help icon, link and button routes through the one onClick handler below,
 * which branches on the clicked view's id.
 */
public class LiveMapFilterFragment extends FleetBaseFragment implements View.OnClickListener {

    private TextView groupSelectedText;
    private TextView modifyGroupText;
    private TextView addressText;
    private TextView radiusLabel;
    private SeekBar radiusSeek;
    private View radiusContainer;
    /**
     * Format string for the radius label, filled with one argument: the bar value plus one, a
     * space and the unit in lower case. It is set in loadFilters before the seek listener can use
     * it.
     */
    private String radiusFormat;
    /**
     * Read in onCreateView from the "distance" setting, defaulting to MILES. Any value other than
     * MILES, compared case-insensitively, takes the kilometre branches in loadFilters and Apply.
     */
    private String distanceUnit;
    private View showDistanceView;
    private SwitchCompat showDistanceSwitch;
    private TextView clearAddressText;
    /**
     * Place chosen in the picker or loaded from LM_FILTER_ADDRESS. Null means no address filter,
     * and every address widget is hidden while it is null.
     */
    private LatLngPoint selectedPlace = null;
    /** Bar progress last dragged by the user and not yet cleared, or -1 when there is none. */
    private int pendingRadius = -1;
    /**
     * Spinner positions map one to one onto this list, in the enum's declaration order. Both the
     * selection listener and loadFilters convert between position and option through it.
     */
    private final List<SortOption> sortOptions = Arrays.asList(SortOption.values());
    /**
     * Sort shown in the spinner but not yet applied. It stays null until the spinner reports a
     * selection or other code assigns it, and Apply skips writing the sort while it is null.
     */
    private SortOption sortOption = null;
    private Spinner sortSpinner;

    private static final String TAG = "LiveMapFilterFragment";

    /** A place the picker's search found has its snippet; one picked by moving the map carries its address as its name. */
    public static String addressOf(LatLngPoint place) {
        return AppUtils.isBlankString(place.getAddress()) ? place.getName() : place.getAddress();
    }

    /**
     * Registered as a field initializer because the result API requires registration before the
     * fragment is created. The callback runs when the picker activity returns.
     */
    ActivityResultLauncher<Intent> placePickerLauncher = registerForActivityResult(new StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(final ActivityResult result) {
                    // A cancelled picker, or a result without data, leaves the current place and
                    // every widget unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // Reads back the same extra key that onClick uses when it launches the
                        // picker.
                        selectedPlace = (LatLngPoint) result.getData().getSerializableExtra("com.evvivan.placepicker.place");
                        addressText.setText(selectedPlace == null ? null : addressOf(selectedPlace));
                        clearAddressText.setVisibility(View.VISIBLE);
                        radiusContainer.setVisibility(View.VISIBLE);
                        showDistanceView.setVisibility(View.VISIBLE);
                        // Checking the switch also runs the listener that loadFilters attached, so
                        // LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS becomes true at once, without
                        // waiting for Apply.
                        showDistanceSwitch.setChecked(true);
                        final SortOption prefSort = SortOption.fromId(
                                AppPreferences.getInstance()
                                        .getInt("APP_LIVE_MAP_SORT_OPTION",
                                                SortOption.LATEST_EVENT.getSortIndex()));
                        // The pending sort switches to DISTANCE_ASC unless it is null or a
                        // distance option and the stored sort is also a distance option. A pending
                        // LATEST_EVENT becomes DISTANCE_ASC. A pending DISTANCE_DESC with a stored
                        // DISTANCE_DESC is kept. A pending DISTANCE_DESC with a stored
                        // LATEST_EVENT also becomes DISTANCE_ASC. Only the field changes here; the
                        // spinner moves to it the next time loadFilters runs.
                        if ((sortOption != null && sortOption != SortOption.DISTANCE_DESC
                                && sortOption != SortOption.DISTANCE_ASC) || (prefSort != SortOption.DISTANCE_DESC
                                && prefSort != SortOption.DISTANCE_ASC)) {
                            sortOption = SortOption.DISTANCE_ASC;
                        }
                    }
                }
            });

    @Override
    public void initViews() {

        // The total counts both vehicle and asset rows, matching the combined noun used when
        // ASSETS_VIEW is on.
        final int totalVehicleCount =
                DatabaseManager.getInstance().countRecords(VehicleRecord.class, null) + DatabaseManager.getInstance().countRecords(Asset.class, null);
        // With no stored selection, every record counts as selected.
        int selectedVehicleCount = totalVehicleCount;
        final String selectedList = AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null);
        final String selectedText = BaseApplication.getAppContext().getString(R.string.lm_filter_group_selected_text);
        if (!AppUtils.isBlankString(selectedList)) {
            // The count is the number of comma-separated ids that saveSelectedGroupsAndVehicles
            // stored. For example, "12,40,7" gives 3. String.split drops trailing empty strings,
            // so "12,40," gives 2.
            selectedVehicleCount = selectedList.split(",").length;
        }
        // The format gets the total, the selected count and a lower-case noun. The noun is
        // singular only when exactly one is selected, and it is chosen from the same three cases
        // as the labels in onCreateView.
        if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null))
                == AppVariant.EVVIVAN_ASSETS) {
            if (selectedVehicleCount == 1) {
                groupSelectedText.setText(String.format(selectedText, totalVehicleCount, selectedVehicleCount,
                        BaseApplication.getAppContext().getString(R.string.asset).toLowerCase(Locale.US)));
            } else {
                groupSelectedText.setText(String.format(selectedText, totalVehicleCount, selectedVehicleCount,
                        BaseApplication.getAppContext().getString(R.string.assets).toLowerCase(Locale.US)));
            }
        } else {
            if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                if (selectedVehicleCount == 1) {
                    groupSelectedText.setText(String.format(selectedText, totalVehicleCount, selectedVehicleCount,
                            BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase(Locale.US)));
                } else {
                    groupSelectedText.setText(String.format(selectedText, totalVehicleCount, selectedVehicleCount,
                            BaseApplication.getAppContext().getString(R.string.vehicles_assets).toLowerCase(Locale.US)));
                }
            } else if (selectedVehicleCount == 1) {
                groupSelectedText.setText(String.format(selectedText, totalVehicleCount, selectedVehicleCount,
                        BaseApplication.getAppContext().getString(R.string.vehicle).toLowerCase(Locale.US)));
            } else {
                groupSelectedText.setText(String.format(selectedText, totalVehicleCount, selectedVehicleCount,
                        BaseApplication.getAppContext().getString(R.string.vehicles).toLowerCase(Locale.US)));
            }
        }
        // With a single record there is nothing to narrow down, so the link to the group filter is
        // hidden.
        if (totalVehicleCount == 1) {
            modifyGroupText.setVisibility(View.GONE);
        }

        // Does the same visibility switch as the end of loadFilters, for whatever place
        // loadFilters has just loaded.
        if (selectedPlace == null) {
            addressText.setText(null);
            clearAddressText.setVisibility(View.GONE);
            radiusContainer.setVisibility(View.GONE);
            showDistanceView.setVisibility(View.GONE);
        } else {
            addressText.setText(addressOf(selectedPlace));
            clearAddressText.setVisibility(View.VISIBLE);
            radiusContainer.setVisibility(View.VISIBLE);
            showDistanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the switch listener, so every toggle is stored immediately rather than on Apply.
     * Clearing the address removes this key again.
     */
    private static void setShowDistanceFromAddress(final CompoundButton view, final boolean showDistance) {
        AppPreferences.getInstance().putBoolean("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS", showDistance);
    }

    /**
     * Receives the group filter's result when it returns and writes it straight to preferences as
     * comma-joined strings. A null or empty list removes its key. With LM_SELECTED_VEHICLES
     * removed, initViews counts every record as selected.
     */
    private static void saveSelectedGroupsAndVehicles(final ArrayList<String> groupList, final ArrayList<String> vehicleList) {
        String groups;
        if (groupList != null && !groupList.isEmpty()) {
            groups = TextUtils.join(",", groupList);
            AppPreferences.getInstance().putString("LM_SELECTED_GROUPS", groups);
        } else {
            AppPreferences.getInstance().remove("LM_SELECTED_GROUPS");
        }
        if (vehicleList != null && !vehicleList.isEmpty()) {
            groups = TextUtils.join(",", vehicleList);
            AppPreferences.getInstance().putString("LM_SELECTED_VEHICLES", groups);
        } else {
            AppPreferences.getInstance().remove("LM_SELECTED_VEHICLES");
        }
    }

    /**
     * Runs from onCreateView and again from every onResume and from clearing the address. It must
     * therefore rebuild the widgets from preferences without losing pending choices held in
     * fields.
     */
    private void loadFilters() {

        // The address is Gson JSON of a LatLngPoint, written on Apply. It is read only while no
        // place is held, so a place that was picked but not yet applied survives a reload from
        // onResume.
        final String address = AppPreferences.getInstance().getString("LM_FILTER_ADDRESS", null);
        if (selectedPlace == null && !AppUtils.isBlankString(address)) {
            final Gson gson = new Gson();
            selectedPlace = gson.fromJson(address, LatLngPoint.class);
        }

        radiusFormat = BaseApplication.getAppContext().getString(R.string.lm_filter_address_radius);
        // A stored radius above 79 is clamped, and the clamped value is written back. 79 is the
        // kilometre bar maximum, and 79 km converts to floor(49.09) = 49, which is the miles bar
        // maximum.
        int radius = AppPreferences.getInstance().getInt("LM_FILTER_RADIUS", 0);
        if (radius > 79) {
            AppPreferences.getInstance().putInt("LM_FILTER_RADIUS", 79);
            radius = 79;
        }
        // The stored radius is in kilometres; convert it when miles are shown
        int progressLabel = radius;
        if ("MILES".equalsIgnoreCase(distanceUnit)) {
            // Example: a stored 17 km gives floor(10.56) = 10 on the bar and a label of
            // ceil(10.62) = 11. Apply turns bar 10 back into ceil(16.09) = 17 km, so the value
            // round-trips unchanged.
            radius = (int) Math.floor(radius * 0.62137119223733);
            progressLabel = (int) Math.ceil(radius + 0.62137119223733);
        } else {
            // For kilometres the bar value is the stored value itself. For example, a stored 16
            // shows as bar 16 with a label of 17.
            progressLabel = progressLabel + 1;
        }
        // A dragged value is already in bar units, so it replaces the converted stored value and
        // survives a reload from onResume.
        if (pendingRadius >= 0) {
            radius = pendingRadius;
            progressLabel = pendingRadius + 1;
        }
        radiusLabel.setText(String.format(radiusFormat, (progressLabel) + " " + distanceUnit.toLowerCase()));
        // This call fires onProgressChanged with fromUser false, so it does not set pendingRadius.
        // On a first load, no listener is attached yet.
        radiusSeek.setProgress(radius);
        radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only drags by the user count as pending. Programmatic setProgress calls here and
                // in the clear button leave pendingRadius alone.
                if (fromUser) {
                    pendingRadius = progress;
                    // Uses the same bar-plus-one label rule as the initial label above.
                    radiusLabel.setText(String.format(radiusFormat, (progress + 1) + " " + distanceUnit.toLowerCase()));
                }
            }
        });
        // On reloads, the listener from the previous call is still attached, so this writes back
        // the value just read. The new listener below replaces it.
        showDistanceSwitch.setChecked(AppPreferences.getInstance().getBoolean("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS", false));
        showDistanceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setShowDistanceFromAddress(buttonView, isChecked));

        // Address widgets follow selectedPlace: all three are hidden when it is null and shown
        // otherwise.
        if (selectedPlace == null) {
            addressText.setText(null);
            clearAddressText.setVisibility(View.GONE);
            radiusContainer.setVisibility(View.GONE);
            showDistanceView.setVisibility(View.GONE);
        } else {
            addressText.setText(addressOf(selectedPlace));
            clearAddressText.setVisibility(View.VISIBLE);
            radiusContainer.setVisibility(View.VISIBLE);
            showDistanceView.setVisibility(View.VISIBLE);
        }

        // A pending sort takes precedence. When it is null, the stored sort index is mapped
        // through SortOption.fromId, defaulting to LATEST_EVENT's index.
        int selectedSort = sortOption != null ? sortOptions.indexOf(sortOption) : -1;
        if (selectedSort == -1) {
            selectedSort = sortOptions.indexOf(SortOption.fromId(AppPreferences.getInstance()
                    .getInt("APP_LIVE_MAP_SORT_OPTION", SortOption.LATEST_EVENT.getSortIndex())));
        }
        // Passing false moves the spinner without an animation. The selection listener then
        // reports the position, which sets sortOption.
        sortSpinner.setSelection(selectedSort, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflates the layout and wires every widget the other methods rely on, before loadFilters
        // and initViews read from them.
        final View rootView = inflater.inflate(R.layout.fragment_live_maps_filter, container, false);

        rootView.findViewById(R.id.lm_filters_group_help)
                .setOnClickListener(this);
        rootView.findViewById(R.id.lm_filters_address_help)
                .setOnClickListener(this);
        rootView.findViewById(R.id.lm_filters_sort_help)
                .setOnClickListener(this);
        rootView.findViewById(R.id.lm_filter_btn_clear)
                .setOnClickListener(this);
        rootView.findViewById(R.id.lm_filter_btn_apply)
                .setOnClickListener(this);

        groupSelectedText = rootView.findViewById(R.id.lm_filters_group_selected_text);
        modifyGroupText = rootView.findViewById(R.id.lm_filters_modify_group);
        addressText = rootView.findViewById(R.id.lm_filter_address_text);
        radiusContainer = rootView.findViewById(R.id.lm_filter_radius_container);
        radiusLabel = rootView.findViewById(R.id.lm_filter_address_radius_label);
        radiusSeek = rootView.findViewById(R.id.lm_filter_address_radius_seek);
        showDistanceView = rootView.findViewById(R.id.lm_filter_address_show_distance_view);
        showDistanceSwitch = rootView.findViewById(R.id.lm_filter_address_show_distance_switch);
        clearAddressText = rootView.findViewById(R.id.lm_filters_address_filter_clear);

        sortSpinner = rootView.findViewById(R.id.settings_live_status_sorting_spinner);
        // ArrayAdapter shows each SortOption through its toString, in the order of sortOptions.
        final ArrayAdapter<SortOption> sortAdapter = new ArrayAdapter<>(rootView.getContext(), R.layout.settings_spinner_text, sortOptions);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The choice is kept only as pending state. It reaches APP_LIVE_MAP_SORT_OPTION
                // when Apply is pressed.
                sortOption = sortOptions.get(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        modifyGroupText.setOnClickListener(this);
        addressText.setOnClickListener(this);
        clearAddressText.setOnClickListener(this);

        // This must be set before loadFilters, which converts the radius and lower-cases the unit
        // for the label.
        distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
        if ("MILES".equalsIgnoreCase(distanceUnit)) {
            // The bar maximum is 49 for miles and 79 for kilometres. The label shows one more than
            // the bar, so the visible range is 1 to 50 miles or 1 to 80 km.
            radiusSeek.setMax(49);
        } else {
            radiusSeek.setMax(79);
        }

        // The assets package uses only asset nouns. Otherwise, ASSETS_VIEW selects the combined
        // vehicle-and-asset nouns.
        if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null))
                == AppVariant.EVVIVAN_ASSETS) {
            ((TextView) rootView.findViewById(R.id.settings_live_status_sort_desc)).setText(String.format(BaseApplication.getAppContext()
                    .getString(R.string.lm_filter_desc_sort), BaseApplication.getAppContext().getString(R.string.assets)));
            ((TextView) rootView.findViewById(R.id.settings_live_status_sort_label)).setText(String.format(
                    BaseApplication.getAppContext().getString(R.string.lm_filter_title_sort),
                    BaseApplication.getAppContext().getString(R.string.assets).toLowerCase(Locale.US)));
            ((TextView) rootView.findViewById(R.id.lm_filters_group_label)).setText(String.format(BaseApplication.getAppContext().
                            getString(R.string.lm_filter_title_group),
                    BaseApplication.getAppContext().getString(R.string.assets)));
            ((TextView) rootView.findViewById(R.id.lm_filters_modify_group)).setText(String.format(BaseApplication.getAppContext().getString(R
                            .string.lm_filter_group_modify_btn),
                    BaseApplication.getAppContext().getString(R.string.assets)));

            ((TextView) rootView.findViewById(R.id.lm_filter_address_desc)).setText(String.format(BaseApplication.getAppContext()
                            .getString(R.string.lm_filter_address_subtext),
                    BaseApplication.getAppContext().getString(R.string.assets).toLowerCase(Locale.US)));
            ((TextView) rootView.findViewById(R.id.lm_filter_address_show_distance_label)).setText(String.format(BaseApplication.getAppContext().
                            getString(R.string.lm_filter_address_show_distance_title),
                    BaseApplication.getAppContext().getString(R.string.asset).toLowerCase(Locale.US)));
            ((TextView) rootView.findViewById(R.id.lm_filter_address_show_distance_desc)).setText(String.format(BaseApplication.getAppContext().
                            getString(R.string.lm_filter_address_show_distance_subtext),
                    BaseApplication.getAppContext().getString(R.string.asset).toLowerCase(Locale.US)));
        } else {
            // Combined wording for screens that list both vehicles and assets.
            if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                ((TextView) rootView.findViewById(R.id.settings_live_status_sort_desc)).setText(String.format(BaseApplication.getAppContext()
                        .getString(R.string.lm_filter_desc_sort), BaseApplication.getAppContext().getString(R.string.vehicles_assets)));
                ((TextView) rootView.findViewById(R.id.settings_live_status_sort_label)).setText(String.format(
                        BaseApplication.getAppContext().getString(R.string.lm_filter_title_sort),
                        BaseApplication.getAppContext().getString(R.string.vehicles_assets_spaced).toLowerCase(Locale.US)));
                ((TextView) rootView.findViewById(R.id.lm_filters_group_label)).setText(String.format(BaseApplication.getAppContext().getString(R
                                .string.lm_filter_title_group),
                        BaseApplication.getAppContext().getString(R.string.vehicles_assets_spaced)));
                ((TextView) rootView.findViewById(R.id.lm_filters_modify_group)).setText(String.format(BaseApplication.getAppContext().getString(R
                                .string.lm_filter_group_modify_btn),
                        BaseApplication.getAppContext().getString(R.string.vehicles_assets_spaced)));
                ((TextView) rootView.findViewById(R.id.lm_filter_address_desc)).setText(String.format(BaseApplication.getAppContext()
                                .getString(R.string.lm_filter_address_subtext),
                        BaseApplication.getAppContext().getString(R.string.vehicles_assets).toLowerCase(Locale.US)));
                ((TextView) rootView.findViewById(R.id.lm_filter_address_show_distance_label)).setText(String.format(BaseApplication.getAppContext().
                                getString(R.string.lm_filter_address_show_distance_title),
                        BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase(Locale.US)));
                ((TextView) rootView.findViewById(R.id.lm_filter_address_show_distance_desc)).setText(String.format(BaseApplication.getAppContext().
                                getString(R.string.lm_filter_address_show_distance_subtext),
                        BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase(Locale.US)));
            } else {
                ((TextView) rootView.findViewById(R.id.settings_live_status_sort_desc)).setText(String.format(BaseApplication.getAppContext()
                        .getString(R.string.lm_filter_desc_sort), BaseApplication.getAppContext().getString(R.string.vehicles)));
                ((TextView) rootView.findViewById(R.id.settings_live_status_sort_label)).setText(String.format(
                        BaseApplication.getAppContext().getString(R.string.lm_filter_title_sort),
                        BaseApplication.getAppContext().getString(R.string.vehicles).toLowerCase(Locale.US)));
                ((TextView) rootView.findViewById(R.id.lm_filters_group_label)).setText(String.format(BaseApplication.getAppContext().
                                getString(R.string.lm_filter_title_group),
                        BaseApplication.getAppContext().getString(R.string.vehicles)));
                ((TextView) rootView.findViewById(R.id.lm_filters_modify_group)).setText(String.format(BaseApplication.getAppContext().getString(R
                                .string.lm_filter_group_modify_btn),
                        BaseApplication.getAppContext().getString(R.string.vehicles)));
                ((TextView) rootView.findViewById(R.id.lm_filter_address_desc)).setText(String.format(BaseApplication.getAppContext().
                                getString(R.string.lm_filter_address_subtext),
                        BaseApplication.getAppContext().getString(R.string.vehicles).toLowerCase(Locale.US)));
                ((TextView) rootView.findViewById(R.id.lm_filter_address_show_distance_label)).setText(String.format(BaseApplication.getAppContext().
                                getString(R.string.lm_filter_address_show_distance_title),
                        BaseApplication.getAppContext().getString(R.string.vehicle).toLowerCase(Locale.US)));
                ((TextView) rootView.findViewById(R.id.lm_filter_address_show_distance_desc)).setText(String.format(BaseApplication.getAppContext().
                                getString(R.string.lm_filter_address_show_distance_subtext),
                        BaseApplication.getAppContext().getString(R.string.vehicle).toLowerCase(Locale.US)));
            }
        }

        // loadFilters comes first so a place stored in LM_FILTER_ADDRESS is already in
        // selectedPlace when initViews decides whether to show the address widgets.
        loadFilters();
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        // Only loadFilters runs again here. The group count text is set by initViews, which is
        // called only from onCreateView.
        super.onResume();
        loadFilters();
    }

    @Override
    protected String getScreenTitle() {
        // Title text for the screen, read from resources.
        return BaseApplication.getAppContext().getString(R.string.lm_filter_title);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getPageName() {
        // Page name reported for this screen.
        return "LiveStatus";
    }

    @Override
    public void onClick(final View view) {

        // The title is formatted with the plural noun. The message receives the singular noun
        // twice, for a format that takes two arguments.
        if (view.getId() == R.id.lm_filters_group_help) {
            final String titleHeplGroup = BaseApplication.getAppContext().getString(R.string.lm_filter_title_group);
            final String msgHeplGroup = BaseApplication.getAppContext().getString(R.string.lm_filter_group_help);
            if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null))
                    == AppVariant.EVVIVAN_ASSETS) {
                final String assetTitleHelpGroup = String.format(titleHeplGroup, BaseApplication.getAppContext()
                        .getString(R.string.assets));
                final String assetMsgHelpGroup = String.format(msgHeplGroup, BaseApplication.getAppContext().getString(R.string.asset).toLowerCase(),
                        BaseApplication.getAppContext().getString(R.string.asset).toLowerCase());
                AppNavigator.getNavigator().showInfoDialog(assetTitleHelpGroup, assetMsgHelpGroup);
            } else {
                if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                    final String titleHelpGroup = String.format(titleHeplGroup, BaseApplication.getAppContext()
                            .getString(R.string.vehicles_assets_spaced));
                    final String msgGroup = String.format(msgHeplGroup,
                            BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase(),
                            BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase());
                    AppNavigator.getNavigator().showInfoDialog(titleHelpGroup, msgGroup);

                } else {
                    final String titleHelpGroup = String.format(titleHeplGroup, BaseApplication.getAppContext().getString(R.string.vehicles));
                    final String msgGroup =
                            String.format(msgHeplGroup, BaseApplication.getAppContext().getString(R.string.vehicle).toLowerCase(),
                                    BaseApplication.getAppContext().getString(R.string.vehicle).toLowerCase());
                    AppNavigator.getNavigator().showInfoDialog(titleHelpGroup, msgGroup);
                }
            }
        } else if (view.getId() == R.id.lm_filters_address_help) {
            // The address help uses a fixed title, and only the message is formatted with the noun
            // for the current package.
            final String msg = BaseApplication.getAppContext().getString(R.string.lm_filter_address_help);
            if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null))
                    == AppVariant.EVVIVAN_ASSETS) {
                final String msgGroup = String.format(msg, BaseApplication.getAppContext().getString(R.string.assets).toLowerCase());
                AppNavigator.getNavigator().showInfoDialog(BaseApplication.getAppContext().getString(R.string.lm_filter_title_address), msgGroup);
            } else {
                if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                    final String msgGroup = String.format(msg, BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase());
                    AppNavigator.getNavigator().showInfoDialog(BaseApplication.getAppContext().getString(R.string.lm_filter_title_address), msgGroup);
                } else {
                    final String msgGroup = String.format(msg, BaseApplication.getAppContext().getString(R.string.vehicles).toLowerCase());
                    AppNavigator.getNavigator().showInfoDialog(BaseApplication.getAppContext().getString(R.string.lm_filter_title_address), msgGroup);
                }
            }
        } else if (view.getId() == R.id.lm_filters_modify_group) {
            // Opens the group filter preloaded with the stored selections. Its result is saved
            // through saveSelectedGroupsAndVehicles as soon as it reports, independent of Apply.
            final GroupFilterFragment groupFilter = new GroupFilterFragment();
            final Bundle args = new Bundle();

            // Reverses the comma join from saveSelectedGroupsAndVehicles. A blank or missing value
            // adds no list argument.
            if (!AppUtils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", null))) {
                final String groupString = AppPreferences.getInstance().getString("LM_SELECTED_GROUPS", null);
                final ArrayList<String> selectedGroups = new ArrayList<>(Arrays.asList(groupString.split(",")));
                args.putStringArrayList("SELECTED_GROUP_LIST", selectedGroups);
            }

            if (!AppUtils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null))) {
                final String vehicleString = AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null);
                final ArrayList<String> selectedVehicles = new ArrayList<>(Arrays.asList(vehicleString.split(",")));
                args.putStringArrayList("SELECTED_VEHICLE_LIST", selectedVehicles);
            }

            groupFilter.setArguments(args);
            groupFilter.setSelectionListener((groupList, vehicleList) -> saveSelectedGroupsAndVehicles(groupList, vehicleList));
            AppNavigator.getNavigator().navigateTo(groupFilter);
        } else if (view.getId() == R.id.lm_filter_address_text) {
            try {
                // Passes the current place, which may be null, under the same extra key the
                // launcher callback reads back. A failure to launch is logged and the screen stays
                // as it was.
                final Intent intent = new Intent(getContext(), PlacePickerActivity.class);
                intent.putExtra("com.evvivan.placepicker.place", selectedPlace);
                placePickerLauncher.launch(intent);
            } catch (final Exception e) {
                FileLogger.error(TAG, "Error while launching place picker", e);
            }
        } else if (view.getId() == R.id.lm_filters_address_filter_clear) {
            // Clearing the address removes the stored address, radius and show-distance values
            // right away, not on Apply.
            selectedPlace = null;
            AppPreferences.getInstance().remove("LM_FILTER_ADDRESS");
            AppPreferences.getInstance().remove("LM_FILTER_RADIUS");
            AppPreferences.getInstance().remove("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS");
            final SortOption prefSort = SortOption.fromId(AppPreferences.getInstance()
                    .getInt("APP_LIVE_MAP_SORT_OPTION", SortOption.LATEST_EVENT.getSortIndex()));
            // If either the stored or the pending sort is by distance, the pending sort falls back
            // to LATEST_EVENT. The stored sort is only rewritten when Apply is pressed.
            if (prefSort == SortOption.DISTANCE_DESC || prefSort == SortOption.DISTANCE_ASC || sortOption == SortOption.DISTANCE_DESC
                    || sortOption == SortOption.DISTANCE_ASC) {
                sortOption = SortOption.LATEST_EVENT;
            }
            // The drag is discarded so that loadFilters reads the removed radius as 0. loadFilters
            // then hides the address widgets and moves the spinner.
            pendingRadius = -1;
            loadFilters();
        } else if (view.getId() == R.id.lm_filter_btn_clear) {
            // Resets all filters in preferences, including the group selections and a stored sort
            // of LATEST_EVENT, then refreshes without waiting for Apply.
            selectedPlace = null;
            pendingRadius = -1;
            radiusSeek.setProgress(0);
            AppPreferences.getInstance().remove("LM_FILTER_ADDRESS");
            AppPreferences.getInstance().remove("LM_FILTER_RADIUS");
            AppPreferences.getInstance().remove("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS");
            AppPreferences.getInstance().remove("LM_SELECTED_GROUPS");
            AppPreferences.getInstance().remove("LM_SELECTED_VEHICLES");
            AppPreferences.getInstance().putInt("APP_LIVE_MAP_SORT_OPTION", SortOption.LATEST_EVENT.getSortIndex());
            AppNavigator.getNavigator().refresh();
        } else if (view.getId() == R.id.lm_filter_btn_apply) {
            // A null pending sort leaves the stored sort as it was.
            if (sortOption != null) {
                AppPreferences.getInstance().putInt("APP_LIVE_MAP_SORT_OPTION", sortOption.getSortIndex());
            }
            if (selectedPlace != null) {
                final Gson gson = new Gson();
                AppPreferences.getInstance().putString("LM_FILTER_ADDRESS", gson.toJson(selectedPlace));
            } else {
                AppPreferences.getInstance().remove("LM_FILTER_ADDRESS");
            }
            // The radius is stored in kilometres even when no place is set. For example, miles bar
            // 10 stores ceil(16.09) = 17. The show-distance value and the group selections were
            // already stored when they changed.
            if ("MILES".equalsIgnoreCase(distanceUnit)) {
                AppPreferences.getInstance()
                        .putInt("LM_FILTER_RADIUS", (int) Math.ceil(radiusSeek.getProgress() * 1.609344));
            } else {
                AppPreferences.getInstance().putInt("LM_FILTER_RADIUS", radiusSeek.getProgress());
            }
            AppNavigator.getNavigator().refresh();
        } else if (view.getId() == R.id.lm_filters_sort_help) {
            // The sort help has a fixed title, and its message is formatted with the plural noun
            // for the current package.
            final String msg = BaseApplication.getAppContext().getString(R.string.lm_filter_sort_help_msg);
            final String title = BaseApplication.getAppContext().getString(R.string.lm_filter_sort_help_title);
            if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null))
                    == AppVariant.EVVIVAN_ASSETS) {
                final String msgVehicles = String.format(msg, BaseApplication.getAppContext().getString(R.string.assets).toLowerCase(Locale.US));
                AppNavigator.getNavigator().showInfoDialog(title, msgVehicles);
            } else {
                if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                    final String msgVehicles = String.format(msg, BaseApplication.getAppContext().getString(R.string.vehicle_asset).toLowerCase(Locale.US));
                    AppNavigator.getNavigator().showInfoDialog(title, msgVehicles);
                } else {
                    final String msgVehicles = String.format(msg, BaseApplication.getAppContext().getString(R.string.vehicles).toLowerCase(Locale.US));
                    AppNavigator.getNavigator().showInfoDialog(title, msgVehicles);
                }
            }
        }
    }


}
