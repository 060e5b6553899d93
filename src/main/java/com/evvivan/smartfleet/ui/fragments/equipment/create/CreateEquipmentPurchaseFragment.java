/*
 * Collects an equipment item's vendor, price, purchase date and warranty expiration on one page of
 * the equipment creation flow, through an EquipmentViewModel shared with its parent fragment. The
 * two date fields hold their chosen day as UTC start-of-day millis in the view tag. Tapping a date
 * field opens a DatePickerDialog that starts from that tag, and choosing a day rewrites the tag
 * and the visible text. validate writes all four values into the view model's equipment, then
 * returns false while an error recorded by showPurchaseDateError or showWarrantyError has not been
 * cleared by picking that date again.
 */
package com.evvivan.smartfleet.ui.fragments.equipment.create;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import input.DecimalInputFilter;

import app.equipment.picker.EquipmentViewModel;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractDateTime;

public class CreateEquipmentPurchaseFragment extends FleetBaseFragment implements View.OnClickListener {

    private TextInputEditText vendorField, priceField;
    private TextInputLayout purchaseDateLayout;
    private TextInputEditText purchaseDateField, warrantyExpirationField;
    private TextInputLayout warrantyLayout;
    private EquipmentViewModel viewModel;
    /**
     * One field serves both date fields: it holds whichever picker was opened last, so that
     * onPause can dismiss it.
     */
    private DatePickerDialog purchaseDatePicker;
    /**
     * Resource ids of the pending errors for the purchase and warranty dates; null means none. A
     * new date choice resets the matching id, and validate fails while either one is set.
     */
    private Integer purchaseDateErrorResId, warrantyErrorResId;

    @Override
    public String getScreenName() {
        return "CreateEquipmentPurchaseFragment";
    }

    @Override
    public String getFeatureName() {
        return "getAnalyticsFeatureName";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.eq_create_page_title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no parent fragment there is no shared scope, so no view model is fetched.
        if (getParentFragment() == null) {
            return;
        }

        ViewModelProvider viewModelProvider = new ViewModelProvider(getParentFragment());
        // Scoping to the parent fragment gives every page the same view model, so this page and
        // its sibling pages edit one equipment object.
        viewModel = viewModelProvider.get(EquipmentViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_equipment_purchase, container, false);

        vendorField = view.findViewById(R.id.create_eq_purchase_vendor);
        priceField = view.findViewById(R.id.create_eq_purchase_price);
        purchaseDateLayout = view.findViewById(R.id.create_eq_purchase_date_layout);
        purchaseDateField = view.findViewById(R.id.create_eq_purchase_date);
        purchaseDateField.setOnClickListener(this);
        warrantyLayout = view.findViewById(R.id.create_eq_purchase_warranty_layout);
        warrantyExpirationField = view.findViewById(R.id.create_eq_purchase_warranty_expiration);
        warrantyExpirationField.setOnClickListener(this);

        InputFilter[] filters = new InputFilter[1];
        // The price field accepts input only through a DecimalInputFilter built with 8 and 2,
        // before validate parses its text with Double.valueOf.
        filters[0] = new DecimalInputFilter(8, 2);
        priceField.setFilters(filters);

        initViews();

        // The stored date strings are parsed back to millis into the tags, so a reopened picker
        // starts on the saved day and an untouched field keeps its value through validate.
        if (!AppUtils.isEmpty(viewModel.getEquipment().getPurchaseDate())) {
            purchaseDateField.setTag(
                    AppUtils.parseDate(viewModel.getEquipment().getPurchaseDate(),
                            true).getMillis());
        }

        if (!AppUtils.isEmpty(viewModel.getEquipment().getWarrantyExp())) {
            warrantyExpirationField.setTag(
                    AppUtils.parseDate(viewModel.getEquipment().getWarrantyExp(),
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // An open picker is dismissed on pause and its reference dropped; a picker that is closed
        // is left as it is.
        if (purchaseDatePicker != null && purchaseDatePicker.isShowing()) {
            purchaseDatePicker.dismiss();
            purchaseDatePicker = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows a picker for fieldToSet that starts on initialDate, or on today when that is null,
     * within minDate and maxDate given in millis.
     */
    private void showDatePicker(DateTime initialDate, TextView fieldToSet, String heading, long minDate, long maxDate) {

        // Nothing is shown while the fragment has no activity.
        if (getActivity() == null) {
            return;
        }

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker gives a month from 0, so 11 becomes Joda month 12. The tag gets
                // midnight UTC of that day, which validate later formats.
                DateTime date = new DateTime(DateTimeZone.UTC)
                        .withYear(year)
                        .withMonthOfYear(monthOfYear + 1)
                        .withDayOfMonth(dayOfMonth)
                        .withTimeAtStartOfDay();

                fieldToSet.setTag(date.getMillis());
                String dateStr = AppUtils.formatDate(date, false, null);
                fieldToSet.setText(dateStr);

                // The field reference tells which of the two pending errors this new choice
                // resets.
                if (fieldToSet == purchaseDateField) {
                    purchaseDateErrorResId = null;
                } else if (fieldToSet == warrantyExpirationField) {
                    warrantyErrorResId = null;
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

        // The initial month is shifted down by one because the picker counts from 0, so Joda month
        // 12 is passed as 11.
        purchaseDatePicker = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), listener, year, month - 1, day);
        // -1 falls back to a default range around today
        long mn = minDate == -1 ? DateTime.now(DateTimeZone.UTC).minusYears(50).getMillis() : minDate;
        // Both callers pass -1, so the allowed range is always fifty years before to fifty years
        // after the current UTC time.
        long mx = maxDate == -1 ? DateTime.now(DateTimeZone.UTC).plusYears(50).getMillis() : maxDate;
        purchaseDatePicker.setMessage(heading);
        purchaseDatePicker.getDatePicker().setMinDate(mn);
        purchaseDatePicker.getDatePicker().setMaxDate(mx);
        purchaseDatePicker.show();

    }

    /**
     * Stores the error id so that validate keeps failing, and shows the message on the
     * purchase-date layout at once.
     */
    public void showPurchaseDateError(int errResId) {
        purchaseDateErrorResId = errResId;
        purchaseDateLayout.setError(BaseApplication.getAppContext().getString(errResId));
    }

    public void showWarrantyError(int errResId) {
        warrantyErrorResId = errResId;
        warrantyLayout.setError(BaseApplication.getAppContext().getString(errResId));
    }

    /**
     * The form is written into the view model before any error check, so the data is kept even
     * when this returns false. With showErrorNotification set, pending messages are put back on
     * their layouts.
     */
    boolean validate(boolean showErrorNotification) {

        boolean isValid = true;

        String vendor = vendorField.getText() == null ? null : vendorField.getText().toString().trim();
        // Each text field is trimmed, and a null Editable gives null.
        String price = priceField.getText() == null ? null : priceField.getText().toString().trim();

        // Millis in the tag become a UTC string like yyyy-MM-dd 00:00:00; with no tag the date is
        // stored as null.
        String purchaseDate = purchaseDateField.getTag() != null ?
                new DateTime(
                        (Long) purchaseDateField.getTag(),
                        DateTimeZone.UTC
                ).withTimeAtStartOfDay().toString
                        ("yyyy-MM-dd HH:mm:ss")
                : null;

        String warrantyExpiryDate = warrantyExpirationField.getTag() != null ?
                new DateTime(
                        (Long) warrantyExpirationField.getTag(),
                        DateTimeZone.UTC
                ).withTimeAtStartOfDay().toString
                        ("yyyy-MM-dd HH:mm:ss")
                : null;

        viewModel.getEquipment().setPurchaseVendor(vendor);
        // An empty price stores null; otherwise the trimmed text goes through Double.valueOf.
        viewModel.getEquipment().setPurchasePrice(!AppUtils.isEmpty(price) ? Double.valueOf(price) : null);
        viewModel.getEquipment().setPurchaseDate(purchaseDate);
        viewModel.getEquipment().setWarrantyExp(warrantyExpiryDate);

        if (purchaseDateErrorResId != null) {
            if (showErrorNotification) {
                purchaseDateLayout.setError(BaseApplication.getAppContext().getString(purchaseDateErrorResId));
            }
            isValid = false;
        }

        if (warrantyErrorResId != null) {
            if (showErrorNotification) {
                warrantyLayout.setError(BaseApplication.getAppContext().getString(warrantyErrorResId));
            }
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onClick(View view) {
        AppNavigator.getInstance().hideKeyboard();
        // Each branch converts the tapped field's millis tag to a UTC DateTime, so the picker
        // reopens on the last chosen day.
        if (view.getId() == R.id.create_eq_purchase_date) {

            DateTime initialDate = null;
            if (view.getTag() != null) {
                long timeMs = (long) view.getTag();
                initialDate = new DateTime(timeMs, DateTimeZone.UTC);
            }

            showDatePicker(initialDate, purchaseDateField, getString(R.string.eq_create_purchase_date_label), -1, -1);
        } else if (view.getId() == R.id.create_eq_purchase_warranty_expiration) {

            DateTime initialDate = null;
            if (view.getTag() != null) {
                long timeMs = (long) view.getTag();
                initialDate = new DateTime(timeMs, DateTimeZone.UTC);
            }

            showDatePicker(initialDate, warrantyExpirationField, getString(R.string.eq_create_purchase_warranty_label), -1, -1);
        }
    }

}
