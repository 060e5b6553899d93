/*
 * Gathers the optional extra details of a vehicle into the trackeeDetails of the record held by a
 * VehicleViewModel shared with the parent fragment: nine dates, a first-aid yes or no, and four
 * free-text values. onCreateView binds the views and makes this fragment the click handler of
 * every date view. onViewCreated copies the record into the views, and collectAdditionalInfo
 * copies them back. Each date lives in its view's tag as epoch milliseconds at UTC midnight, and
 * the text is only a formatted copy; onClick opens a date picker that writes both.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;

import viewmodel.VehicleViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements the click listener itself so that a single onClick serves all nine date views, told
 * apart by view id.
 */
public class CreateVehicleAdditionalInfoFragment extends FleetBaseFragment implements View.OnClickListener {
    // Registration date of the vehicle
    private TextView regDateField;

    // Insurance expiry
    private TextView insuranceDateField;

    // Emission due date
    private TextView emissionDateField;

    // Service due date
    private TextView serviceDueDateField;

    // Road tax due date
    private TextView roadTaxDateField;

    // Permit expiry date
    private TextView permitDateField;

    // Fire extinguisher expiry date
    private TextView fireExtinguisherDateField;

    // Field for safety tags expiry
    private TextView safetyTagsDateField;

    // Field for RTSI docs expiry
    private TextView rtsiDocsDateField;

    // Whether vehicle has first aid kit
    private RadioButton firstAidYesRadio;

    /**
     * Paired with the yes radio. When neither is checked, collectAdditionalInfo stores null for
     * the first-aid kit.
     */
    private RadioButton firstAidNoRadio;

    // Fuel card field
    private EditText fuelCardField;

    // Toll device field
    private EditText tollDeviceField;

    // Last mileage change field
    private EditText lastMileageChangeField;

    // Any other info
    private EditText othersField;

    // Shared view model with the parent fragment
    private VehicleViewModel viewModel;

    @Override
    public String getModuleName() {
        return "Admin";
    }

    @Override
    public String getFragmentName() {
        return "CreateVehicleAdditionalInfoFragment";
    }

    /**
     * Nothing is refreshed here; the views are filled once in onViewCreated.
     */
    @Override
    public void initViews() {

    }

    /**
     * Collect additional info into the vehicle record
     *
     * @return list of errors, always empty
     */
    ArrayList collectAdditionalInfo() {

        // Missing details are created on the record itself, so trackeeDetails is never null after
        // this call.
        if (viewModel.getRecord().trackeeDetails == null) {
            viewModel.getRecord().trackeeDetails = new VehicleRecord.TrackeeDetails();
        }

        // A reference into the view model's record, so every assignment below changes the shared
        // record at once.
        VehicleRecord.TrackeeDetails trackeeDetails = viewModel.getRecord().trackeeDetails;

        // Registration date of vehicle
        if (regDateField.getTag() != null) {
            // The tag holds the Long set by onViewCreated or by the picker. A view with no tag
            // writes null, so a date never picked is stored as absent rather than as zero; the
            // eight blocks below follow the same rule.
            trackeeDetails.registrationDate = (Long) regDateField.getTag();
        } else {
            trackeeDetails.registrationDate = null;
        }

        // Emission due date
        if (emissionDateField.getTag() != null) {
            trackeeDetails.emissionDate = (Long) emissionDateField.getTag();
        } else {
            trackeeDetails.emissionDate = null;
        }

        // Insurance expiry date
        if (insuranceDateField.getTag() != null) {
            trackeeDetails.insuranceDate = (Long) insuranceDateField.getTag();
        } else {
            trackeeDetails.insuranceDate = null;
        }

        // Service due date
        if (serviceDueDateField.getTag() != null) {
            trackeeDetails.serviceDueDate = (Long) serviceDueDateField.getTag();
        } else {
            trackeeDetails.serviceDueDate = null;
        }

        // Road tax due date
        if (roadTaxDateField.getTag() != null) {
            trackeeDetails.roadTaxDate = (Long) roadTaxDateField.getTag();
        } else {
            trackeeDetails.roadTaxDate = null;
        }

        // Permit expiry date
        if (permitDateField.getTag() != null) {
            trackeeDetails.permitDate = (Long) permitDateField.getTag();
        } else {
            trackeeDetails.permitDate = null;
        }

        // Fire extinguisher expiry date
        if (fireExtinguisherDateField.getTag() != null) {
            trackeeDetails.fireExtinguisherDate = (Long) fireExtinguisherDateField.getTag();
        } else {
            trackeeDetails.fireExtinguisherDate = null;
        }

        // RTSI Docs expiry date
        if (rtsiDocsDateField.getTag() != null) {
            trackeeDetails.rtsiDocsDate = (Long) rtsiDocsDateField.getTag();
        } else {
            trackeeDetails.rtsiDocsDate = null;
        }

        // Safety tags expiry date
        if (safetyTagsDateField.getTag() != null) {
            trackeeDetails.safetyTagsDate = (Long) safetyTagsDateField.getTag();
        } else {
            trackeeDetails.safetyTagsDate = null;
        }

        // First aid indicator
        if (firstAidYesRadio.isChecked()) {
            // Yes maps to true and no to false, and neither checked gives null.
            trackeeDetails.firstAidKit = true;
        } else if (firstAidNoRadio.isChecked()) {
            trackeeDetails.firstAidKit = false;
        } else {
            trackeeDetails.firstAidKit = null;
        }

        // Any other info
        trackeeDetails.otherInfo = othersField.getText().toString();

        // Fuel card
        trackeeDetails.fuelCardInfo = fuelCardField.getText().toString();

        // Toll device
        trackeeDetails.tollDevice = tollDeviceField.getText().toString();

        // Last mileage
        trackeeDetails.lastMileageChange = lastMileageChangeField.getText().toString();

        // The four text values above are stored as typed, with an empty view stored as an empty
        // string rather than null. Nothing here is checked, so the returned list is new and empty
        // on every call.
        return new ArrayList<>();
    }

    /**
     * Reacts only to clicks from the nine date views; any other view id does nothing.
     */
    @Override
    public void onClick(View v) {

        // Date fields
        if (v.getId() == R.id.edit_vehicle_additional_info_reg || v.getId() == R.id.edit_vehicle_additional_info_insurance || v
                .getId() == R.id
                .edit_vehicle_additional_info_emission || v.getId() == R.id.edit_vehicle_additional_info_service_due || v
                .getId() == R.id
                .edit_vehicle_additional_info_road_tax || v.getId() == R.id.edit_vehicle_additional_info_permit || v.getId() == R.id
                .edit_vehicle_additional_info_fire_extinguisher || v.getId() == R.id.edit_vehicle_additional_info_safety_tags || v
                .getId() == R.id
                .edit_vehicle_additional_info_rtsi_docs) {

            // The calendar only seeds the picker's initial year, month and day. A saved date is read
            // in UTC, where it was stored at midnight; today is read in the device time zone.
            Calendar cal = new GregorianCalendar();
            Date existingDate = null;
            try {
                // An empty tag makes the Long cast unbox null and throw, and the catch below
                // leaves existingDate null so today is used.
                existingDate = new Date((Long) v.getTag());
            } catch (Exception ignored) {
                // No usable date in the tag; today is used instead
            }
            if (existingDate != null) {
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // Example: a stored 15 March 2024 is midnight UTC. Read in a zone five hours behind
            // UTC it would be 14 March at 19:00, and the picker would open a day early.
            cal.setTime(existingDate == null ? new Date() : existingDate);

            // The dialog is built on the activity held by AppNavigator and opens on the seeded
            // year, month and day; the seeded month is the Calendar's zero-based value, which the
            // picker also uses.
            DatePickerDialog pickerDialog = new DatePickerDialog(AppNavigator.getInstance().getActivity(),
                                                                 (view, year, month, dayOfMonth) -> {
                                                                     // v is the clicked date view captured by the lambda,
                                                                     // so the picked date goes back to the view that
                                                                     // opened the dialog.
                                                                     TextView tv = (TextView) v;
                                                                     // The picker's month is zero-based and Joda's is
                                                                     // one-based. Picking 15 March gives month 2, so
                                                                     // withDate(2024, 3, 15) at start of day in UTC
                                                                     // yields the midnight value stored in the tag.
                                                                     DateTime date = new DateTime(DateTimeZone.UTC).withDate(year, month + 1,
                                                                                                                            dayOfMonth).withTimeAtStartOfDay();
                                                                     // The tag is what collectAdditionalInfo reads; the
                                                                     // text is only for display.
                                                                     tv.setTag(date.getMillis());
                                                                     tv.setText(AppUtils.formatDateAndTime(date, false, null));
                                                                 }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                                                 cal.get(Calendar.DAY_OF_MONTH));

            pickerDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record has to come from the parent fragment's view model, which onViewCreated and
        // collectAdditionalInfo both read.
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(VehicleViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_vehicle_additional_info, container, false);

        firstAidYesRadio = v.findViewById(R.id.edit_vehicle_additional_info_first_aid_rg_yes);
        firstAidYesRadio.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));
        firstAidNoRadio = v.findViewById(R.id.edit_vehicle_additional_info_first_aid_rg_no);
        firstAidNoRadio.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));
        regDateField = v.findViewById(R.id.edit_vehicle_additional_info_reg);
        insuranceDateField = v.findViewById(R.id.edit_vehicle_additional_info_insurance);
        emissionDateField = v.findViewById(R.id.edit_vehicle_additional_info_emission);
        serviceDueDateField = v.findViewById(R.id.edit_vehicle_additional_info_service_due);
        roadTaxDateField = v.findViewById(R.id.edit_vehicle_additional_info_road_tax);
        permitDateField = v.findViewById(R.id.edit_vehicle_additional_info_permit);
        fireExtinguisherDateField = v.findViewById(R.id.edit_vehicle_additional_info_fire_extinguisher);
        safetyTagsDateField = v.findViewById(R.id.edit_vehicle_additional_info_safety_tags);
        rtsiDocsDateField = v.findViewById(R.id.edit_vehicle_additional_info_rtsi_docs);
        fuelCardField = v.findViewById(R.id.edit_vehicle_additional_info_fuel_card);
        tollDeviceField = v.findViewById(R.id.edit_vehicle_additional_info_toll_device);
        lastMileageChangeField = v.findViewById(R.id.edit_vehicle_additional_info_last_mileage_change);
        othersField = v.findViewById(R.id.edit_vehicle_additional_info_others);

        // Only the date views get this listener; the radios and text views are read directly by
        // collectAdditionalInfo.
        regDateField.setOnClickListener(this);
        insuranceDateField.setOnClickListener(this);
        emissionDateField.setOnClickListener(this);
        serviceDueDateField.setOnClickListener(this);
        roadTaxDateField.setOnClickListener(this);
        permitDateField.setOnClickListener(this);
        fireExtinguisherDateField.setOnClickListener(this);
        safetyTagsDateField.setOnClickListener(this);
        rtsiDocsDateField.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Copies the shared record into the views once the view hierarchy exists. This runs after
        // onCreate has set viewModel.
        VehicleRecord record = viewModel.getRecord();
        // With no details or no recorded answer, Yes is checked, so an untouched form is collected
        // as true rather than null.
        if (record.trackeeDetails != null) {
            if (record.trackeeDetails.firstAidKit != null) {
                if (record.trackeeDetails.firstAidKit) {
                    firstAidYesRadio.setChecked(true);
                    firstAidNoRadio.setChecked(false);
                } else {
                    firstAidYesRadio.setChecked(false);
                    firstAidNoRadio.setChecked(true);
                }
            } else {
                firstAidYesRadio.setChecked(true);
                firstAidNoRadio.setChecked(false);
            }
        } else {
            firstAidYesRadio.setChecked(true);
            firstAidNoRadio.setChecked(false);
        }

        // Registration date of vehicle
        if (record.trackeeDetails != null && record.trackeeDetails.registrationDate != null) {
            // The tag is set before the text because the text is formatted from the tag, with the
            // DateTime built in UTC, the zone in which the picker stores midnight.
            regDateField.setTag(record.trackeeDetails.registrationDate);
            regDateField.setText(AppUtils.formatDateAndTime(new DateTime(((Long) regDateField.getTag()), DateTimeZone.UTC), false, null));
        } else {
            // Clearing the tag keeps an absent date null when collected and makes the picker open
            // on today.
            regDateField.setTag(null);
            regDateField.setText(null);
        }

        // Insurance expiry date
        if (record.trackeeDetails != null && record.trackeeDetails.insuranceDate != null) {
            insuranceDateField.setTag(record.trackeeDetails.insuranceDate);
            insuranceDateField.setText(AppUtils.formatDateAndTime(new DateTime(((Long) insuranceDateField.getTag()), DateTimeZone.UTC), false, null));
        } else {
            insuranceDateField.setTag(null);
            insuranceDateField.setText(null);
        }

        // Emission due date
        if (record.trackeeDetails != null && record.trackeeDetails.emissionDate != null) {
            emissionDateField.setTag(record.trackeeDetails.emissionDate);
            // The remaining dates repeat this pattern but format straight from the record value
            // instead of reading the tag back.
            emissionDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.emissionDate, DateTimeZone.UTC), false, null));
        } else {
            emissionDateField.setTag(null);
            emissionDateField.setText(null);
        }

        // Service due date
        if (record.trackeeDetails != null && record.trackeeDetails.serviceDueDate != null) {
            serviceDueDateField.setTag(record.trackeeDetails.serviceDueDate);
            serviceDueDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.serviceDueDate, DateTimeZone.UTC), false, null));
        } else {
            serviceDueDateField.setTag(null);
            serviceDueDateField.setText(null);
        }

        // Road tax expiry date
        if (record.trackeeDetails != null && record.trackeeDetails.roadTaxDate != null) {
            roadTaxDateField.setTag(record.trackeeDetails.roadTaxDate);
            roadTaxDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.roadTaxDate, DateTimeZone.UTC), false, null));
        } else {
            roadTaxDateField.setTag(null);
            roadTaxDateField.setText(null);
        }

        // Permit expiry
        if (record.trackeeDetails != null && record.trackeeDetails.permitDate != null) {
            permitDateField.setTag(record.trackeeDetails.permitDate);
            permitDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.permitDate, DateTimeZone.UTC), false, null));
        } else {
            permitDateField.setTag(null);
            permitDateField.setText(null);
        }

        // Fire Extinguisher expiry
        if (record.trackeeDetails != null && record.trackeeDetails.fireExtinguisherDate != null) {
            fireExtinguisherDateField.setTag(record.trackeeDetails.fireExtinguisherDate);
            fireExtinguisherDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.fireExtinguisherDate, DateTimeZone.UTC), false, null));
        } else {
            fireExtinguisherDateField.setTag(null);
            fireExtinguisherDateField.setText(null);
        }

        // Safety Tag expiry
        if (record.trackeeDetails != null && record.trackeeDetails.safetyTagsDate != null) {
            safetyTagsDateField.setTag(record.trackeeDetails.safetyTagsDate);
            safetyTagsDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.safetyTagsDate, DateTimeZone.UTC), false, null));
        } else {
            safetyTagsDateField.setTag(null);
            safetyTagsDateField.setText(null);
        }

        // RTSI docs expiry
        if (record.trackeeDetails != null && record.trackeeDetails.rtsiDocsDate != null) {
            rtsiDocsDateField.setTag(record.trackeeDetails.rtsiDocsDate);
            rtsiDocsDateField.setText(AppUtils.formatDateAndTime(new DateTime(record.trackeeDetails.rtsiDocsDate, DateTimeZone.UTC), false, null));
        } else {
            rtsiDocsDateField.setTag(null);
            rtsiDocsDateField.setText(null);
        }

        // Any other info
        if (record.trackeeDetails != null) {
            // Text values are set only when details exist; otherwise the views keep the text the
            // layout gives them.
            fuelCardField.setText(record.trackeeDetails.fuelCardInfo);
            tollDeviceField.setText(record.trackeeDetails.tollDevice);
            lastMileageChangeField.setText(record.trackeeDetails.lastMileageChange);
            othersField.setText(record.trackeeDetails.otherInfo);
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
