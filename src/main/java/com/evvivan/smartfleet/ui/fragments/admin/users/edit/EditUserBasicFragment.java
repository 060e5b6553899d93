/*
 * Shows and edits three parts of a user: the user type, the employee ID, and a phone number kept
 * as a calling code plus a local number. onCreate takes the view model from the parent fragment
 * and subscribes to its editing state. onCreateView binds the views and loads the phone once.
 * After that, onResume and every published state run initViews to switch the layout. validateInput
 * writes the employee ID and the joined "code-number" phone back into the view model's field map,
 * and setupPhoneField splits that stored form apart again to fill the two phone views.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.PhoneNumberFormatWatcher;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

/**
 * Basic tab of the user edit pager. It shares UserEditViewModel with its parent fragment. When the
 * model is editing the fields are editable; otherwise they show the stored record read-only.
 */
public class EditUserBasicFragment extends FleetBaseFragment {
    private RadioButton userRadio;
    private RadioButton installerRadio;
    private EditText employeeIdField;
    private EditText phoneField;
    private UserEditViewModel viewModel;
    /**
     * Pixel size of the dp8 dimension, read in onCreateView. Editable fields get it as inner
     * padding, and the employee ID label gets twice it as top padding.
     */
    private int paddingPx;
    private TextView userTypeText;
    private TextView employeeIdLabel;
    private TextView phoneLabel;
    private TextView userTypeLabel;
    private RadioGroup userTypeGroup;
    /**
     * Record taken from the view model in onCreate. The read-only layout reads this object
     * directly, while the editable layout reads the view model's field map.
     */
    private UserInfo user;
    private EditText callingCodeField;

    /**
     * The one formatter attached to phoneField, kept so it can be removed before another is added;
     * two attached watchers would both rewrite the same text.
     */
    private PhoneNumberFormatWatcher phoneWatcher;

    @Override
    public String getModuleName() {
        return "Admin";
    }

    @Override
    public String getFragmentName() {
        return "EditUserBasicFragment";
    }

    /**
     * Switches between the editable and read-only layouts based on viewModel.isEditing(). Runs from
     * onResume and after every state published by the view model.
     */
    @Override
    public void initViews() {
        // The editing branch only enables, shows and pads views. Their text comes from the
        // observer in onCreate, which refills the phone and employee ID from the field map before
        // calling here.
        if (viewModel.isEditing()) {
            phoneLabel.setEnabled(true);
            phoneField.setEnabled(true);
            userTypeLabel.setEnabled(true);
            employeeIdLabel.setEnabled(true);
            employeeIdField.setEnabled(true);
            callingCodeField.setVisibility(View.VISIBLE);
            // Without edit permission the whole user type row (label, text and radio group) is
            // hidden, and the employee ID label loses its top padding.
            if (viewModel.getCanEdit()) {
                userTypeLabel.setVisibility(View.VISIBLE);
                userTypeText.setVisibility(View.GONE);
                userTypeGroup.setVisibility(View.VISIBLE);
                employeeIdLabel.setPadding(0, paddingPx * 2, 0, 0);
            } else {
                userTypeLabel.setVisibility(View.GONE);
                userTypeText.setVisibility(View.GONE);
                userTypeGroup.setVisibility(View.GONE);
                employeeIdLabel.setPadding(0, 0, 0, 0);
            }
            employeeIdField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            phoneField.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

        } else {
            callingCodeField.setVisibility(View.GONE);
            userTypeLabel.setVisibility(View.VISIBLE);
            userTypeText.setVisibility(View.VISIBLE);
            userTypeGroup.setVisibility(View.GONE);
            // Clearing first means only the radio matching the record ends up checked, whatever
            // the group held before.
            userTypeGroup.clearCheck();
            if (user.getUserTypeId().intValue() == UserType.WORKER.getId()) {
                userTypeText.setText(R.string.user_name_edit_type_installer);
                installerRadio.setChecked(true);
            } else {
                userRadio.setChecked(true);
                // Other type ids are looked up in UserType, and an id it does not know falls back
                // to the generic user text.
                UserType ut = UserType.fromId(user.userTypeId);
                if (ut == null) {
                    userTypeText.setText(R.string.user_name_edit_type_user);
                } else {
                    userTypeText.setText(ut.getTextResId());
                }
            }

            // A blank employee ID is shown as the literal N/A rather than an empty box.
            employeeIdField.setText(AppUtils.isBlankString(user.getEmployeeId()) ? "N/A" : user.getEmployeeId());
            // Rewrites the phone text from the stored record, so values typed during an edit that
            // was left are replaced here too.
            setupPhoneField();

            userTypeLabel.setEnabled(false);
            employeeIdLabel.setEnabled(false);
            employeeIdField.setEnabled(false);
            phoneLabel.setEnabled(false);
            phoneField.setEnabled(false);
            // In read-only mode the value views have no inner padding, and the employee ID label
            // gets double top padding because the user type row above it is shown.
            employeeIdLabel.setPadding(0, paddingPx * 2, 0, 0);
            employeeIdField.setPadding(0, 0, 0, 0);
            phoneField.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Fills the calling code and phone views and attaches a formatter, taking the number from the
     * field map while editing and from the record otherwise; any earlier watcher is removed first.
     * While editing, "+1-5551234567" splits at the first hyphen into "+1" and "5551234567", and a
     * blank number resets the code to +1 with an empty phone. Read-only, "+44-2071234567" is shown
     * as "+44 2071234567" through a mask that itself starts with "+44".
     */
    private void setupPhoneField() {
        if (viewModel.isEditing()) {
            if (phoneWatcher != null) {
                phoneField.removeTextChangedListener(phoneWatcher);
                phoneWatcher = null;
            }

            // The watcher is attached before setText so the loaded number passes through the mask
            // as well.
            phoneWatcher = new PhoneNumberFormatWatcher(phoneField, "(###) ###-####");
            phoneField.addTextChangedListener(phoneWatcher);

            String ph = (String) viewModel.getUserFields().get("primaryContactNumber");
            if (!AppUtils.isBlankString(ph)) {
                // A stored number without a hyphen goes whole into the phone view, and the calling
                // code view keeps whatever text it already had.
                if (ph.contains("-")) {
                    String[] parts = ph.split("-", 2);
                    callingCodeField.setText(parts[0]);
                    phoneField.setText(parts[1]);
                } else {
                    phoneField.setText(ph);
                }
            } else {
                callingCodeField.setText("+1");
                phoneField.setText("");
            }

        } else {
            if (phoneWatcher != null) {
                phoneField.removeTextChangedListener(phoneWatcher);
                phoneWatcher = null;
            }

            if (AppUtils.isBlankString(user.getPrimaryContactNumber())) {
                phoneField.setText("N/A");
            } else {
                // This split has no limit, so only a value with exactly one hyphen is treated as
                // code plus number; anything else is shown as stored through the plain mask.
                String[] parts = user.getPrimaryContactNumber().split("-");
                if (parts.length == 2) {
                    phoneWatcher = new PhoneNumberFormatWatcher(phoneField, parts[0] + " (###) ###-####");
                    phoneField.addTextChangedListener(phoneWatcher);
                    phoneField.setText(parts[0] + " " + parts[1]);
                } else {
                    phoneWatcher = new PhoneNumberFormatWatcher(phoneField, "(###) ###-####");
                    phoneField.addTextChangedListener(phoneWatcher);
                    phoneField.setText(user.getPrimaryContactNumber());
                }
            }
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_users_title);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Validate the input fields.
     *
     * @return list of error descriptions for invalid fields. Returned list is
     * empty if no errors detected.
     */
    ArrayList validateInput() {
        ArrayList errors = new ArrayList();

        // The employee ID is saved trimmed before any check, so it reaches the field map even when
        // errors are returned.
        viewModel.getUserFields().put("employeeId", employeeIdField.getText().toString().trim());
        String callingCode = callingCodeField.getText().toString();
        // Only digits are kept: "(555) 123-4567" becomes "5551234567", ten digits, which passes
        // the length check below.
        String ph = phoneField.getText().toString().trim().replaceAll("\\D", "");

        // The blank test uses the raw text, so a view holding only mask punctuation is not blank
        // and fails the length check with zero digits.
        if (!AppUtils.isBlankString(phoneField.getText().toString())) {
            if (ph.length() != 10) {
                errors.add(BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_ph_invalid));
            }
            // The calling code checks stop at the first failure, in this order: empty or a bare +,
            // no leading +, non-digits after the +, and last the platform phone pattern on the
            // joined form such as "+1-5551234567".
            if (AppUtils.isBlankString(callingCode) || callingCode.equals("+")) {
                errors.add(BaseApplication.getAppContext().getString(R.string.ss_contact_error_empty_country_code));
            } else {
                if (!callingCode.startsWith("+")) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.ss_contact_error_invalid_country_code));
                } else if (!TextUtils.isDigitsOnly(callingCode.substring(1))) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_calling_code));
                } else if (!Patterns.PHONE.matcher(callingCode + "-" + ph).matches()) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.ss_contact_error_invalid_phone));
                }
            }
            // The joined number is stored even when errors were added, so the returned list has to
            // be checked before the field map is used.
            viewModel.getUserFields().put("primaryContactNumber", callingCode + "-" + ph);
        } else {
            // An empty phone clears the stored number with no error, whatever the calling code
            // view holds.
            viewModel.getUserFields().put("primaryContactNumber", "");
        }

        return errors;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a parent fragment neither the view model nor the observer is set up, and
        // viewModel and user stay null.
        if (getParentFragment() == null) {
            return;
        }

        // Scoped to the parent fragment, so this tab and the parent work on one UserEditViewModel
        // instance and its field map.
        viewModel = new ViewModelProvider(getParentFragment()).get(UserEditViewModel.class);
        user = viewModel.getRecord();

        // Refresh the views whenever the editing state is published
        viewModel.observeEditing(this, isEditing -> {

            // A true value means the model just started editing and userFields was refilled from the
            // record. Both editable fields are reloaded before initViews switches the layout.
            if ((Boolean) isEditing) {
                // Reloads the phone views from the refilled map, replacing the watcher.
                setupPhoneField();
                employeeIdField.setText((String) viewModel.getUserFields().get("employeeId"));
            }
            // Runs for both states. LiveData calls this only while the fragment is started, so the
            // views bound in onCreateView already exist, and it also delivers the current state
            // when the fragment starts.
            initViews();
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_user_basic, container, false);

        userTypeLabel = v.findViewById(R.id.edit_user_basic_user_type_label);
        userTypeGroup = v.findViewById(R.id.edit_user_basic_user_type_rg);
        userRadio = v.findViewById(R.id.edit_user_basic_user_type_user);
        userRadio.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));
        installerRadio = v.findViewById(R.id.edit_user_basic_user_type_installer);
        installerRadio.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));
        userTypeText = v.findViewById(R.id.edit_user_basic_user_type);
        employeeIdLabel = v.findViewById(R.id.edit_user_basic_user_emp_id_label);
        employeeIdField = v.findViewById(R.id.edit_user_basic_user_emp_id);
        phoneLabel = v.findViewById(R.id.edit_user_basic_user_ph_label);
        phoneField = v.findViewById(R.id.edit_user_basic_user_ph);
        callingCodeField = v.findViewById(R.id.edit_user_basic_user_ph_calling_code);
        paddingPx = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);

        // Loads the phone views with whichever state the view model holds right now; initViews
        // follows later from onResume.
        setupPhoneField();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the layout on every resume so it matches the current editing state.
        initViews();
    }

}
