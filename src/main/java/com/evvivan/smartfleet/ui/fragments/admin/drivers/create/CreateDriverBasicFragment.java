/*
 * Collects the optional contact and driving-license details for a new driver and keeps them in a
 * DriverViewModel shared through the parent fragment. onViewCreated fills the widgets from the
 * view model's UserInfo. Date and list pickers write their picks into view tags, text and the
 * UserInfo, and each pick can open the next empty field. validateInputs copies the phone, employee
 * id, license number and dates back into UserInfo before checking them, and returns the error
 * messages. An empty list means the page is valid.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.create;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import core.ContextHolder;
import core.UiManager;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.LicenseIssuedState;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.PhoneNumberFormatWatcher;
import com.evvivan.smartfleet.utility.AppUtils;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import viewmodel.DriverViewModel;

public class CreateDriverBasicFragment extends FleetBaseFragment implements View.OnClickListener {
    /**
     * Taken from the parent fragment in onCreate, so it stays null when there is no parent. Every
     * handler below reads or writes its UserInfo.
     */
    private DriverViewModel driverViewModel;

    /**
     * The last bottom-sheet picker shown, kept so onPause can dismiss it.
     */
    private BottomSheetPicker listPicker;
    /**
     * The last date dialog shown, kept so onPause can dismiss it while it is showing.
     */
    private DatePickerDialog datePickerDialog;
    private TextView licenseStateView;
    private TextView licenseCountryView;
    /**
     * Each date view holds its date twice: the text shows it formatted, and the tag holds UTC
     * start-of-day milliseconds as a Long, which validateInputs stores.
     */
    private TextView licenseExpiryDateView;
    private TextView licenseIssueDateView;
    private EditText licenseNumberField;
    private EditText employeeIdField;
    private EditText phoneNumberField;
    private EditText countryCodeField;
    private SwitchCompat dotHosSwitch;
    /**
     * Posts the delayed click that opens the next empty date field after a date is picked.
     */
    private final Handler handler = new Handler();
    /**
     * Pressing Next on the keyboard in the license number field moves the user into the issue-date
     * picker.
     */
    private void setupLicenseNumberEditor() {
        licenseNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionCode, KeyEvent event) {
                if (actionCode == EditorInfo.IME_ACTION_NEXT) {
                    licenseIssueDateView.performClick();
                    UiManager.getInstance().hideKeyboard();
                    licenseNumberField.clearFocus();
                }
                // Returns true for every action code, so any editor action from this field is
                // consumed here, not just Next.
                return true;
            }
        });
    }

    /**
     * Opens a date dialog that starts on the given date, or on today when it is null. A pick
     * writes the date into dateView and then opens nextView if it is still empty. A bound of -1
     * means unbounded, and defaults to 80 years back or 30 years ahead.
     */
    private void showDatePicker(DateTime date, final TextView dateView, String title, final TextView nextView, long minDate, long maxDate) {
        // Without an attached activity the dialog is not shown.
        if (getActivity() == null) {
            return;
        }

        UiManager.getInstance().hideKeyboard();

        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {

                // DatePicker months run from zero, Joda months from one. Picking 15 March gives
                // monthOfYear 2, which becomes withMonthOfYear(3), then UTC midnight of that day.
                DateTime d = new DateTime(DateTimeZone.UTC)
                        .withYear(year)
                        .withMonthOfYear(monthOfYear + 1)
                        .withDayOfMonth(dayOfMonth)
                        .withTimeAtStartOfDay();
                // The tag carries the exact millis that validateInputs writes into UserInfo; the
                // text is display only.
                dateView.setTag(d.getMillis());

                String pickedDate = AppUtils.formatDate(d, false, null);

                dateView.setText(pickedDate);
                // Move on to the next empty date field
                if (nextView != null && AppUtils.isNullOrEmpty(nextView.getText().toString())) {
                    // The 500 ms delay lets this dialog close before the next field's click opens
                    // another picker.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextView.performClick();
                        }
                    }, 500);
                }
            }
        };

        DateTime today = DateTime.now();
        int year = today.getYear();
        int month = today.getMonthOfYear();
        int day = today.getDayOfMonth();
        // A stored date overrides today as the dialog's starting point.
        if (date != null) {
            year = date.getYear();
            month = date.getMonthOfYear();
            day = date.getDayOfMonth();
        }
        // The dialog also takes zero-based months, hence month - 1.
        datePickerDialog = new DatePickerDialog(UiManager.getInstance().getCurrentActivity(), datePickerListener, year, month - 1, day);

        // -1 means no bound was given, so a default range is used
        minDate = minDate == -1
                ? DateTime.now(DateTimeZone.UTC).minusYears(80).getMillis()
                : minDate;
        maxDate = maxDate == -1
                ? DateTime.now(DateTimeZone.UTC).plusYears(30).getMillis()
                : maxDate;

        datePickerDialog.setMessage(title);
        datePickerDialog.getDatePicker().setMinDate(minDate);
        datePickerDialog.getDatePicker().setMaxDate(maxDate);

        // The neutral button clears both tag and text. validateInputs then stores null for that
        // date and treats the field as empty.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                ContextHolder.getContext().getText(R.string.edit_driver_clear_date_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dateView.setTag(null);
                        dateView.setText(null);
                    }
                }
        );
        datePickerDialog.show();
    }

    @Override
    public void initViews() {
    }

    @Override
    public String getScreenTitle() {
        return "CreateDriverBasicFragment";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Admin";
    }

    /**
     * Writes the phone, employee id, license number and both dates into UserInfo whether or not
     * they pass, then collects one message per failed rule.
     */
    ArrayList<String> validateInputs() {
        ArrayList<String> errorList = new ArrayList<>();
        // Strips every non-digit, so the formatted text "(555) 123-4567" becomes "5551234567".
        String phoneNum = phoneNumberField.getText().toString().trim().replaceAll("\\D", "");
        String countryCode = countryCodeField.getText().toString().trim();
        // Stored as "<code>-<digits>", e.g. "+1-5551234567"; with both fields empty this is just
        // "-".
        driverViewModel.getUserInfo().setPrimaryContactNumber(countryCode + '-' + phoneNum);


        String empId = employeeIdField.getText().toString().trim();
        driverViewModel.getUserInfo().setEmployeeId(empId);

        String licenseNo = licenseNumberField.getText().toString().trim();
        String issueDt = licenseIssueDateView.getText().toString().trim();
        String expiryDt = licenseExpiryDateView.getText().toString().trim();
        String country = licenseCountryView.getText().toString().trim();
        String state = licenseStateView.getText().toString().trim();

        driverViewModel.getUserInfo().setLicenseNumber(licenseNo);
        // The dates are taken from the tags, not the text, so a cleared picker stores null.
        if (licenseIssueDateView.getTag() != null) {
            driverViewModel.getUserInfo().setLicenseIssuedDate((Long) licenseIssueDateView.getTag());
        } else {
            driverViewModel.getUserInfo().setLicenseIssuedDate(null);
        }
        if (licenseExpiryDateView.getTag() != null) {
            driverViewModel.getUserInfo().setLicenseExpiry((Long) licenseExpiryDateView.getTag());
        } else {
            driverViewModel.getUserInfo().setLicenseExpiry(null);
        }

        // Phone rules apply only when digits were entered; an empty number passes.
        if (!AppUtils.isNullOrEmpty(phoneNum)) {
            // Exactly 10 digits are needed, whatever the country code.
            if (phoneNum.length() != 10) {
                errorList.add(ContextHolder.getContext().getString(R.string.ars_vehicle_info_ph_invalid));
            }
            // The code checks are nested, so at most one country-code message is added. "" or "+"
            // is empty, "1" lacks the plus, "+1a" has a non-digit after the plus. "+1" with
            // "5551234567" goes on to the final Patterns.PHONE check of "+1-5551234567".
            if (AppUtils.isNullOrEmpty(countryCode) || countryCode.equals("+")) {
                errorList.add(ContextHolder.getContext().getString(R.string.ss_contact_error_empty_country_code));
            } else {
                if (!countryCode.startsWith("+")) {
                    errorList.add(ContextHolder.getContext().getString(R.string.ss_contact_error_invalid_country_code));
                } else {
                    if (!TextUtils.isDigitsOnly(countryCode.substring(1))) {
                        errorList.add(ContextHolder.getContext().getString(R.string.user_edit_err_invalid_calling_code));
                    } else {
                        if (!Patterns.PHONE.matcher(countryCode + '-' + phoneNum).matches()) {
                            errorList.add(ContextHolder.getContext().getString(R.string.ss_contact_error_invalid_phone));
                        }
                    }
                }
            }
        }

        // License details are only required once any of them has been entered
        if (!AppUtils.isNullOrEmpty(licenseNo)
                || !AppUtils.isNullOrEmpty(issueDt)
                || !AppUtils.isNullOrEmpty(expiryDt)
                || !AppUtils.isNullOrEmpty(state)
                || !AppUtils.isNullOrEmpty(country)) {
            // Once license data is started, number, issue date, expiry date and state are each
            // required; country has no check of its own here.
            if (AppUtils.isNullOrEmpty(licenseNo)) {
                errorList.add(ContextHolder.getContext().getString(R.string.edit_driver_mandatory_error_license_number));
            } else {
                // Only the first character is checked, and it must be a letter or digit; the input
                // filter governs the rest.
                String firstChar = String.valueOf(licenseNo.charAt(0));
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$");
                Matcher matcher = pattern.matcher(firstChar);
                if (!matcher.matches()) {
                    errorList.add(ContextHolder.getContext().getString(R.string.edit_driver_invalid_license_number));
                }
            }
            // Date presence is judged by the shown text, which is set and cleared together with
            // the tag.
            if (AppUtils.isNullOrEmpty(issueDt)) {
                errorList.add(ContextHolder.getContext().getString(R.string.edit_driver_mandatory_error_license_issue_dt));
            }
            if (AppUtils.isNullOrEmpty(expiryDt)) {
                errorList.add(ContextHolder.getContext().getString(R.string.edit_driver_mandatory_error_license_expiry_dt));
            }
            if (AppUtils.isNullOrEmpty(state)) {
                errorList.add(ContextHolder.getContext().getString(R.string.edit_driver_mandatory_error_license_issue_state));
            }
        }

        return errorList;
    }

    @Override
    public void onClick(View v) {
        // Each clickable license view is routed here; the date views open date dialogs and the
        // country and state views open bottom-sheet lists.
        if (v.getId() == R.id.create_driver_basic_license_issue_date) {
            DateTime dateTime = null;
            // The dialog starts from the date already in UserInfo, not from the view's tag.
            if (driverViewModel.getUserInfo().getLicenseIssueDate() != null) {
                dateTime = new DateTime(DateTimeZone.UTC).withMillis(driverViewModel.getUserInfo().getLicenseIssueDate());
            }
            // Issue date: unbounded back (80 years) and capped at now. After a pick, the expiry
            // field opens next if it is empty.
            showDatePicker(dateTime, licenseIssueDateView, getString(R.string.edit_driver_license_issue_date_label), licenseExpiryDateView, -1, DateTime.now(DateTimeZone.UTC).getMillis());
        } else if (v.getId() == R.id.create_driver_basic_license_expiry_date) {
            DateTime dateTime = null;
            if (driverViewModel.getUserInfo().getLicenseExpiryDate() != null) {
                dateTime = new DateTime(DateTimeZone.UTC).withMillis(driverViewModel.getUserInfo().getLicenseExpiryDate());
            }
            // Expiry date: from now to 30 years ahead. After a pick, the country view is clicked
            // next if it is still empty, which opens the country list.
            showDatePicker(dateTime, licenseExpiryDateView, getString(R.string.edit_driver_license_expiry_date_label), licenseCountryView, DateTime.now(DateTimeZone.UTC).getMillis(), -1);
        } else if (v.getId() == R.id.create_driver_basic_license_country) {
            // The chosen country lives in UserInfo.cache; the state list and the state check both
            // read it.
            final LicenseIssuedState currentCounty = driverViewModel.getUserInfo().cache;
            List<LicenseIssuedState> countryData = LicenseIssuedState.getCountries();

            // Placeholder entry that clears the selection
            countryData.add(0, new LicenseIssuedState("Select", "Select", "Select", "Select"));


            listPicker = BottomSheetPicker.create(v.getContext())
                    .setTitle(R.string.edit_driver_license_issue_country_label)
                    .setItems(countryData)
                    .setSelectedItem(currentCounty)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List items) {
                            // An empty selection leaves everything unchanged.
                            if (items == null || items.isEmpty()) {
                                return;
                            }

                            LicenseIssuedState selectedCountry = (LicenseIssuedState) items.get(0);

                            // Choosing "Select" clears the country and also the state, since a
                            // state only makes sense for a chosen country.
                            if ("Select".equalsIgnoreCase(selectedCountry.getCountryName())) {
                                licenseCountryView.setText(null);
                                driverViewModel.getUserInfo().cache = null;
                                licenseStateView.setText(null);
                                driverViewModel.getUserInfo().setLicenseIssuedState(null);
                            } else if (!selectedCountry.equals(currentCounty)) {
                                driverViewModel.getUserInfo().cache = selectedCountry;
                                licenseCountryView.setText(selectedCountry.getCountryName());
                                licenseStateView.setText(null);
                                driverViewModel.getUserInfo().setLicenseIssuedState(null);
                                licenseCountryView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        licenseStateView.performClick();
                                    }
                                }, 300);
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_driver_basic_license_state) {
            LicenseIssuedState country = driverViewModel.getUserInfo().cache;
            // A state can only be picked after a country; otherwise an error dialog is shown and
            // no list opens.
            if (country == null) {
                UiManager.getInstance().showErrorDialog(R.string.vehicle_create_mmy_sequence_err_title,
                        R.string.edit_driver_license_state_sequence_err_msg);

                return;
            }

            LicenseIssuedState currentState;
            String licenseState = driverViewModel.getUserInfo().getLicenseState();
            if (licenseState != null) {
                // Maps the stored state code back to its entry so the list can mark it; null
                // leaves nothing marked.
                currentState = LicenseIssuedState.findByStateCode(licenseState);
            } else {
                currentState = null;
            }

            // Loads the chosen country's states from the local database, sorted by name without
            // regard to case.
            List<LicenseIssuedState> stateData = DatabaseManager.getInstance().query(LicenseIssuedState.class, "COUNTRY_CODE='" + country.getCountryCode() + "'", "STATE_NAME COLLATE NOCASE ASC");

            // Prepends "Select" so the user can clear the state.
            stateData.add(0, new LicenseIssuedState("Select", "Select", "Select", "Select"));

            final LicenseIssuedState finalCurrentState = currentState;
            listPicker = BottomSheetPicker.create(v.getContext())
                    .setTitle(R.string.edit_driver_license_issue_state_label)
                    .setItems(stateData)
                    .setSelectedItem(currentState)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List items) {
                            if (items == null || items.isEmpty()) {
                                return;
                            }

                            LicenseIssuedState selectedState = (LicenseIssuedState) items.get(0);
                            // "Select" is recognised by its state code and clears the state. A
                            // different state stores its code, and re-picking the current one does
                            // nothing.
                            if ("Select".equalsIgnoreCase(selectedState.getStateCode())) {
                                licenseStateView.setText(null);
                                driverViewModel.getUserInfo().setLicenseIssuedState(null);
                            } else if (!selectedState.equals(finalCurrentState)) {
                                licenseStateView.setText(selectedState.getStateName());
                                driverViewModel.getUserInfo().setLicenseIssuedState(selectedState.getStateCode());
                            }
                        }
                    }).show();
        }
    }

    @Override
    protected String getToolbarTitle() {
        return ContextHolder.getContext().getString(R.string.drivers);
    }

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no parent fragment there is no owner to share the view model with, so none is
        // fetched.
        if (getParentFragment() == null) {
            return;
        }
        // Scoped to the parent, so other fragments that ask the same parent get this same
        // DriverViewModel and UserInfo.
        driverViewModel = new ViewModelProvider(getParentFragment()).get(DriverViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_driver_basic, container, false);
        countryCodeField = view.findViewById(R.id.create_driver_basic_country_code);
        phoneNumberField = view.findViewById(R.id.create_driver_basic_phone_num);

        employeeIdField = view.findViewById(R.id.create_driver_basic_emp_id);

        licenseNumberField = view.findViewById(R.id.create_driver_basic_license_no);
        licenseIssueDateView = view.findViewById(R.id.create_driver_basic_license_issue_date);
        licenseExpiryDateView = view.findViewById(R.id.create_driver_basic_license_expiry_date);
        licenseCountryView = view.findViewById(R.id.create_driver_basic_license_country);
        licenseStateView = view.findViewById(R.id.create_driver_basic_license_state);
        dotHosSwitch = view.findViewById(R.id.create_driver_basic_dot_hos_switch);
        // Formats typed digits into the "(###) ###-####" mask; validateInputs strips the mask
        // again.
        phoneNumberField.addTextChangedListener(new PhoneNumberFormatWatcher(phoneNumberField, "(###) ###-####"));

        // The switch writes straight into UserInfo on each change, with no validation step.
        dotHosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                driverViewModel.getUserInfo().setServiceHour(isChecked);
            }
        });
        // Rejects edits that would make the license number invalid or longer than 50 characters
        licenseNumberField.setFilters(new InputFilter[]{new InputFilter() {
            // The first character must be a letter or 1-9. After it come letters, digits,
            // underscore, whitespace or hyphen.
            final Pattern pattern = Pattern.compile("^[a-zA-Z1-9][a-zA-Z0-9_\\s-]*$");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Builds the text the edit would produce by putting the new characters in place of
                // the replaced range. Typing "#" after "AB" gives "AB#", which fails the pattern.
                String changeText = new StringBuilder(dest).replace(dstart, dend,
                        source.subSequence(start, end).toString()).toString();
                Matcher m = pattern.matcher(changeText);
                // Returning "" throws away the inserted characters and null keeps the edit. For a
                // deletion the source is already empty, so returning "" still lets the characters
                // go.
                if (!m.matches()) return "";

                // Caps the resulting text at 50 characters.
                if (changeText.length() > 50) {
                    return "";
                }

                return null;
            }
        }});

        // All four license views share this fragment's onClick, which tells them apart by view id.
        licenseIssueDateView.setOnClickListener(this);
        licenseExpiryDateView.setOnClickListener(this);
        licenseCountryView.setOnClickListener(this);
        licenseStateView.setOnClickListener(this);

        setupLicenseNumberEditor();

        return view;
    }

    /**
     * Closes any open picker so it does not outlive the paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (listPicker != null) {
            listPicker.dismiss();
            listPicker = null;
        }

        // The date dialog reference is dropped only when it was showing; a dismissed one stays
        // referenced.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills every field from the shared UserInfo, so values come back when the view is
        // recreated or another page changed them.
        UserInfo userInfo = driverViewModel.getUserInfo();

        // Stored as "<country code>-<number>"
        String phoneNumber = userInfo.getPhoneNumber();
        // An empty number gets the default code "+1" and an empty number field.
        if (AppUtils.isNullOrEmpty(phoneNumber)) {
            countryCodeField.setText("+1");
            phoneNumberField.setText(null);
        } else if (phoneNumber.contains("-")) {
            // Splits at the first hyphen: "+1-5551234567" gives "+1" and "5551234567", and "+1-"
            // gives "+1" and an empty number.
            countryCodeField.setText(phoneNumber.substring(0, phoneNumber.indexOf("-")));
            if (phoneNumber.endsWith("-")) {
                phoneNumberField.setText(null);
            } else {
                phoneNumberField.setText(phoneNumber.substring(phoneNumber.indexOf("-") + 1));
            }
        } else {
            // A number without a hyphen goes whole into the number field, and the country code
            // field keeps its layout value.
            phoneNumberField.setText(phoneNumber);
        }

        employeeIdField.setText(userInfo.getEmployeeId());

        licenseNumberField.setText(userInfo.getLicenseNumber());
        // The tag and text are set together here too, so validateInputs reads the same date the
        // user sees.
        if (userInfo.getLicenseIssueDate() != null) {
            licenseIssueDateView.setTag(userInfo.getLicenseIssueDate());

            // Formatted in UTC, matching the UTC midnight millis the date dialog stores.
            DateTime issueDate = new DateTime(userInfo.getLicenseIssueDate(), DateTimeZone.UTC);
            licenseIssueDateView.setText(AppUtils.formatDate(issueDate, false, null));
        } else {
            licenseIssueDateView.setTag(null);
            licenseIssueDateView.setText(null);
        }

        if (userInfo.getLicenseExpiryDate() != null) {
            licenseExpiryDateView.setTag(userInfo.getLicenseExpiryDate());

            DateTime expiryDate = new DateTime(userInfo.getLicenseExpiryDate(), DateTimeZone.UTC);
            licenseExpiryDateView.setText(AppUtils.formatDate(expiryDate, false, null));
        } else {
            licenseExpiryDateView.setTag(null);
            licenseExpiryDateView.setText(null);
        }

        LicenseIssuedState country = userInfo.cache;
        // Without a cached country the country view keeps its layout text.
        if (country != null) {
            licenseCountryView.setText(country.getCountryName());
        }

        if (!AppUtils.isNullOrEmpty(userInfo.getLicenseState())) {
            // A state code with no matching entry leaves the state view's text unchanged.
            LicenseIssuedState state = LicenseIssuedState.findByStateCode(userInfo.getLicenseState());
            if (state != null) {
                licenseStateView.setText(state.getStateName());
            }
        }

        // A null flag shows as off. setChecked runs the listener set in onCreateView only when the
        // state changes, and that writes the value back into UserInfo.
        dotHosSwitch.setChecked(userInfo.getDotHosEnabled() == null ? false : userInfo.getDotHosEnabled());
    }
}
