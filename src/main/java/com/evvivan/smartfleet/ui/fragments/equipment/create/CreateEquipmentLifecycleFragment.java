/*
 * Collects an equipment item's in-service date, estimated service life and out-of-service date on
 * one page of the equipment creation flow, sharing an EquipmentViewModel with its parent fragment.
 * Each date field keeps its chosen day in its view tag, as a Long of UTC start-of-day millis.
 * onCreateView seeds those tags from the view model's stored date strings. onClick opens a
 * DatePickerDialog that starts from the tag, and the picker's listener writes back the new tag and
 * the displayed text. validate copies the tags and the service-life text into the view model's
 * equipment, and it fails while an error set through showInServiceError or showOutServiceError has
 * not been cleared by picking that date again.
 */
package com.evvivan.smartfleet.ui.fragments.equipment.create;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import app.equipment.picker.EquipmentViewModel;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractDateTime;

public class CreateEquipmentLifecycleFragment extends FleetBaseFragment implements View.OnClickListener {

    private TextInputLayout inServiceLayout;
    private TextInputEditText inServiceDateField;
    private TextInputEditText serviceLifeField, outServiceDateField;
    private TextInputLayout outServiceLayout;
    private EquipmentViewModel viewModel;
    /**
     * Kept so that onPause can dismiss a picker that is still open.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Resource ids of the pending error for each date field, where null means no error. The
     * show...Error methods set them, and only picking that date again clears them; validate fails
     * while either one is non-null.
     */
    private Integer inServiceErrorResId, outServiceErrorResId;

    @Override
    public String getScreenName() {
        return "CreateEquipmentLifecycleFragment";
    }

    @Override
    public String getFeatureName() {
        return "Equipment";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.eq_create_page_title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a parent fragment there is no scope to share, so viewModel is left unset.
        if (getParentFragment() == null) {
            return;
        }

        // The view model is scoped to the parent fragment, so every page created under the same
        // parent gets the same EquipmentViewModel and edits one equipment object.
        ViewModelProvider viewModelProvider = new ViewModelProvider(getParentFragment());
        viewModel = viewModelProvider.get(EquipmentViewModel.class);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_equipment_lifecycle, container, false);

        inServiceLayout = view.findViewById(R.id.create_eq_lifecycle_in_service_date_layout);
        inServiceDateField = view.findViewById(R.id.create_eq_lifecycle_in_service_date);

        inServiceDateField.setOnClickListener(this);

        serviceLifeField = view.findViewById(R.id.create_eq_lifecycle_service_life);

        outServiceLayout = view.findViewById(R.id.create_eq_lifecycle_out_service_date_layout);
        outServiceDateField = view.findViewById(R.id.create_eq_lifecycle_out_service_date);
        outServiceDateField.setOnClickListener(this);

        initViews();

        // Only the tag is restored, as millis. A reopened picker then starts on the stored day,
        // and validate writes that day back unchanged if the field is not edited again.
        if (!AppUtils.isEmpty(viewModel.getEquipment().getInServiceDate())) {
            inServiceDateField.setTag(
                    AppUtils.parseDate(viewModel.getEquipment().getInServiceDate(),
                            true).getMillis());
        }

        if (!AppUtils.isEmpty(viewModel.getEquipment().getOutServiceDate())) {
            outServiceDateField.setTag(
                    AppUtils.parseDate(viewModel.getEquipment().getOutServiceDate(),
                            true).getMillis());
        }

        return view;
    }

    @Override
    public void initViews() {

    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The picker is dismissed on pause so it does not stay on screen; a picker that is not
        // showing keeps its reference.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

    /**
     * Opens a date picker for fieldToSet, starting on initialDate (or today in the device zone
     * when that is null) and bounded by minDate and maxDate in millis.
     */
    private void showDatePicker(DateTime initialDate, TextView fieldToSet, String heading, long minDate, long maxDate) {

        // Returns without a dialog when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker counts months from 0, so 2 (March) becomes Joda month 3. The result
                // is midnight UTC of the chosen day, the same form that validate reads back.
                DateTime date = new DateTime(DateTimeZone.UTC)
                        .withYear(year)
                        .withMonthOfYear(monthOfYear + 1)
                        .withDayOfMonth(dayOfMonth)
                        .withTimeAtStartOfDay();

                fieldToSet.setTag(date.getMillis());
                String dateStr = AppUtils.formatDate(date, false, null);
                fieldToSet.setText(dateStr);

                // Comparing references decides which field's pending error the new date clears.
                if (fieldToSet == inServiceDateField) {
                    inServiceErrorResId = null;
                } else if (fieldToSet == outServiceDateField) {
                    outServiceErrorResId = null;
                }
            }
        };

        AbstractDateTime now = DateTime.now();
        int year = now.getYear();
        int month = now.getMonthOfYear();
        int day = now.getDayOfMonth();

        if (initialDate != null) {
            year = initialDate.getYear();
            month = initialDate.getMonthOfYear();
            day = initialDate.getDayOfMonth();
        }

        // Joda months run from 1 to 12 and the picker's from 0, so Joda month 3 is passed as 2.
        datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), listener, year, month - 1, day);
        // -1 falls back to a default range around today
        long mn = minDate == -1 ? DateTime.now(DateTimeZone.UTC).minusYears(50).getMillis() : minDate;
        // Every caller in this class passes -1 for both bounds, so the picker always spans fifty
        // years on either side of the current UTC time.
        long mx = maxDate == -1 ? DateTime.now(DateTimeZone.UTC).plusYears(50).getMillis() : maxDate;
        datePickerDialog.setMessage(heading);
        datePickerDialog.getDatePicker().setMinDate(mn);
        datePickerDialog.getDatePicker().setMaxDate(mx);
        datePickerDialog.show();

    }

    /**
     * Records the error so that later validate calls keep failing, and shows its text at once on
     * the in-service layout.
     */
    public void showInServiceError(int errResId) {
        inServiceErrorResId = errResId;
        inServiceLayout.setError(BaseApplication.getInstance().getString(errResId));
    }

    public void showOutServiceError(int errResId) {
        outServiceErrorResId = errResId;
        outServiceLayout.setError(BaseApplication.getInstance().getString(errResId));
    }

    /**
     * Copies the form into the view model's equipment before it checks for errors, so the values
     * are saved even when the result is false. With showErrorNotification set, the texts of any
     * pending errors are shown again.
     */
    boolean validate(boolean showErrorNotification) {

        boolean isValid = true;

        // A tag of millis becomes a UTC string of the form yyyy-MM-dd 00:00:00; a field that was
        // never set gives null.
        String inServiceDate = inServiceDateField.getTag() != null ?
                new DateTime(
                        (Long) inServiceDateField.getTag(),
                        DateTimeZone.UTC
                ).withTimeAtStartOfDay().toString
                        ("yyyy-MM-dd HH:mm:ss")
                : null;

        String outServiceDate = outServiceDateField.getTag() != null ?
                new DateTime(
                        (Long) outServiceDateField.getTag(),
                        DateTimeZone.UTC
                ).withTimeAtStartOfDay().toString
                        ("yyyy-MM-dd HH:mm:ss")
                : null;

        // Blank text stores null. Any other text goes through Integer.valueOf, so it has to be a
        // whole number.
        String serviceLife = serviceLifeField.getText() == null ? null : serviceLifeField.getText().toString().trim();

        viewModel.getEquipment().setInServiceDate(inServiceDate);
        viewModel.getEquipment().setEstServiceLife(!AppUtils.isEmpty(serviceLife) ? Integer.valueOf
                (serviceLife) : null);
        viewModel.getEquipment().setOutServiceDate(outServiceDate);

        if (inServiceErrorResId != null) {
            if (showErrorNotification) {
                inServiceLayout.setError(BaseApplication.getInstance().getString(inServiceErrorResId));
            }
            isValid = false;
        }

        if (outServiceErrorResId != null) {
            if (showErrorNotification) {
                outServiceLayout.setError(BaseApplication.getInstance().getString(outServiceErrorResId));
            }
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onClick(View view) {
        AppNavigator.getInstance().hideKeyboard();
        // Both branches turn the field's stored millis back into a UTC DateTime, so the picker
        // opens on the last chosen day.
        if (view.getId() == R.id.create_eq_lifecycle_in_service_date) {

            DateTime initialDate = null;
            if (view.getTag() != null) {
                long timeMs = (long) view.getTag();
                initialDate = new DateTime(timeMs, DateTimeZone.UTC);
            }

            showDatePicker(initialDate,
                    inServiceDateField,
                    getString(R.string.eq_create_lifeycle_in_service_date_label),
                    -1,
                    -1);
        } else if (view.getId() == R.id.create_eq_lifecycle_out_service_date) {

            DateTime initialDate = null;
            if (view.getTag() != null) {
                long timeMs = (long) view.getTag();
                initialDate = new DateTime(timeMs, DateTimeZone.UTC);
            }

            showDatePicker(initialDate, outServiceDateField,
                    getString(R.string.eq_create_lifeycle_out_service_date_label),
                    -1,
                    -1);
        }
    }
}
