/*
 * Holds a new VehicleRecord seeded with the default cost per distance, collects and validates its
 * name, then passes the record and the additional-info setting as arguments to a new
 * CreateVehicleFragment. Between onResume and onPause it is registered with CommunicationService.
 * Each onClass callback rereads the VEHICLES_VIEW and VEHICLES_CREATE settings and, if either is
 * off, shows an error whose OK may send the user home. onReturnedToForeground leaves at once when
 * nothing has been entered, and otherwise asks before discarding. dismissAllowed is what
 * isFullScreen returns, and it is cleared before each of these exits.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.vehicles.VehicleListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateVehicleEntryFragment extends FleetBaseFragment implements ClassCallback {

    private EditText vehicleNameInput;
    private VehicleRecord vehicle;
    private AppDialog errorDialog;

    /**
     * Starts true and is only set false just before leaving the screen or showing the
     * feature-disabled error.
     */
    private boolean dismissAllowed = true;
    /**
     * Read once in onCreate and forwarded unchanged to the next screen.
     */
    private boolean additionalInfoFlag;

    @Override
    public String getScreenName() {
        return "CreateVehicleEntryFragment";
    }

    @Override
    public String getParentScreenName() {
        return "Admin";
    }

    @Override
    public void initViews() { }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.vehicles);
    }

    /**
     * Fires only while this listener is registered. The argument is ignored, and both feature
     * settings are read fresh on each call.
     */
    @Override
    public void onClass(Class featureClass) {
        if (!AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false) || !AppSettings.getInstance().getBoolean("VEHICLES_CREATE", false)) {
            dismissAllowed = false;
            AppNavigator.getInstance().showError(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Without view access the app goes home, unless admin features exist and
                    // AdminHomeFragment is already open, in which case only the dialog is
                    // dismissed.
                    if (!AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
                        if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().isScreenOpen(AdminHomeFragment.class.getName())) {
                            AppNavigator.getInstance().goHome();
                        }
                    }
                    else if (!AppSettings.getInstance().getBoolean("VEHICLES_CREATE", false)) {
                        // View is still allowed but create is not: stay put if the vehicle list is
                        // open, otherwise apply the same admin-home check before going home.
                        if (!AppNavigator.getInstance().isScreenOpen(VehicleListFragment.class.getName())) {
                            if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().isScreenOpen(AdminHomeFragment.class.getName())) {
                                AppNavigator.getInstance().goHome();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vehicle = new VehicleRecord();
        // The 0.71 fallback is used when the setting is absent. onReturnedToForeground reads the
        // same key and default to detect an untouched value, so the two reads must stay identical.
        vehicle.costPerMile = AppSettings.getInstance().getDouble("default.cost.per.distance", 0.71);
        additionalInfoFlag = AppSettings.getInstance().getBoolean("show.additional.trackee.columns", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_vehicle_entry, container, false);

        vehicleNameInput = (EditText) view.findViewById(R.id.create_vehicle_name);
        // The field is filled from the record rather than left empty because the record outlives
        // the view, so a rebuilt view shows the name stored on the last click.
        vehicleNameInput.setText(vehicle.getTrackeeName());
        // Caps typed or pasted names at 35 characters.
        vehicleNameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(35) });

        view.findViewById(R.id.create_vehicle_action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means leading and trailing spaces never reach validation, so the
                // pattern below only rejects inner whitespace.
                vehicle.setTrackeeName(vehicleNameInput.getText().toString().trim());

                ArrayList<String> errorMessages = new ArrayList<>();
                if (AppUtils.isBlankString(vehicle.getTrackeeName())) {
                    errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_name));
                } else {
                    // words separated by single spaces, no spaces at either end
                    Pattern pattern = Pattern.compile("^\\S+( \\S+)*$");
                    // Example: "Bus 12" matches. "Bus  12" with two spaces, or a tab between the
                    // words, fails and adds the spacing error. A blank name skips this check and
                    // gets only the mandatory error.
                    Matcher matcher = pattern.matcher(vehicle.getTrackeeName());
                    if (!matcher.matches()) {
                        errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_name_space));
                    }
                }

                if (!errorMessages.isEmpty()) {
                    // The dialog is kept so onDestroyView can close it. No navigation happens
                    // while any error exists.
                    errorDialog = AdminViewUtils.buildErrorDialog(v.getContext(), errorMessages);
                    return;
                }

                Bundle args = new Bundle();
                args.putSerializable("com.evvivan.smartfleet.CreateVehicleFragment.EXTRA_VEHICLE", vehicle);
                args.putBoolean("com.evvivan.smartfleet.CreateVehicleFragment.ADDITIONAL_INFO_FLAG", additionalInfoFlag);
                CreateVehicleFragment fragment = new CreateVehicleFragment();
                fragment.setArguments(args);
                AppNavigator.getInstance().navigateTo(fragment);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closing here keeps the dialog from outliving the view it was shown over.
        if (errorDialog != null) {
            errorDialog.close();
            errorDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with addListener in onResume, so onClass only runs while the screen is resumed.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus and the soft keyboard are requested again on every resume.
        vehicleNameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(vehicleNameInput, InputMethodManager.SHOW_IMPLICIT);

        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public boolean isFullScreen() {
        return dismissAllowed;
    }

    @Override
    public void onReturnedToForeground() {
        // Every field must still be blank or null, and costPerMile must exactly equal the current
        // default. Example: default 0.71 untouched and nothing typed means it leaves without a
        // prompt. If the default setting changed after onCreate, the record counts as edited.
        if (AppUtils.isBlankString(vehicleNameInput.getText().toString()) && AppUtils.isBlankString(vehicle.getTrackeeName()) &&
                AppUtils.isBlankString(vehicle.getGroupId()) && AppUtils.isBlankString(vehicle.getGroupName()) &&
                AppUtils.isBlankString(vehicle.getDeviceId()) && AppUtils.isBlankString(vehicle.getMake()) &&
                AppUtils.isBlankString(vehicle.getModel()) && AppUtils.isBlankString(vehicle.getYear()) &&
                AppUtils.isBlankString(vehicle.getLicensePlateNo()) && AppUtils.isBlankString(vehicle.vin) &&
                AppUtils.isBlankString(vehicle.driverId) && AppUtils.isBlankString(vehicle.driverName) &&
                AppUtils.isBlankString(vehicle.vehicleTags) && (vehicle.vehicleTypeId == null) && (vehicle.fuelTypeId == null) &&
                (vehicle.getInitialEngineRuntime() == 0) && (vehicle.fuelTankCapacity == null) && (vehicle.odometerVehicleSupported == null) &&
                (vehicle.odometerDeviceCurrent == null) &&
                (vehicle.costPerMile == AppSettings.getInstance().getDouble("default.cost.per.distance", 0.71))) {
            // Cleared before goBack so isFullScreen reports false while the screen exits.
            dismissAllowed = false;
            AppNavigator.getInstance().goBack();
        } else {
            // OK clears the flag and goes back. Cancel has no listener, so the dialog just closes
            // and the entries stay.
            AppNavigator.getInstance().showConfirm(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAllowed = false;
                    dialog.dismiss();

                    AppNavigator.getInstance().goBack();
                }
            }, R.string.cancel, null);
        }
    }
}
