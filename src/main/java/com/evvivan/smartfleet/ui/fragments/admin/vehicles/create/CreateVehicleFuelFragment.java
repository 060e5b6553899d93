/*
 * Edits fuel type, odometer, tank capacity, engine hours and cost per distance on a VehicleRecord
 * held by a VehicleViewModel scoped to the parent fragment. onCreateView converts the stored
 * kilometres, litres and seconds into the user's configured units for display.
 * validateAndSaveInputs parses the fields back, converts them to those stored units and writes
 * them to the shared record, returning messages for a missing cost or fuel type. Fuel type comes
 * from a bottom-sheet picker and is stored as a 1-based position in a resource array.
 * Unit-dependent labels are rebuilt on every resume.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.utils.DecimalTextWatcher;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;

import input.DecimalInputFilter;

import viewmodel.VehicleViewModel;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateVehicleFuelFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Taken from the parent's ViewModelProvider so the steps share one record. onCreateView
     * dereferences it unconditionally, so the fragment needs a parent.
     */
    private VehicleViewModel vehicleViewModel;

    private TextView fuelTypeView;
    private TextView odometerLabel;
    private EditText odometerInput;
    private TextView fuelCapacityLabel;
    private EditText fuelCapacityInput;
    private TextView cpmLabel;
    private EditText cpmInput;
    private EditText engineHoursInput;

    /**
     * Strings from R.array.obd_installation_fuel_type; their order defines fuelTypeId as index +
     * 1.
     */
    private List fuelTypeOptions;

    private BottomSheetPicker fuelTypeDialog;

    /**
     * These unit settings are compared case-insensitively with "MILES" and "GALLONS", and any
     * other value is treated as kilometres or litres.
     */
    private String distanceUnit;
    private String fuelUnit;
    /**
     * Stored with a trailing space and handed to the cost watcher. validateAndSaveInputs strips
     * every non-digit, non-dot character, so the prefix never reaches parsing.
     */
    private String currencySymbol;

    @Override
    public String getScreenName() {
        return "CreateVehicleFuelFragment";
    }

    @Override
    public String getParentScreenName() {
        return "Admin";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.vehicles);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Runs from onResume, after onCreateView has bound the views. The cost label gets a single
     * red, bold asterisk appended to mark it mandatory.
     */
    @Override
    public void initViews() {
        odometerLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_odo),
                AppUtils.getDistanceUnitLabel(distanceUnit)));
        fuelCapacityLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_fuel_capacity), AppUtils.getFuelUnitLabel(fuelUnit)));

        int red = Color.parseColor("#FF0000");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(red);
        Typeface boldFont = FontLoader.loadTypeface(FontFace.PROXIMANOVA_BOLD.getName());
        CustomFontSpan boldSpan = new CustomFontSpan(boldFont);

        String cpm = String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_cpm), AppUtils.getDistanceUnitLabel(distanceUnit));
        SpannableStringBuilder builder = new SpannableStringBuilder(cpm);
        SpannableString redSpannable = new SpannableString("*");
        redSpannable.setSpan(colorSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        redSpannable.setSpan(boldSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(redSpannable);
        cpmLabel.setText(builder);
    }

    /**
     * Only a missing cost or fuel type produce messages. An unparsable or empty tank, engine-hour
     * or odometer field is logged and leaves the record's earlier value in place, because parsing
     * "" throws NumberFormatException.
     */
    ArrayList validateAndSaveInputs() {
        ArrayList<String> errorMessages = new ArrayList<>();
        double fuelTank;
        String fuelTankString = fuelCapacityInput.getText().toString();

        try {
            // Example: 20 gallons is stored as 75.7082 litres.
            fuelTank = Double.parseDouble(fuelTankString);

            if ("GALLONS".equalsIgnoreCase(fuelUnit)) {
                // gallons to litres
                fuelTank= fuelTank * 3.78541;
            }

            vehicleViewModel.getVehicle().fuelTankCapacity = fuelTank;
        } catch (NumberFormatException e) {
            FileLogger.error("CreateVehicleFuelFragment", "Error in setting the fuel capacity.", e);
        }

        int initialEngineHours;
        String initialEngineHoursString = engineHoursInput.getText().toString();
        // Example: 1200 hours becomes 4,320,000 seconds. The 5-character input cap keeps the
        // largest value, 99999 × 3600 = 359,996,400, inside int range.
        try {
            // hours to seconds
            initialEngineHours = Integer.parseInt(initialEngineHoursString) * 3600;

            vehicleViewModel.getVehicle().setInitialEngineRuntime(initialEngineHours);
            // For a new vehicle the current runtime starts equal to the initial runtime.
            vehicleViewModel.getVehicle().setEngineRunTime(initialEngineHours);
        } catch (NumberFormatException e) {
            FileLogger.error("CreateVehicleFuelFragment", "Error in setting the engine hours.", e);
        }

        double cpm;
        try {
            // Example: "$ 0.7100" becomes "0.7100", which parses to 0.71. An empty result or more
            // than one dot fails, is caught by the broad catch, and adds the cost error.
            String cpmStr = cpmInput.getText().toString().replaceAll("[^0-9.]", "");
            cpm = Double.parseDouble(cpmStr);
            vehicleViewModel.getVehicle().costPerMile = cpm;
        } catch (Exception e) {
            FileLogger.error("CreateVehicleFuelFragment", "Error in setting the CPM.", e);
            errorMessages.add(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_cpm), AppUtils.getDistanceUnitLabel(distanceUnit)));
        }

        // Only the picker below, or an earlier pass through this screen, sets fuelTypeId.
        if (vehicleViewModel.getVehicle().fuelTypeId == null) {
            errorMessages.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_fuel_type));
        }

        double odometer;
        String odometerString = odometerInput.getText().toString().trim();
        try {
            odometer = Double.parseDouble(odometerString);
            // Example: 100 miles is stored as 160.9344 km. Both odometer fields and odometerChoice
            // are set only when parsing succeeds.
            if ("MILES".equalsIgnoreCase(distanceUnit)) {
                // miles to kilometres
                odometer = odometer * 1.609344;
            }

            vehicleViewModel.getVehicle().odometerVehicleSupported = odometer;
            vehicleViewModel.getVehicle().odometerDeviceCurrent =  odometer;
            vehicleViewModel.getVehicle().odometerChoice = true;

        } catch (NumberFormatException e) {
            FileLogger.error("CreateVehicleFuelFragment", "Error in setting the odometer.");
        }

        return errorMessages;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is dismissed for any click, before the id is checked.
        AppNavigator.getInstance().dismissKeyboard();

        switch (v.getId()) {
            case R.id.create_vehicle_fuel_type:
                String initialSelected = null;
                if (vehicleViewModel.getVehicle().fuelTypeId != null) {
                    // fuelTypeId is 1-based, so id 1 preselects the first entry.
                    initialSelected = (String) fuelTypeOptions.get(vehicleViewModel.getVehicle().fuelTypeId - 1);
                }

                fuelTypeDialog = BottomSheetPicker.newBuilder(v.getContext())
                        .setTitle(R.string.edit_vehicle_fuel)
                        .setItems(fuelTypeOptions)
                        .setInitialSelected(initialSelected)
                        .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                            @Override
                            public void onSelected(List selection) {
                                if ((selection != null) && !selection.isEmpty()) {
                                   String selectedFuelType =  (String) selection.get(0);
                                    fuelTypeView.setText(selectedFuelType);
                                    // The stored id is derived from the entry's position in the
                                    // array, so reordering the resource changes meaning.
                                    vehicleViewModel.getVehicle().fuelTypeId = fuelTypeOptions.indexOf(selectedFuelType) + 1;
                                }
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            // The ViewModel is only looked up when a parent exists; the record itself is created
            // elsewhere.
            vehicleViewModel = new ViewModelProvider(getParentFragment()).get(VehicleViewModel.class);
        }

        // Copied into a List so both the display lookup and the stored id can use indexOf and get.
        fuelTypeOptions = Arrays.stream(getResources().getStringArray(R.array.obd_installation_fuel_type)).collect(Collectors.toList());
        currencySymbol = AppSettings.getInstance().getString("currency", "$");
        currencySymbol = currencySymbol + " ";
        distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
        fuelUnit = AppSettings.getInstance().getString("fuel", "GALLONS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_vehicle_fuel, container, false);

        fuelTypeView = (TextView) view.findViewById(R.id.create_vehicle_fuel_type);
        odometerLabel = (TextView) view.findViewById(R.id.create_vehicle_odometer_label);
        odometerInput = (EditText) view.findViewById(R.id.create_vehicle_odometer);
        fuelCapacityLabel = (TextView) view.findViewById(R.id.create_vehicle_device_fuel_capacity_label);
        fuelCapacityInput = (EditText) view.findViewById(R.id.create_vehicle_device_fuel_capacity);
        cpmLabel = (TextView) view.findViewById(R.id.create_vehicle_device_cpm_label);
        cpmInput = (EditText) view.findViewById(R.id.create_vehicle_device_cpm);
        engineHoursInput = (EditText) view.findViewById(R.id.create_vehicle_device_current_engine_hour);

        odometerInput.setFilters(new InputFilter[] { new DecimalInputFilter(8, 2)  });
        cpmInput.addTextChangedListener(new DecimalTextWatcher(cpmInput, currencySymbol, 4, 5, false));
        // A capacity of at most three digits means at most 999 in the displayed unit.
        fuelCapacityInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        engineHoursInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        if (vehicleViewModel.getVehicle().fuelTypeId != null) {
            fuelTypeView.setText((String) fuelTypeOptions.get(vehicleViewModel.getVehicle().fuelTypeId - 1));
        }

        if (vehicleViewModel.getVehicle().odometerDeviceCurrent != null) {
            try {
                // kilometres to miles
                double odometer = "MILES".equalsIgnoreCase(distanceUnit) ? vehicleViewModel.getVehicle().odometerDeviceCurrent * 0.62137119223733
                        : vehicleViewModel.getVehicle().odometerDeviceCurrent;
                // Rounds to two decimals, and stripTrailingZeros with toPlainString drops trailing
                // ".0". Example: 160.9344 km shows as about 100.00 miles, then "100.0", then 1E+2,
                // printed as "100".
                odometer = Math.round(odometer * 100.0) / 100.0;

                BigDecimal bigDecimal = new BigDecimal(Double.toString(odometer)).stripTrailingZeros();
                odometerInput.setText(bigDecimal.toPlainString());
            } catch (Exception e) {
                // Any conversion failure leaves the field empty instead of showing a partial
                // value.
                odometerInput.setText(null);
            }
        } else {
            odometerInput.setText(null);
        }

        if (vehicleViewModel.getVehicle().fuelTankCapacity != null) {
            // Example: 75.7082 litres × 0.264172 ≈ 20.0, shown as "20". Litres are rounded to a
            // whole number in both units.
            try {
                // litres to gallons
                long fuelCapacity = "GALLONS".equalsIgnoreCase(fuelUnit) ? Math.round(vehicleViewModel.getVehicle().fuelTankCapacity * 0.264172) :
                        Math.round(vehicleViewModel.getVehicle().fuelTankCapacity);
                fuelCapacityInput.setText(Long.toString(fuelCapacity));
            } catch (Exception e) {
                fuelCapacityInput.setText(null);
            }
        } else {
            fuelCapacityInput.setText(null);
        }

        if (vehicleViewModel.getVehicle().costPerMile != null) {
            // Locale.US guarantees a dot separator, which the parser's character filter keeps. Up
            // to 4 decimals and no grouping, so 0.71 shows as "0.71".
            NumberFormat formatter = NumberFormat.getInstance(Locale.US);
            formatter.setMaximumFractionDigits(4);
            formatter.setMaximumIntegerDigits(5);
            formatter.setMinimumFractionDigits(0);
            formatter.setMinimumIntegerDigits(0);
            formatter.setGroupingUsed(false);

            String cpm = formatter.format(vehicleViewModel.getVehicle().costPerMile);
            cpmInput.setText(cpm);
        }

        // Zero or negative runtimes leave the field empty. Integer division drops partial hours,
        // so 5400 s shows as 1.
        if (vehicleViewModel.getVehicle().getInitialEngineRuntime() > 0) {
            // seconds to hours
            engineHoursInput.setText(Integer.toString(vehicleViewModel.getVehicle().getInitialEngineRuntime() / 3600));
        }

        fuelTypeView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing the picker on pause loses any pending choice; only a completed selection
        // reaches the record.
        if (fuelTypeDialog != null) {
            fuelTypeDialog.dismiss();
            fuelTypeDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the labels each resume, using the units captured in onCreate.
        initViews();
    }
}
