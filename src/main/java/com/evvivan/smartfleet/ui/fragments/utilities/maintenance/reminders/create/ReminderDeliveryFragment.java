/*
 * Collects the delivery settings for a maintenance reminder passed in through the fragment
 * arguments: the alert name, recipient users picked from local user records, CC email addresses,
 * admin and driver flags, and up to three thresholds (days, distance, engine hours). Picked
 * recipients and CC addresses appear as chips, and each chip add or remove also updates the
 * backing lists selectedUsers and ccEmails. On save the input is validated and written into the
 * same ReminderAlert object, which is then sent by an enqueued MaintenanceAddCommTask. Views are
 * bound in onCreateView before onViewCreated attaches the listeners that use them.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.AppNavigator;
import app.BaseApplication;

import input.RangeTextWatcher;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.MaintenanceAddCommTask;
import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Locale;

import database.DatabaseManager;

public class ReminderDeliveryFragment extends FleetBaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Read from the arguments in onCreate, filled in place on save, then handed to the add task.
     */
    private ReminderAlert reminderAlert;
    /**
     * Compared case-insensitively with "MILES" to decide the distance conversion, and lowercased
     * for the distance label, so it must be non-null by the time onCreateView runs.
     */
    private String distanceUnit;

    private EditText alertName;
    private ChipGroup emailsGroup;
    private AutoCompleteTextView emailInput;
    private ChipGroup ccGroup;
    private EditText ccEmailInput;

    private CheckBox adminCheckBox;
    private CheckBox driverCheckBox;

    private CheckBox timeCheckBox;
    private EditText timeInput;

    private CheckBox mileCheckBox;
    private EditText mileInput;

    private CheckBox engineCheckBox;
    private EditText engineInput;
    private UserAutoCompleteAdapter emailAdapter;

    /**
     * Raw list of UserLiteRecord objects, created on the first pick; null and empty both count as
     * no recipients on save. After every change it is passed to the adapter's setExcludedUsers.
     */
    private ArrayList selectedUsers;
    /**
     * Trimmed CC addresses, created on the first valid address and joined with commas on save.
     */
    private ArrayList ccEmails;

    public void refreshData() {}

    @Override
    public String getScreenName() {
        return "ReminderDeliveryFragment";
    }

    @Override
    public String getModuleName() {
        return "Maintenance";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both argument keys are read here, once, so the arguments bundle must be set before the
        // fragment is created.
        reminderAlert = (ReminderAlert) getArguments()
                .getSerializable("SERVICE_ENTRY_USER_DATA");
        distanceUnit = getArguments().getString("DISTANCE_UNIT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_se_reminder_delivery, container, false);

        TextView nameLabel = view.findViewById(R.id.se_reminder_details_name_label);
        nameLabel.setText(String.format(Locale.US,
                getString(R.string.se_reminders_name), reminderAlert.getTrackeeName()));
        alertName = view.findViewById(R.id.se_reminder_details_name);
        alertName.setText(reminderAlert.getAlertName());
        emailsGroup = view.findViewById(R.id.se_reminder_emails_group);
        emailInput = view.findViewById(R.id.se_reminder_emails);
        ccGroup = view.findViewById(R.id.se_reminder_emails_cc_group);
        ccEmailInput = view.findViewById(R.id.se_reminder_emails_cc);

        adminCheckBox = view.findViewById(R.id.se_reminder_delivery_admin);
        driverCheckBox = view.findViewById(R.id.se_reminder_delivery_driver);

        timeCheckBox = view.findViewById(R.id.se_reminder_delivery_time_checkbox);
        timeInput = view.findViewById(R.id.se_reminder_delivery_time);

        mileCheckBox = view.findViewById(R.id.se_reminder_delivery_mile_checkbox);
        mileInput = view.findViewById(R.id.se_reminder_delivery_mile);

        engineCheckBox = view.findViewById(R.id.se_reminder_delivery_engine_checkbox);
        engineInput = view.findViewById(R.id.se_reminder_delivery_engine);

        // Each max length equals the digit count of its range's upper bound: 365 has 3 digits,
        // 9999 has 4 and 999 has 3.
        timeInput.setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(3)});
        timeInput.addTextChangedListener(new RangeTextWatcher(timeInput, 1L, 365L));

        mileInput.setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(4)});
        mileInput.addTextChangedListener(new RangeTextWatcher(mileInput, 1L, 9999L));

        engineInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        engineInput.addTextChangedListener(new RangeTextWatcher(engineInput, 1L, 999L));

        emailInput.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        // The suggestion list is built from DatabaseManager.getAll for UserLiteRecord, so it only
        // offers users already stored locally.
        emailAdapter = new UserAutoCompleteAdapter(AppNavigator.getInstance().getContext(),
                DatabaseManager.getInstance().getAll(UserLiteRecord.class, null));
        emailInput.setAdapter(emailAdapter);

        TextView mileLabel = view.findViewById(R.id.se_reminder_delivery_mile_label);
        // The unit is inserted lowercased, e.g. "MILES" becomes "miles" in the label text.
        mileLabel.setText(String.format(Locale.US, BaseApplication.getAppContext()
                .getString(R.string.se_reminders_delivery_miles), distanceUnit.toLowerCase()));

        // All five checkboxes share one handler. Admin and driver match none of its ids, so
        // toggling them only hides the keyboard; their state is read on save.
        timeCheckBox.setOnCheckedChangeListener(this);
        mileCheckBox.setOnCheckedChangeListener(this);
        engineCheckBox.setOnCheckedChangeListener(this);
        adminCheckBox.setOnCheckedChangeListener(this);
        driverCheckBox.setOnCheckedChangeListener(this);
        view.findViewById(R.id.se_reminder_delivery_save).setOnClickListener(this);
        return view;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.se_reminders_add_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each picked suggestion becomes a chip in emailsGroup tagged with its record, so the
        // chip's close icon can later remove that same record from selectedUsers.
        emailInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                final UserLiteRecord userLiteRecord = emailAdapter.getItem(i);
                if (selectedUsers == null) {
                    selectedUsers = new ArrayList();
                }

                final Chip chip = (Chip) LayoutInflater.from(view.getContext()).inflate(
                        R.layout.chip_email_reminder, emailsGroup, false);
                chip.setText(userLiteRecord.getDisplayName());
                chip.setOnCloseIconClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked view is the chip itself, and its tag is the record added on
                        // pick. The adapter is updated right after, so the removed user can be
                        // offered again.
                        selectedUsers.remove(view.getTag());
                        emailAdapter.setExcludedUsers(selectedUsers);
                        emailsGroup.removeView(view);
                    }
                });
                chip.setTag(userLiteRecord);
                emailsGroup.addView(chip);
                selectedUsers.add(userLiteRecord);
                emailAdapter.setExcludedUsers(selectedUsers);
            }
        });

        // On finger-up the suggestions are refreshed so the list shows without new typing. API 29
        // and later call refreshAutoCompleteResults; older versions filter the adapter with the
        // current text. Returning false lets the normal touch handling, such as focus and cursor
        // placement, still run.
        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        emailInput.refreshAutoCompleteResults();
                    } else {
                        emailAdapter.getFilter().filter(emailInput.getText());
                    }
                }
                return false;
            }
        });

        // Only the Next action commits the address, yet returning true consumes every editor
        // action, so the default handling for all of them is skipped.
        ccEmailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    addCcEmail();
                }
                return true;
            }
        });

        // Losing focus also commits the typed address, so it is kept even when the user taps
        // elsewhere instead of pressing Next.
        ccEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    addCcEmail();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The keyboard is hidden on any checkbox toggle, before the matching input is enabled or
        // disabled.
        AppNavigator.getInstance().hideKeyboard();
        if (compoundButton.getId() == R.id.se_reminder_delivery_time_checkbox) {
            timeInput.setEnabled(isChecked);
        } else if (compoundButton.getId() == R.id.se_reminder_delivery_mile_checkbox) {
            mileInput.setEnabled(isChecked);
        } else if (compoundButton.getId() == R.id.se_reminder_delivery_engine_checkbox) {
            engineInput.setEnabled(isChecked);
        }
    }

    /**
     * Does nothing unless the field's text matches Patterns.EMAIL_ADDRESS; empty or invalid text
     * stays in the field and is not added.
     */
    private void addCcEmail() {
        if (Patterns.EMAIL_ADDRESS.matcher(ccEmailInput.getText()).matches()) {
            if (ccEmails == null) {
                ccEmails = new ArrayList();
            }

            final Chip chip = (Chip) LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(
                    R.layout.chip_email_reminder, emailsGroup, false);
            String email = ccEmailInput.getText().toString().trim();
            chip.setText(email);
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ccGroup.removeView(view);
                    ccEmails.remove(((Chip) view).getText());
                }
            });
            ccGroup.addView(chip);
            ccEmails.add(email);
            // Clearing the field and moving the cursor to 0 leaves it ready for the next address.
            ccEmailInput.setText(null);
            ccEmailInput.setSelection(0);
        }
    }

    @Override
    public void onClick(View v) {
        AppNavigator.getInstance().hideKeyboard();
        if (v.getId() == R.id.se_reminder_delivery_save) {
            // Commits any CC address still typed in the field, so it is included even if the field
            // never lost focus.
            addCcEmail();

            // Checks run in order: name, recipients, then distance, days and engine hours. The
            // first failure shows a toast and returns. Name, users, CC and flags are written to
            // reminderAlert before the threshold checks, so a failed threshold check leaves them
            // already set on the object.
            if (alertName.getText() == null || alertName.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Alert name can't be empty.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (selectedUsers == null || selectedUsers.isEmpty()) {
                Toast.makeText(getActivity(), "Please select user to receive alerts.",
                        Toast.LENGTH_SHORT).show();
                emailInput.requestFocus();
                return;
            }

            reminderAlert.setAlertName(alertName.getText().toString().trim());
            reminderAlert.setUsers(selectedUsers);
            if (ccEmails != null && !ccEmails.isEmpty()) {
                reminderAlert.setCc(TextUtils.join(",", ccEmails));
            }

            reminderAlert.setEmailAdmin(adminCheckBox.isChecked());
            reminderAlert.setEmailDriver(driverCheckBox.isChecked());

            // One AlertReminder holds every checked threshold and leaves the unchecked ones unset.
            // If no threshold box is checked, it is still sent with none set.
            ReminderAlert.AlertReminder alertReminder = new ReminderAlert.AlertReminder();
            if (mileCheckBox.isChecked()) {
                if (TextUtils.isEmpty(mileInput.getText())) {
                    Toast.makeText(getActivity(), "Please enter distance.", Toast.LENGTH_SHORT).show();
                    mileInput.requestFocus();
                    return;
                }
                // Worked example: 100 with unit "MILES" gives 100 × 1.609344 = 160.9344. Any other
                // unit passes the value unchanged.
                double miles = Double.parseDouble(mileInput.getText().toString());
                // Distances entered in miles are converted to kilometres
                alertReminder.setMiles("MILES".equalsIgnoreCase(distanceUnit) ?
                        miles * 1.609344 : miles);
            }

            if (timeCheckBox.isChecked()) {
                if (TextUtils.isEmpty(timeInput.getText())) {
                    Toast.makeText(getActivity(), "Please enter number of days.", Toast.LENGTH_SHORT).show();
                    timeInput.requestFocus();
                    return;
                }
                // The 3-character length filter keeps the value at 999 or below, well within int
                // range.
                alertReminder.setDays(Integer.parseInt(timeInput.getText().toString()));
            }

            if (engineCheckBox.isChecked()) {
                if (TextUtils.isEmpty(engineInput.getText())) {
                    Toast.makeText(getActivity(), "Please enter engine hours.", Toast.LENGTH_SHORT).show();
                    engineInput.requestFocus();
                    return;
                }
                alertReminder.setEngineHours(Integer.parseInt(engineInput.getText().toString()));
            }

            // The API object takes a list, but this screen always sends exactly one reminder.
            ArrayList<ReminderAlert.AlertReminder> reminderAlerts = new ArrayList<>(1);
            reminderAlerts.add(alertReminder);
            reminderAlert.setAlertReminders(reminderAlerts);

            // Progress is shown before enqueueing, and the handler hides it first on every
            // message, whatever its code.
            AppNavigator.getInstance().showProgress("Adding Reminder. Please wait...");
            CommunicationService.getInstance().enqueue(new MaintenanceAddCommTask(reminderAlert,
                    new CommunicationHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            AppNavigator.getInstance().hideProgress();
                            // Code 0 is failure and 1 is success; any other code only hides the
                            // progress. On failure, an empty or null error message is replaced by
                            // the generic unexpected-error string.
                            switch (msg.what) {
                                case 0:
                                    String error = AppUtils.getErrorMessage(msg);
                                    if (AppUtils.isNullOrEmpty(error)) {
                                        error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                                    }
                                    AppNavigator.getInstance().showError(error);
                                    break;
                                case 1:
                                    AppNavigator.getInstance().showDialog("Success",
                                            "Reminder created Successfully", "OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    // Pops back to the MaintenanceHomeFragment entry by
                                                    // class name, removing this screen and any screens
                                                    // above that entry.
                                                    AppNavigator.getInstance().popBackStackTo(MaintenanceHomeFragment.class.getName());
                                                }
                                            });
                                    break;
                            }
                        }
                    }));
        }
    }
}
