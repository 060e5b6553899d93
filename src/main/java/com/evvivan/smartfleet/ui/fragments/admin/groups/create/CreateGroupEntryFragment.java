/*
 * Collects and checks a new group's name, then opens CreateGroupFragment with the group passed as
 * a serialized argument. onCreate builds the group with default colours, and onCreateView wires up
 * the name field and the create button. onResume focuses the field, shows the keyboard and
 * registers for CommunicationService callbacks, which onPause removes. Each callback to onClass
 * rechecks the group view and create settings. navigationAllowed, which isFullScreen returns,
 * turns false once the screen is blocked or being left.
 */
package com.evvivan.smartfleet.ui.fragments.admin.groups.create;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.groups.GroupListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

/**
 * Screen for entering the name of a new group before the group is created.
 */
public class CreateGroupEntryFragment extends FleetBaseFragment implements ClassCallback {
    /**
     * Built in onCreate and given its name only when the create button passes validation.
     */
    private UserGroup group;
    private EditText groupNameField;
    /**
     * Kept so that onDestroyView can dismiss a validation dialog that is still showing.
     */
    private AppDialog errorDialog;
    /**
     * Returned by isFullScreen; set to false when a feature check fails or the screen is left.
     */
    private boolean navigationAllowed = true;

    @Override
    public String getScreenName() {
        return "CreateGroupEntryFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    @Override
    public void onClass(Class aClass) {
        // Runs on each CommunicationService callback while the screen is resumed, and acts only
        // when either the group view setting or the group create setting is off.
        if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)
                || !AppSettings.getInstance().getBoolean("GROUPS_CREATE", false)) {
            navigationAllowed = false;
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // With group viewing off, the app goes home unless admin features exist and
                    // the admin home screen is on the stack to fall back to. With only creation
                    // off, it goes home only when the group list is not on the stack and that same
                    // admin fallback is missing. Otherwise the dialog just closes.
                    if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                        if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().isFragmentInStack(AdminHomeFragment.class.getName())) {
                            AppNavigator.getInstance().navigateHome();
                        }
                    } else if (!AppSettings.getInstance().getBoolean("GROUPS_CREATE", false)) {
                        if (!AppNavigator.getInstance().isFragmentInStack(GroupListFragment.class.getName())) {
                            if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().isFragmentInStack(AdminHomeFragment.class.getName())) {
                                AppNavigator.getInstance().navigateHome();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh group for each fragment instance, with default background and text colours set
        // before the user names it.
        group = new UserGroup();
        group.setBgColor("#000000");
        group.setColor("#FFFFFF");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group_entry, container, false);

        groupNameField = view.findViewById(R.id.create_group_name);
        groupNameField.setText(group.getName());

        // Caps input at 101 characters.
        groupNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(101)});

        view.findViewById(R.id.create_group_action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs on the trimmed name. A blank name gives the mandatory error and
                // fewer than three characters gives the length error, so "ab" fails and "abc"
                // passes. Any error is shown and the method returns before navigating.
                group.setName(groupNameField.getText().toString().trim());
                ArrayList<String> errors = new ArrayList<>();
                if (AppUtils.isBlankString(group.getName())) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_mandatory_error_group_name));
                } else if (group.getName().trim().length() < 3) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_error_group_name_length));
                }

                if (!errors.isEmpty()) {
                    errorDialog = AdminViewUtils.buildErrorDialog(v.getContext(), errors);
                    return;
                }

                // Passes the named group to CreateGroupFragment under the same extra key that
                // CreateGroupSuccessFragment reads.
                Bundle bundle = new Bundle();
                bundle.putSerializable("com.evvivan.smartfleet.CreateGroupFragment.EXTRA_GROUP", group);
                CreateGroupFragment createGroupFragment = new CreateGroupFragment();
                createGroupFragment.setArguments(bundle);
                AppNavigator.getInstance().navigateTo(createGroupFragment);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on onCreateView having set the field.
        groupNameField.requestFocus();
        InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(groupNameField, InputMethodManager.SHOW_IMPLICIT);

        // Pairs with the removal in onPause, so feature checks reach this screen while it is
        // resumed.
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public boolean isFullScreen() {
        return navigationAllowed;
    }

    @Override
    public void initViews() {
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_groups_title);
    }

    @Override
    public void onReturnedToForeground() {
        // A non-blank name asks for confirmation before it is discarded: OK leaves the screen and
        // cancel changes nothing. An empty field leaves at once.
        if (!AppUtils.isBlankString(groupNameField.getText().toString())) {
            AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            navigationAllowed = false;
                            arg0.dismiss();
                            AppNavigator.getInstance().goBack();
                        }
                    }, R.string.cancel, null);
        } else {
            navigationAllowed = false;
            AppNavigator.getInstance().goBack();
        }
    }
}
