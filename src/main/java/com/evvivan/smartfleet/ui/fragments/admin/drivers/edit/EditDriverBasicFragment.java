/*
 * Shows and edits a driver's phone, employee id, license details and DOT hours-of-service flag,
 * using an EditDriverViewModel taken from the parent fragment that holds the stored driver and a
 * map of edited values. onCreate fetches the view model and registers an editing-state observer
 * that re-runs initViews, which either fills inputs from the edited-values map or shows read-only
 * text from the driver record. onClick opens date pickers and country and state pickers that write
 * choices back into the map, and validateAndCollect copies the inputs into the map and returns
 * error messages. Views are bound in onCreateView, which must run before initViews.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.LicenseIssuedState;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.PhoneNumberFormatWatcher;
import com.evvivan.smartfleet.utility.Utils;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Basic information fragment of driver edit screens.
 */
public class EditDriverBasicFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Obtained in onCreate from the parent fragment's ViewModelProvider; it stays null when the
     * fragment has no parent.
     */
    private EditDriverViewModel viewModel;
    /**
     * The country or state picker currently open, kept so initViews and onPause can dismiss it.
     */
    private BottomSheetPicker listPickerDialog;
    /**
     * The date picker last opened, kept so initViews and onPause can dismiss it.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Formatter attached to the read-only phone view; kept so it can be removed before a new one
     * is added, since initViews runs on every resume and every editing-state change.
     */
    private PhoneNumberFormatWatcher phoneWatcher;

    private TextView phoneLabel;
    private EditText phoneView;

    /**
     * Container for the editable country code and number pair, shown in edit mode in place of
     * phoneView.
     */
    private View phoneLayout;
    private EditText countryCodeField;
    private EditText phoneNumberField;

    private TextView employeeIdLabel;
    private EditText employeeIdField;

    private TextView licenseNumberLabel;
    private EditText licenseNumberField;

    private TextView licenseIssueLabel;
    private TextView licenseIssueDateView;

    private TextView licenseExpiryLabel;
    private TextView licenseExpiryDateView;

    private TextView licenseStateLabel;
    private TextView licenseStateView;

    private TextView licenseCountryView;
    private SwitchCompat dotHosSwitch;
    private TextView dotHosTextView;

    private TextView dotHosLabel;

    /**
     * The dp8 dimension in pixels, set on input fields in edit mode and reset to zero in read-only
     * mode.
     */
    private int padding;

    /**
     * The stored record shown in read-only mode and used as the fallback for license state and
     * dates.
     */
    private UserInfo driver;

    /**
     * With true, installs a filter that rejects edits that would leave the whole field failing the
     * pattern or longer than 50 characters. With false, removes all filters; this must happen
     * before read-only text such as "N/A" is set, because setText also runs filters and "/" fails
     * the pattern.
     */
    private void setLicenseNumberFilter(boolean shouldSet) {
        if (!shouldSet) {
            licenseNumberField.setFilters(new InputFilter[0]);
        } else {
            licenseNumberField.setFilters(new InputFilter[]{
                    new InputFilter() {
                        // The first character is a letter or a digit 1 to 9, never 0; the rest may
                        // be letters, digits, underscore, whitespace or hyphen. For example
                        // "A12-3" passes and "0AB" does not.
                        final Pattern pattern = Pattern.compile("^[a-zA-Z1-9][a-zA-Z0-9_\\s-]*$");

                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // Builds the text as it would read after the edit, so the check covers
                            // the full result and not just the inserted characters; typing "C" at
                            // position 2 of "AB" checks "ABC".
                            StringBuilder sb = new StringBuilder(dest);
                            sb.replace(dstart, dend, source.subSequence(start, end).toString());

                            if (!pattern.matcher(sb.toString()).matches()) {
                                // An empty result replaces the edited range with nothing, so typed
                                // or pasted characters are dropped. Deletions still go through
                                // because their source is already empty.
                                return "";
                            }
                            // Caps the field at 50 characters, counting pasted text as well as
                            // typed text.
                            if (sb.toString().length() > 50) {
                                return "";
                            }
                            return null;
                        }
                    }
            });
        }
    }

    /**
     * Show the date picker for selecting date.
     *
     * @param initialDate the initial date
     * @param target      the target text view.
     * @param minDate     min date
     * @param maxDate     max date
     */
    private void showDatePicker(DateTime initialDate, final TextView target, long minDate, long maxDate) {
        // Returns without a dialog when the fragment is detached, even though the dialog itself is
        // built on the navigator's current activity.
        if (getActivity() == null) {
            return;
        }
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based and Joda months are one-based, so March arrives
                // as 2 and becomes 3.
                monthOfYear++;
                // Produces midnight UTC of the picked day, the same zone used when stored millis
                // are formatted back into text.
                DateTime selectedDate = new DateTime(DateTimeZone.UTC).withYear(year).withMonthOfYear(monthOfYear).withDayOfMonth(dayOfMonth).withTimeAtStartOfDay();

                // The tag holds epoch millis as a Long. validateAndCollect stores the tag, not the
                // displayed text, so tag and text must change together.
                target.setTag(selectedDate.getMillis());
                String date = Utils.formatDateAndTime(selectedDate, false, null);
                target.setText(date);
            }
        };

        // Defaults to today; DatePickerDialog expects a zero-based month, hence the minus one here
        // and in the branch below.
        DateTime currentDate = DateTime.now();
        int yr = currentDate.getYear();
        int mon = currentDate.getMonthOfYear() - 1;
        int dyOfMon = currentDate.getDayOfMonth();

        if (initialDate != null) {
            yr = initialDate.getYear();
            mon = initialDate.getMonthOfYear() - 1;
            dyOfMon = initialDate.getDayOfMonth();
        }

        datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), dateSetListener, yr, mon, dyOfMon);

        // -1 means no bound was given and falls back to 80 years back or 30 years ahead of now.
        // For example, the issue-date click passes -1 and now, so issue dates range from 80 years
        // ago to today.
        if (minDate == -1) {
            minDate = DateTime.now(DateTimeZone.UTC).minusYears(80).getMillis();
        }
        if (maxDate == -1) {
            maxDate = DateTime.now(DateTimeZone.UTC).plusYears(30).getMillis();
        }
        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.getDatePicker().setMaxDate(maxDate);

        // The neutral button clears both tag and text, so validateAndCollect sees the date as
        // blank.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseApplication.getAppContext().getText(R.string.edit_driver_clear_date_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                target.setTag(null);
                target.setText(null);
            }
        });
        datePickerDialog.show();
    }

    @Override
    public void initViews() {
        // Edit mode fills the inputs from the edited-values map. Read-only mode takes values from
        // the stored driver record and shows "N/A" for blanks.
        if (viewModel.isEditing()) {
            phoneLabel.setEnabled(true);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneView.setVisibility(View.GONE);

            employeeIdLabel.setEnabled(true);
            employeeIdField.setEnabled(true);


            licenseNumberLabel.setEnabled(true);
            licenseNumberField.setEnabled(true);

            licenseIssueLabel.setEnabled(true);
            licenseIssueDateView.setEnabled(true);

            licenseExpiryLabel.setEnabled(true);
            licenseExpiryDateView.setEnabled(true);


            licenseStateLabel.setEnabled(true);
            licenseCountryView.setVisibility(View.VISIBLE);
            licenseStateView.setEnabled(true);

            dotHosLabel.setEnabled(true);
            // The DOT label is centred vertically beside the switch in edit mode and aligned to
            // the top in read-only mode. The opposite rule is removed first so the two never
            // conflict.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dotHosLabel.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            dotHosLabel.setLayoutParams(layoutParams);
            dotHosSwitch.setEnabled(true);
            dotHosSwitch.setVisibility(View.VISIBLE);
            dotHosTextView.setVisibility(View.GONE);

            employeeIdField.setPadding(padding, padding, padding, padding);
            licenseNumberField.setPadding(padding, padding, padding, padding);
            licenseIssueDateView.setPadding(padding, padding, padding, padding);
            licenseExpiryDateView.setPadding(padding, padding, padding, padding);
            licenseStateView.setPadding(padding, padding, padding, padding);


            licenseIssueDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
            licenseExpiryDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);


            // The number is stored as "<code>-<number>" and split at the first hyphen:
            // "+44-2071234567" gives "+44" and "2071234567". A blank value defaults the code to
            // "+1". A value with no hyphen goes whole into the number field and leaves the code
            // field as it was.
            String number = (String) viewModel.getEditedValues().get("primaryContactNumber");
            if (Utils.isBlankString(number)) {
                countryCodeField.setText("+1");
                phoneNumberField.setText(null);
            } else if (number.contains("-")) {
                countryCodeField.setText(number.substring(0, number.indexOf("-")));
                phoneNumberField.setText(number.substring(number.indexOf("-") + 1));
            } else {
                phoneNumberField.setText(number);
            }
            // The license filter is active only in edit mode; read-only mode removes it below.
            setLicenseNumberFilter(true);

            employeeIdField.setText((String) viewModel.getEditedValues().get("employeeId"));
            licenseNumberField.setText((String) viewModel.getEditedValues().get("licenseNumber"));
            // The tag takes the raw stored value. The text parses it through toString, so it
            // accepts a Long or a numeric String and formats it as a UTC date.
            if (viewModel.getEditedValues().get("licenseIssuedDate") == null) {
                licenseIssueDateView.setTag(null);
                licenseIssueDateView.setText("");
            } else {
                licenseIssueDateView.setTag(viewModel.getEditedValues().get("licenseIssuedDate"));
                licenseIssueDateView.setText(Utils.formatDateAndTime(new DateTime(Long.parseLong(viewModel.getEditedValues().get("licenseIssuedDate").toString()), DateTimeZone.UTC), false, null));
            }
            if (viewModel.getEditedValues().get("licenseExpiry") == null) {
                licenseExpiryDateView.setTag(null);
                licenseExpiryDateView.setText("");
            } else {
                licenseExpiryDateView.setTag(viewModel.getEditedValues().get("licenseExpiry"));
                licenseExpiryDateView.setText(Utils.formatDateAndTime(new DateTime(Long.parseLong(viewModel.getEditedValues().get("licenseExpiry").toString()), DateTimeZone.UTC), false, null));
            }

            // The country is held only as a LicenseIssuedState object under this key; any other
            // value clears the country text.
            if (viewModel.getEditedValues().get("KEY_LICENSE_COUNTRY") instanceof LicenseIssuedState) {
                LicenseIssuedState licenseIssuedState = (LicenseIssuedState) viewModel.getEditedValues().get("KEY_LICENSE_COUNTRY");
                if (licenseIssuedState != null) {
                    licenseCountryView.setText(licenseIssuedState.getCountryName());
                }
            } else {
                licenseCountryView.setText(null);
            }

            // The state is held as a code string and shown by its looked-up name. An unknown code
            // shows the driver's stored state text, not the map value.
            if (viewModel.getEditedValues().get("licenseIssuedState") instanceof String && !Utils.isBlankString((String) viewModel.getEditedValues().get("licenseIssuedState"))) {
                LicenseIssuedState licenseIssuedState = LicenseIssuedState.findByStateCode((String) viewModel.getEditedValues().get("licenseIssuedState"));

                if (licenseIssuedState != null) {
                    licenseStateView.setText(licenseIssuedState.getStateName());
                } else {
                    licenseStateView.setText(driver.getLicenseIssuedState());
                }
            } else {
                licenseStateView.setText(null);
            }
            // A missing serviceHour value leaves the switch unchecked.
            dotHosSwitch.setChecked(viewModel.getEditedValues().get("serviceHour") != null && ((Boolean) viewModel.getEditedValues().get("serviceHour")));

        } else {
            // Closes any open picker when leaving edit mode.
            if (listPickerDialog != null) {
                listPickerDialog.dismiss();
                listPickerDialog = null;
            }
            if (datePickerDialog != null) {
                datePickerDialog.dismiss();
                datePickerDialog = null;
            }

            phoneLabel.setEnabled(false);
            phoneLayout.setVisibility(View.GONE);
            phoneView.setVisibility(View.VISIBLE);

            employeeIdLabel.setEnabled(false);
            employeeIdField.setEnabled(false);


            licenseNumberLabel.setEnabled(false);
            licenseNumberField.setEnabled(false);

            licenseIssueLabel.setEnabled(false);
            licenseIssueDateView.setEnabled(false);

            licenseExpiryLabel.setEnabled(false);
            licenseExpiryDateView.setEnabled(false);


            licenseStateLabel.setEnabled(false);
            licenseStateView.setEnabled(false);

            dotHosLabel.setEnabled(false);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dotHosLabel.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dotHosLabel.setLayoutParams(layoutParams);
            dotHosSwitch.setEnabled(false);
            dotHosSwitch.setVisibility(View.GONE);
            dotHosTextView.setVisibility(View.VISIBLE);

            licenseCountryView.setVisibility(View.GONE);

            employeeIdField.setPadding(0, 0, 0, 0);
            licenseNumberField.setPadding(0, 0, 0, 0);
            licenseIssueDateView.setPadding(0, 0, 0, 0);
            licenseExpiryDateView.setPadding(0, 0, 0, 0);
            licenseStateView.setPadding(0, 0, 0, 0);


            licenseIssueDateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            licenseExpiryDateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            setLicenseNumberFilter(false);

            // Removes the previous watcher first, so repeated initViews calls do not stack
            // formatters on the same view.
            if (phoneWatcher != null) {
                phoneView.removeTextChangedListener(phoneWatcher);
                phoneWatcher = null;
            }

            if (Utils.isBlankString(driver.getPhoneNumber())) {
                phoneView.setText("N/A");
            } else {
                // Stored as "<country code>-<number>"
                String[] parts = driver.getPhoneNumber().split("-");
                // Exactly one hyphen puts the country code in front of both mask and text:
                // "+1-5551234567" shows "+1 5551234567" with the mask "+1 (###) ###-####". Any
                // other count uses the plain mask and the raw stored text.
                if (parts.length == 2) {
                    phoneWatcher = new PhoneNumberFormatWatcher(phoneView, parts[0] + " (###) ###-####");
                    phoneView.addTextChangedListener(phoneWatcher);
                    phoneView.setText(parts[0] + " " + parts[1]);
                } else {
                    phoneWatcher = new PhoneNumberFormatWatcher(phoneView, "(###) ###-####");
                    phoneView.addTextChangedListener(phoneWatcher);
                    phoneView.setText(driver.getPhoneNumber());
                }
            }
            employeeIdField.setText(Utils.isBlankString(driver.getEmployeeId()) ? "N/A" : driver.getEmployeeId());
            licenseNumberField.setText(Utils.isBlankString(driver.getLicenseNumber()) ? "N/A" : driver.getLicenseNumber());
            if (driver.getLicenseIssuedDate() == null) {
                licenseIssueDateView.setTag(null);
                licenseIssueDateView.setText("N/A");
            } else {
                // As in edit mode, the tag keeps the stored millis so that reopening edit mode or
                // the date picker starts from the same value.
                licenseIssueDateView.setTag(driver.getLicenseIssuedDate());
                licenseIssueDateView.setText(Utils.formatDateAndTime(new DateTime(driver.getLicenseIssuedDate(), DateTimeZone.UTC), false, null));
            }
            if (driver.getLicenseExpiry() == null) {
                licenseExpiryDateView.setTag(null);
                licenseExpiryDateView.setText("N/A");
            } else {
                licenseExpiryDateView.setTag(driver.getLicenseExpiry());
                licenseExpiryDateView.setText(Utils.formatDateAndTime(new DateTime(driver.getLicenseExpiry(), DateTimeZone.UTC), false, null));
            }

            if (Utils.isBlankString(driver.getLicenseIssuedState())) {
                licenseStateView.setText("N/A");
            } else {
                LicenseIssuedState licenseIssuedState = LicenseIssuedState.findByStateCode(driver.getLicenseIssuedState());

                if (licenseIssuedState != null) {
                    licenseStateView.setText(licenseIssuedState.getStateName());
                } else {
                    licenseStateView.setText(driver.getLicenseIssuedState());
                }
            }
            // Shows Yes or No for a known flag and "N/A" when it is null. The hidden switch is
            // also set, which triggers its listener and writes the value into the map.
            dotHosTextView.setText(driver.getServiceHour() != null ? getString(driver.getServiceHour() ? R.string.yes : R.string.no) : "N/A");
            dotHosSwitch.setChecked(driver.getServiceHour() != null && driver.getServiceHour());
        }
    }


    @Override
    public String getFragmentTag() {
        return "EditDriverBasicFragment";
    }

    @Override
    public String getScreenName() {
        return "Admin";
    }

    /**
     * Writes every input into the edited-values map and returns localized error messages; an empty
     * list means no problem was found. Values are written even when errors are returned.
     */
    ArrayList<String> validateAndCollect() {
        ArrayList<String> errors = new ArrayList<>();

        // Keeps digits only, so "(555) 123-4567" becomes "5551234567" and passes the 10-digit
        // check.
        String phoneNumber = phoneNumberField.getText().toString().trim().replaceAll("\\D", "");
        String countryCode = countryCodeField.getText().toString().trim();

        // The phone is optional; the length and country-code checks run only when digits were
        // entered.
        if (!Utils.isBlankString(phoneNumber)) {
            if (phoneNumber.length() != 10) {
                errors.add(BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_ph_invalid));
            }

            // The checks are chained, so at most one country-code error is added. Examples: "" or
            // "+" are empty, "44" lacks the plus sign, "+4a" has a non-digit, and only a code
            // passing all three reaches the combined pattern check.
            if (Utils.isBlankString(countryCode) || countryCode.equals("+")) {
                errors.add(BaseApplication.getAppContext().getString(R.string.ss_contact_error_empty_country_code));
            } else if (!countryCode.startsWith("+")) {
                errors.add(BaseApplication.getAppContext().getString(R.string.ss_contact_error_invalid_country_code));
            } else if (!TextUtils.isDigitsOnly(countryCode.substring(1))) {
                errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_calling_code));
            } else if (!Patterns.PHONE.matcher(countryCode + "-" + phoneNumber).matches()) {
                errors.add(BaseApplication.getAppContext().getString(R.string.ss_contact_error_invalid_phone));
            }
        }

        // A blank number is stored as an empty string rather than left out of the map.
        if (Utils.isBlankString(phoneNumber)) {
            viewModel.getEditedValues().put("primaryContactNumber", "");
        } else {
            viewModel.getEditedValues().put("primaryContactNumber", countryCode + "-" + phoneNumber);
        }

        viewModel.getEditedValues().put("employeeId", employeeIdField.getText().toString().trim());

        String licenseNumber = licenseNumberField.getText().toString().trim();
        String issueDate = licenseIssueDateView.getText().toString().trim();
        String expiryDate = licenseExpiryDateView.getText().toString().trim();
        String countryIssue = licenseCountryView.getText().toString().trim();
        String issueState = licenseStateView.getText().toString().trim();

        // Filling any license field, including the country, makes the number, both dates and the
        // state required; the country itself is never reported as missing. The first-character
        // check allows 0 here, unlike the typing filter.
        if (!Utils.isBlankString(licenseNumber) || !Utils.isBlankString(issueDate) || !Utils.isBlankString(expiryDate) || !Utils.isBlankString(issueState) || !Utils.isBlankString(countryIssue)) {
            if (Utils.isBlankString(licenseNumber)) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_license_number));
            } else if (!Pattern.compile("^[a-zA-Z0-9]*$").matcher(String.valueOf(licenseNumber.charAt(0))).matches()) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_invalid_license_number));
            }
            if (Utils.isBlankString(issueDate)) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_license_issue_dt));
            }
            if (Utils.isBlankString(expiryDate)) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_license_expiry_dt));
            }
            if (Utils.isBlankString(issueState)) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_license_issue_state));
            }
        }

        // When number, dates and state are all blank (the country is ignored), the number is
        // cleared and the state and dates are set back to the driver's stored values.
        if (Utils.isBlankString(licenseNumber) && Utils.isBlankString(issueDate) && Utils.isBlankString(expiryDate) && Utils.isBlankString(issueState)) {
            viewModel.getEditedValues().put("licenseNumber", "");
            viewModel.getEditedValues().put("licenseIssuedState", driver.getLicenseIssuedState());
            viewModel.getEditedValues().put("licenseIssuedDate", driver.getLicenseIssuedDate());
            viewModel.getEditedValues().put("licenseExpiry", driver.getLicenseExpiry());
        } else {
            viewModel.getEditedValues().put("licenseNumber", licenseNumber);
            // Dates come from the tags as epoch millis. A null tag leaves whatever the map already
            // holds for that key.
            if (licenseIssueDateView.getTag() != null) {
                viewModel.getEditedValues().put("licenseIssuedDate", licenseIssueDateView.getTag());
            }
            if (licenseExpiryDateView.getTag() != null) {
                viewModel.getEditedValues().put("licenseExpiry", licenseExpiryDateView.getTag());
            }
        }

        return errors;
    }

    @Override
    public void onClick(View v) {
        // Each picker starts from the date parsed from the displayed text. Issue dates are capped
        // at now, and expiry dates start at now.
        int id = v.getId();
        if (id == R.id.edit_driver_basic_license_issue_date) {
            AppNavigator.getInstance().hideKeyboard();
            showDatePicker(!Utils.isBlankString(licenseIssueDateView.getText().toString()) ? Utils.parseDate(licenseIssueDateView.getText().toString()) : null, licenseIssueDateView, -1, DateTime.now(DateTimeZone.UTC).getMillis());
        } else if (v.getId() == R.id.edit_driver_basic_license_expiry_date) {
            showDatePicker(!Utils.isBlankString(licenseExpiryDateView.getText().toString()) ? Utils.parseDate(licenseExpiryDateView.getText().toString()) : null, licenseExpiryDateView, DateTime.now(DateTimeZone.UTC).getMillis(), -1);
        } else if (v.getId() == R.id.edit_driver_basic_license_country) {
            // The current country comes from the map and is marked as selected in the picker.
            final LicenseIssuedState currentSelectedCountryState = (LicenseIssuedState) viewModel.getEditedValues().get("KEY_LICENSE_COUNTRY");
            List<LicenseIssuedState> licenseIssuedStates = LicenseIssuedState.getCountries();
            // A "Select" placeholder at the top lets the user clear the country.
            licenseIssuedStates.add(0, new LicenseIssuedState("Select", "Select", "Select", "Select"));

            listPickerDialog = BottomSheetPicker.newBuilder(v.getContext())
                    .setTitle(R.string.edit_driver_license_issue_country_label)
                    .setItems(licenseIssuedStates)
                    .setSelectedItem(currentSelectedCountryState)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selectedOptions) {
                            if (selectedOptions == null || selectedOptions.isEmpty()) {
                                return;
                            }
                            LicenseIssuedState selectedLicenseIssuedState = (LicenseIssuedState) selectedOptions.get(0);
                            // Picking the placeholder clears both country and state, in the view
                            // and in the map.
                            if ("Select".equalsIgnoreCase(selectedLicenseIssuedState.getCountryName())) {
                                licenseCountryView.setText(null);
                                viewModel.getEditedValues().remove("KEY_LICENSE_COUNTRY");
                                licenseStateView.setText(null);
                                viewModel.getEditedValues().put("licenseIssuedState", "");
                            } else {
                                // Picking a different country resets the state, because states are
                                // listed per country. After 300 ms the state picker is clicked
                                // open. Re-picking the same country changes nothing.
                                if (!selectedLicenseIssuedState.equals(currentSelectedCountryState)) {
                                    licenseCountryView.setText(selectedLicenseIssuedState.getCountryName());
                                    viewModel.getEditedValues().put("KEY_LICENSE_COUNTRY", selectedLicenseIssuedState);
                                    licenseStateView.setText(null);
                                    viewModel.getEditedValues().put("licenseIssuedState", "");
                                    //Make the user naturally switch to Issue State Dropdown.
                                    licenseCountryView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            licenseStateView.performClick();
                                        }
                                    }, 300);
                                }
                            }
                        }
                    })
                    .show();
        } else if (v.getId() == R.id.edit_driver_basic_license_state) {
            // The state list depends on the chosen country, so without one an error dialog is
            // shown instead of a picker.
            LicenseIssuedState country = (LicenseIssuedState) viewModel.getEditedValues().get("KEY_LICENSE_COUNTRY");
            if (country == null) {
                AppNavigator.getInstance().showErrorDialog(R.string.vehicle_create_mmy_sequence_err_title, R.string.edit_driver_license_state_sequence_err_msg);
                return;
            }
            LicenseIssuedState currentIssuedState = null;
            // The map holds the state as a code string. When it holds no string, the driver's
            // stored code is used to find the current selection.
            Object currentState = viewModel.getEditedValues().get("licenseIssuedState");
            if (currentState instanceof String) {
                currentIssuedState = LicenseIssuedState.findByStateCode((String) currentState);
            } else {
                if (driver.getLicenseIssuedState() != null) {
                    currentIssuedState = LicenseIssuedState.findByStateCode(driver.getLicenseIssuedState());
                }
            }

            final LicenseIssuedState currentSelectedState = currentIssuedState;


            DatabaseManager dbman = DatabaseManager.getInstance();
            // Loads the chosen country's states, sorted by name ignoring case, with the country
            // code placed directly into the where clause.
            List<LicenseIssuedState> recordList = dbman.query(LicenseIssuedState.class, "COUNTRY_CODE='" + country.getCountryCode() + "'", "STATE_NAME COLLATE NOCASE ASC");
            recordList.add(0, new LicenseIssuedState("Select", "Select", "Select", "Select"));

            listPickerDialog = BottomSheetPicker.newBuilder(v.getContext())
                    .setTitle(R.string.edit_driver_license_issue_state_label)
                    .setItems(recordList)
                    .setSelectedItem(currentIssuedState)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selectedOptions) {
                            if (selectedOptions == null || selectedOptions.isEmpty()) {
                                return;
                            }
                            LicenseIssuedState selectedLicenseIssuedState = (LicenseIssuedState) selectedOptions.get(0);
                            // The placeholder is recognised by its state code and clears the
                            // state. Picking the already selected state changes nothing.
                            if ("Select".equalsIgnoreCase(selectedLicenseIssuedState.getStateCode())) {
                                licenseStateView.setText(null);
                                viewModel.getEditedValues().put("licenseIssuedState", "");
                            } else {
                                if (!selectedLicenseIssuedState.equals(currentSelectedState)) {
                                    licenseStateView.setText(selectedLicenseIssuedState.getStateName());
                                    viewModel.getEditedValues().put("licenseIssuedState", selectedLicenseIssuedState.getStateCode());
                                }
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early without a view model when there is no parent, and without the observer
        // when there is no driver. onResume checks both before calling initViews.
        if (getParentFragment() == null) {
            return;
        }
        viewModel = new ViewModelProvider(getParentFragment()).get(EditDriverViewModel.class);

        driver = viewModel.getDriver();
        if (driver == null) {
            return;
        }
        // Each editing-state change re-runs initViews, switching every field between edit and
        // read-only mode.
        viewModel.observeEditingState(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isEdit) {
                initViews();
            }
        });
        // Resolved once here and reused by initViews on every mode switch.
        padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_driver_basic, container, false);

        phoneLabel = v.findViewById(R.id.edit_driver_basic_phone_label);
        phoneView = v.findViewById(R.id.edit_driver_basic_view_phone);
        // phoneView is only a display; editing goes through the country code and number fields in
        // phoneLayout.
        phoneView.setEnabled(false);
        phoneLayout = v.findViewById(R.id.edit_driver_basic_phone_layout);
        countryCodeField = v.findViewById(R.id.edit_driver_basic_country_code);
        phoneNumberField = v.findViewById(R.id.edit_driver_basic_phone_num);

        employeeIdLabel = v.findViewById(R.id.edit_driver_basic_emp_id_label);
        employeeIdField = v.findViewById(R.id.edit_driver_basic_emp_id);

        licenseNumberLabel = v.findViewById(R.id.edit_driver_basic_license_no_label);
        licenseNumberField = v.findViewById(R.id.edit_driver_basic_license_no);

        licenseIssueLabel = v.findViewById(R.id.edit_driver_basic_license_issue_label);
        licenseIssueDateView = v.findViewById(R.id.edit_driver_basic_license_issue_date);

        licenseExpiryLabel = v.findViewById(R.id.edit_driver_basic_license_expiry_label);
        licenseExpiryDateView = v.findViewById(R.id.edit_driver_basic_license_expiry_date);

        licenseStateLabel = v.findViewById(R.id.edit_driver_basic_license_state_label);
        licenseCountryView = v.findViewById(R.id.edit_driver_basic_license_country);
        licenseStateView = v.findViewById(R.id.edit_driver_basic_license_state);

        dotHosLabel = v.findViewById(R.id.edit_driver_basic_dot_hos_label);
        dotHosSwitch = v.findViewById(R.id.edit_driver_basic_dot_hos_switch);
        dotHosTextView = v.findViewById(R.id.edit_driver_basic_dot_hos_textview);

        // Every change writes straight into the map, including changes from setChecked calls in
        // initViews.
        dotHosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewModel.getEditedValues().put("serviceHour", isChecked);
            }
        });

        licenseIssueDateView.setOnClickListener(this);
        licenseExpiryDateView.setOnClickListener(this);
        licenseCountryView.setOnClickListener(this);
        licenseStateView.setOnClickListener(this);

        // The editable number field always uses the ten-digit mask, whatever country code is
        // entered.
        phoneNumberField.addTextChangedListener(new PhoneNumberFormatWatcher(phoneNumberField, "(###) ###-####"));

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open pickers are closed on pause. The date picker reference is cleared only when it was
        // showing.
        if (listPickerDialog != null) {
            listPickerDialog.dismiss();
            listPickerDialog = null;
        }
        if (datePickerDialog != null) {
            if (datePickerDialog.isShowing()) {
                datePickerDialog.dismiss();
                datePickerDialog = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing to show without a view model and driver. Otherwise the mode is re-applied on
        // every resume, which refills the fields from the map or the driver record.
        if (viewModel == null || driver == null) {
            return;
        }
        initViews();
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.drivers);
    }
}
