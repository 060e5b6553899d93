/*
 * Shows nine date fields, a first-aid kit flag and four text fields of a vehicle record, either
 * read-only or editable. The view model is shared through the parent fragment and supplies the
 * vehicle and an editing flag; each change of that flag, and each resume, runs initViews to switch
 * between the two layouts. In read-only mode every view is reloaded from the vehicle, while in
 * edit mode the current contents are kept. Each date view holds its value as epoch milliseconds in
 * its tag, set either from the vehicle or from a date picker at midnight UTC; its text is only the
 * formatted form. collectAdditionalInfo then copies the tags, the texts and the radio choice into
 * the view model's field map.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import org.joda.time.DateTimeZone;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
/**
 * Implements the click listener itself so that clicks on all nine date views go to one handler,
 * which tells them apart by view id.
 */
public class EditVehicleAdditionalInfoFragment extends FleetBaseFragment implements View.OnClickListener
{

    /**
     * Scoped to the parent fragment, so any fragment that asks a provider with the same owner for
     * this class gets this same instance.
     */
    private VehicleEditViewModel viewModel;
    /**
     * Read once in onCreate. The read-only branch of initViews reloads every view from this
     * object, so the display goes back to these values whenever editing ends.
     */
    private VehicleRecord vehicle;
    /**
     * Pixel size of the dp8 dimension. In edit mode it is applied on all four sides of each field,
     * and in read-only mode it is replaced by zero.
     */
    private int padding;
    private SimpleDateFormat dateFormat;

    // Views
    private TextView registrationDateView;
    private TextView insuranceDateView;
    private TextView emissionDateView;
    private TextView serviceDueDateView;
    private TextView roadTaxDateView;
    private TextView permitDateView;
    private TextView fireExtinguisherDateView;
    private TextView safetyTagsDateView;
    private TextView rtsiDocsDateView;
    private EditText fuelCardEdit;
    private EditText tollDeviceEdit;
    private EditText lastMileageEdit;
    private EditText othersEdit;
    private RadioGroup firstAidGroup;
    private RadioButton firstAidYesRadio;
    private RadioButton firstAidNoRadio;
    private TextView firstAidView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If there is no parent fragment, this constructor receives null and fails, so the
        // fragment only works when nested in a parent that owns the view model.
        viewModel = new ViewModelProvider(getParentFragment()).get(VehicleEditViewModel.class);
        vehicle = viewModel.getVehicle();

        // Every editing-state change rebuilds the views, switching between the editable and
        // read-only layout.
        viewModel.observeEditing(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean aBoolean)
            {
                // initViews uses the view fields assigned in onCreateView, so this callback must
                // not arrive before the view hierarchy exists.
                initViews();
            }
        });

        // Get default 8dp padding to be used when the fields are editable.
        padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_edit_vehicle_additional_info, container, false);

        // Get the views and set the listeners
        firstAidGroup = (RadioGroup) v.findViewById(R.id.edit_vehicle_additional_info_first_aid_rg);
        firstAidYesRadio = (RadioButton) v.findViewById(R.id.edit_vehicle_additional_info_first_aid_rg_yes);
        // Typefaces are applied once at creation; initViews never changes them, so they survive
        // every mode switch.
        firstAidYesRadio.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
        firstAidNoRadio = (RadioButton) v.findViewById(R.id.edit_vehicle_additional_info_first_aid_rg_no);
        firstAidNoRadio.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
        firstAidView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_first_aid_view);
        registrationDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_reg);
        insuranceDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_insurance);
        emissionDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_emission);
        serviceDueDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_service_due);
        roadTaxDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_road_tax);
        permitDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_permit);
        fireExtinguisherDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_fire_extinguisher);
        safetyTagsDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_safety_tags);
        rtsiDocsDateView = (TextView) v.findViewById(R.id.edit_vehicle_additional_info_rtsi_docs);
        fuelCardEdit = (EditText) v.findViewById(R.id.edit_vehicle_additional_info_fuel_card);
        tollDeviceEdit = (EditText) v.findViewById(R.id.edit_vehicle_additional_info_toll_device);
        lastMileageEdit = (EditText) v.findViewById(R.id.edit_vehicle_additional_info_last_mileage_change);
        othersEdit = (EditText) v.findViewById(R.id.edit_vehicle_additional_info_others);

        // Only the nine date views get this fragment as their click listener. The text fields are
        // edited in place, and the radio buttons are read directly in collectAdditionalInfo.
        registrationDateView.setOnClickListener(this);
        insuranceDateView.setOnClickListener(this);
        emissionDateView.setOnClickListener(this);
        serviceDueDateView.setOnClickListener(this);
        roadTaxDateView.setOnClickListener(this);
        permitDateView.setOnClickListener(this);
        fireExtinguisherDateView.setOnClickListener(this);
        safetyTagsDateView.setOnClickListener(this);
        rtsiDocsDateView.setOnClickListener(this);

        return v;
    }

    @Override
    public void initViews()
    {
        // When viewModel.isEditing() is true, every field becomes editable. Otherwise the stored
        // vehicle values are shown read-only. The editable branch keeps the current text and tags,
        // so edits made so far survive a re-run.
        if (viewModel.isEditing())
        {
            firstAidView.setVisibility(View.GONE);
            firstAidGroup.setVisibility(View.VISIBLE);

            // Calling clearCheck and then setChecked on the same button leaves that button
            // checked. The choice shown before, whether synced from the vehicle or picked by the
            // user, therefore carries into edit mode.
            if (firstAidYesRadio.isChecked())
            {
                firstAidGroup.clearCheck();
                firstAidYesRadio.setChecked(true);
            }
            else if (firstAidNoRadio.isChecked())
            {
                firstAidGroup.clearCheck();
                firstAidNoRadio.setChecked(true);
            }
            else
            {
                // When no button was checked, none stays checked, and collectAdditionalInfo then
                // reports null for the kit.
                firstAidGroup.clearCheck();
            }

            // Enabling the date views lets their clicks reach onClick. Their text and tags are not
            // touched, so earlier picks remain.
            registrationDateView.setEnabled(true);
            insuranceDateView.setEnabled(true);
            emissionDateView.setEnabled(true);
            serviceDueDateView.setEnabled(true);
            roadTaxDateView.setEnabled(true);
            permitDateView.setEnabled(true);
            fireExtinguisherDateView.setEnabled(true);
            safetyTagsDateView.setEnabled(true);
            rtsiDocsDateView.setEnabled(true);
            fuelCardEdit.setEnabled(true);
            tollDeviceEdit.setEnabled(true);
            lastMileageEdit.setEnabled(true);
            othersEdit.setEnabled(true);

            registrationDateView.setPadding(padding, padding, padding, padding);
            insuranceDateView.setPadding(padding, padding, padding, padding);
            emissionDateView.setPadding(padding, padding, padding, padding);
            serviceDueDateView.setPadding(padding, padding, padding, padding);
            roadTaxDateView.setPadding(padding, padding, padding, padding);
            permitDateView.setPadding(padding, padding, padding, padding);
            fireExtinguisherDateView.setPadding(padding, padding, padding, padding);
            safetyTagsDateView.setPadding(padding, padding, padding, padding);
            rtsiDocsDateView.setPadding(padding, padding, padding, padding);
            fuelCardEdit.setPadding(padding, padding, padding, padding);
            tollDeviceEdit.setPadding(padding, padding, padding, padding);
            lastMileageEdit.setPadding(padding, padding, padding, padding);
            othersEdit.setPadding(padding, padding, padding, padding);

            // The right-side calendar icon marks the date views as tappable in edit mode. The
            // read-only branch removes it by passing zero for every side.
            registrationDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            insuranceDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            emissionDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            serviceDueDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            roadTaxDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            permitDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            fireExtinguisherDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            safetyTagsDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
            rtsiDocsDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sc_calender_white, 0);
        }
        else
        {
            firstAidView.setVisibility(View.VISIBLE);
            firstAidGroup.setVisibility(View.GONE);

            // firstAidKit is a Boolean object, so null means no stored answer. That case shows
            // empty text rather than No.
            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.firstAidKit != null)
            {
                firstAidView.setText(vehicle.trackeeDetails.firstAidKit ? R.string.yes : R.string.no);
                if (vehicle.trackeeDetails.firstAidKit)
                {
                    // The radio buttons are synced even while hidden, so a later switch to edit
                    // mode starts from the stored value.
                    firstAidGroup.clearCheck();
                    firstAidYesRadio.setChecked(true);
                }
                else
                {
                    firstAidGroup.clearCheck();
                    firstAidNoRadio.setChecked(true);
                }
            }
            else
            {
                // With no stored first-aid value, nothing is shown and neither button is checked.
                // Entering edit mode and saving without a change then sends null.
                firstAidView.setText(null);
                firstAidGroup.clearCheck();
            }

            // Every date follows the same pattern. The tag holds the raw millis, and the text
            // formats them as a UTC DateTime, so the shown day is the UTC calendar day rather than
            // the device's. For example, a value at 00:00 UTC stays on that day on a device five
            // hours behind UTC. With no stored value, both tag and text are cleared so nothing
            // from an earlier run lingers.
            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.registrationDate != null)
            {
                registrationDateView.setTag(vehicle.trackeeDetails.registrationDate);
                registrationDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.registrationDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                // A null tag is what onClick and collectAdditionalInfo treat as no date.
                registrationDateView.setTag(null);
                registrationDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.insuranceDate != null)
            {
                insuranceDateView.setTag(vehicle.trackeeDetails.insuranceDate);
                insuranceDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.insuranceDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                insuranceDateView.setTag(null);
                insuranceDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.emissionDate != null)
            {
                emissionDateView.setTag(vehicle.trackeeDetails.emissionDate);
                emissionDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.emissionDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                emissionDateView.setTag(null);
                emissionDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.serviceDueDate != null)
            {
                serviceDueDateView.setTag(vehicle.trackeeDetails.serviceDueDate);
                serviceDueDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.serviceDueDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                serviceDueDateView.setTag(null);
                serviceDueDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.roadTaxDate != null)
            {
                roadTaxDateView.setTag(vehicle.trackeeDetails.roadTaxDate);
                roadTaxDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.roadTaxDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                roadTaxDateView.setTag(null);
                roadTaxDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.permitDate != null)
            {
                permitDateView.setTag(vehicle.trackeeDetails.permitDate);
                permitDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.permitDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                permitDateView.setTag(null);
                permitDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.fireExtinguisherDate != null)
            {
                fireExtinguisherDateView.setTag(vehicle.trackeeDetails.fireExtinguisherDate);
                fireExtinguisherDateView.setText(AppUtils
                        .formatDateAndTime(new DateTime(vehicle.trackeeDetails.fireExtinguisherDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                fireExtinguisherDateView.setTag(null);
                fireExtinguisherDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.safetyTagsDate != null)
            {
                safetyTagsDateView.setTag(vehicle.trackeeDetails.safetyTagsDate);
                safetyTagsDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.safetyTagsDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                safetyTagsDateView.setTag(null);
                safetyTagsDateView.setText(null);
            }

            if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.rtsiDocsDate != null)
            {
                rtsiDocsDateView.setTag(vehicle.trackeeDetails.rtsiDocsDate);
                rtsiDocsDateView.setText(
                        AppUtils.formatDateAndTime(new DateTime(vehicle.trackeeDetails.rtsiDocsDate.longValue(), DateTimeZone.UTC), false, null));
            }
            else
            {
                rtsiDocsDateView.setTag(null);
                rtsiDocsDateView.setText(null);
            }

            // With no trackeeDetails, the four text fields are cleared.
            if (vehicle.trackeeDetails != null)
            {
                // These values are set directly, so any null among them shows as an empty box.
                fuelCardEdit.setText(vehicle.trackeeDetails.fuelCardInfo);
                tollDeviceEdit.setText(vehicle.trackeeDetails.tollDevice);
                lastMileageEdit.setText(vehicle.trackeeDetails.lastMileageChange);
                othersEdit.setText(vehicle.trackeeDetails.otherInfo);
            }
            else
            {
                fuelCardEdit.setText(null);
                tollDeviceEdit.setText(null);
                lastMileageEdit.setText(null);
                othersEdit.setText(null);
            }

            // Disabled views neither accept typing nor deliver clicks, so no date picker can open
            // in read-only mode.
            registrationDateView.setEnabled(false);
            insuranceDateView.setEnabled(false);
            emissionDateView.setEnabled(false);
            serviceDueDateView.setEnabled(false);
            roadTaxDateView.setEnabled(false);
            permitDateView.setEnabled(false);
            fireExtinguisherDateView.setEnabled(false);
            safetyTagsDateView.setEnabled(false);
            rtsiDocsDateView.setEnabled(false);
            fuelCardEdit.setEnabled(false);
            tollDeviceEdit.setEnabled(false);
            lastMileageEdit.setEnabled(false);
            othersEdit.setEnabled(false);

            // Passing zero for all four sides removes the calendar icon set in edit mode.
            registrationDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            insuranceDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            emissionDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            serviceDueDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            roadTaxDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            permitDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            fireExtinguisherDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            safetyTagsDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rtsiDocsDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Padding drops from dp8 to zero so the read-only values line up as plain text.
            registrationDateView.setPadding(0, 0, 0, 0);
            insuranceDateView.setPadding(0, 0, 0, 0);
            emissionDateView.setPadding(0, 0, 0, 0);
            serviceDueDateView.setPadding(0, 0, 0, 0);
            roadTaxDateView.setPadding(0, 0, 0, 0);
            permitDateView.setPadding(0, 0, 0, 0);
            fireExtinguisherDateView.setPadding(0, 0, 0, 0);
            safetyTagsDateView.setPadding(0, 0, 0, 0);
            rtsiDocsDateView.setPadding(0, 0, 0, 0);
            fuelCardEdit.setPadding(0, 0, 0, 0);
            tollDeviceEdit.setPadding(0, 0, 0, 0);
            lastMileageEdit.setPadding(0, 0, 0, 0);
            othersEdit.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected String getScreenTitle()
    {
        // The title is resolved through the application context rather than the hosting activity.
        return BaseApplication.getAppContext().getString(R.string.vehicles);
    }

    @Override
    public String getScreenName()
    {
        // Fixed identifier strings, the same on every call.
        return "EditVehicleAdditionalInfoFragment";
    }

    @Override
    public String getModuleName()
    {
        return "Admin";
    }

    @Override
    public boolean isModal()
    {
        // Constant true on every call.
        return true;
    }

    /**
     * initViews is run again on resume, so the views match the current editing state after
     * returning to the screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        initViews();
    }

    /**
     * Collects all the values from the views and puts them in the view model.
     * @return Always null.
     */
    ArrayList collectAdditionalInfo()
    {
        // Dates are taken from the tags, not the text. Each entry is therefore the epoch-millis
        // value from the vehicle or the picker, or null when the field has no date.
        viewModel.getFieldValues().put("registrationDate", registrationDateView.getTag());
        viewModel.getFieldValues().put("emissionDate", emissionDateView.getTag());
        viewModel.getFieldValues().put("insuranceDate", insuranceDateView.getTag());
        viewModel.getFieldValues().put("serviceDueDate", serviceDueDateView.getTag());
        viewModel.getFieldValues().put("roadTaxDate", roadTaxDateView.getTag());
        viewModel.getFieldValues().put("permitDate", permitDateView.getTag());
        viewModel.getFieldValues().put("fireExtinguisherDate", fireExtinguisherDateView.getTag());
        viewModel.getFieldValues().put("rtsiDocsDate", rtsiDocsDateView.getTag());
        viewModel.getFieldValues().put("safetyTagsDate", safetyTagsDateView.getTag());
        // Text fields always give a String, empty when blank and never null, unlike the date
        // entries and the first-aid entry.
        viewModel.getFieldValues().put("others", othersEdit.getText().toString());
        viewModel.getFieldValues().put("wex", fuelCardEdit.getText().toString());
        viewModel.getFieldValues().put("tollDevice", tollDeviceEdit.getText().toString());
        viewModel.getFieldValues().put("lastMileageChange", lastMileageEdit.getText().toString());
        // The radio buttons are read even in read-only mode, where initViews has synced them to
        // the stored value. If nothing was edited, the result matches the vehicle.
        if (firstAidYesRadio.isChecked())
        {
            viewModel.getFieldValues().put("firstAidKit", Boolean.TRUE);
        }
        else if (firstAidNoRadio.isChecked())
        {
            viewModel.getFieldValues().put("firstAidKit", Boolean.FALSE);
        }
        else
        {
            viewModel.getFieldValues().put("firstAidKit", null);
        }
        return null;
    }

    @Override
    public void onClick(final View view)
    {
        // Matches only the nine date views registered in onCreateView; any other id does nothing.
        if (view.getId() == R.id.edit_vehicle_additional_info_reg
                || view.getId() == R.id.edit_vehicle_additional_info_insurance
                || view.getId() == R.id.edit_vehicle_additional_info_emission
                || view.getId() == R.id.edit_vehicle_additional_info_service_due
                || view.getId() == R.id.edit_vehicle_additional_info_road_tax
                || view.getId() == R.id.edit_vehicle_additional_info_permit
                || view.getId() == R.id.edit_vehicle_additional_info_fire_extinguisher
                || view.getId() == R.id.edit_vehicle_additional_info_safety_tags
                || view.getId() == R.id.edit_vehicle_additional_info_rtsi_docs)
        {
            // The new GregorianCalendar takes the default time zone, switched to UTC for a stored
            // date, and its year, month and day seed the picker.
            Calendar currentCal = new GregorianCalendar();
            // A missing tag makes longValue throw on null, and a tag that is not a Long fails the
            // cast. In both cases the empty catch leaves date null, and the picker opens on today.
            Date date = null;

            try
            {
                date = new Date(((Long) view.getTag()).longValue());
            }
            catch (Exception ex)
            {
            }

            if (date == null)
            {
                // Today, read in the device's default zone, since the calendar keeps that zone on
                // this path.
                date = new Date();
            }
            else
            {
                // Stored dates are at midnight UTC, so reading them in UTC gives back the same
                // day. In a zone behind UTC they would show the previous day: 00:00 UTC is 19:00
                // of the day before at UTC-5.
                currentCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            currentCal.setTime(date);

            // The listener captures the clicked view, so the picked date returns to the field that
            // opened the picker. Calendar.MONTH and DatePickerDialog both count months from 0, so
            // the month passes through unchanged.
            new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(),
                    new DatePickerDialog.OnDateSetListener()
                    {

                        @Override
                        public void onDateSet(DatePicker datePicker, int i, int i2, int i3)
                        {
                            // DatePicker months start at 0 and Joda months start at 1, hence i2 +
                            // 1: month index 2 becomes month 3. Starting from now in UTC and
                            // moving to the start of the day gives midnight UTC, the form that
                            // initViews formats and onClick reads back.
                            DateTime dateTime = new DateTime(DateTimeZone.UTC).withDate(i, i2 + 1, i3).withTimeAtStartOfDay();

                            // The tag is what collectAdditionalInfo reads; the text set next is
                            // only for display. Storing a Long lets the cast in onClick succeed
                            // when the picker is opened again for this field.
                            view.setTag(Long.valueOf(dateTime.getMillis()));
                            ((TextView) view).setText(AppUtils.formatDateAndTime(dateTime, false, null));
                        }
                    },
                    currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DATE)).show();
        }
    }
}
