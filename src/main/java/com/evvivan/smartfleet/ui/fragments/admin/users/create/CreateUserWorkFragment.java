/*
 * Second step of an admin "create user" form, covering role, groups, time zone, username, email
 * and the password pair. The step reads and writes a UserInfo held in a UserFormViewModel that
 * belongs to the parent fragment. onCreateView fills the fields from that user. onResume then
 * calls refreshView, which re-reads two feature settings and, for worker-type users, loads
 * worker-scoped roles and forces the installer role. The pickers and group sheet write each choice
 * straight into the shared user and move focus to the next empty field. Focus and text listeners
 * show inline errors, and getValidationErrors gathers the final error list while copying email,
 * username and password into the user.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.create;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;
import app.fetch.SelectorSource;

import viewmodel.UserFormViewModel;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.common.FleetCredentialsValidator;
import com.evvivan.smartfleet.ui.fragments.admin.GroupsBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.RolesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.TimezonesBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.users.GroupSelectionBottomSheet;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class CreateUserWorkFragment extends FleetBaseFragment implements View.OnClickListener,
    GroupSelectionBottomSheet.GroupSelectionListener {
    /**
     * Holds the form itself. emptyView is shown in its place while the installer role loads or
     * when it cannot be found, and refreshView and applyInstallerRole always set the two to
     * opposite visibilities.
     */
    private View dataView;
    private EmptyDataLayout emptyView;
    /**
     * Its gravity is switched to CENTER_VERTICAL while emptyView is shown and to TOP once the form
     * is shown.
     */
    private FrameLayout containerView;
    /**
     * Used to bring an error text into view when a password or username field gets focus or its
     * error first appears.
     */
    private ScrollView scrollView;

    /**
     * Values of the ROLES_VIEW and GROUPS_VIEW settings as last seen. refreshViewFlags compares
     * them with the current settings to catch a change made while this screen was away, and only
     * then updates them.
     */
    private boolean rolesViewEnabled;
    private boolean groupsViewEnabled;

    private TextView roleText;
    private TextView groupText;
    private TextView groupLabel;
    private TextView timezoneText;

    private EditText emailInput;
    private EditText usernameInput;
    /**
     * The validator writes its message into this view, so the text shown is whatever the last
     * validate call left.
     */
    private TextView usernameError;

    private EditText passwordInput;
    private TextView passwordError;

    private EditText confirmPasswordInput;
    private TextView confirmPasswordError;

    private UserFormViewModel viewModel;
    private FleetCredentialsValidator validator;

    /**
     * Limit automatic scrolling to one scroll per focus session when typing first makes an error
     * visible. Each is reset to false when its field gains focus.
     */
    private boolean passwordErrorScrolled;
    private boolean confirmErrorScrolled;
    /**
     * The input that last gained focus. hideErrorMessages uses it to hide only that input's error,
     * and restoreFocusAfterBlur uses it to decide whether to pull focus back.
     */
    private View focusedField;

    /**
     * Kept across picker openings so that loaded data is reused. roleAdapter is rebuilt whenever
     * its user type differs from the user's current type.
     */
    private RolesBottomSheetDataProvider roleAdapter;
    private GroupsBottomSheetDataProvider groupAdapter;
    private TimezonesBottomSheetDataProvider timezoneAdapter;

    /**
     * At most one picker is kept here. Role and time zone clicks dismiss the previous picker
     * before replacing it, and onDestroyView dismisses it and clears the field.
     */
    private BottomSheetPicker pickerDialog;
    private GroupSelectionBottomSheet groupSheet;

    /**
     * Runs the delayed focus, keyboard and focus-restore steps.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getToolbarTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_users_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getParentFragment() == null) {
            return;
        }

        // Read here so that the first refreshViewFlags call, on the first resume, sees no change
        // and leaves the pickers and groups alone.
        rolesViewEnabled = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);

        // Scoped to the parent fragment, so every fragment that asks the same owner gets the same
        // instance and edits the same user being created.
        viewModel = new ViewModelProvider(getParentFragment())
            .get(UserFormViewModel.class);
        validator = new FleetCredentialsValidator();
    }

    /**
     * Used as the filter in applyInstallerRole. A role matches only when its name is exactly
     * "Installer Role" (case-sensitive) and its default flag is set.
     */
    public static boolean isInstallerRole(FleetUserRoleLiteCommTask.Role role) {
        return matchesInstallerName(role);
    }

    /**
     * Turns a picked group into the id-and-name reference stored on the user. onGroupsSelected
     * maps each selected group through this.
     */
    public static UserInfo.GroupRef toGroupOption(GroupInfo group) {
        return createGroupOption(group);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_user_work, container, false);

        scrollView = view.findViewById(R.id.create_user_work_scroll_view);
        containerView = view.findViewById(R.id.create_user_work_container_view);
        emptyView = view.findViewById(R.id.create_user_work_empty_view);
        // This icon and message make the installer-role error the empty view's resting state.
        // showLoading replaces it for a while, and hideLoading brings it back.
        emptyView.setup(R.drawable.nodata_ic_err, R.string.create_user_fetch_installer_role_error);
        dataView = view.findViewById(R.id.create_user_work_data_view);

        // Both views start hidden. refreshView, run from onResume, decides which one appears.
        emptyView.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);

        roleText = view.findViewById(R.id.create_user_work_role);

        groupLabel = view.findViewById(R.id.create_user_work_group_label);
        groupText = view.findViewById(R.id.create_user_work_group);

        timezoneText = view.findViewById(R.id.create_user_work_timezone);

        TextView usernameLabel = view.findViewById(R.id.create_user_work_username_label);
        usernameInput = view.findViewById(R.id.create_user_work_username);
        usernameError = view.findViewById(R.id.create_user_work_username_error_text);

        emailInput = view.findViewById(R.id.create_user_basic_user_email);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        passwordInput = view.findViewById(R.id.create_user_work_password);
        passwordError = view.findViewById(R.id.create_user_work_password_error_text);

        confirmPasswordInput = view.findViewById(R.id.create_user_work_confirm_password);
        confirmPasswordError = view.findViewById(R.id.create_user_work_confirm_password_error_text);

        // The LengthFilter stops typing or pasting past the validator's maximum length. The
        // password input type masks the text, and NO_SUGGESTIONS keeps the keyboard from offering
        // completions for it.
        passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(validator.getMaxPasswordLength()) });
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        confirmPasswordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(validator.getMaxPasswordLength()) });
        confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // When the username cannot be edited, its label and field are hidden, and
        // getValidationErrors later uses the email as the username.
        if (!viewModel.isUsernameEditable()) {
            usernameLabel.setVisibility(View.GONE);
            usernameInput.setVisibility(View.GONE);
        }

        UserInfo userInfo = viewModel.getUser();

        // Prefilled from the shared user so that returning to this step shows the earlier choices.
        roleText.setText(userInfo.getRoleName());
        // An empty time zone id clears the field. Otherwise the view model's name for that id is
        // preferred, and its label is the fallback when the name is empty. The same rule builds
        // the preselected item in onClick.
        if (AppUtils.isEmpty(userInfo.getTimeZone())) {
            timezoneText.setText(null);
        }
        else {
            if (!AppUtils.isEmpty(viewModel.getTimezoneName(userInfo.getTimeZone()))) {
                timezoneText.setText(viewModel.getTimezoneName(userInfo.getTimeZone()));
            }
            else {
                timezoneText.setText(viewModel.getTimezoneLabel(userInfo.getTimeZone()));
            }
        }

        // Sorted in place, case-insensitively using Locale.US lower-casing, then joined with
        // commas and no spaces. For example, "beta" and "Alpha" display as "Alpha,beta".
        List<UserInfo.GroupRef> groupSelection = viewModel.getUser().getGroupIdsAndNames();

        if (groupSelection != null) {
            Collections.sort(groupSelection, new Comparator<UserInfo.GroupRef>() {
                @Override
                public int compare(UserInfo.GroupRef lhs, UserInfo.GroupRef rhs) {
                    return lhs.getName().toLowerCase(Locale.US).compareTo(rhs.getName().toLowerCase(Locale.US));
                }
            });

            String groupNames = groupSelection.stream().map(UserInfo.GroupRef::getName).collect(Collectors.joining(","));

            groupText.setText(groupNames);
        }

        // These setText calls run before setupFieldListeners attaches the watchers, so prefilling
        // triggers no validation.
        usernameInput.setText(viewModel.getUser().getUserName());
        emailInput.setText(viewModel.getUser().getEmail());

        // All three are handled by onClick, which dispatches on the view id.
        roleText.setOnClickListener(this);
        groupText.setOnClickListener(this);
        timezoneText.setOnClickListener(this);

        setupFieldListeners();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes any open role, time zone or group picker so it cannot outlive the views it writes
        // into.
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }

        // The listener is cleared before t1 so the sheet cannot call back into views that are
        // already destroyed. A recreated activity (a rotation) destroys the view after its state
        // was saved, so the dismiss allows state loss.
        if (groupSheet != null) {
            groupSheet.setListener(null);
            groupSheet.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a change to ROLES_VIEW or GROUPS_VIEW made while this screen
        // was away takes effect on return.
        refreshView();
    }

    /**
     * Switches the form between worker mode and other user types. In worker mode the group fields
     * are hidden and the role is locked (not clickable, light text) because it is forced to the
     * installer role. It calls refreshViewFlags first so that pickers tied to a changed setting
     * close before the view changes.
     */
    public void refreshView() {
        refreshViewFlags();

        if (viewModel.getUser().getUserTypeId() == UserType.WORKER.getId()) {
            groupLabel.setVisibility(View.GONE);
            groupText.setVisibility(View.GONE);
            roleText.setClickable(false);
            roleText.setTextColor(ContextCompat
                .getColor(BaseApplication.getAppContext(), R.color.text_color_light));

            // Built with WORKER scope, and built again when onClick built the one held for the
            // user's former type (the installer role is left out of those).
            if (roleAdapter == null || roleAdapter.userType != UserType.WORKER) {
                roleAdapter = new RolesBottomSheetDataProvider(UserType.WORKER, null);
            }

            // When the worker roles still need loading, the container is centered and the empty
            // view shows a progress message in place of the form. The result is then handled by
            // the callback.
            if (roleAdapter.needsLoad()) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
                frameParams.gravity = Gravity.CENTER_VERTICAL;
                containerView.setLayoutParams(frameParams);

                emptyView.showLoading(R.string.create_user_fetch_installer_role_progress);
                emptyView.setVisibility(View.VISIBLE);
                dataView.setVisibility(View.GONE);
                roleAdapter.load(new SelectorSource.Callback() {
                    @Override
                    public void onLoaded() {
                        // Picks the installer role out of the roles just loaded and shows either
                        // the form or the error.
                        applyInstallerRole();
                    }

                    @Override
                    public void onError() {
                        // On failure the loading state is dropped, so the empty view shows the
                        // installer-role error set up in onCreateView.
                        emptyView.hideLoading();
                        emptyView.setVisibility(View.VISIBLE);
                        dataView.setVisibility(View.GONE);
                    }
                });
            }
            else {
                // The roles are already loaded, so the installer role is applied immediately
                // without a loading state.
                applyInstallerRole();
            }
        }
        else {
            // Only the worker branch makes the role text not clickable, because setOnClickListener
            // in onCreateView makes it clickable. So a non-clickable role here means the user type
            // changed away from worker, and the forced installer role is cleared so a role must be
            // picked again.
            if (!roleText.isClickable()) {
                roleText.setText("");
                viewModel.getUser().setRoleId(null);
                viewModel.getUser().setRoleName(null);
            }

            dataView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            groupLabel.setVisibility(View.VISIBLE);
            groupText.setVisibility(View.VISIBLE);
            roleText.setClickable(true);
            roleText.setTextColor(ContextCompat
                .getColor(BaseApplication.getAppContext(), R.color.text_color_dusk));
        }
    }

    @Override
    public String getScreenName() {
        return "EditUserWorkFragment";
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    /**
     * Required by GroupSelectionListener; this fragment does nothing on these events.
     */
    @Override
    public void onSheetDismissed() {
    }

    @Override
    public void onSheetReady() {
    }

    public boolean isChildFragment() {
        return true;
    }

    /**
     * Hides the last focused field's error and forgets that field. Any pending
     * restoreFocusAfterBlur check then finds no focused field and leaves focus where it is.
     */
    public void clearFocusedField() {
        hideErrorMessages();
        focusedField = null;
    }

    /**
     * A null or empty result clears both the stored groups and the text. Otherwise the groups are
     * sorted in place the same way as in onCreateView, stored as id-and-name references and shown
     * comma-joined. Focus then moves to the time zone field if it is still empty.
     */
    @Override
    public void onGroupsSelected(List<GroupInfo> groups) {
        if (groups == null || groups.isEmpty()) {
            viewModel.getUser().setGroupIdsAndNames(null);
            groupText.setText(null);
            return;
        }

        Collections.sort(groups, new Comparator<GroupInfo>() {
            @Override
            public int compare(GroupInfo lhs, GroupInfo rhs) {
                return lhs.groupName.toLowerCase(Locale.US).compareTo(rhs.groupName.toLowerCase(Locale.US));
            }
        });

        viewModel.getUser().setGroupIdsAndNames(groups.stream().map(CreateUserWorkFragment::toGroupOption).collect(Collectors.toList()));

        String groupNames = groups.stream().map(group -> group.groupName).collect(Collectors.joining(","));

        groupText.setText(groupNames);

        focusIfEmpty(timezoneText);
    }

    @Override
    public void onClick(View view) {
        // Opens a single-choice role picker. The current role, if any, is rebuilt from the stored
        // id and name so the picker can mark it as selected.
        if (view.getId() == R.id.create_user_work_role) {
            if (pickerDialog != null) {
                pickerDialog.dismiss();
            }

            List<FleetUserRoleLiteCommTask.Role> selectedRoles = new ArrayList<>();
            Object selectedItem = null;

            if (!AppUtils.isEmpty(viewModel.getUser().getRoleId())) {
                FleetUserRoleLiteCommTask.Role preselectedRole = new FleetUserRoleLiteCommTask.Role();
                preselectedRole.setRoleId(viewModel.getUser().getRoleId());
                preselectedRole.setName(viewModel.getUser().getRoleName());

                selectedRoles.add(preselectedRole);
                selectedItem = preselectedRole;
            }

            // The adapter is rebuilt when the user type has changed since it was built, for
            // example after the worker branch of refreshView. Otherwise it is reused and only
            // given the new preselection.
            if (roleAdapter == null || roleAdapter.userType != UserType.fromId(viewModel.getUser().getUserTypeId())) {
                roleAdapter = new RolesBottomSheetDataProvider(UserType.fromId(viewModel.getUser().getUserTypeId()), selectedRoles);
            }
            else {
                roleAdapter.setInputRoles(selectedRoles);
            }

            pickerDialog = BottomSheetPicker.with(view.getContext())
                .setItemClass(FleetUserRoleLiteCommTask.Role.class)
                .setTitle(R.string.user_name_edit_role)
                .setSelectedItem(selectedItem)
                .setDataProvider(roleAdapter)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        // Only the first item is used. It is written to the user and shown, and
                        // then the group field opens next if it is still empty.
                        if (items != null && !items.isEmpty()) {
                            FleetUserRoleLiteCommTask.Role role = (FleetUserRoleLiteCommTask.Role) items.get(0);
                            viewModel.getUser().setRoleId(role.getRoleId());
                            viewModel.getUser().setRoleName(role.getName());
                            roleText.setText(role.getName());

                            focusIfEmpty(groupText);
                        }
                    }
                })
                .show();
        }
        else if (view.getId() == R.id.create_user_work_group) {
            // The live GROUPS_VIEW setting chooses the UI: a plain multi-select picker when it is
            // off, and GroupSelectionBottomSheet when it is on. The sheet's apply mode is enabled
            // for every user type except ADMIN.
            AppSettings settings = AppSettings.getInstance();

            if (!settings.getBoolean("GROUPS_VIEW", false)) {
                showGroupPicker(view.getContext());
            }
            else {
                showGroupSheet(UserType.fromId(viewModel.getUser().getUserTypeId()) != UserType.ADMIN);
            }
        }
        else if (view.getId() == R.id.create_user_work_timezone) {
            if (pickerDialog != null) {
                pickerDialog.dismiss();
            }

            Object selectedTimezone = null;
            String currentTimezoneId = viewModel.getUser().getTimeZone();

            // Builds a TimeZoneInfo for the current zone so the picker can mark it. Its name
            // follows the same name-then-label fallback used when the form is filled.
            if (!AppUtils.isEmpty(currentTimezoneId)) {
                TimeZoneInfo selectedTz = new TimeZoneInfo();
                selectedTz.setJavaTzId(currentTimezoneId);
                String tzName = viewModel.getTimezoneName(currentTimezoneId);
                if (AppUtils.isEmpty(tzName)) {
                    selectedTz.setName(viewModel.getTimezoneLabel(currentTimezoneId));
                }
                else {
                    selectedTz.setName(tzName);
                }
                selectedTimezone = selectedTz;
            }

            // The adapter is created once. Its selection is refreshed on every opening, so the
            // first opening sets the same zone twice.
            if (timezoneAdapter == null) {
                timezoneAdapter = new TimezonesBottomSheetDataProvider((TimeZoneInfo) selectedTimezone);
            }
            timezoneAdapter.setSelectedTimezone((TimeZoneInfo) selectedTimezone);

            pickerDialog = BottomSheetPicker.with(view.getContext())
                .setItemClass(TimeZoneInfo.class)
                .setTitle(R.string.user_name_edit_timezone)
                .setSelectedItem(selectedTimezone)
                .setDataProvider(timezoneAdapter)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        if (items != null && !items.isEmpty()) {
                            TimeZoneInfo tz = (TimeZoneInfo) items.get(0);
                            // The Java time zone id is what gets stored on the user, while the
                            // display name is only shown in the field.
                            viewModel.getUser().setTimeZone(tz.getJavaTzId());
                            timezoneText.setText(tz.getName());

                            // Focus then moves to the username if it can be edited, or else to the
                            // email, in either case only when that field is empty.
                            if (viewModel.isUsernameEditable()) {
                                focusIfEmpty(usernameInput);
                            }
                            else {
                                focusIfEmpty(emailInput);
                            }
                        }
                    }
                })
                .show();
        }
    }

    /**
     * A visible picker is dismissed when the setting that governs its item type has changed since
     * the last check. When GROUPS_VIEW changed, the group sheet is also closed, and if the setting
     * is now off the selected groups are cleared. The snapshots are updated last, so each change
     * is handled once. Example: GROUPS_VIEW was true and is now false, so the sheet closes, the
     * groups are cleared, and the next call sees no change.
     */
    private void refreshViewFlags() {
        if (pickerDialog != null && pickerDialog.isShowing()) {
            if (FleetUserRoleLiteCommTask.Role.class.equals(pickerDialog.getItemClass())

                && rolesViewEnabled != AppSettings.getInstance().getBoolean("ROLES_VIEW", false)) {
                pickerDialog.dismiss();
            }
            else if (UserInfo.GroupRef.class.equals(pickerDialog.getItemClass())

                && groupsViewEnabled != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                pickerDialog.dismiss();
            }
        }

        if (groupsViewEnabled != AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            if (groupSheet != null && groupSheet.getDialog() != null

                && groupSheet.getDialog().isShowing()) {
                groupSheet.dismiss();
            }

            if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                viewModel.getUser().setGroupIdsAndNames(null);
                groupText.setText(null);
            }
        }

        rolesViewEnabled = AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
        groupsViewEnabled = AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
    }

    /**
     * Does nothing when the target already has text. Otherwise, after 500 ms it focuses and clicks
     * the target. For the picker text views the click runs onClick and opens the next picker,
     * which chains role, group and time zone. For an EditText the keyboard is shown 200 ms later.
     */
    private void focusIfEmpty(final TextView targetView) {
        if (AppUtils.isEmpty(targetView.getText().toString())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    targetView.requestFocus();
                    targetView.performClick();

                    if (targetView instanceof EditText) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppNavigator.getInstance().showKeyboard();
                            }
                        }, 200);
                    }
                }
            }, 500);
        }
    }

    // Takes focus back when the last focused field lost it and no other field took it.
    private void restoreFocusAfterBlur(final EditText inputView) {
        // Focus moving to another of the four inputs updates focusedField before this 200 ms check
        // runs, so moving between inputs is never undone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (focusedField != null && focusedField.getId() == inputView.getId()
                    && !inputView.hasFocus()) {
                    inputView.requestFocus();
                }
            }
        }, 200);
    }

    /**
     * Called before focusedField is reassigned, so it hides the error of the field being left. The
     * email field has no error view, so leaving it hides nothing.
     */
    private void hideErrorMessages() {
        if (focusedField != null) {
            if (focusedField.getId() == passwordInput.getId()) {
                passwordError.setVisibility(View.GONE);
            }
            else if (focusedField.getId() == confirmPasswordInput.getId()) {
                confirmPasswordError.setVisibility(View.GONE);
            }
            else if (focusedField.getId() == usernameInput.getId()) {
                usernameError.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches the inline validation. Text watchers validate only while their field has focus, and
     * focus listeners validate on entry, scroll the error into view and, on exit, schedule
     * restoreFocusAfterBlur.
     */
    private void setupFieldListeners() {
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipping changes made without focus keeps programmatic text changes from showing
                // errors.
                if (!usernameInput.hasFocus()) {
                    return;
                }

                // The username error is made visible whatever message the validator left, while
                // the password error below is hidden when its message is empty.
                validator.validateUsername(s.toString(), usernameError);
                usernameError.setVisibility(View.VISIBLE);
            }
        });

        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    restoreFocusAfterBlur(usernameInput);
                }
                else {
                    hideErrorMessages();
                    focusedField = usernameInput;

                    validator.validateUsername(usernameInput.getText().toString(), usernameError);
                    usernameError.setVisibility(View.VISIBLE);

                    // scrollToDescendant exists from API 29. Older versions scroll to the error's
                    // on-screen y position instead.
                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(usernameError);
                    }
                    else {
                        int[] location = new int[2];
                        usernameError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideErrorMessages();
                    focusedField = emailInput;
                }
                else {
                    restoreFocusAfterBlur(emailInput);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!passwordInput.hasFocus()) {
                    return;
                }

                // The error is shown only when the validator left a non-empty message. When the
                // confirm field already has text, the match is checked again, so editing the first
                // password updates the mismatch error too.
                validator.validatePassword(s.toString(), passwordError);
                passwordError.setVisibility(View.VISIBLE);

                if (AppUtils.isEmpty(passwordError.getText().toString())) {
                    passwordError.setVisibility(View.GONE);
                }

                if (!AppUtils.isEmpty(confirmPasswordInput.getText().toString())) {
                    validator.checkConfirmPassword(passwordInput.getText().toString(),
                        confirmPasswordInput.getText().toString(), confirmPasswordError);
                }

                // Scrolls only the first time an error becomes visible in this focus session, so
                // later keystrokes do not keep moving the view.
                if (passwordError.getVisibility() == View.VISIBLE && !passwordErrorScrolled) {
                    passwordErrorScrolled = true;
                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(passwordError);
                    }
                    else {
                        int[] location = new int[2];
                        passwordError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    restoreFocusAfterBlur(passwordInput);
                }
                else {
                    hideErrorMessages();
                    focusedField = passwordInput;
                    passwordErrorScrolled = false;

                    // On entry the current password is checked at once, and the view always
                    // scrolls to the error area, even when the error is hidden.
                    validator.validatePassword(passwordInput.getText().toString(), passwordError);
                    passwordError.setVisibility(View.VISIBLE);

                    if (AppUtils.isEmpty(passwordError.getText().toString())) {
                        passwordError.setVisibility(View.GONE);
                    }

                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(passwordError);
                    }
                    else {
                        int[] location = new int[2];
                        passwordError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                }
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!confirmPasswordInput.hasFocus()) {
                    return;
                }

                // Whether the confirm error is visible is left to checkConfirmPassword. This code
                // only reads the visibility afterwards to decide whether to scroll.
                validator.checkConfirmPassword(passwordInput.getText().toString(), s.toString(), confirmPasswordError);

                if (confirmPasswordError.getVisibility() == View.VISIBLE && !confirmErrorScrolled) {
                    confirmErrorScrolled = true;
                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(confirmPasswordError);
                    }
                    else {
                        int[] location = new int[2];
                        confirmPasswordError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                }
            }
        });

        confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Reset before validating so the first error that appears while typing in this
                    // session scrolls into view again.
                    confirmErrorScrolled = false;

                    hideErrorMessages();
                    focusedField = confirmPasswordInput;

                    validator.checkConfirmPassword(passwordInput.getText().toString(),
                        confirmPasswordInput.getText().toString(), confirmPasswordError);

                    if (Build.VERSION.SDK_INT >= 29) {
                        scrollView.scrollToDescendant(confirmPasswordError);
                    }
                    else {
                        int[] location = new int[2];
                        confirmPasswordError.getLocationOnScreen(location);
                        scrollView.scrollTo(0, location[1]);
                    }
                }
                else {
                    restoreFocusAfterBlur(confirmPasswordInput);
                }
            }
        });
    }

    private static boolean matchesInstallerName(FleetUserRoleLiteCommTask.Role role) {
        return "Installer Role".equals(role.getName()) && role.getDefaultRole();
    }

    private static UserInfo.GroupRef createGroupOption(GroupInfo group) {
        return new UserInfo.GroupRef(group.groupId, group.groupName);
    }

    /**
     * Takes the first loaded role that isInstallerRole accepts. If none matches, the empty view
     * keeps its installer-role error, centered, and the form stays hidden. If one matches, the
     * form is shown at the top, and the role is written both to the locked role text and to the
     * user. It assumes roleAdapter has already loaded its data.
     */
    private void applyInstallerRole() {
        FleetUserRoleLiteCommTask.Role installerRole = ((List<FleetUserRoleLiteCommTask.Role>) roleAdapter
            .getData())
            .stream()
            .filter(CreateUserWorkFragment::isInstallerRole)
            .findFirst()
            .orElse(null);

        emptyView.hideLoading();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();

        if (installerRole == null) {
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            containerView.setLayoutParams(layoutParams);

            emptyView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.GONE);
        }
        else {
            layoutParams.gravity = Gravity.TOP;
            containerView.setLayoutParams(layoutParams);

            emptyView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);

            roleText.setText(installerRole.getName());
            viewModel.getUser().setRoleId(installerRole.getRoleId());
            viewModel.getUser().setRoleName(installerRole.getName());
        }
    }

    /**
     * Any earlier sheet is dismissed and a new one is built each time, with this fragment as
     * listener, so results arrive in onGroupsSelected. The current selection is passed in only
     * when the user has one.
     */
    private void showGroupSheet(boolean enableMultiSelect) {
        if (groupSheet != null) {
            groupSheet.dismiss();
        }

        groupSheet = new GroupSelectionBottomSheet();
        groupSheet.setListener(this);
        groupSheet.setApplyMode(enableMultiSelect);
        List<?> groupSelection = viewModel.getUser().getGroupIdsAndNames();
        if (groupSelection != null) {
            groupSheet.setSelectedGroups(groupSelection);
        }
        groupSheet.show(getParentFragmentManager(), "GroupSelection");
    }

    /**
     * The adapter is reused with the current selection as its source groups. The same list is
     * passed as both the selected and the initial items of a multi-select picker.
     */
    private void showGroupPicker(Context context) {
        List<UserInfo.GroupRef> groupSelection = viewModel.getUser().getGroupIdsAndNames();

        if (groupAdapter == null) {
            groupAdapter = new GroupsBottomSheetDataProvider(groupSelection);
        }
        else {
            groupAdapter.setSourceGroups(groupSelection);
        }

        pickerDialog = BottomSheetPicker.with(context)
            .setItemClass(UserInfo.GroupRef.class)
            .setTitle(R.string.select_groups_title)
            .setDataProvider(groupAdapter)
            .setListMode(BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX)
            .setSelectedItems(groupSelection)
            .setInitialItems(groupSelection)
            .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
            .show();
    }

    /**
     * Returns messages in a fixed order: role, group, time zone, email, username, password. An
     * empty list means the step is valid. It also copies the email, username and password into the
     * user even when errors are found.
     */
    ArrayList<String> getValidationErrors() {
        ArrayList<String> errors = new ArrayList<>();
        String email;
        String usernameError;
        String username;
        String password;
        String confirmPassword;
        String passwordError;

        if (AppUtils.isEmpty(viewModel.getUser().getRoleId())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_role));
        }

        // Groups are required only for non-worker users, matching the group fields that
        // refreshView hides for workers.
        if (viewModel.getUser().getUserTypeId() != UserType.WORKER.getId()) {
            List<UserInfo.GroupRef> groupSelection = viewModel.getUser().getGroupIdsAndNames();

            if (groupSelection == null || groupSelection.isEmpty()) {
                errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_group));
            }
        }

        if (AppUtils.isEmpty(viewModel.getUser().getTimeZone())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_timezone));
        }

        // The email is checked untrimmed against the Android EMAIL_ADDRESS pattern, while the
        // username below is trimmed first.
        email = emailInput.getText().toString();
        if (AppUtils.isEmpty(email)
            || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_email));
        }

        viewModel.getUser().setEmail(email);

        if (!viewModel.isUsernameEditable()) {
            viewModel.getUser().setUserName(email);
        }

        if (viewModel.isUsernameEditable()) {
            username = usernameInput.getText().toString().trim();
            usernameError = validator.getUsernameError(username);
            if (!AppUtils.isEmpty(usernameError)) {
                errors.add(usernameError);
            }
            viewModel.getUser().setUserName(username);
        }

        // An empty password gives the generic password error without checking the confirm field.
        // Otherwise only the mismatch message is passed through unchanged, and any other validator
        // message is replaced by the generic invalid-password text.
        password = passwordInput.getText().toString();
        if (AppUtils.isEmpty(password)) {
            errors.add(BaseApplication.getAppContext().getString(R.string.user_edit_err_invalid_password));
        }
        else {
            confirmPassword = confirmPasswordInput.getText().toString();
            passwordError = validator.getPasswordError(password, confirmPassword);
            if (!AppUtils.isEmpty(passwordError)) {
                if (passwordError.equals(BaseApplication.getAppContext()
                    .getString(R.string.edit_driver_error_password_no_match))) {
                    errors.add(passwordError);
                }
                else {
                    errors.add(BaseApplication.getAppContext()
                        .getString(R.string.edit_driver_invalid_password));
                }
            }
        }

        // Stored whatever the outcome, including an empty or invalid value.
        viewModel.getUser().setPassword(password);

        return errors;
    }
}
