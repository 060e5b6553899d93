/*
 * Shows and edits one vehicle's basic identity (VIN, make, model, year, license plate and type) as
 * a tab of the vehicle edit pager. State lives in a VehicleEditViewModel taken from the parent
 * fragment. Its field map collects edited values by key, and its editing flag decides, through
 * initViews, whether fields are enabled with pickers or disabled as read-only text. Make, model
 * and year come from a chain of bottom-sheet pickers: changing an earlier choice clears the later
 * ones and opens the next picker. validateInputs copies the typed VIN and plate into the map and
 * returns error strings for the caller to show.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import scanner.VinScanContract;
import scanner.ScanOptions;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.VehicleType;

import vehicle.select.MakeSource;
import vehicle.select.ModelSource;
import vehicle.select.YearSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Info tab of the vehicle edit pager. When the shared view model reports isEditing() as true, the
 * fields are editable and picker-driven. Otherwise they are disabled and show the stored vehicle,
 * with "N/A" in place of blank values.
 */
public class EditVehicleInfoFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Obtained from the parent fragment in onCreate. The editing flag, the field map and the
     * stored vehicle all come from this one instance.
     */
    private VehicleEditViewModel viewModel;
    /**
     * Read once from the view model in onCreate. The read-only display, the editing observer and
     * the vehicle-type preselection read this reference, while the editing branch of initViews and
     * validateInputs call viewModel.getVehicle() directly.
     */
    private VehicleRecord vehicle;

    private TextView vinLabel;
    private EditText vinField;
    private ImageView vinScanButton;
    private TextView makeLabel;
    private TextView makeField;
    private TextView modelLabel;
    private TextView modelField;
    private TextView yearLabel;
    private TextView yearField;
    private TextView licenseLabel;
    private EditText licenseField;
    private TextView vehicleTypeLabel;
    private TextView vehicleTypeField;

    /**
     * Holds the most recently shown picker. The make, model and year show methods dismiss it
     * before replacing it. onPause and the read-only branch of initViews dismiss it and set it to
     * null.
     */
    private BottomSheetPicker pickerDialog;

    // View padding to be set from code
    private int paddingPx;

    /**
     * Picker data sources are created on first use and then reused. Each show method sets their
     * current make, model and year before opening, so a reused source matches the field contents.
     */
    private MakeSource makeOptions;
    private ModelSource modelOptions;
    private YearSource yearOptions;

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. Results are ignored unless the screen is in the
     * editable (isEditing) state.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new VinScanContract(),
            new ActivityResultCallback<VinScanContract.ScanResult2>() {
                @Override
                public void onActivityResult(final VinScanContract.ScanResult2 result) {

                    // Scan was cancelled by the user
                    if (result.status == VinScanContract.ScanStatus.USER_CANCELLED) {
                        return;
                    }
                    // A scan result that arrives while the screen is read-only is dropped. A VIN
                    // is accepted only if it has 17 to 20 characters, all ASCII letters or digits,
                    // and it then replaces the VIN field text. For example, a 17-character value
                    // containing a dash gets the invalid-VIN alert, and so does a 16-character
                    // one.
                    if (viewModel.isEditing()) {
                        if (result.vin.length() >= 17 && result.vin.length() <= 20) {
                            // check for alphanumeric string
                            if (!result.vin.matches("^[a-zA-Z0-9]*$")) {
                                // The alert is posted on the scan button with a 100 ms delay, so
                                // it runs after this result callback has returned rather than
                                // inside it.
                                vinScanButton.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_invalid_vin);
                                    }
                                }, 100);

                                return;
                            }

                            vinField.setText(result.vin);
                        } else {
                            vinScanButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_invalid_vin);
                                }
                            }, 100);
                        }
                    }
                }
            });


    /**
     * Opens the make picker with the current field text preselected, or with nothing if the field
     * is blank. A choice is stored in the map under "make". A make that differs from the one shown
     * also blanks model and year in both the map and the fields, then chains straight into the
     * model picker, which keeps the three values consistent.
     */
    private void showMakePicker() {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }

        // Blank text becomes null, so the picker and the data source receive no selection instead
        // of an empty or whitespace string.
        String make = AppUtils.isBlankString(makeField.getText().toString()) ? null : makeField.getText().toString();

        if (makeOptions == null) {
            makeOptions = new MakeSource(make);
        }

        makeOptions.setMake(make);

        pickerDialog = BottomSheetPicker.newBuilder(makeField.getContext())
                .setTitle(R.string.edit_vehicle_make)
                .setSelectedItem(make) // Initially selected value
                .setDataSource(makeOptions)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List selected) {
                        if (selected == null || selected.isEmpty()) {
                            return;
                        }

                        String newValue = (String) selected.get(0);
                        String oldValue = makeField.getText().toString();

                        viewModel.getFieldValues().put("make", newValue);
                        makeField.setText(newValue);

                        // Clear model and year if make changes
                        if (!newValue.equals(oldValue)) {
                            viewModel.getFieldValues().put("model", "");
                            viewModel.getFieldValues().put("year", "");
                            modelField.setText(null);
                            yearField.setText(null);

                            showModelPicker();
                        }
                    }
                })
                .show();
    }

    /**
     * Refuses to open until a make is in the field and shows the make-model-year sequence alert
     * instead. Picking a model different from the one shown blanks the year and chains into the
     * year picker. Picking the same model keeps the year.
     */
    private void showModelPicker() {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }

        String make = makeField.getText().toString();

        // Make must be selected first
        if (AppUtils.isBlankString(make)) {
            AppNavigator.getInstance().showAlert(R.string.vehicle_create_mmy_sequence_err_title,
                    R.string.vehicle_create_mmy_sequence_err_msg);
            return;
        }

        // As with make, blank text becomes null so the picker starts with no selection.
        String model = AppUtils.isBlankString(modelField.getText().toString()) ? null : modelField.getText().toString();

        if (modelOptions == null) {
            modelOptions = new ModelSource(make, model);
        }

        modelOptions.setMake(make);
        modelOptions.setModel(model);

        pickerDialog = BottomSheetPicker.newBuilder(modelField.getContext())
                .setTitle(R.string.edit_vehicle_model)
                .setSelectedItem(model) // Initially selected value
                .setDataSource(modelOptions)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List selected) {
                        if (selected == null || selected.isEmpty()) {
                            return;
                        }

                        String newValue = (String) selected.get(0);
                        String oldValue = modelField.getText().toString();

                        viewModel.getFieldValues().put("model", newValue);
                        modelField.setText(newValue);

                        // Clear year if model changes
                        if (!newValue.equals(oldValue)) {
                            viewModel.getFieldValues().put("year", "");
                            yearField.setText(null);

                            showYearPicker();
                        }
                    }
                })
                .show();
    }

    /**
     * Needs both make and model in their fields. This picker ends the chain, so a selection only
     * stores "year" in the map and in the field.
     */
    private void showYearPicker() {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }

        String make = makeField.getText().toString();
        String model = modelField.getText().toString();

        // Make and model must be selected first
        if (AppUtils.isBlankString(make) || AppUtils.isBlankString(model)) {
            AppNavigator.getInstance().showAlert(R.string.vehicle_create_mmy_sequence_err_title,
                    R.string.vehicle_create_mmy_sequence_err_msg);
            return;
        }

        String year = AppUtils.isBlankString(yearField.getText().toString()) ? null : yearField.getText().toString();

        if (yearOptions == null) {
            yearOptions = new YearSource(make, model, year);
        }

        yearOptions.setMakeAndModel(make, model);
        yearOptions.setYear(year);

        pickerDialog = BottomSheetPicker.newBuilder(yearField.getContext())
                .setTitle(R.string.edit_vehicle_year)
                .setSelectedItem(year) // Initially selected value
                .setDataSource(yearOptions)
                .setGravity(Gravity.CENTER)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List selected) {
                        if (selected == null || selected.isEmpty()) {
                            return;
                        }

                        String newValue = (String) selected.get(0);

                        viewModel.getFieldValues().put("year", newValue);
                        yearField.setText(newValue);
                    }
                })
                .show();
    }

    /**
     * Runs from onResume and after every change of the editing state. It must be able to switch
     * the screen in either direction.
     */
    @Override
    public void initViews() {
        // Editing branch: enables every label and field, swaps in the mandatory variants of the
        // make, model, year and type labels, and shows the scan button. VIN and license text are
        // not set here, so text the user typed survives a pass through onResume. The editing
        // observer fills those two fields when editing begins.
        if (viewModel.isEditing()) {
            vinLabel.setEnabled(true);
            vinField.setEnabled(true);
            makeLabel.setEnabled(true);
            makeField.setEnabled(true);
            modelLabel.setEnabled(true);
            modelField.setEnabled(true);
            yearLabel.setEnabled(true);
            yearField.setEnabled(true);
            licenseLabel.setEnabled(true);
            licenseField.setEnabled(true);
            vehicleTypeLabel.setEnabled(true);
            vehicleTypeField.setEnabled(true);

            makeLabel.setText(R.string.edit_vehicle_make_mandatory);
            modelLabel.setText(R.string.edit_vehicle_model_mandatory);
            yearLabel.setText(R.string.edit_vehicle_year_mandatory);
            vehicleTypeLabel.setText(R.string.edit_vehicle_type_mandatory);


            // Once a make has been put in the field map, the map is the source for the make, and
            // for model and year where it holds them. Otherwise the stored vehicle is used.
            if (viewModel.getFieldValues().get("make") != null) {
                makeField.setText((String) viewModel.getFieldValues().get("make"));
                // When the map holds a make but has no "model" key, the model comes from the
                // stored vehicle. The empty string that the make picker stores on a change counts
                // as present, so the field stays blank. Year follows the same rule.
                modelField.setText(viewModel.getFieldValues().containsKey("model")
                        ? (String) viewModel.getFieldValues().get("model") : viewModel.getVehicle().getModel());
                yearField.setText(viewModel.getFieldValues().containsKey("year")
                        ? (String) viewModel.getFieldValues().get("year") : viewModel.getVehicle().getYear());
            } else {
                makeField.setText(viewModel.getVehicle().getMake());
                modelField.setText(viewModel.getVehicle().getModel());
                yearField.setText(viewModel.getVehicle().getYear());
            }

            // Fields get paddingPx on every side only while editing. The read-only branch resets
            // padding to zero.
            vinScanButton.setVisibility(View.VISIBLE);
            vinField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            makeField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            modelField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            yearField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            licenseField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            vehicleTypeField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        } else {
            // Leaving edit mode closes any open picker, so no picker stays over the read-only
            // view.
            if (pickerDialog != null) {
                pickerDialog.dismiss();
                pickerDialog = null;
            }

            makeLabel.setText(R.string.edit_vehicle_make);
            modelLabel.setText(R.string.edit_vehicle_model);
            yearLabel.setText(R.string.edit_vehicle_year);
            vehicleTypeLabel.setText(R.string.edit_vehicle_type);
            // Read-only text comes from the stored vehicle, not the field map, and blank values
            // show as "N/A". Make, model and year are trimmed, while VIN and plate are shown as
            // stored.
            vinField.setText(AppUtils.isBlankString(vehicle.vin) ? "N/A" : vehicle.vin);
            makeField.setText(AppUtils.isBlankString(vehicle.getMake()) ? "N/A" : vehicle.getMake().trim());
            modelField.setText(AppUtils.isBlankString(vehicle.getModel()) ? "N/A" : vehicle.getModel().trim());
            yearField.setText(AppUtils.isBlankString(vehicle.getYear()) ? "N/A" : vehicle.getYear().trim());
            licenseField.setText(AppUtils.isBlankString(vehicle.getLicensePlateNo()) ? "N/A" : vehicle.getLicensePlateNo());
            // A missing type id leaves the field empty rather than showing "N/A".
            if (vehicle.vehicleTypeId != null) {
                VehicleType vehicleType = VehicleType.fromTypeId(vehicle.vehicleTypeId);
                vehicleTypeField.setText(vehicleType.getDisplayName());
            } else {
                vehicleTypeField.setText(null);
            }
            vinScanButton.setVisibility(View.GONE);
            vinLabel.setEnabled(false);
            vinField.setEnabled(false);
            makeLabel.setEnabled(false);
            makeField.setEnabled(false);
            modelLabel.setEnabled(false);
            modelField.setEnabled(false);
            yearLabel.setEnabled(false);
            yearField.setEnabled(false);
            licenseLabel.setEnabled(false);
            licenseField.setEnabled(false);
            vehicleTypeLabel.setEnabled(false);
            vehicleTypeField.setEnabled(false);
            // Remove padding
            vinField.setPadding(0, 0, 0, 0);
            makeField.setPadding(0, 0, 0, 0);
            modelField.setPadding(0, 0, 0, 0);
            yearField.setPadding(0, 0, 0, 0);
            licenseField.setPadding(0, 0, 0, 0);
            vehicleTypeField.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public String getScreenName() {
        return "EditVehicleInfoFragment";
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    /**
     * Returns localized error strings, and an empty list when every check passes. As a side effect
     * it writes the current VIN and plate text into the map, with "" for blank. Make, model and
     * year are checked in the map when it holds the key, otherwise in the stored vehicle. So a
     * make that was re-picked, leaving model "" in the map, fails on model even if the vehicle had
     * one.
     */
    ArrayList validateInputs() {
        ArrayList errorMessages = new ArrayList();

        // vin
        String vin = vinField.getText().toString();
        // The VIN is optional, but a non-blank one must be 17 to 20 characters. For example, 16
        // characters adds an error and 20 passes. Only length is checked on this path.
        if (!AppUtils.isBlankString(vin) && (vin.length() < 17 || vin.length() > 20)) {
            errorMessages.add(BaseApplication.getAppContext().getString(R.string.obd_installation_invalid_vin));
        }
        if (AppUtils.isBlankString(vin)) {
            viewModel.getFieldValues().put("vin", "");
        } else {
            viewModel.getFieldValues().put("vin", vin);
        }

        // make
        if (viewModel.getFieldValues().containsKey("make")) {
            if (AppUtils.isBlankString((String) viewModel.getFieldValues().get("make"))) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_make));
            }
        } else {
            if (AppUtils.isBlankString(viewModel.getVehicle().getMake())) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_make));
            }
        }

        // model
        if (viewModel.getFieldValues().containsKey("model")) {
            if (AppUtils.isBlankString((String) viewModel.getFieldValues().get("model"))) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_model));
            }
        } else {
            if (AppUtils.isBlankString(viewModel.getVehicle().getModel())) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_model));
            }
        }

        // year
        if (viewModel.getFieldValues().containsKey("year")) {
            if (AppUtils.isBlankString((String) viewModel.getFieldValues().get("year"))) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_year));
            }
        } else {
            if (AppUtils.isBlankString(viewModel.getVehicle().getYear())) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_year));
            }
        }

        // license plate
        String plateNo = licenseField.getText().toString().trim();
        // The plate is trimmed before checking and must then be 3 to 30 characters when present.
        // For example, "  AB " trims to 2 characters and adds an error.
        if (!AppUtils.isBlankString(plateNo) && (plateNo.length() < 3 || plateNo.length() > 30)) {
            errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_error_license_plate_no));
        }
        if (AppUtils.isBlankString(plateNo)) {
            viewModel.getFieldValues().put("licensePlateno", "");
        } else {
            viewModel.getFieldValues().put("licensePlateno", plateNo);
        }

        // vehicle type
        if (!viewModel.getFieldValues().containsKey("vehicleTypeId")) {
            // Any value under "vehicleTypeId" in the map counts as chosen, without its value being
            // looked at. Only when the key is absent does the stored vehicle's id decide.
            if (viewModel.getVehicle().vehicleTypeId == null) {
                errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_type));
            }
        }

        return errorMessages;
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden first so it does not cover the picker or scanner that the clicked
        // view opens.
        AppNavigator.getInstance().hideKeyboard();
        if (view.getId() == R.id.edit_vehicle_info_make) {
            showMakePicker();
        } else if (view.getId() == R.id.edit_vehicle_info_model) {
            showModelPicker();
        } else if (view.getId() == R.id.edit_vehicle_info_year) {
            showYearPicker();
        } else if (view.getId() == R.id.edit_vehicle_info_vehicle_type) {
            // Arrays.asList gives a fixed-size list backed by the fresh array from values(), which
            // Collections.sort may reorder in place. Types are listed alphabetically by display
            // name.
            List<VehicleType> vehicleTypes = Arrays.asList(VehicleType.values());

            Collections.sort(vehicleTypes, new Comparator<VehicleType>() {
                @Override
                public int compare(final VehicleType o1, final VehicleType o2) {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });

            // The preselected type is the map's value when it is an Integer, otherwise the stored
            // vehicle's id, otherwise none.
            Object vtValue = viewModel.getFieldValues().get("vehicleTypeId");

            VehicleType current = null;
            if (vtValue instanceof Integer) {
                current = VehicleType.fromTypeId((int) vtValue);
            } else if (vehicle.vehicleTypeId != null) {
                current = VehicleType.fromTypeId(vehicle.vehicleTypeId);
            }

            pickerDialog = BottomSheetPicker.newBuilder(view.getContext())
                    .setTitle(R.string.edit_vehicle_type)
                    .setItems(vehicleTypes)
                    .setSelectedItem(current) // Initially selected value
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selected) {
                            if (selected == null || selected.isEmpty()) {
                                return;
                            }

                            VehicleType newValue = (VehicleType) selected.get(0);
                            // The map receives the type constant, the Integer form that the
                            // preselection above reads back on the next open.
                            viewModel.getFieldValues().put("vehicleTypeId", newValue.getTypeConstant());
                            vehicleTypeField.setText(newValue.getDisplayName());
                        }
                    })
                    .show();
        } else if (view.getId() == R.id.edit_vehicle_info_vin_scan) {
            // Configure scan options
            ScanOptions options = new ScanOptions();
            // The scanner runs with locked orientation, no beep, and a help page built from the
            // hint text and help layout. Its result arrives in the scanLauncher callback above.
            options.setOrientationLocked(true);
            options.setBeepEnabled(false);
            options.setHelpTitle(BaseApplication.getAppContext().getString(R.string.ars_scan_help_title));
            options.setHelpContent(R.drawable.ic_info, BaseApplication.getAppContext()
                            .getString(R.string.vehicle_list_scanner_hint),
                    R.layout.ars_vehicle_info_scan_help);

            scanLauncher.launch(options);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without a parent fragment, no view model is obtained and no observer is registered. The
        // view model is scoped to the parent, so this tab shares the parent's instance.
        if (getParentFragment() == null) {
            return;
        }

        viewModel = new ViewModelProvider(getParentFragment())
                .get(VehicleEditViewModel.class);

        vehicle = viewModel.getVehicle();

        // Every change of the editing flag refreshes the screen through updateFields and then
        // initViews.
        viewModel.observeEditing(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean editing) {
                updateFields(editing);
            }

            private void updateFields(Boolean editing) {
                // When editing turns on, the five text fields are first reset from the stored
                // vehicle, with blanks as null, which replaces any "N/A" placeholders. initViews
                // then applies the mode and may overwrite make, model and year from the field map.
                if (editing) {
                    vinField.setText(AppUtils.isBlankString(vehicle.vin) ? null : vehicle.vin);
                    makeField.setText(AppUtils.isBlankString(vehicle.getMake()) ? null : vehicle.getMake().trim());
                    modelField.setText(AppUtils.isBlankString(vehicle.getModel()) ? null : vehicle.getModel().trim());
                    yearField.setText(AppUtils.isBlankString(vehicle.getYear()) ? null : vehicle.getYear());
                    licenseField.setText(AppUtils.isBlankString(vehicle.getLicensePlateNo()) ? null : vehicle.getLicensePlateNo());
                }

                initViews();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_vehicle_info, container, false);

        vinLabel = rootView.findViewById(R.id.edit_vehicle_info_vin_label);
        vinField = rootView.findViewById(R.id.edit_vehicle_info_vin);
        // VIN input is forced to upper case and capped at 20 characters, the top of the range that
        // validateInputs accepts. The plate field below is capped at 30 in the same way.
        vinField.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        vinScanButton = rootView.findViewById(R.id.edit_vehicle_info_vin_scan);
        vinScanButton.setOnClickListener(this);
        makeLabel = rootView.findViewById(R.id.edit_vehicle_info_make_label);
        makeField = rootView.findViewById(R.id.edit_vehicle_info_make);
        makeField.setOnClickListener(this);
        modelLabel = rootView.findViewById(R.id.edit_vehicle_info_model_label);
        modelField = rootView.findViewById(R.id.edit_vehicle_info_model);
        modelField.setOnClickListener(this);
        yearLabel = rootView.findViewById(R.id.edit_vehicle_info_year_label);
        yearField = rootView.findViewById(R.id.edit_vehicle_info_year);
        yearField.setOnClickListener(this);
        licenseLabel = rootView.findViewById(R.id.edit_vehicle_info_license_label);
        licenseField = rootView.findViewById(R.id.edit_vehicle_info_license);
        licenseField.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(30)});
        vehicleTypeLabel = rootView.findViewById(R.id.edit_vehicle_info_vehicle_type_label);
        vehicleTypeField = rootView.findViewById(R.id.edit_vehicle_info_vehicle_type);
        vehicleTypeField.setOnClickListener(this);
        // Read once here in pixels and applied by the editing branch of initViews.
        paddingPx = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The picker is dismissed and forgotten on pause, so it is gone when the tab resumes.
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the editing or read-only state each time the fragment resumes.
        initViews();
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.vehicles);
    }

    @Override
    public boolean isModal() {
        return true;
    }
}
