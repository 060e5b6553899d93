/*
 * Provides the first create-user step, where the admin enters the employee ID and phone number
 * and, when the parent view model allows it, picks a user type. It shares a UserFormViewModel
 * scoped to the parent fragment, so the UserInfo it edits is the same one other fragments under
 * that parent see. onViewCreated fills the fields from that UserInfo and wires the listeners.
 * validatePhoneInput writes the entered values back and returns error messages for the caller to
 * show. Three focus listeners and a delayed handler pull focus back to the last edited field until
 * clearFocusedField releases it.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.create;

import android.os.Bundle;
import android.os.Handler;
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

import viewmodel.UserFormViewModel;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.PhoneNumberFormatWatcher;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

public class CreateUserBasicFragment extends FleetBaseFragment
{
    private EditText employeeIdField;
    private EditText callingCodeField;
    private EditText emailField;
    private UserFormViewModel viewModel;
    private TextView userTypeLabel;
    private TextView employeeIdLabel;
    private RadioGroup userTypeGroup;
    /**
     * Base spacing in pixels from the dp8 dimension, read once in onCreate and doubled as the
     * employee ID label's top padding when the user type row is shown.
     */
    private int fieldSpacing;
    /**
     * The last of the three input fields that gained focus, set by the focus listeners and read by
     * the delayed refocus check; null means no field should reclaim focus.
     */
    private View focusedView;

    /**
     * Posts the 200 ms refocus checks on the thread that created the fragment.
     */
    private final Handler focusHandler = new Handler();

    // Gives focus back to the field if it is still the last one that held it
    private void requestFocusDelayed(EditText field)
    {
        focusHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The id check means moving to another of the three fields does not bounce back,
                // because that field's listener has already replaced focusedView.
                if (focusedView != null && focusedView.getId() == field.getId() && !field.hasFocus())
                {
                    field.requestFocus();
                }
            }
        }, 200);
    }

    @Override
    public void initViews()
    {

    }

    @Override
    public String getFragmentName()
    {
        return "CreateUserBasicFragment";
    }

    @Override
    public String getSectionName()
    {
        return "Admin";
    }

    /**
     * Clears focus first and nulls the field after, so the refocus check posted by the lost-focus
     * listener finds focusedView null and does nothing.
     */
    public void clearFocusedField()
    {
        if (focusedView != null && focusedView.hasFocus())
        {
            focusedView.clearFocus();
        }

        focusedView = null;
    }

    /**
     * Stores employee ID and contact number on the shared user before validating, so they are
     * saved even when errors come back; an empty list means valid.
     */
    ArrayList validatePhoneInput()
    {
        ArrayList errors = new ArrayList<>();

        viewModel.getUser().setEmployeeId(employeeIdField.getText().toString().trim());

        // The phone field holds formatted text, so every non-digit is removed: "(555) 010-0199"
        // becomes "5550100199".
        String phone = emailField.getText().toString().trim().replaceAll("\\D", "");

        String countryCode = callingCodeField.getText().toString().trim();

        // Stored as calling code, a dash, then the digits, for example "+1-5550100199";
        // onViewCreated splits this format at the first dash.
        viewModel.getUser().setPrimaryContactNumber(countryCode + "-" + phone);

        // A blank phone number gives no errors at all, even when the calling code is empty or
        // invalid.
        if (!AppUtils.isEmpty(phone))
        {
            // The length error is independent of the calling code chain below, so one input can
            // yield two messages.
            if (phone.length() != 10)
            {
                errors.add(BaseApplication.getContext().getString(R.string.ars_vehicle_info_ph_invalid));
            }

            // Only the first failing calling code check adds a message, and the full pattern match
            // runs only once the code is "+" followed by digits.
            if (AppUtils.isEmpty(countryCode) || countryCode.equals("+"))
            {
                errors.add(BaseApplication.getContext().getString(R.string.ss_contact_error_empty_country_code));
            }
            else if (!countryCode.startsWith("+"))
            {
                errors.add(BaseApplication.getContext().getString(R.string.ss_contact_error_invalid_country_code));
            }
            else if (!TextUtils.isDigitsOnly(countryCode.substring(1)))
            {
                errors.add(BaseApplication.getContext().getString(R.string.user_edit_err_invalid_calling_code));
            }
            else if (!Patterns.PHONE.matcher(countryCode + "-" + phone).matches())
            {
                errors.add(BaseApplication.getContext().getString(R.string.ss_contact_error_invalid_phone));
            }
        }

        return errors;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a parent there is no scope for the shared view model, so setup stops and
        // viewModel stays null.
        if (getParentFragment() == null)
        {
            return;
        }

        viewModel = new ViewModelProvider(getParentFragment()).get(UserFormViewModel.class);

        fieldSpacing = BaseApplication.getContext().getResources().getDimensionPixelSize(R.dimen.dp8);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_create_user_basic, container, false);

        userTypeLabel = view.findViewById(R.id.create_user_basic_user_type_label);

        userTypeGroup = view.findViewById(R.id.create_user_basic_user_type_rg);

        RadioButton userTypeAdminButton = view.findViewById(R.id.create_user_basic_user_type_user);
        userTypeAdminButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));

        RadioButton userTypeInstallerButton = view.findViewById(R.id.create_user_basic_user_type_installer);
        userTypeInstallerButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));

        employeeIdLabel = view.findViewById(R.id.create_user_basic_user_emp_id_label);

        employeeIdField = view.findViewById(R.id.create_user_basic_user_emp_id);

        emailField = view.findViewById(R.id.create_user_basic_user_ph);

        callingCodeField = view.findViewById(R.id.create_user_basic_user_ph_calling_code);

        // The watcher formats typed digits with the "(###) ###-####" mask, which is why validation
        // strips non-digits again.
        emailField.addTextChangedListener(new PhoneNumberFormatWatcher(emailField, "(###) ###-####"));

        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // Any checked id other than the installer button, including -1 when the group is
                // cleared, sets the web admin type.
                if (checkedId == R.id.create_user_basic_user_type_installer)
                {
                    viewModel.getUser().setUserTypeId(UserType.WORKER.getId());
                }
                else
                {
                    viewModel.getUser().setUserTypeId(UserType.WEB_ADMIN.getId());
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        initViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        UserInfo user = viewModel.getUser();

        String phone = user.getPhone();

        // With no stored phone the calling code defaults to "+1" and the number field is cleared.
        if (AppUtils.isEmpty(phone))
        {
            callingCodeField.setText("+1");
            emailField.setText(null);
        }
        else
        {
            // Splits at the first dash: "+44-2070000000" puts "+44" in the calling code field and
            // "2070000000" in the number field.
            if (phone.contains("-"))
            {
                callingCodeField.setText(phone.substring(0, phone.indexOf("-")));

                // A value such as "+1-" has a code but no number, so the number field is cleared,
                // not set to an empty substring.
                if (phone.endsWith("-"))
                {
                    emailField.setText(null);
                }
                else
                {
                    emailField.setText(phone.substring(phone.indexOf("-") + 1));
                }
            }
            else
            {
                // Without a dash the whole value goes into the number field and the calling code
                // field keeps its layout text.
                emailField.setText(phone);
            }
        }

        employeeIdField.setText(user.getEmployeeId());

        if (viewModel.isUserTypeEditable())
        {
            userTypeLabel.setVisibility(View.VISIBLE);
            userTypeGroup.setVisibility(View.VISIBLE);

            UserType userType;

            // A null type id defaults to web admin and is written back, so the stored type matches
            // the checked radio button.
            if (viewModel.getUser().getUserTypeId() == null)
            {
                userType = UserType.WEB_ADMIN;
                viewModel.getUser().setUserTypeId(userType.getId());
            }
            else
            {
                userType = UserType.fromId(viewModel.getUser().getUserTypeId());
            }

            // Checking a button here also fires the change listener, which writes the same type id
            // again.
            userTypeGroup.check(userType == UserType.WORKER ? R.id.create_user_basic_user_type_installer : R.id.create_user_basic_user_type_user);

            employeeIdLabel.setPadding(0, fieldSpacing * 2, 0, 0);
        }
        else
        {
            userTypeLabel.setVisibility(View.GONE);
            userTypeGroup.setVisibility(View.GONE);
            employeeIdLabel.setPadding(0, 0, 0, 0);
            // When the type cannot be edited, the user is always stored as web admin, whatever
            // type id it had before.
            viewModel.getUser().setUserTypeId(UserType.WEB_ADMIN.getId());
        }

        // Each of the three fields records itself on gaining focus and, on losing it, schedules a
        // check that may take focus back.
        employeeIdField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    focusedView = employeeIdField;
                }
                else
                {
                    requestFocusDelayed(employeeIdField);
                }
            }
        });

        callingCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    focusedView = callingCodeField;
                }
                else
                {
                    requestFocusDelayed(callingCodeField);
                }
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    focusedView = emailField;
                }
                else
                {
                    requestFocusDelayed(emailField);
                }
            }
        });
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getContext().getString(R.string.admin_users_title);
    }

    @Override
    public boolean isModal()
    {
        return true;
    }
}
