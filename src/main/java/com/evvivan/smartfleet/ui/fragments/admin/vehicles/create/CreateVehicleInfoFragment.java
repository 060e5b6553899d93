/*
 * Collects a new vehicle's basic details (VIN, make, model, year, license plate and vehicle type)
 * and keeps them in the draft of a VehicleViewModel shared with the parent fragment. onCreate
 * fetches that view model, and onCreateView then fills every field from the draft, so values
 * survive the page being recreated. Make, model and year are picked in sequence through
 * bottom-sheet pickers: a new make clears model and year and opens the model picker, and a new
 * model clears year and opens the year picker. The VIN comes from typing or from a scanner
 * launched through an activity-result contract. validateVehicleInfo copies the typed fields into
 * the draft and returns the error messages.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import scanner.ScanOptions;
import scanner.VinScanContract;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.VehicleType;
import com.evvivan.smartfleet.utility.AppUtils;

import vehicle.select.MakeSource;
import vehicle.select.ModelSource;
import vehicle.select.YearSource;

import viewmodel.VehicleViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateVehicleInfoFragment extends FleetBaseFragment implements View.OnClickListener {

    private EditText vinInput;
    private TextView makeView;
    private TextView modelView;
    private TextView yearView;
    private EditText licensePlateInput;
    private TextView vehicleTypeView;

    /**
     * Picker data sources are created on the first open of each picker and then reused; each open
     * pushes the current make, model and year into them.
     */
    private MakeSource makeOptions;
    private ModelSource modelOptions;
    private YearSource yearOptions;

    /**
     * At most one picker is held here. Each show method dismisses the previous one before
     * replacing it, and onPause dismisses and clears it.
     */
    private BottomSheetPicker pickerDialog;

    /**
     * Stays null when the fragment has no parent fragment (see onCreate).
     */
    private VehicleViewModel viewModel;

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher scanLauncher = registerForActivityResult(new VinScanContract(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object result) {
            handleScanResult((VinScanContract.ScanResult) result);
        }

        public void handleScanResult(VinScanContract.ScanResult result) {
            // Cancelling the scan leaves whatever VIN is already in the field.
            if (result.status == VinScanContract.ScanStatus.USER_CANCELLED) {
                // ignore
                return;
            }

            // Accepts only 17 to 20 characters, the same range validateVehicleInfo checks and the
            // input's length filter caps; a 16-character scan is rejected with an alert.
            if ((result.vin.length() >= 17 && result.vin.length() <= 20) == false) {
                // The alert is posted on the VIN field and runs 100 ms later rather than directly
                // inside the result callback.
                vinInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_invalid_vin);
                    }
                }, 100);
            } else if (result.vin.matches("^[a-zA-Z0-9]*$") == false) {
                // Rejects any character outside ASCII letters and digits, such as a dash or space;
                // an empty VIN was already rejected by the length check.
                vinInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_invalid_vin);
                    }
                }, 100);
            } else {
                // setText runs through the field's AllCaps filter, so a lowercase scan is shown
                // uppercased. The draft is not touched here; validateVehicleInfo copies the field
                // into it.
                vinInput.setText(result.vin);
            }
        }
    });

    public CreateVehicleInfoFragment() {
    }

    private void showMakePicker() {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }

        // A blank make is passed on as null, meaning nothing is preselected.
        String make = null;
        if (!AppUtils.isBlankString(makeView.getText().toString())) {
            make = makeView.getText().toString();
        }

        if (makeOptions == null) {
            makeOptions = new MakeSource(make);
        }

        makeOptions.setMake(make);

        pickerDialog =
                BottomSheetPicker.newBuilder(makeView.getContext()).setTitle(R.string.edit_vehicle_make).setInitialSelected(make).setDataProvider(makeOptions).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        if (items == null || items.isEmpty()) {
                            return;
                        }

                        // Only the first selected item is used.
                        String newMake = (String) items.get(0);
                        String previousMake = makeView.getText().toString();
                        makeView.setText(newMake);
                        viewModel.getDraft().setMake(newMake);

                        // Re-picking the same make keeps model and year. A different make
                        // invalidates both, and opening the model picker dismisses this picker
                        // through pickerDialog.
                        if (!newMake.equals(previousMake)) {
                            modelView.setText(null);
                            yearView.setText(null);
                            viewModel.getDraft().setModel(null);
                            viewModel.getDraft().setYear(null);
                            showModelPicker();
                        }
                    }
                }).show();
    }

    private void showModelPicker() {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }

        String make = makeView.getText().toString();

        // A model can't be chosen before a make; the user gets a sequence alert instead of a
        // picker.
        if (AppUtils.isBlankString(make)) {
            AppNavigator.getInstance().showAlert(R.string.vehicle_create_mmy_sequence_err_title, R.string.vehicle_create_mmy_sequence_err_msg);
            return;
        }
        String model = null;
        if (!AppUtils.isBlankString(modelView.getText().toString())) {
            model = modelView.getText().toString();
        }

        // The source is created with the current make and model, and both are set again on every
        // open because the stored source may hold an earlier make.
        if (modelOptions == null) {
            modelOptions = new ModelSource(make, model);
        }

        modelOptions.setMake(make);
        modelOptions.setModel(model);

        pickerDialog =
                BottomSheetPicker.newBuilder(modelView.getContext()).setTitle(R.string.edit_vehicle_model).setInitialSelected(model).setDataProvider(modelOptions).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        if (items == null || items.isEmpty()) {
                            return;
                        }

                        String newModel = (String) items.get(0);
                        String previousModel = modelView.getText().toString();
                        modelView.setText(newModel);
                        viewModel.getDraft().setModel(newModel);

                        // As with make, only a changed model clears the year and moves the user
                        // straight on to the year picker.
                        if (!newModel.equals(previousModel)) {
                            yearView.setText(null);
                            viewModel.getDraft().setYear(null);
                            showYearPicker();
                        }
                    }
                }).show();
    }

    private void showYearPicker() {
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }

        String make = makeView.getText().toString();
        String model = modelView.getText().toString();

        // Both make and model must be set before a year can be picked.
        if (AppUtils.isBlankString(make) || AppUtils.isBlankString(model)) {
            AppNavigator.getInstance().showAlert(R.string.vehicle_create_mmy_sequence_err_title, R.string.vehicle_create_mmy_sequence_err_msg);
            return;
        }

        String year = null;
        if (!AppUtils.isBlankString(yearView.getText().toString())) {
            year = yearView.getText().toString();
        }

        if (yearOptions == null) {
            yearOptions = new YearSource(make, model, year);
        }

        yearOptions.setMakeAndModel(make, model);
        yearOptions.setYear(year);

        pickerDialog =
                BottomSheetPicker.newBuilder(yearView.getContext()).setTitle(R.string.edit_vehicle_year).setDataProvider(yearOptions).setMaxLength(17).setInitialSelected(year).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        if (items == null || items.isEmpty()) {
                            return;
                        }

                        String newYear = (String) items.get(0);
                        // The year is the last step, so nothing is cleared and no further picker
                        // opens.
                        viewModel.getDraft().setYear(newYear);
                        yearView.setText(newYear);
                    }
                }).show();
    }

    @Override
    public void initViews() {
    }

    @Override
    public String getScreenName() {
        return "CreateVehicleInfoFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Returns localized error messages; an empty list means the page is valid. Make, model, year
     * and type are only read from the draft, where the pickers wrote them, while VIN and plate are
     * first copied from their inputs. Example: a 15-character VIN with no make gives two messages,
     * the invalid VIN and the missing make.
     */
    ArrayList validateVehicleInfo() {
        // The VIN is stored untrimmed; only the copy checked below is trimmed.
        viewModel.getDraft().vin = vinInput.getText().toString();
        viewModel.getDraft().setLicensePlateNo(licensePlateInput.getText().toString().trim());

        // Validations
        ArrayList errors = new ArrayList();

        String vinNo = viewModel.getDraft().vin.trim();
        // VIN is optional: a blank VIN adds no error, but a non-blank one must be 17 to 20
        // characters after trimming.
        if (!AppUtils.isBlankString(vinNo)) {
            if (vinNo.length() < 17 || vinNo.length() > 20) {
                errors.add(BaseApplication.getAppContext().getString(R.string.obd_installation_invalid_vin));
            }
        }

        if (AppUtils.isBlankString(viewModel.getDraft().getMake())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_make));
        }

        if (AppUtils.isBlankString(viewModel.getDraft().getModel())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_model));
        }

        if (AppUtils.isBlankString(viewModel.getDraft().getYear())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_year));
        }

        String licensePlateNo = viewModel.getDraft().getLicensePlate();
        // The plate is optional too; when present, 1 or 2 characters are rejected, and 30 is also
        // the input's length filter.
        if (!AppUtils.isBlankString(licensePlateNo)) {
            if (licensePlateNo.length() < 3 || licensePlateNo.length() > 30) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_error_license_plate_no));
            }
        }

        // Vehicle type is mandatory and is checked by its id, since the picker stores only the
        // type constant.
        if (viewModel.getDraft().vehicleTypeId == null) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_type));
        }

        return errors;
    }

    @Override
    public void onClick(View v) {
        // close keyboard
        AppNavigator.getInstance().dismissKeyboard();

        // Make, model, year and type are TextViews with click handlers, so each tap opens a picker
        // instead of typing.
        int id = v.getId();
        if (id == R.id.create_vehicle_info_make) {
            showMakePicker();
        } else if (id == R.id.create_vehicle_info_model) {
            showModelPicker();
        } else if (id == R.id.create_vehicle_info_year) {
            showYearPicker();
        } else if (id == R.id.create_vehicle_info_vehicle_type) {
            // values() gives a new array each call, so sorting the list backed by it in place by
            // display name leaves the enum itself alone.
            List<VehicleType> vehicleTypes = Arrays.asList(VehicleType.values());
            Collections.sort(vehicleTypes, new Comparator<VehicleType>() {
                @Override
                public int compare(VehicleType lhs, VehicleType rhs) {
                    return lhs.getDisplayName().compareTo(rhs.getDisplayName());
                }
            });

            // Preselects the draft's current type, if one was chosen.
            VehicleType settings = null;
            if (viewModel.getDraft().vehicleTypeId != null) {
                settings = VehicleType.fromTypeId(viewModel.getDraft().vehicleTypeId);
            }

            pickerDialog =
                BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_vehicle_type).setItems(vehicleTypes).setInitialSelected(settings).setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        if (items != null && !items.isEmpty()) {
                            VehicleType vehicleType = (VehicleType) items.get(0);
                            // The type constant is what fromTypeId later maps back to a type when
                            // the view is rebuilt.
                            viewModel.getDraft().vehicleTypeId = vehicleType.getTypeConstant();
                            vehicleTypeView.setText(vehicleType.getDisplayName());
                        }
                    }
                }).show();
        } else if (id == R.id.create_vehicle_info_vin_scan) {
            // The scan result comes back through scanLauncher's callback, which checks the VIN
            // before putting it in the field.
            ScanOptions options = new ScanOptions();
            options.setBeepEnabled(true);
            options.setOrientationLocked(false);
            options.setPrompt(BaseApplication.getAppContext().getString(R.string.ars_scan_help_title));
            options.setHelp(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_hint),
                                R.layout.ars_vehicle_info_scan_help);
            scanLauncher.launch(options);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no parent fragment, viewModel stays null, while onCreateView and the pickers read
        // it; this page expects to sit inside a parent fragment.
        if (getParentFragment() == null) {
            return;
        }

        // Scoped to the parent fragment, so every page hosted by that parent shares one draft.
        viewModel = new ViewModelProvider(getParentFragment()).get(VehicleViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_vehicle_info, container, false);
        vinInput = view.findViewById(R.id.create_vehicle_info_vin);
        // VIN input is uppercased and capped at 20 characters, the top of the accepted VIN range.
        vinInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        vinInput.setText(viewModel.getDraft().vin);

        view.findViewById(R.id.create_vehicle_info_vin_scan).setOnClickListener(this);

        makeView = view.findViewById(R.id.create_vehicle_info_make);
        makeView.setOnClickListener(this);
        makeView.setText(viewModel.getDraft().getMake());

        modelView = view.findViewById(R.id.create_vehicle_info_model);
        modelView.setOnClickListener(this);
        modelView.setText(viewModel.getDraft().getModel());

        yearView = view.findViewById(R.id.create_vehicle_info_year);
        yearView.setOnClickListener(this);
        yearView.setText(viewModel.getDraft().getYear());

        licensePlateInput = view.findViewById(R.id.create_vehicle_info_license);
        // Plate input is uppercased and capped at 30 characters, matching the validation upper
        // bound.
        licensePlateInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(30)});
        licensePlateInput.setText(viewModel.getDraft().getLicensePlate());

        vehicleTypeView = view.findViewById(R.id.create_vehicle_info_vehicle_type);
        vehicleTypeView.setOnClickListener(this);
        // The type label is only set when the draft already has a type id.
        if (viewModel.getDraft().vehicleTypeId != null) {
            VehicleType vehicleType = VehicleType.fromTypeId(viewModel.getDraft().vehicleTypeId);
            vehicleTypeView.setText(vehicleType.getDisplayName());
        }

        makeView.setOnClickListener(this);
        modelView.setOnClickListener(this);
        yearView.setOnClickListener(this);
        vehicleTypeView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared after dismissing, so the next show does not dismiss a dialog that is already
        // gone.
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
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
