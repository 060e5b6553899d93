/*
 * Shows and edits a driver's additional details (medical test, status, blood group, badge,
 * experience, trainings, dates and age) as a form bound to the UserInfo of a DriverViewModel
 * shared with the parent fragment. onCreate must obtain that view model before onCreateView, which
 * binds the widgets and reads the stored medical status; initViews then copies the UserInfo values
 * into the widgets. Non-text fields open a BottomSheetPicker or DatePickerDialog through onClick,
 * and each pick may open the next empty field, giving the chain dob, joined, resigned, badge
 * validity, age, police verification, ddc. Date views keep their UTC-midnight epoch millis in
 * their view tag, and saveDetails reads those tags and the texts back into UserInfo, returning
 * validation messages.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.create;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.ui.BottomSheetPicker.SelectionListener;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

import viewmodel.DriverViewModel;

public class CreateDriverAdditionalInfoFragment extends FleetBaseFragment implements View.OnClickListener {

    private RadioGroup medicalTestGroup;
    private EditText status;
    private TextView bloodGroup;
    private EditText badgeNumber;
    /**
     * Whole years of experience as text; saveDetails combines it with experienceMonths into a
     * single month count.
     */
    private TextView experienceYears;
    private TextView experienceMonths;
    private EditText safetyTrainings;
    /**
     * Like the other date views, its tag holds the chosen date as Long epoch millis, or null when
     * unset.
     */
    private TextView dob;
    private TextView joinedDate;
    private TextView resignedDate;
    private TextView badgeValidityDate;
    /**
     * Filled by the age picker, by typing, or automatically whenever a birth date is picked.
     */
    private TextView age;
    private TextView policeVerifyDate;
    private TextView ddcDate;

    /**
     * Last bottom-sheet picker opened, kept so onPause can dismiss it.
     */
    private BottomSheetPicker listDialog;
    /**
     * Last date picker opened, kept so onPause can dismiss it if still showing.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Scoped to the parent fragment, so it stays null if onCreate finds no parent.
     */
    private DriverViewModel viewModel;

    /**
     * Delays the automatic move to the next field after a date is picked.
     */
    private final Handler handler = new Handler();

    //region Private Methods

    @SuppressWarnings("ConstantConditions")
    private void setupEditorActions() {

        // The IME Next key on status opens the blood group picker through onClick, since that
        // field is picked rather than typed, and hides the keyboard.
        status.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    bloodGroup.performClick();
                    AppNavigator.getInstance().hideKeyboard();
                    status.clearFocus();
                }

                // Returning true consumes every editor action, not only Next, so the default
                // handling of other actions is skipped.
                return true;
            }
        });

        // Next on the badge number opens the years-of-experience picker.
        badgeNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    experienceYears.performClick();
                    AppNavigator.getInstance().hideKeyboard();
                    badgeNumber.clearFocus();
                }

                return true;
            }
        });

        // Next on safety trainings opens the date-of-birth picker.
        safetyTrainings.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    dob.performClick();
                    AppNavigator.getInstance().hideKeyboard();
                    safetyTrainings.clearFocus();
                }

                return true;
            }
        });

        // Next on age opens the police verification date picker.
        age.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    policeVerifyDate.performClick();
                    AppNavigator.getInstance().hideKeyboard();
                    age.clearFocus();
                }

                return true;
            }
        });
    }

    //endregion

    //region DatePicker

    /**
     * Shows a date picker for the target view; once a date is picked, moves on to the next view if it is still empty.
     * A bound of -1 selects the default range.
     */
    private void showDatePicker(final DateTime date, final TextView targetView, final String title, final TextView nextView,
            final long minDate, final long maxDate) {

        // Without an attached activity no dialog is shown and the call does nothing.
        if (getActivity() == null) {
            return;
        }

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker datePicker, final int year, final int monthOfYear, final int dayOfMonth) {
                // Starts from now in UTC and replaces year, month and day, then truncates to
                // midnight, so the stored value is UTC midnight of the picked day; DatePicker
                // months are 0-based, so a February pick arrives as 1 and becomes Joda month 2.
                DateTime pickedDate = new DateTime(DateTimeZone.UTC).withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth)
                        .withTimeAtStartOfDay();
                // Stores millis as a Long, which saveDetails casts back from the tag.
                targetView.setTag(pickedDate.getMillis());
                String dateString = AppUtils.formatDateAndTime(pickedDate, false, null);
                targetView.setText(dateString);

                // Picking a birth date overwrites age with the full years elapsed; someone born 30
                // years and 11 months ago gets 30.
                if (targetView == dob) {
                    Period period = new Period(pickedDate, DateTime.now());
                    int agePeriod = period.getYears();
                    age.setText(Integer.toString(agePeriod));
                }

                // Only advances when the next field is still empty, and posts the click 500 ms
                // later so the next picker opens after this dialog has closed.
                if (nextView != null && (AppUtils.isBlankString(nextView.getText().toString()))) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            nextView.requestFocus();
                            nextView.performClick();
                        }
                    }, 500);

                }
            }
        };

        // Initial selection is today in the default zone unless a stored date is given.
        DateTime selectDateTime = org.joda.time.DateTime.now();
        int year = selectDateTime.getYear();
        int month = selectDateTime.getMonthOfYear();
        int day = selectDateTime.getDayOfMonth();

        if (date != null) {
            year = date.getYear();
            month = date.getMonthOfYear();
            day = date.getDayOfMonth();
        }

        // DatePickerDialog expects a 0-based month, hence month - 1.
        datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getContext(), dateSetListener, year, month - 1, day);

        // default range for date picker
        long minimumDate;
        // The -1 sentinel gives a default window from 80 years back to 30 days ahead of now; only
        // the birth date passes an explicit maximum.
        if (minDate == -1) {
            minimumDate = org.joda.time.DateTime.now(DateTimeZone.UTC).minusYears(80).getMillis();
        } else {
            minimumDate = minDate;
        }

        long maximumDate;
        if (maxDate == -1) {
            maximumDate = org.joda.time.DateTime.now(DateTimeZone.UTC).plusDays(30).getMillis();
        } else {
            maximumDate = maxDate;
        }

        // The title is shown as the dialog message.
        datePickerDialog.setMessage(title);
        datePickerDialog.getDatePicker().setMinDate(minimumDate);
        datePickerDialog.getDatePicker().setMaxDate(maximumDate);
        datePickerDialog.show();
    }

    //endregion

    @Override
    public void initViews() {
        // Copies UserInfo into every widget; blank strings are shown as empty fields.
        UserInfo userInfo = viewModel.getUserInfo();

        // A null medical status leaves neither radio button checked.
        if (userInfo.getMedicalTestStatus() == null) {
            medicalTestGroup.clearCheck();
        } else {
            int id = userInfo.getMedicalTestStatus() ? R.id.create_driver_info_medical_test_radiobtn_pass
                    : R.id.create_driver_info_medical_test_radiobtn_fail;
            medicalTestGroup.check(id);
        }

        status.setText(AppUtils.isBlankString(userInfo.getStatus()) ? null : userInfo.getStatus());
        bloodGroup.setText(AppUtils.isBlankString(userInfo.getBloodGroup()) ? null : userInfo.getBloodGroup());
        badgeNumber.setText(AppUtils.isBlankString(userInfo.getBadgeNumber()) ? null : userInfo.getBadgeNumber());

        if (userInfo.getTotalExperience() == null) {
            experienceYears.setText(null);
            experienceMonths.setText(null);
        } else {
            // Total experience is stored in months; 30 is shown as 2 years and 6 months.
            experienceYears.setText(Integer.toString(userInfo.getTotalExperience() / 12));
            experienceMonths.setText(Integer.toString(userInfo.getTotalExperience() % 12));
        }

        safetyTrainings.setText(AppUtils.isBlankString(userInfo.getSafetyTrainings()) ? null : userInfo.getSafetyTrainings());
        // Limits typed ages to two digits, matching the 0 to 99 range of the age picker.
        age.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        age.setText(userInfo.getAge() == null ? null : Integer.toString(userInfo.getAge()));
        // Each date field gets the stored millis as its tag and a UTC-formatted text; a null value
        // clears both so saveDetails writes null back.
        if (userInfo.getDateOfBirth() != null) {
            dob.setTag(userInfo.getDateOfBirth());
            String dateString = AppUtils.formatDateAndTime(new DateTime(userInfo.getDateOfBirth(), DateTimeZone.UTC), false, null);
            dob.setText(dateString);
        } else {
            dob.setTag(null);
            dob.setText(null);
        }

        if (userInfo.getJoinedDate() != null) {
            joinedDate.setTag(userInfo.getJoinedDate());
            String dateString = AppUtils.formatDateAndTime(new DateTime(userInfo.getJoinedDate(), DateTimeZone.UTC), false, null);
            joinedDate.setText(dateString);
        } else {
            joinedDate.setTag(null);
            joinedDate.setText(null);
        }

        if (userInfo.getResignedDate() != null) {
            resignedDate.setTag(userInfo.getResignedDate());
            String dateString = AppUtils.formatDateAndTime(new DateTime(userInfo.getResignedDate(), DateTimeZone.UTC), false, null);
            resignedDate.setText(dateString);
        } else {
            resignedDate.setTag(null);
            resignedDate.setText(null);
        }

        if (userInfo.getBadgeValidityDate() != null) {
            badgeValidityDate.setTag(userInfo.getBadgeValidityDate());
            String dateString = AppUtils.formatDateAndTime(new DateTime(userInfo.getBadgeValidityDate(), DateTimeZone.UTC), false, null);
            badgeValidityDate.setText(dateString);
        } else {
            badgeValidityDate.setTag(null);
            badgeValidityDate.setText(null);
        }

        if (userInfo.getPoliceVerifiedDate() != null) {
            policeVerifyDate.setTag(userInfo.getPoliceVerifiedDate());
            String dateString = AppUtils.formatDateAndTime(new DateTime(userInfo.getPoliceVerifiedDate(), DateTimeZone.UTC), false, null);
            policeVerifyDate.setText(dateString);
        } else {
            policeVerifyDate.setTag(null);
            policeVerifyDate.setText(null);
        }

        if (userInfo.getDdcDate() != null) {
            ddcDate.setTag(userInfo.getDdcDate());
            String dateString = AppUtils.formatDateAndTime(new DateTime(userInfo.getDdcDate(), DateTimeZone.UTC), false, null);
            ddcDate.setText(dateString);
        } else {
            ddcDate.setTag(null);
            ddcDate.setText(null);
        }
    }

    @Override
    public String getFragmentTag() {
        return "CreateDriverAdditionalInfoFragment";
    }

    @Override
    public String getCategory() {
        return "Admin";
    }

    //region Save Details

    /**
     * Saves the current details to the shared view model's UserInfo and returns the validation errors found.
     */
    @SuppressWarnings("ConstantConditions")
    ArrayList<String> saveDetails() {
        // The only message this method adds is the month-limit error.
        ArrayList<String> errors = new ArrayList<>();

        // Texts are stored trimmed, so an empty field becomes an empty string, not null. Blood
        // group and medical test are not written here; their picker and radio listener write them
        // into UserInfo as soon as they change.
        viewModel.getUserInfo().setStatus(status.getText().toString().trim());

        viewModel.getUserInfo().setBadgeNumber(badgeNumber.getText().toString().trim());

        // Years and months are merged into total months; "2" years and "5" months give 29.
        int experienceMonth = 0;
        if (!AppUtils.isBlankString(experienceYears.getText().toString())) {
            experienceMonth += 12 * Integer.parseInt(experienceYears.getText().toString());
        }

        if (!AppUtils.isBlankString(experienceMonths.getText().toString())) {
            int month = Integer.parseInt(experienceMonths.getText().toString().trim());
            // A month value above 11 adds an error and is left out of the total, which is still
            // stored with only the years part.
            if (month > 11) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_error_experience_month_limit));
            } else {
                experienceMonth += Integer.parseInt(experienceMonths.getText().toString());
            }
        }

        // A total of zero is stored as null, so 0 years and 0 months reads back as blank in
        // initViews.
        viewModel.getUserInfo().setTotalExperience(experienceMonth == 0 ? null : experienceMonth);

        viewModel.getUserInfo().setSafetyTrainings(safetyTrainings.getText().toString().trim());

        // A missing tag means no date was loaded or picked, so the stored date is cleared.
        if (dob.getTag() != null) {
            viewModel.getUserInfo().setDateOfBirth((Long) dob.getTag());
        } else {
            viewModel.getUserInfo().setDateOfBirth(null);
        }

        if (joinedDate.getTag() != null) {
            viewModel.getUserInfo().setJoinedDate((Long) joinedDate.getTag());
        } else {
            viewModel.getUserInfo().setJoinedDate(null);
        }

        if (resignedDate.getTag() != null) {
            viewModel.getUserInfo().setResignedDate((Long) resignedDate.getTag());
        } else {
            viewModel.getUserInfo().setResignedDate(null);
        }

        if (badgeValidityDate.getTag() != null) {
            viewModel.getUserInfo().setBadgeValidityDate((Long) badgeValidityDate.getTag());
        } else {
            viewModel.getUserInfo().setBadgeValidityDate(null);
        }

        if (policeVerifyDate.getTag() != null) {
            viewModel.getUserInfo().setPoliceVerifiedDate((Long) policeVerifyDate.getTag());
        } else {
            viewModel.getUserInfo().setPoliceVerifiedDate(null);
        }

        if (ddcDate.getTag() != null) {
            viewModel.getUserInfo().setDdcDate((Long) ddcDate.getTag());
        } else {
            viewModel.getUserInfo().setDdcDate(null);
        }

        String ageString = age.getText().toString().trim();
        // A blank age is stored as null.
        viewModel.getUserInfo().setAge(AppUtils.isBlankString(ageString) ? null : Integer.parseInt(ageString));

        return errors;
    }

    //endregion

    //region Click Listener Callbacks

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.create_driver_info_blood_group) {
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
            // placeholder is inserted at the front.
            List<String> bloodList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.blood_grp_options)));
            bloodList.add(0, BaseApplication.getAppContext().getString(R.string.select));

            // Preselects the blood group already stored in UserInfo, if any.
            listDialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_blood_group_label).setItems(bloodList)
                    .setSelected(AppUtils.isBlankString(viewModel.getUserInfo().getBloodGroup()) ? null : viewModel.getUserInfo().getBloodGroup())
                    .setSelectionListener(new SelectionListener<String>() {
                        @Override
                        public void onSelected(final List<String> selectedItems) {
                            if (selectedItems != null && !selectedItems.isEmpty()) {
                                String selectedItem = selectedItems.get(0);
                                // Choosing the placeholder clears the blood group to null in both
                                // the view and UserInfo.
                                if (selectedItem.equals(BaseApplication.getAppContext().getString(R.string.select))) {
                                    selectedItem = null;
                                }

                                bloodGroup.setText(selectedItem);
                                viewModel.getUserInfo().setBloodGroup(selectedItem);
                                // Focus moves on to the badge number only if it is still empty.
                                if (AppUtils.isBlankString(badgeNumber.getText().toString())) {
                                    badgeNumber.requestFocus();
                                }
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_driver_info_total_experience_yrs) {
            // Years of experience offered from 0 to 99, preselected from the current text.
            List<Integer> yrList = IntStream.rangeClosed(0, 99).boxed().collect(Collectors.toList());

            listDialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_years_of_experience_label).setItems(yrList)
                    .setSelected(
                            AppUtils.isBlankString(experienceYears.getText().toString()) ? null : Integer.parseInt(experienceYears.getText().toString()))
                    .setSelectionListener(new SelectionListener<Integer>() {
                        @Override
                        public void onSelected(final List<Integer> selectedItems) {
                            if (selectedItems != null && !selectedItems.isEmpty()) {
                                Integer selectedItem = selectedItems.get(0);
                                experienceYears.setText(Integer.toString(selectedItem));
                                // After a year is chosen, opens the months picker if months are
                                // still empty.
                                if (AppUtils.isBlankString(experienceMonths.getText().toString())) {
                                    experienceMonths.requestFocus();
                                    experienceMonths.performClick();
                                }
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_driver_info_total_experience_mnths) {
            // Months are offered only from 0 to 11, so picks never reach the limit that
            // saveDetails checks.
            List<Integer> mnthList = IntStream.rangeClosed(0, 11).boxed().collect(Collectors.toList());

            listDialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_months_of_experience_label).setItems(mnthList)
                    .setSelected(
                            AppUtils.isBlankString(experienceMonths.getText().toString()) ? null : Integer.parseInt(experienceMonths.getText().toString()))
                    .setSelectionListener(new SelectionListener<Integer>() {
                        @Override
                        public void onSelected(final List<Integer> selectedItems) {
                            if (selectedItems != null && !selectedItems.isEmpty()) {
                                Integer selectedItem = selectedItems.get(0);
                                experienceMonths.setText(Integer.toString(selectedItem));
                                if (AppUtils.isBlankString(safetyTrainings.getText().toString())) {
                                    safetyTrainings.requestFocus();
                                }
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_driver_info_dob) {
            // The initial date comes from UserInfo, which only saveDetails updates, not from the
            // view's tag.
            DateTime selectDateTime = null;
            if (viewModel.getUserInfo().getDateOfBirth() != null) {
                selectDateTime = new DateTime(DateTimeZone.UTC).withMillis(viewModel.getUserInfo().getDateOfBirth());
            }

            // The maximum is now, so a future birth date cannot be picked; the minimum is the
            // default 80 years back.
            showDatePicker(selectDateTime, dob, getString(R.string.edit_driver_dob_label), joinedDate, -1,
                    DateTime.now(DateTimeZone.UTC).getMillis());
        } else if (v.getId() == R.id.create_driver_info_joined_date) {
            DateTime selectDateTime = null;
            if (viewModel.getUserInfo().getJoinedDate() != null) {
                selectDateTime = new DateTime(DateTimeZone.UTC).withMillis(viewModel.getUserInfo().getJoinedDate());
            }

            // A joined-date pick leads on to the resigned date if that is empty.
            showDatePicker(selectDateTime, joinedDate, getString(R.string.edit_driver_joined_date_label), resignedDate, -1, -1);
        } else if (v.getId() == R.id.create_driver_info_resigned_date) {
            DateTime selectDateTime = null;
            if (viewModel.getUserInfo().getResignedDate() != null) {
                selectDateTime = new DateTime(DateTimeZone.UTC).withMillis(viewModel.getUserInfo().getResignedDate());
            }

            showDatePicker(selectDateTime, resignedDate, getString(R.string.edit_driver_resigned_date_label), badgeValidityDate, -1, -1);
        } else if (v.getId() == R.id.create_driver_info_badge_validity_date) {
            DateTime selectDateTime = null;
            if (viewModel.getUserInfo().getBadgeValidityDate() != null) {
                selectDateTime = new DateTime(DateTimeZone.UTC).withMillis(viewModel.getUserInfo().getBadgeValidityDate());
            }

            showDatePicker(selectDateTime, badgeValidityDate, getString(R.string.edit_driver_badge_date_label), age, -1, -1);
        } else if (v.getId() == R.id.create_driver_info_age) {
            // Ages 0 to 99 as strings, with the placeholder inserted first.
            List<String> ageList = IntStream.rangeClosed(0, 99).mapToObj(String::valueOf).collect(Collectors.toList());
            ageList.add(0, BaseApplication.getAppContext().getString(R.string.select));

            listDialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_age_label).setItems(ageList)
                    .setSelected(AppUtils.isBlankString(age.getText().toString()) ? null : age.getText().toString().trim())
                    .setSelectionListener(new SelectionListener<String>() {
                        @Override
                        public void onSelected(final List<String> selectedItems) {
                            if (selectedItems != null && !selectedItems.isEmpty()) {
                                Integer selectedAge = null;
                                // The placeholder does not parse, so choosing it leaves
                                // selectedAge null and empties the age field.
                                try {
                                    selectedAge = Integer.parseInt(selectedItems.get(0));
                                } catch (NumberFormatException ignored) {
                                }

                                age.setText(selectedAge == null ? "" : Integer.toString(selectedAge));
                                // After an age is chosen, opens the police verification picker if
                                // that date is still empty.
                                if (AppUtils.isBlankString(policeVerifyDate.getText().toString())) {
                                    policeVerifyDate.requestFocus();
                                    policeVerifyDate.performClick();
                                }
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_driver_info_police_verify_date) {
            DateTime selectDateTime = null;
            if (viewModel.getUserInfo().getPoliceVerifiedDate() != null) {
                selectDateTime = new DateTime(DateTimeZone.UTC).withMillis(viewModel.getUserInfo().getPoliceVerifiedDate());
            }

            showDatePicker(selectDateTime, policeVerifyDate, getString(R.string.edit_driver_police_date_label), ddcDate, -1, -1);
        } else if (v.getId() == R.id.create_driver_info_ddc_date) {
            DateTime selectDateTime = null;
            if (viewModel.getUserInfo().getDdcDate() != null) {
                selectDateTime = new DateTime(DateTimeZone.UTC).withMillis(viewModel.getUserInfo().getDdcDate());
            }

            // Last field in the chain, so no next view is passed.
            showDatePicker(selectDateTime, ddcDate, getString(R.string.edit_driver_ddc_date_label), null, -1, -1);
        }
    }

    //endregion

    //region Lifecycle Methods

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The view model comes from the parent fragment's scope, so sibling fragments under that
        // parent share the same UserInfo.
        super.onCreate(savedInstanceState);

        if (getParentFragment() == null) {
            return;
        }

        viewModel = new ViewModelProvider(getParentFragment()).get(DriverViewModel.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Reads viewModel below, so it relies on onCreate having found a parent fragment.
        View view = inflater.inflate(R.layout.fragment_create_driver_additional_info, container, false);

        medicalTestGroup = view.findViewById(R.id.create_driver_info_medical_test_radiogroup);
        ((RadioButton) view.findViewById(R.id.create_driver_info_medical_test_radiobtn_pass)).setTypeface(
                FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));
        ((RadioButton) view.findViewById(R.id.create_driver_info_medical_test_radiobtn_fail)).setTypeface(
                FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));
        status = view.findViewById(R.id.create_driver_info_status);
        bloodGroup = view.findViewById(R.id.create_driver_info_blood_group);
        badgeNumber = view.findViewById(R.id.create_driver_info_badge_num);
        experienceYears = view.findViewById(R.id.create_driver_info_total_experience_yrs);
        experienceMonths = view.findViewById(R.id.create_driver_info_total_experience_mnths);
        safetyTrainings = view.findViewById(R.id.create_driver_info_safety_trainings);
        dob = view.findViewById(R.id.create_driver_info_dob);
        joinedDate = view.findViewById(R.id.create_driver_info_joined_date);
        resignedDate = view.findViewById(R.id.create_driver_info_resigned_date);
        badgeValidityDate = view.findViewById(R.id.create_driver_info_badge_validity_date);
        age = view.findViewById(R.id.create_driver_info_age);
        policeVerifyDate = view.findViewById(R.id.create_driver_info_police_verify_date);
        ddcDate = view.findViewById(R.id.create_driver_info_ddc_date);

        // Registered before the initial check so that check writes the status into UserInfo;
        // clearCheck reports -1, which matches neither branch and leaves the status as it was.
        medicalTestGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.create_driver_info_medical_test_radiobtn_pass) {
                    viewModel.getUserInfo().setMedicalTestStatus(true);
                } else if (checkedId == R.id.create_driver_info_medical_test_radiobtn_fail) {
                    viewModel.getUserInfo().setMedicalTestStatus(false);
                }
            }
        });

        medicalTestGroup.clearCheck();
        if (viewModel.getUserInfo().getMedicalTestStatus() != null) {
            int btnId = viewModel.getUserInfo().getMedicalTestStatus() ? R.id.create_driver_info_medical_test_radiobtn_pass
                    : R.id.create_driver_info_medical_test_radiobtn_fail;
            medicalTestGroup.check(btnId);
        } else {
            // A null status defaults to pass, and the listener then stores true into UserInfo.
            medicalTestGroup.check(R.id.create_driver_info_medical_test_radiobtn_pass);
        }

        // Every picked field routes through onClick, which tells them apart by view id.
        bloodGroup.setOnClickListener(this);
        experienceYears.setOnClickListener(this);
        experienceMonths.setOnClickListener(this);
        dob.setOnClickListener(this);
        joinedDate.setOnClickListener(this);
        resignedDate.setOnClickListener(this);
        badgeValidityDate.setOnClickListener(this);
        age.setOnClickListener(this);
        policeVerifyDate.setOnClickListener(this);
        ddcDate.setOnClickListener(this);
        // Editor actions reference the bound fields, so they are set up last.
        setupEditorActions();
        return view;
    }

    @Override
    public void onPause() {
        // Dismisses open dialogs when the screen pauses and drops the references; the date picker
        // is dismissed only if it is still showing.
        super.onPause();
        if (null != listDialog) {
            listDialog.dismiss();
            listDialog = null;
        }

        if (null != datePickerDialog && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

    //endregion

    //region Overridden Methods

    @Override
    protected String getScreenTitle() {
        // The screen title is the drivers string.
        return BaseApplication.getAppContext().getString(R.string.drivers);
    }

    //endregion

    @Override
    public boolean isModal() {
        return true;
    }
}
