/*
 * Builds and drives a form for creating a user group: name, admins, parent group, device config,
 * description and colors, all stored on a UserGroup that is also held by a CreateGroupViewModel.
 * onCreate reads the group from the fragment arguments, and onCreateView inflates the layout and
 * routes every control to the single onClick dispatcher. onResume registers with the communication
 * service and reapplies permission settings from AppSettings. The admin, parent and config
 * choosers open as BottomSheetPicker sheets, and each selection moves on to the next empty field.
 * validateAndSave gathers every rule failure before submitting a FleetGroupCreateCommTask, whose
 * handler opens a success screen or shows an error.
 */
package com.evvivan.smartfleet.ui.fragments.admin.groups.create;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.github.dhaval2404.colorpicker.listener.ColorListener;
import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.ColorPickerDialog;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetDeviceConfigLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupCreateCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupParentListCommTask;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.DeviceConfigDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.ParentGroupDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.UsersBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.groups.GroupListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AppVariant;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import viewmodel.CreateGroupViewModel;
import viewmodel.UserNameMapper;

/**
 * Serves as the click listener for all form controls and as the ClassCallback the communication
 * service calls while the fragment is registered, from onResume until onPause.
 */
public class CreateGroupFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
    /**
     * Form views looked up in onCreateView. adminEdit, parentEdit and configEdit are clickable
     * TextViews that open pickers rather than accepting typed text.
     */
    private TextView adminEdit, parentEdit, configEdit, descriptionCount, resetButton;
    private TextView configLabel;
    private EditText nameEdit, descriptionEdit;
    private ImageView backgroundColorIcon, textColorIcon, groupTypeIcon;

    /**
     * Sheet built by showColorPicker. A new sheet replaces this reference on each call, and its
     * button handlers dismiss it.
     */
    private BottomSheetDialog colorPickerSheet;
    /**
     * Kept so onDestroyView can dismiss an error dialog that is still open.
     */
    private AppDialog errorDialog;
    /**
     * Picker most recently shown. refreshPermissions checks its item class to close it when the
     * matching permission changes, and onDestroyView dismisses and clears it.
     */
    private BottomSheetPicker activeChooser;
    /**
     * Data providers created on the first click of their field and reused afterwards, with their
     * selection inputs reset on each later click.
     */
    private UsersBottomSheetDataProvider userSelection;
    private ParentGroupDataProvider parentSelection;
    private DeviceConfigDataProvider configSelection;
    /**
     * group comes from the arguments and is handed to the view model in onCreate. Some code reads
     * it directly and some reads it through viewModel.getGroup().
     */
    private CreateGroupViewModel viewModel;
    private UserGroup group;

    /**
     * Read-only name display, hidden when the edit icon is tapped so that nameEdit can take its
     * place.
     */
    private View nameViewContainer;

    /**
     * Permission values seen at the last refresh. Comparing them with the current settings detects
     * a change while a picker is open.
     */
    private boolean usersViewAllowed, configViewAllowed;
    private View rootView;

    /**
     * Stored so that onDestroyView removes the same listener instance that registerListeners
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ScrollView scrollView;
    /**
     * Last keyboard state judged by the layout listener, so the group type icon is hidden only on
     * the transition to shown.
     */
    private boolean keyboardShown;

    @Override
    public String getFragmentTag() {
        return "CreateGroupFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Called from onResume and from onClass when both group permissions hold. It refreshes
     * permissions, then hides the config label and field when the subscribed base package maps to
     * the variant below. This matches validateAndSave, which skips the config check for that
     * variant.
     */
    @Override
    public void initViews() {
        refreshPermissions();

        if(AppVariant.EVVIVAN_SURFSIGHT_STANDALONE == AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage", null))) {
            configLabel.setVisibility(View.GONE);
            configEdit.setVisibility(View.GONE);
        } else {
            configLabel.setVisibility(View.VISIBLE);
            configEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes an open picker whose permission no longer matches. The users or config picker closes
     * when USERS_VIEW or CONFIG_VIEW changed since the last refresh, in either direction, because
     * the admin picker is built in a different mode for each value. The parent picker closes
     * whenever GROUPS_VIEW is off.
     */
    private void refreshPermissions() {
        if (activeChooser != null && activeChooser.isShowing()) {
            if (UserInfo.class.equals(activeChooser.getItemClass()) && usersViewAllowed != AppSettings.getInstance()
                    .getBoolean("USERS_VIEW", false)) {
                activeChooser.dismiss();
            } else if (FleetDeviceConfigLiteCommTask.Config.class.equals(activeChooser.getItemClass()) && configViewAllowed != AppSettings.getInstance()
                    .getBoolean("CONFIG_VIEW", false)) {
                activeChooser.dismiss();
            } else if (FleetGroupParentListCommTask.Parent.class.equals(activeChooser.getItemClass())
                    && !AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                activeChooser.dismiss();
            }
        }
        // Without USERS_VIEW, the chosen admins are cleared from the group and the field, so
        // saving fails the admin check until the permission returns.
        if (!AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            group.setAdmins(null);
            adminEdit.setText(null);
        }

        // The cached flags are updated last so that the comparisons above see the previous values.
        usersViewAllowed = AppSettings.getInstance().getBoolean("USERS_VIEW", false);
        configViewAllowed = AppSettings.getInstance().getBoolean("CONFIG_VIEW", false);
    }

    /**
     * Reported through isFullScreen. It starts true and is set false only just before the screen
     * is left through the disabled-feature alert or back navigation.
     */
    private boolean fullScreen = true;

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_groups_title);
    }
    /**
     * With both GROUPS_VIEW and GROUPS_CREATE set, this reapplies the view state. Otherwise it
     * clears the state that depends on permissions and shows the alert that navigates away.
     */
    @Override
    public void onClass(Class name)
    {
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)
                && AppSettings.getInstance().getBoolean("GROUPS_CREATE", false)) {
            initViews();
        } else {
            refreshPermissions();
            showFeatureDisabledError();
        }
    }

    /**
     * Single dispatcher for every control wired in onCreateView, chosen by view id. An id with no
     * branch does nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.create_group_action_btn) {
            validateAndSave();
        } else if (v.getId() == R.id.create_group_name_edit) {
            // Swaps the read-only name for the editable field, moves the cursor to the end of the
            // existing text and asks for the soft keyboard. SHOW_IMPLICIT makes this a request the
            // system may decline.
            nameViewContainer.setVisibility(View.GONE);
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.requestFocus();

            nameEdit.setSelection(nameEdit.getText().length());
            final InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
        } else if (v.getId() == R.id.create_group_admin_edit) {
            // existing is null when no admins are set. It serves both as the provider's included
            // users and as the picker's pre-selection.
            List<UserInfo> existing = group.getAdmins();

            // Later clicks reuse the provider, updating its included users and resetting the
            // offset left by the previous opening to 0.
            if (userSelection == null)
                userSelection = new UsersBottomSheetDataProvider(UserInfo.UserScope.USER, null, existing);
            else {
                userSelection.setIncludedUsers(existing);
                userSelection.setOffset(0);
            }

            // With USERS_VIEW, the full list is shown with checkboxes and a selection listener.
            // Without it, the picker uses a custom-index mode over only the existing admins and
            // has no selection listener, so nothing chosen there changes the group.
            if (AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {

                activeChooser = BottomSheetPicker.newBuilder(v.getContext())
                                                    .setItemClass(UserInfo.class)
                                                    .setTitle(R.string.edit_group_admin_label)
                                                    .setActionText(R.string.done)
                                                    .setSelectedItems(existing)
                                                    .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                                                    .setListMode(BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX)
                                                    .setDataProvider(userSelection)
                                                    .setSelectionListener(new BottomSheetPicker.SelectionListener()
                                                {
                                                    @Override
                                                    public void onSelected(List selection)
                                                    {
                                                        // An empty selection is rejected with an alert, and
                                                        // the previous admins stay in place. A non-empty one
                                                        // replaces the admins and shows their mapped names
                                                        // joined by commas.
                                                        if (selection != null && !selection.isEmpty()) {
                                                            group.setAdmins((List<UserInfo>) selection);
                                                            adminEdit.setText((CharSequence) selection.stream().map(new UserNameMapper()).collect(Collectors.joining(",")));

                                                            // If no parent is shown yet, the parent picker opens
                                                            // next, which carries the form forward.
                                                            if (AppUtils.isBlankString(parentEdit.getText().toString()))
                                                                parentEdit.performClick();
                                                        } else {
                                                            AppNavigator.getInstance().showAlert(R.string.error, R.string.edit_group_mandatory_error_admin);
                                                        }
                                                    }
                                                }).show();
            } else {

                activeChooser = BottomSheetPicker.newBuilder(v.getContext())
                        .setItemClass(UserInfo.class)
                        .setTitle(R.string.edit_group_admin_label)
                        .setDataProvider(userSelection)
                        .setActionText(R.string.done)
                        .setListMode(BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX)
                        .setCustomIndexes(existing)
                        .setSelectedItems(existing)
                        .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT).show();
            }
        } else if (v.getId() == R.id.create_group_parent) {
            // Rebuilds a Parent from the group's stored id and name so the picker can mark the
            // current choice. It stays null when the parent id is blank.
            FleetGroupParentListCommTask.Parent parent = null;
            if (!AppUtils.isBlankString(group.getParentId())) {
                parent = new FleetGroupParentListCommTask.Parent();
                parent.setGroupId(group.getParentId());
                parent.setParentName(group.getParentName());
            }

            // The provider is built once with the group id. It receives the current parent on
            // every opening, including a null one.
            if(parentSelection == null) {
                parentSelection = new ParentGroupDataProvider(group.getId(), parent);
            }

            parentSelection.setSelectedParent(parent);

            activeChooser = BottomSheetPicker.newBuilder(v.getContext())
                    .setItemClass(FleetGroupParentListCommTask.Parent.class)
                    .setTitle(R.string.edit_group_parent_label)
                    .setSelectedItem(parent)
                    .setDataProvider(parentSelection)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                        @Override
                        public void onSelected(List selection) {
                            // Only the first element of the selection is used. After storing it,
                            // the next empty field is chained: the description gets focus for the
                            // variant without config, and otherwise the config picker opens.
                            if (selection != null && !selection.isEmpty()) {
                                FleetGroupParentListCommTask.Parent parent = ((List<FleetGroupParentListCommTask.Parent>) selection).get(0);
                                parentEdit.setText(parent.getParentName());
                                viewModel.getGroup().setParentId(parent.getGroupId());
                                viewModel.getGroup().setParentName(parent.getParentName());

                                if (AppVariant.EVVIVAN_SURFSIGHT_STANDALONE == AppVariant.fromValue(AppSettings.getInstance()
                                                .getString("subscribedBasePackage", null))) {
                                    if (AppUtils.isBlankString(descriptionEdit.getText().toString()))
                                        descriptionEdit.requestFocus();
                                } else {
                                    if (AppUtils.isBlankString(configEdit.getText().toString()))
                                        configEdit.performClick();
                                }
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_group_config) {
            // existing holds zero or one Config rebuilt from the group's config id and name. It is
            // used both as the provider's source configs and as the picker's current item.
            List<FleetDeviceConfigLiteCommTask.Config> existing = new ArrayList<>();

            FleetDeviceConfigLiteCommTask.Config config = null;
            if (!AppUtils.isBlankString(viewModel.getGroup().getConfigId())) {
                config = new FleetDeviceConfigLiteCommTask.Config();
                config.setConfigId(viewModel.getGroup().getConfigId());
                config.setConfigName(viewModel.getGroup().getConfigName());
                existing.add(config);
            }

            // The first click builds the provider, and later clicks replace its source configs
            // with the current choice.
            if (configSelection == null)
                configSelection = new DeviceConfigDataProvider(existing);
            else
                configSelection.setSourceConfigs(existing);

            activeChooser = BottomSheetPicker.newBuilder(v.getContext())
                    .setTitle(R.string.edit_group_config_label)
                    .setItemClass(FleetDeviceConfigLiteCommTask.Config.class)
                    .setSelectedItem(config)
                    .setDataProvider(configSelection)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener()
                    {
                        @Override
                        public void onSelected(List selection)
                        {
                            // Stores the chosen config on the group, then moves focus to the
                            // description if it is still blank.
                            if (selection != null && !selection.isEmpty()) {
                                FleetDeviceConfigLiteCommTask.Config config = ((List<FleetDeviceConfigLiteCommTask.Config>) selection).get(0);
                                configEdit.setText(config.getConfigName());
                                viewModel.getGroup().setConfigId(config.getConfigId());
                                viewModel.getGroup().setConfigName(config.getConfigName());

                                if (AppUtils.isBlankString(descriptionEdit.getText().toString()))
                                    descriptionEdit.requestFocus();
                            }
                        }
                    }).show();
        } else if (v.getId() == R.id.create_group_bg_color) {
            // Opens the color sheet seeded with the current background hex. The listener stores
            // the new hex, tints the swatch icon and re-evaluates whether reset should be shown.
            String color = viewModel.getGroup().getBackgroundColor();

            showColorPicker(getString(R.string.edit_group_select_bg_color_label), color, new ColorListener() {
                @Override
                public void onColorSelected(int color, String hexVal) {
                    viewModel.getGroup().setBgColor(hexVal);
                    ImageViewCompat.setImageTintList(backgroundColorIcon, ColorStateList.valueOf(Color.parseColor(hexVal)));
                    updateResetButton();
                }
            });
        } else if (v.getId() == R.id.create_group_text_color) {
            // Same flow as the background color, but it stores the text color and tints the text
            // swatch.
            String color = viewModel.getGroup().getTextColor();
            showColorPicker(getString(R.string.edit_group_select_text_color_label), color, new ColorListener() {
                @Override
                public void onColorSelected(int color, String hexVal) {
                    viewModel.getGroup().setColor(hexVal);
                    ImageViewCompat.setImageTintList(textColorIcon, ColorStateList.valueOf(Color.parseColor(hexVal)));
                    updateResetButton();
                }
            });
        } else if (v.getId() == R.id.create_group_reset_btn) {
            // Restores black background and white text. These are exactly the pair
            // updateResetButton treats as the defaults, so the reset button hides again.
            viewModel.getGroup().setBgColor("#000000");
            ImageViewCompat.setImageTintList(backgroundColorIcon, ColorStateList.valueOf(Color.parseColor("#000000")));

            viewModel.getGroup().setColor("#FFFFFF");
            ImageViewCompat.setImageTintList(textColorIcon, ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
            updateResetButton();
        }
    }


    /**
     * True from onCreate until onCreateView finishes. The progress indicator is hidden only on the
     * inflation that directly follows onCreate, not when the same instance re-creates its view
     * later.
     */
    private boolean viewInflating = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        viewInflating = true;

        // The cached permission flags start from the current settings, giving refreshPermissions a
        // baseline to compare against.
        usersViewAllowed = AppSettings.getInstance().getBoolean("USERS_VIEW", false);
        configViewAllowed = AppSettings.getInstance().getBoolean("CONFIG_VIEW", false);


        // Callers must supply the group under this key, because onCreateView reads its name and
        // colors without a null check.
        if (getArguments() != null) {
            group = (UserGroup) getArguments().getSerializable("com.evvivan.smartfleet.CreateGroupFragment.EXTRA_GROUP");
        }
        // The view model is scoped to this fragment, and setGroup runs on every onCreate with the
        // argument group.
        viewModel = new ViewModelProvider(this).get(CreateGroupViewModel.class);
        viewModel.setGroup(group);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        if(viewInflating)
            AppNavigator.getInstance().hideProgress();
        scrollView = rootView.findViewById(R.id.create_group_scrollview);
        groupTypeIcon = rootView.findViewById(R.id.group_type_icon);

        nameViewContainer = rootView.findViewById(R.id.create_group_name_view_container);

        final TextView nameView = (TextView) rootView.findViewById(R.id.create_group_name_view);
        // Both the read-only view and the edit field start from the group name.
        nameView.setText(group.getName());

        ImageView nameEditView = (ImageView) rootView.findViewById(R.id.create_group_name_edit);
        nameEditView.setOnClickListener(this);

        nameEdit = (EditText) rootView.findViewById(R.id.create_group_name);
        // Name input is capped at 101 characters. validateAndSave separately requires at least 3
        // characters after trimming.
        nameEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(101) });
        nameEdit.setText(group.getName());
        adminEdit = (TextView) rootView.findViewById(R.id.create_group_admin_edit);
        parentEdit = (TextView) rootView.findViewById(R.id.create_group_parent);
        configLabel = (TextView) rootView.findViewById(R.id.create_group_config_label);
        configEdit = (TextView) rootView.findViewById(R.id.create_group_config);
        descriptionEdit = (EditText) rootView.findViewById(R.id.create_group_description);
        descriptionCount = (TextView) rootView.findViewById(R.id.create_group_description_count);

        resetButton = (TextView) rootView.findViewById(R.id.create_group_reset_btn);
        backgroundColorIcon = (ImageView) rootView.findViewById(R.id.create_group_bg_color);
        textColorIcon = (ImageView) rootView.findViewById(R.id.create_group_text_color);

        // The colors are hex strings from the group. Color.parseColor throws
        // IllegalArgumentException on an unparsable value, so the group must hold valid colors
        // here.
        ImageViewCompat.setImageTintList(backgroundColorIcon, ColorStateList.valueOf(Color.parseColor(group.getBackgroundColor())));
        ImageViewCompat.setImageTintList(textColorIcon, ColorStateList.valueOf(Color.parseColor(group.getTextColor())));

        View actionButton = rootView.findViewById(R.id.create_group_action_btn);

        // The save button, pickers, color icons and reset all go to onClick. The name edit icon
        // was wired above.
        actionButton.setOnClickListener(this);
        adminEdit.setOnClickListener(this);
        parentEdit.setOnClickListener(this);
        configEdit.setOnClickListener(this);
        backgroundColorIcon.setOnClickListener(this);
        textColorIcon.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        registerListeners();

        // The remaining count starts at 100 minus any existing description length. For example, 75
        // characters leave 25, which is at most 30 and so shows in red.
        updateDescriptionCount(100 - descriptionEdit.getText().toString().length());

        viewInflating = false;
        return rootView;
    }

    /**
     * Removes the global layout listener before the view tree is torn down, so it is no longer
     * called for a stale rootView. It then dismisses any open error dialog and picker so they do
     * not outlive the view.
     */
    @Override
    public void onDestroyView() {
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();

        if (errorDialog != null)
            errorDialog.dismiss();

        if (activeChooser != null) {
            activeChooser.dismiss();
            activeChooser = null;
        }
    }

    /**
     * Attaches the description counter and the keyboard detector. It is called once per
     * onCreateView, against the freshly inflated rootView.
     */
    private void registerListeners() {

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change updates the counter, then 100 ms later scrolls the counter into
                // view, but only if the fragment is still resumed. API 29 and above use
                // scrollToDescendant, and older versions scroll to the counter's on-screen Y
                // position.
                updateDescriptionCount(100 - s.length());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                scrollView.scrollToDescendant(descriptionCount);
                            } else {
                                int[] coordinates = new int[2];
                                descriptionCount.getLocationOnScreen(coordinates);
                                scrollView.scrollTo(0, coordinates[1]);
                            }
                        }
                    }
                }, 100);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The listener is assigned to layoutListener as it is registered, so onDestroyView can
        // remove the same instance.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (isResumed() && getActivity() != null) {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        // heightDiff is the root view height minus the visible frame height. For
                        // example, a 2000 px root with a 1200 px visible frame gives 800, which is
                        // above 300, so the icon is hidden.
                        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

                        if (heightDiff > 300) { // a large height difference means the soft keyboard is shown
                            if (!keyboardShown) {
                                keyboardShown = true;
                                groupTypeIcon.setVisibility(View.GONE);
                            }
                        } else {
                            keyboardShown = false;
                            groupTypeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // Any failure during layout handling is logged instead of being thrown out of
                    // the layout pass.
                    FileLogger.error("CreateGroupFragment", "Error in onGlobalLayout.", e);
                }

            }
        });
    }

    /**
     * Copies the trimmed name and description into the group first. It then collects every failed
     * rule so the dialog lists them all together. A name that is all spaces trims to empty and
     * fails as blank, while '  ab ' trims to 'ab' and fails the length rule.
     */
    private void validateAndSave() {
        readFieldsIntoGroup();

        List<String> errors = new ArrayList<>();

        if (AppUtils.isBlankString(nameEdit.getText().toString().trim())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_mandatory_error_group_name));
        } else if (nameEdit.getText().toString().trim().length() < 3) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_error_group_name_length));
        }

        // Admins must be non-empty and a parent id is required. A config id is required except for
        // the variant that hides the config field.
        if (viewModel.getGroup().getAdmins() == null || viewModel.getGroup().getAdmins().isEmpty()) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_mandatory_error_admin));
        }

        if (AppUtils.isBlankString(viewModel.getGroup().getParentId())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_mandatory_error_parent));
        }

        if(AppUtils.isBlankString(viewModel.getGroup().getConfigId())
                    && AppVariant.EVVIVAN_SURFSIGHT_STANDALONE != AppVariant.fromValue(AppSettings.getInstance()
                .getString("subscribedBasePackage", null))) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_group_mandatory_error_config));
        }

        if (!errors.isEmpty()) {
            // errorDialog is kept so onDestroyView can dismiss it. Network availability is checked
            // only once no rule has failed.
            errorDialog = AdminViewUtils.buildErrorDialog(AppNavigator.getInstance().getCurrentActivity(), errors);
        } else {
            if (!NetworkUtils.isNetworkAvailable()) {
                AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_MESSAGE_TYPE);
                return;
            } else {
                saveGroup();
            }
        }
    }

    /**
     * Reset is hidden only when both colors equal the defaults. The comparison ignores case, so
     * '#ffffff' also counts as the default.
     */
    private void updateResetButton() {
        if ("#000000".equalsIgnoreCase(viewModel.getGroup().getBackgroundColor()) && "#FFFFFF".equalsIgnoreCase(viewModel.getGroup().getTextColor())) {
            resetButton.setVisibility(View.GONE);
        } else {
            resetButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Trims before storing, so the values saved here carry no leading or trailing spaces.
     */
    private void readFieldsIntoGroup() {
        viewModel.getGroup().setName(nameEdit.getText().toString().trim());
        viewModel.getGroup().setDescription(descriptionEdit.getText().toString().trim());
    }

    /**
     * count is the number of characters remaining out of 100. At 30 or fewer the counter turns
     * red, and above 30 it uses the dark text color.
     */
    private void updateDescriptionCount(int count) {
        if (count <= 30) {
            descriptionCount.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.btn_color_ripple_red));
        } else {
            descriptionCount.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));
        }
        descriptionCount.setText(String.valueOf(count));
    }

    /**
     * Marks the screen as not full screen, then shows an alert whose OK navigates away according
     * to the missing permission. If both permissions are present when OK is pressed, the dialog
     * only closes.
     */
    private void showFeatureDisabledError() {
        fullScreen = false;
        AppNavigator.getInstance().showAlertWithAction(R.string.error, R.string.feature_disabled_error, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Without GROUPS_VIEW, it pops to the admin home when available and
                        // otherwise goes back.
                        if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
                            if (!(AdminViewUtils.isAdminHomeAvailable()
                                    && AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName())))
                                AppNavigator.getInstance().goBack();

                        } else if (!AppSettings.getInstance().getBoolean("GROUPS_CREATE", false)) {
                            // With view but not create, it tries the group list first, then the
                            // admin home, and finally goes back.
                            if ((!AppNavigator.getInstance().popBackStackTo(GroupListFragment.class.getName()) && (!(AdminViewUtils.isAdminHomeAvailable()
                                    && AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName())))))
                                AppNavigator.getInstance().goBack();
                        }
                    }
                });
    }

    /**
     * Builds a bottom sheet with three ways to pick a color: a swatch dialog, a free picker
     * dialog, or a typed hex code. All three report through the same listener.
     */
    private void showColorPicker(String pickerTitle, String currentHex, ColorListener listener) {
        View root = getLayoutInflater().inflate(R.layout.color_picker_chooser, null);
        TextView title = root.findViewById(R.id.color_picker_title);
        final ImageView preceedingColor = root.findViewById(R.id.color_picker_hexcode_image);
        final EditText hexCode = root.findViewById(R.id.color_picker_hexcode_input);
        // currentHex must start with '#' and be parsable. Its first character is dropped for the
        // input field, and the full string is parsed for the preview.
        hexCode.setText(currentHex.substring(1));
        ImageViewCompat.setImageTintList(preceedingColor, ColorStateList.valueOf(Color.parseColor(currentHex)));

        root.findViewById(R.id.color_picker_palette_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the library dialog opens, so only one picker is on
                // screen. The dialog reports to the same listener.
                colorPickerSheet.dismiss();
                new MaterialColorPickerDialog.Builder(v.getContext())
                        .setTitle(R.string.color_palette_pick_color_label)
                        .setColorShape(ColorShape.SQAURE)
                        .setColorSwatch(ColorSwatch._300)
                        .setDefaultColor(R.color.white)
                        .setColorListener(listener)
                        .show();
            }
        });

        root.findViewById(R.id.color_picker_scheme_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerSheet.dismiss();
                new ColorPickerDialog.Builder(v.getContext())
                        .setTitle(R.string.color_palette_pick_color_label)
                        .setColorShape(ColorShape.SQAURE)
                        .setDefaultColor(R.color.white)
                        .setColorListener(listener)
                        .show();
            }
        });

        // The typed-hex path passes -1 as the int color, so listeners here rely only on hexVal.
        root.findViewById(R.id.color_picker_hexcode_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hex = hexCode.getText().toString();
                // Saving accepts exactly six hex digits, while the preview also takes eight. For
                // example, 'ff8800' is sent as '#ff8800', but 'ff8800aa' previews and is then
                // rejected with an alert, leaving the sheet open.
                if (hex.matches("[0-9A-Fa-f]{6}")) {
                    listener.onColorSelected(-1, "#" + hex);
                    colorPickerSheet.dismiss();
                } else {
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.color_palette_invalid_color_code);
                }
            }
        });

        hexCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = "#" + s.toString().trim();
                // The preview accepts 6 or 8 digits, which is 7 or 9 characters with '#'. Eight
                // digits are read as alpha plus RGB. Any other input shows black.
                if (value.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
                    ImageViewCompat.setImageTintList(preceedingColor, ColorStateList.valueOf(Color.parseColor(value)));
                } else {
                    ImageViewCompat.setImageTintList(preceedingColor, ColorStateList.valueOf(Color.parseColor("#000000")));
                }
            }
        });

        // A new sheet is created on every call and stored in colorPickerSheet, which the button
        // handlers above dismiss.
        colorPickerSheet = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
        title.setText(pickerTitle);
        colorPickerSheet.setContentView(root);
        colorPickerSheet.show();
    }

    /**
     * Shows progress, then submits the create task with the group. The handler runs later and
     * returns early, without hiding progress, if the fragment has lost its activity or been
     * detached.
     */
    private void saveGroup() {
        AppNavigator.getInstance().showProgress("Saving group details. Please wait.");
        CommunicationService.getInstance().submit(new FleetGroupCreateCommTask(group,
                new CommunicationHandler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // A message whose what field equals 1 takes the success path, and every
                        // other value is treated as a failure.
                        if (msg.what == 1) {
                            if (getActivity() == null || isDetached())
                                return;

                            FileLogger.info(getFragmentTag(), "created group id " + group.getId());

                            AppNavigator.getInstance().hideProgress();
                            CreateGroupSuccessFragment fragment = new CreateGroupSuccessFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("com.evvivan.smartfleet.CreateGroupFragment.EXTRA_GROUP", group);
                            // The success screen receives the group and a flag telling whether the
                            // number of admins equals the user provider's total count.
                            bundle.putBoolean("com.evvivan.smartfleet.CreateGroupFragment.IS_ALL_USERS_SELECTED", userSelection.getTotalCount() == group.getAdmins().size());
                            fragment.setArguments(bundle);
                            AppNavigator.getInstance().showFragment(fragment);

                        } else {
                            if (getActivity() == null || isDetached())
                                return;

                            // HTTP 403 is handled as a loss of permission and shows the same
                            // disabled-feature alert that navigates away.
                            if (CommunicationHandler.getStatusCode(msg) == HttpURLConnection.HTTP_FORBIDDEN) {
                                AppNavigator.getInstance().hideProgress();
                                showFeatureDisabledError();

                            } else {
                                AppNavigator.getInstance().hideProgress();
                                String message = CommunicationHandler.getErrorMessage(msg);
                                // long or technical server messages are replaced by a generic one
                                if (AppUtils.isBlankString(message) || message.split("\\.").length > 3) {
                                    message = BaseApplication.getAppContext().getString(R.string.create_group_error_msg);
                                }
                                AppNavigator.getInstance().showAlertMessage(BaseApplication.getInstance()
                                                                        .getString(R.string.error),
                                        message);
                            }
                        }
                    }
                }));
    }

    /**
     * Stops onClass callbacks while the fragment is not resumed. This pairs with the registration
     * in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        CommunicationService.getInstance().unregisterListener(this);
    }

    /**
     * Registers for callbacks, then reapplies permissions, variant visibility and the reset button
     * state each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        CommunicationService.getInstance().registerListener(this);
        initViews();
        updateResetButton();
    }

    /**
     * Bound to the looper of the thread that creates the fragment. It runs the delayed scroll,
     * which checks isResumed before touching views.
     */
    private final Handler handler = new Handler();

    /**
     * Stores the typed text into the group, then leaves at once if every field is blank and reset
     * is hidden, meaning the colors are the defaults. Otherwise it asks for confirmation to
     * discard changes, leaving only on OK and staying on cancel. Leaving pops to the group list
     * when it is on the back stack, and otherwise goes back.
     */
    @Override
    public void onReturnedToForeground() {
        readFieldsIntoGroup();

        if(   AppUtils.isBlankString(nameEdit.getText().toString())
                && AppUtils.isBlankString(adminEdit.getText().toString())
                && AppUtils.isBlankString(parentEdit.getText().toString())
                && AppUtils.isBlankString(configEdit.getText().toString())
                && AppUtils.isBlankString(descriptionEdit.getText().toString())
                && resetButton.getVisibility() != View.VISIBLE) {
            fullScreen = false;
            if (!AppNavigator.getInstance().popBackStackTo(GroupListFragment.class.getName()))
                AppNavigator.getInstance().goBack();
        } else
            AppNavigator.getInstance().showConfirmation(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                      fullScreen = false;
                                                                      dialog.dismiss();
                                                                      if (!AppNavigator.getInstance().popBackStackTo(GroupListFragment.class.getName()))
                                                                          AppNavigator.getInstance().goBack();
                                                                  }
                                                              }
                   , R.string.cancel, null);
    }
}
