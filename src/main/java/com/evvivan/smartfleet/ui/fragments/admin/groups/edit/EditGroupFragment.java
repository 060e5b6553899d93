/*
 * Shows one fleet group's details and lets a user with group permissions edit or delete it. The
 * group arrives as a serialized argument and is handed to GroupEditViewModel; each time the view
 * model reports a change of its editing flag, initViews redraws the screen, while the pickers,
 * color dialogs and text inputs stage values in the view model's form map. Saving diffs that map
 * and the trimmed inputs against the original group in collectGroupChanges, and only the differing
 * keys go to FleetGroupUpdateCommTask; deleting goes through FleetGroupDeleteCommTask. Either
 * task, on success, posts a refresh result under refreshListRequestKey before navigating up. Which
 * buttons and pickers stay available follows the SettingsCache flags, re-read on every resume and
 * every onClass call.
 */
package com.evvivan.smartfleet.ui.fragments.admin.groups.edit;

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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModelProvider;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.ColorPickerDialog;

import com.github.dhaval2404.colorpicker.listener.ColorListener;

import viewmodel.UserNameMapper;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetDeviceConfigLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupDeleteCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupParentListCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupUpdateCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.UserIdMapper;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.DeviceConfigDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.ParentGroupDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.UsersBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Group detail screen with a read-only view and an edit mode. The layout used is chosen by
 * viewModel.isEditing(), and edits are staged in the view model's form map until they are saved.
 * Receives permission refreshes through onClass while it is resumed.
 */
public class EditGroupFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    /**
     * Used as the logging tag in onGlobalLayout and returned by getFragmentTag.
     */
    private static final String TAG = "EditGroupFragment";

    /**
     * Set in onCreate and cleared at the end of onCreateView. onCreateView hides the navigator's
     * progress indicator only while this is set, so that happens on the first view creation after
     * onCreate, not when the view is rebuilt for a fragment that already exists.
     */
    private boolean loading = false;

    /**
     * Holds the editing flag and the form map of staged values. It is scoped to this fragment
     * through ViewModelProvider(this).
     */
    private GroupEditViewModel viewModel;
    /**
     * The group as passed in the arguments. collectGroupChanges compares every staged value
     * against it, and it also supplies the group id for the update and delete tasks. onCreateView
     * calls getGroupName on it without a null check, so the GROUP argument must be present.
     */
    private UserGroup group;

    private View rootView;
    private ScrollView scrollView;
    private ImageView groupTypeIcon;
    private EditText groupNameInput;
    private TextView groupNameView;
    private View deleteButton;
    private View editButton;
    private View saveButton;
    private View editCancelButton;
    private TextView adminLabel;
    private TextView adminView;
    private TextView adminEditView;
    private TextView parentLabel;
    private TextView parentView;
    private TextView configLabel;
    private TextView configView;
    private TextView descriptionLabel;
    private EditText descriptionInput;
    private TextView descriptionCountView;
    private TextView mapIconLabel;
    private TextView resetButton;

    private ImageView bgColorView;
    private ImageView textColorView;

    /**
     * Created on the first administrator-picker tap and then reused. Later taps only replace its
     * included users and rewind its offset.
     */
    private UsersBottomSheetDataProvider adminAdapter;
    private ParentGroupDataProvider parentAdapter;
    private DeviceConfigDataProvider configAdapter;
    /**
     * Set only by the administrator picker's listener after a non-empty selection.
     * collectGroupChanges looks at the administrators entry only while this is true, so the list
     * that initViews copies into the form map when USERS_VIEW is off is never reported as a
     * change.
     */
    private boolean administratorsChanged = false;

    private BottomSheetDialog colorPickerDialog;
    /**
     * The bottom-sheet picker opened most recently: administrators, parent, configuration, or the
     * read-only administrator list. updatePermissionFlags checks its item class to decide whether
     * a permission change should close it.
     */
    private BottomSheetPicker selectionDialog;
    /**
     * Holds the save-success dialog and also the validation error dialog from collectGroupChanges,
     * so onDestroyView can dismiss whichever is showing.
     */
    private AppDialog successDialog;

    /**
     * The delete confirmation. onClass dismisses it when GROUPS_DEACTIVATE is revoked, and
     * onDestroyView dismisses it too.
     */
    private AppDialog deleteDialog;

    /**
     * True when the group name equals "Default Group", ignoring case. Such a group never shows the
     * delete button or the parent row, and in edit mode its name, configuration and colors are
     * locked.
     */
    private boolean isDefaultGroup;

    /**
     * The dp8 dimension in pixels. It pads the parent, config and description fields in edit mode;
     * view mode sets their padding to zero.
     */
    private int paddingPx;

    /**
     * Created on the thread that constructs the fragment. It only runs the delayed scroll posted
     * on each description keystroke.
     */
    private final Handler handler = new Handler();

    /**
     * Makes the onGlobalLayout listener hide the group type icon once per keyboard opening instead
     * of on every layout pass.
     */
    private boolean keyboardVisible;

    /**
     * The USERS_VIEW value seen last. updatePermissionFlags compares it with the current setting
     * to notice that the permission has changed.
     */
    private boolean usersViewAllowed;

    /**
     * The CONFIG_VIEW value seen last, compared in the same way as usersViewAllowed.
     */
    private boolean configViewAllowed;

    /**
     * Scales by densityDpi / 160 and rounds. At 480 dpi, 80 dp becomes round(80 * 3.0) = 240 px.
     * initViews uses it for the fixed height of the description box in edit mode.
     */
    private static int dpToPx(int dp) {
        DisplayMetrics metrics = BaseApplication.getAppContext().getResources().getDisplayMetrics();
        return Math.round(dp * (metrics.densityDpi / 160f));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = true;
        // Takes the starting permission snapshot that updatePermissionFlags later compares
        // against.
        usersViewAllowed = SettingsCache.getInstance().getBoolean("USERS_VIEW", false);
        configViewAllowed = SettingsCache.getInstance().getBoolean("CONFIG_VIEW", false);
        if (getArguments() != null) {
            group = (UserGroup) getArguments().getSerializable("GROUP");
        }
        if (group != null) {
            // The default-group test is made only when a group was supplied. Otherwise
            // isDefaultGroup keeps its false default.
            isDefaultGroup = group.getGroupName().equalsIgnoreCase("Default Group");
        }

        // The group is given to the view model before reset, and the editing observer is
        // registered last. The observer ignores the value it receives because initViews reads
        // viewModel.isEditing() again by itself.
        viewModel = new ViewModelProvider(this).get(GroupEditViewModel.class);
        viewModel.setGroup(group);
        viewModel.reset();
        viewModel.observeEditing(this, (Boolean editing) -> {
            this.initViews();
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The next steps look up every view and attach the listeners. setupInputListeners runs
        // only after descriptionInput and rootView are assigned because both of its listeners use
        // them.
        rootView = inflater.inflate(R.layout.fragment_edit_group, container, false);
        if (loading) {
            AppNavigator.getInstance().hideProgress();
        }

        scrollView = rootView.findViewById(R.id.group_edit_scrollview);
        groupTypeIcon = rootView.findViewById(R.id.group_type_icon);

        groupNameInput = rootView.findViewById(R.id.group_edit_name);
        // Limits the name to 101 characters while typing. The minimum of three characters is
        // checked only when saving, in collectGroupChanges.
        groupNameInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(101)
        });
        // The input and the read-only label both start from the original name. initViews fills the
        // input again from the group each time it enters the edit branch.
        groupNameInput.setText(group.getGroupName());

        groupNameView = rootView.findViewById(R.id.group_view_name);
        groupNameView.setText(group.getGroupName());

        deleteButton = rootView.findViewById(R.id.group_delete_btn);
        editButton = rootView.findViewById(R.id.group_edit_btn);
        saveButton = rootView.findViewById(R.id.group_edit_save_btn);
        editCancelButton = rootView.findViewById(R.id.group_edit_cancel_btn);

        adminLabel = rootView.findViewById(R.id.edit_group_admin_label);
        adminView = rootView.findViewById(R.id.edit_group_admin_view);
        adminEditView = rootView.findViewById(R.id.edit_group_admin_edit);

        parentLabel = rootView.findViewById(R.id.edit_group_parent_label);
        parentView = rootView.findViewById(R.id.edit_group_parent);

        configLabel = rootView.findViewById(R.id.edit_group_config_label);
        configView = rootView.findViewById(R.id.edit_group_config);

        descriptionLabel = rootView.findViewById(R.id.edit_group_description_label);
        descriptionInput = rootView.findViewById(R.id.edit_group_description);
        descriptionCountView = rootView.findViewById(R.id.edit_group_description_count);

        mapIconLabel = rootView.findViewById(R.id.edit_group_map_icon_label);
        resetButton = rootView.findViewById(R.id.edit_group_reset_btn);
        bgColorView = rootView.findViewById(R.id.edit_group_bg_color);
        textColorView = rootView.findViewById(R.id.edit_group_text_color);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        editCancelButton.setOnClickListener(this);
        adminEditView.setOnClickListener(this);
        parentView.setOnClickListener(this);
        configView.setOnClickListener(this);
        bgColorView.setOnClickListener(this);
        textColorView.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        setupInputListeners();

        paddingPx = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
        loading = false;
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opens straight into edit mode only when the caller passed GROUP_EDIT_MODE, GROUPS_EDIT
        // is granted, and the edit button is currently visible.
        if (getArguments() != null && getArguments().getBoolean("GROUP_EDIT_MODE", false)
                && SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false) && editButton.getVisibility() == View.VISIBLE) {
            // callOnClick goes through onClick's group_edit_btn branch exactly as a tap would. The
            // 100 ms post moves it out of the view-creation call.
            editButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editButton.callOnClick();
                }
            }, 100);
        }
    }

    @Override
    public boolean isFullScreen() {
        // Returns true only when VEHICLES_VIEW and VEHICLES_EDIT are both granted, the screen is
        // in edit mode, and collectGroupChanges finds at least one unsaved difference. The check
        // calls collectGroupChanges without showing errors, and that call still writes the trimmed
        // name into the form map.
        if (!SettingsCache.getInstance().getBoolean("VEHICLES_VIEW", false) ||
                !SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false) || !viewModel.isEditing()) {
            return false;
        }
        HashMap<String, Object> changes = collectGroupChanges(false);
        return changes != null && !changes.isEmpty();
    }

    /**
     * Closes an open picker whose data depends on a permission that has changed. The administrator
     * picker closes when USERS_VIEW flipped either way, and the configuration picker when
     * CONFIG_VIEW flipped. The parent picker closes whenever GROUPS_VIEW is off.
     */
    private void updatePermissionFlags() {
        if (selectionDialog != null && selectionDialog.isShowing()) {
            if (UserInfo.class.equals(selectionDialog.getItemClass()) && usersViewAllowed !=
                    SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
                selectionDialog.dismiss();
            } else if (FleetDeviceConfigLiteCommTask.Config.class.equals(selectionDialog.getItemClass()) &&
                    configViewAllowed != SettingsCache.getInstance().getBoolean("CONFIG_VIEW", false)) {
                selectionDialog.dismiss();
            } else if (FleetGroupParentListCommTask.Parent.class.equals(selectionDialog.getItemClass()) &&
                    !SettingsCache.getInstance().getBoolean("GROUPS_VIEW", false)) {
                selectionDialog.dismiss();
            }
        }

        // The snapshot is refreshed only after the comparisons above, so every call compares
        // against the values seen on the previous call.
        usersViewAllowed = SettingsCache.getInstance().getBoolean("USERS_VIEW", false);
        configViewAllowed = SettingsCache.getInstance().getBoolean("CONFIG_VIEW", false);
    }

    private void setupInputListeners() {

        addDescriptionTextWatcher();

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Layout callbacks can still arrive after the fragment has paused or left its
                // activity. The views are touched only while it is resumed and attached.
                if (!isResumed() || getActivity() == null) {
                    return;
                }

                try {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // The part of the root view's height not covered by the visible window frame
                    // is treated as the keyboard. For example, a root height of 2000 px with a
                    // frame from 0 to 1200 gives 800 px, which is above the 300 px threshold, so
                    // the keyboard counts as open.
                    int keypadHeight = rootView.getRootView().getHeight() - (r.bottom - r.top);

                    if (keypadHeight > 300) {
                        // keyboard is opened
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                            groupTypeIcon.setVisibility(View.GONE);
                        }

                    } else {
                        // keyboard is closed
                        keyboardVisible = false;
                        // This runs on every layout pass with the keyboard closed, so the icon
                        // comes back even when keyboardVisible was already false.
                        groupTypeIcon.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    FileLogger.error(TAG, "Error in onGlobalLayout.", e);
                }
            }
        };
        // The layout listener is held by the window's observer only while the root view is
        // attached.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });
    }

    private void addDescriptionTextWatcher() {
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Ignored intentionally.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows remaining characters, not used ones. A 75-character
                // description passes 100 - 75 = 25, which updateDescriptionCount paints red
                // because it is at or below 30.
                updateDescriptionCount(100 - charSequence.length());
                // Each keystroke posts its own scroll 100 ms later, so fast typing queues one
                // scroll per character. All of them aim to keep the counter visible.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isResumed()) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Android Q and later can scroll straight to the counter. On older
                            // versions the counter's on-screen Y coordinate is used as the scroll
                            // offset.
                            scrollView.scrollToDescendant(descriptionCountView);
                        } else {
                            int[] location = new int[2];
                            descriptionCountView.getLocationOnScreen(location);
                            scrollView.scrollTo(0, location[1]);
                        }
                    }
                }, 100);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Ignored intentionally.
            }
        });
    }


    private void saveGroup() {
        // A null result means validation failed and collectGroupChanges has already shown the
        // error dialog, so nothing more is done.
        HashMap<String, Object> changes = collectGroupChanges(true);
        if (changes == null) {
            return;
        }

        // An empty map means every staged value matches the original group. The user gets an info
        // dialog and no request is sent.
        if (changes.isEmpty()) {
            AppNavigator.getInstance()
                    .showDialog(R.string.info, R.string.edit_group_update_no_change, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;
        }

        // Network availability is checked only after validation and the change check pass, so the
        // offline message appears only when there is really something to send.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_TYPE_ERROR);
            return;
        }

        submitGroupUpdate(changes);
    }

    private void updateResetButtonVisibility() {
        // Both values are read from the staged form map, so this follows picker choices that have
        // not been saved yet.
        String bgColor = (String) viewModel.getFormMap().get("bgColor");
        String textColor = (String) viewModel.getFormMap().get("textColor");
        // The reset button appears only for a group that is not the default group and whose colors
        // differ from black on white. The comparison ignores case, so "#ffffff" text with
        // "#000000" background still hides the button. A missing color counts as different and
        // shows it.
        if (!isDefaultGroup && (!"#000000".equalsIgnoreCase(bgColor) ||
                !"#FFFFFF".equalsIgnoreCase(textColor))) {
            resetButton.setVisibility(View.VISIBLE);
        } else {
            resetButton.setVisibility(View.GONE);
        }
    }


    private HashMap<String, Object> collectGroupChanges(boolean showError) {
        // The trimmed name is staged before validation because the checks below read it from the
        // form map, not from the input.
        viewModel.getFormMap().put("groupName", groupNameInput.getText().toString().trim());

        List<String> errorList = new ArrayList<>();
        if (showError) {

            // A blank name gets the mandatory-name error. A name like "ab", with two characters
            // after trimming, gets the length error instead, and three or more characters pass.
            if (Utils.isBlankString((String) viewModel.getFormMap().get("groupName"))) {
                errorList.add(BaseApplication.getAppContext().getString(R.string.edit_group_mandatory_error_group_name));
            } else if (((String) viewModel.getFormMap().get("groupName")).trim().length() < 3) {
                errorList.add(BaseApplication.getAppContext().getString(R.string.edit_group_error_group_name_length));
            }

            if (!errorList.isEmpty()) {
                // The error dialog is stored in successDialog so onDestroyView can dismiss it.
                // Returning null tells saveGroup to stop.
                successDialog = AdminViewUtils.buildErrorDialog(AppNavigator.getInstance().getCurrentActivity(), errorList);
                return null;
            }
        }

        HashMap<String, Object> formMap = viewModel.getFormMap();
        // Only keys whose staged value differs from the original group are added. A name typed as
        // "  Trucks  " for a group already named "Trucks" trims to the same text and adds nothing.
        HashMap<String, Object> changes = new HashMap<>();

        String name = groupNameInput.getText().toString().trim();
        if (!Utils.areStringsEqual(group.getGroupName(), name)) {
            viewModel.getFormMap().put("groupName", name);
            changes.put("groupName", name);
        }

        if (administratorsChanged) {
            List<UserInfo> selectedAdmins = (List<UserInfo>) viewModel.getFormMap().get("administrators");
            List<UserInfo> originalAdmins = group.getUserList();
            // List.equals compares order and elements, so the same administrators in a different
            // order still count as a change. They are sent as one comma-joined string of ids
            // produced by UserIdMapper.
            if (selectedAdmins != null && !selectedAdmins.equals(originalAdmins)) {
                changes.put("administrators", selectedAdmins.stream().map(new UserIdMapper()).collect(Collectors.joining(",")));
            }
        }

        if (!Utils.areStringsEqual(group.getParentId(), (String) formMap.get("parentGroupId"))) {
            changes.put("parentGroupId", formMap.get("parentGroupId"));
        }

        if (!Utils.areStringsEqual(group.getConfigId(), (String) formMap.get("configId"))) {
            changes.put("configId", formMap.get("configId"));
        }

        // The description is trimmed and staged only when it differs from the original. The form
        // map keeps its earlier value when the trimmed text matches the group.
        String description = descriptionInput.getText().toString().trim();
        if (!Utils.areStringsEqual(group.getDescription(), description)) {
            viewModel.getFormMap().put("description", description);
            changes.put("description", description);
        }

        // The colors come only from the form map, which the pickers and the reset button update.
        // The text color is compared against the group's getColor value.
        if (!Utils.areStringsEqual(group.getBgColor(), (String) formMap.get("bgColor"))) {
            changes.put("bgColor", formMap.get("bgColor"));
        }

        if (!Utils.areStringsEqual(group.getColor(), (String) formMap.get("textColor"))) {
            changes.put("textColor", formMap.get("textColor"));
        }

        return changes;
    }

    private void updateButtonVisibility() {
        boolean editMode = viewModel.isEditing();

        // Four permission cases. With neither GROUPS_EDIT nor GROUPS_DEACTIVATE every action is
        // hidden and the view model is reset. With both, the buttons follow edit mode. With edit
        // only, delete is never shown. With deactivate only, the view model is reset and only
        // delete is offered.
        if (!SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false) &&
                !SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false)) {
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editCancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            viewModel.reset();
        } else if (SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false) &&
                SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false)) {
            if (editMode) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                editCancelButton.setVisibility(View.VISIBLE);
            } else {
                editCancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                // Deletion is offered only in view mode and never for the default group.
                deleteButton.setVisibility(isDefaultGroup ? View.GONE : View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else if (SettingsCache.getInstance().getBoolean("GROUPS_EDIT", false)) {
            deleteButton.setVisibility(View.GONE);
            if (editMode) {
                editButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                editCancelButton.setVisibility(View.VISIBLE);
            } else {
                editCancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            viewModel.reset();
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editCancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(isDefaultGroup ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void initViews() {

        // The configuration row is hidden for the Surfsight standalone package and shown for every
        // other subscribed package, in both modes.
        if (AppVariant.EVVIVAN_SURFSIGHT_STANDALONE == AppVariant.fromValue(SettingsCache.getInstance().getString("subscribedBasePackage", null))) {
            configLabel.setVisibility(View.GONE);
            configView.setVisibility(View.GONE);
        } else {
            configLabel.setVisibility(View.VISIBLE);
            configView.setVisibility(View.VISIBLE);
        }

        if (viewModel.isEditing()) {
            // Permissions are re-checked before building the edit layout so that a picker opened
            // under permissions that have since been revoked is closed first.
            updatePermissionFlags();
            groupNameView.setVisibility(View.GONE);
            // The name input is filled from the original group, not from the form map, every time
            // this branch runs. This includes each onResume and onClass call.
            groupNameInput.setText(group.getGroupName());
            groupNameInput.setVisibility(View.VISIBLE);
            adminLabel.setEnabled(true);
            adminView.setVisibility(View.GONE);
            adminEditView.setVisibility(View.VISIBLE);
            parentLabel.setEnabled(true);
            parentView.setEnabled(true);
            descriptionCountView.setVisibility(View.VISIBLE);

            // The default group keeps a locked name, configuration and color controls, and shows
            // no parent row. The configuration field also gets the plain white border instead of
            // the selectable one.
            if (isDefaultGroup) {
                groupNameInput.setEnabled(false);
                parentLabel.setVisibility(View.GONE);
                parentView.setVisibility(View.GONE);
                configLabel.setEnabled(false);
                configView.setEnabled(false);
                configView.setBackgroundResource(R.drawable.bg_border_white);
                bgColorView.setEnabled(false);
                textColorView.setEnabled(false);

            } else {
                groupNameInput.setEnabled(true);
                parentLabel.setVisibility(View.VISIBLE);
                parentView.setVisibility(View.VISIBLE);
                configLabel.setEnabled(true);
                configView.setEnabled(true);
                configView.setBackgroundResource(R.drawable.edittext_selectable_border_bg);
                bgColorView.setEnabled(true);
                textColorView.setEnabled(true);
            }
            updateResetButtonVisibility();
            descriptionLabel.setEnabled(true);
            descriptionInput.setEnabled(true);
            mapIconLabel.setEnabled(true);

            adminLabel.setText(R.string.edit_group_admin_label_mandatory);
            parentLabel.setText(R.string.edit_group_parent_label_mandatory);
            configLabel.setText(R.string.edit_group_config_label_mandatory);
            parentView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            configView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            descriptionInput.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            // The description box gets a fixed 80 dp height in edit mode. View mode switches it
            // back to wrap_content.
            descriptionInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(80)));
            descriptionInput.setText((String) viewModel.getFormMap().get("description"));

            List<UserInfo> administrators;
            // With USERS_VIEW the staged selection is shown. Without it, the group's own list is
            // shown and copied into the form map so that view mode reads the same list later.
            if (SettingsCache.getInstance().getBoolean("USERS_VIEW", false))
                administrators = (List<UserInfo>) viewModel.getFormMap().get("administrators");
            else {
                administrators = group.getUserList();
                viewModel.getFormMap().put("administrators", group.getUserList());
            }
            if (administrators != null) {
                // Sorts the list in place by lower-cased full name, for example "bob", "Alice" and
                // "carl" become Alice, bob, carl. The sorted object is the one held in the form
                // map, which may be the group's own list.
                Collections.sort(administrators, new Comparator<UserInfo>() {
                    @Override
                    public int compare(UserInfo userInfo, UserInfo t1) {
                        return userInfo.getFullName().toLowerCase(Locale.US).compareTo(t1.getFullName().toLowerCase(Locale.US));
                    }
                });

                // Names are joined with a comma and no space. This edit-mode text differs from the
                // one-name-per-line layout used in view mode.
                adminEditView.setText(administrators.stream().map(new UserNameMapper()).collect(Collectors.joining(",")));
            }

        } else {
            // Leaving edit mode closes any open picker or color sheet so that no staged edit can
            // arrive while the read-only layout is shown.
            if (selectionDialog != null) {
                selectionDialog.dismiss();
                selectionDialog = null;
            }

            if (colorPickerDialog != null) {
                colorPickerDialog.dismiss();
                colorPickerDialog = null;
            }
            groupNameView.setVisibility(View.VISIBLE);
            groupNameInput.setVisibility(View.GONE);
            adminLabel.setEnabled(false);
            adminView.setVisibility(View.VISIBLE);
            adminEditView.setVisibility(View.GONE);
            parentLabel.setEnabled(false);
            parentView.setEnabled(false);

            configLabel.setEnabled(false);
            configView.setEnabled(false);
            // In view mode the configuration field always gets the selectable border, even for the
            // default group. Disabling it is what prevents interaction.
            configView.setBackgroundResource(R.drawable.edittext_selectable_border_bg);

            descriptionLabel.setEnabled(false);
            descriptionInput.setEnabled(false);
            mapIconLabel.setEnabled(false);
            resetButton.setVisibility(View.GONE);
            bgColorView.setEnabled(false);
            textColorView.setEnabled(false);
            descriptionCountView.setVisibility(View.GONE);

            if (isDefaultGroup) {
                parentLabel.setVisibility(View.GONE);
                parentView.setVisibility(View.GONE);
            } else {
                parentLabel.setVisibility(View.VISIBLE);
                parentView.setVisibility(View.VISIBLE);
            }
            adminLabel.setText(R.string.edit_group_admin_label);
            parentLabel.setText(R.string.edit_group_parent_label);
            configLabel.setText(R.string.edit_group_config_label);
            parentView.setPadding(0, 0, 0, 0);
            configView.setPadding(0, 0, 0, 0);
            descriptionInput.setPadding(0, 0, 0, 0);
            descriptionInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            List<UserInfo> administrators = (List<UserInfo>) viewModel.getFormMap().get("administrators");


            // At most four names are listed, one per line. Any remaining ones collapse into a
            // "more" link. With six administrators, indexes 0 to 3 are listed and the link text is
            // formatted with 6 - 4 = 2.
            if (administrators != null && !administrators.isEmpty()) {
                int maxLimit = 4;
                String text = administrators.get(0).getFullName();
                SpannableStringBuilder commaSpannable = new SpannableStringBuilder(text);
                for (int i = 1; i < administrators.size() && i < maxLimit; i++) {
                    commaSpannable.append(",").append("\n").append(administrators.get(i).getFullName());
                }

                if (administrators.size() > maxLimit) {
                    text = String.format(BaseApplication.getAppContext().getString(R.string.edit_group_admin_names_more),
                            administrators.size() - maxLimit);
                    SpannableString more = new SpannableString(text);
                    int moreColor = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent);
                    more.setSpan(new ForegroundColorSpan(moreColor), 0, more.length(), 0);
                    // Tapping the link opens a searchable list of every administrator's name. It
                    // has no selection listener, so the sheet is information only.
                    more.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            if (getContext() == null) {
                                return;
                            }
                            selectionDialog = BottomSheetPicker.newBuilder(getContext())
                                    .setListMode(BottomSheetPicker.ListMode.PLAIN_INFO)
                                    .setTitle(R.string.edit_group_admin_label)
                                    .setVisibleItems(administrators.stream().map(new UserNameMapper()).collect(Collectors.toList()))
                                    .setSearchEnabled(true)
                                    .setSelectionListener(null)
                                    .build();
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // Keeps the accent color from the ForegroundColorSpan but removes the
                            // underline that ClickableSpan draws by default.
                            ds.setUnderlineText(false);
                        }
                    }, 0, more.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commaSpannable.append(",").append("\n").append(more);
                }

                adminView.setText(commaSpannable, TextView.BufferType.SPANNABLE);
                // LinkMovementMethod is what lets the TextView deliver taps to the ClickableSpan.
                adminView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                adminView.setText(null);
            }

            parentView.setText((String) viewModel.getFormMap().get("parentGroupName"));
            configView.setText((String) viewModel.getFormMap().get("configName"));
            String description = (String) viewModel.getFormMap().get("description");
            // A blank description shows "N/A" in the disabled input. The counter below is then
            // computed from that placeholder, giving 100 - 3 = 97.
            descriptionInput.setText(Utils.isBlankString(description) ? "N/A" : description);
            // Color.parseColor throws on a null or malformed string, so bgColor and textColor must
            // already be in the form map as valid color codes when view mode is drawn.
            ImageViewCompat.setImageTintList(bgColorView,
                    ColorStateList.valueOf(Color.parseColor((String) viewModel.getFormMap().get("bgColor"))));
            ImageViewCompat.setImageTintList(textColorView,
                    ColorStateList.valueOf(Color.parseColor((String) viewModel.getFormMap().get("textColor"))));
        }

        // Runs after either branch so the counter matches whatever text the description input now
        // holds.
        updateDescriptionCount(100 - descriptionInput.getText().toString().length());
    }

    /**
     * The argument is the number of remaining characters. For example, 31 is drawn in the dark
     * text color and 30 in red. More than 100 characters gives a negative number, which is shown
     * as it is.
     */
    private void updateDescriptionCount(int length) {
        if (length <= 30) {
            descriptionCountView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.btn_color_ripple_red));
        } else {
            descriptionCountView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));
        }
        descriptionCountView.setText(String.valueOf(length));
    }

    @NonNull
    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public String getScreenName() {
        return "Admin";
    }

    @Override
    public void onClass(Class driverListSelectionClass) {
        // The argument is not used, so every call simply re-reads the permissions. Without
        // GROUPS_VIEW the navigation stack is cleared, open pickers are closed and a
        // feature-disabled dialog is shown.
        if (!SettingsCache.getInstance().getBoolean("GROUPS_VIEW", false)) {
            AppNavigator.getInstance().clearStack();
            updatePermissionFlags();
            AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // After the dialog, the user is sent back unless admin features remain and the
                    // admin home fragment is still on the back stack.
                    if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().hasBackStackEntry(AdminHomeFragment.class.getName())) {
                        AppNavigator.getInstance().popBackStack();
                    }
                }
            });
        } else {
            if (!SettingsCache.getInstance().getBoolean("GROUPS_DEACTIVATE", false)) {
                // Losing GROUPS_DEACTIVATE closes a delete confirmation that is already open.
                // Afterwards the buttons and the layout are rebuilt for the current permissions.
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
            }

            updateButtonVisibility();
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        // Runs before every branch, so each tap on a picker, color swatch or button first closes
        // the soft keyboard.
        AppNavigator.getInstance().hideKeyboard();
        if (v.getId() == R.id.group_delete_btn) {
            final AppDialog.Builder builder = new AppDialog.Builder(getActivity());
            // The warning body is a styled TextView holding the HTML warning turned into bulleted
            // text, used as the dialog's custom view.
            TextView tv = new TextViewWithCustomFont(getActivity());
            tv.setTypeface(FontLoader.loadTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dusk));
            int padding = UiUtils.dpToPx(10);
            tv.setPadding(padding, 0, padding, 0);
            tv.setText(UiUtils.htmlToBulletedText(getString(R.string.delete_group_warning_msg), Color.parseColor("#676E75")));

            builder.setTitle(R.string.delete_group_header);
            builder.setView(tv);
            builder.setCancelable(false);
            builder.setButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Network availability is checked only after the user confirms. Offline, an
                    // error dialog is shown and no task is queued.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        AppNavigator.getInstance().showErrorDialog(R.string.delete_group_header, R.string.no_network_operation_fail_msg);
                        return;
                    }

                    AppNavigator.getInstance().showProgress(R.string.delete_group_progress);

                    CommunicationService.getInstance().enqueue(new FleetGroupDeleteCommTask(group.getGroupId(), new CommunicationHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // what == 1 is the success result. Both outcomes return early without
                            // touching the UI when the fragment has lost its activity or been
                            // detached.
                            if (msg.what == 1) {
                                if (getActivity() == null || isDetached()) {
                                    return;
                                }

                                AppNavigator.getInstance().hideProgress();

                                AppNavigator.getInstance().showDialog(R.string.delete_group_header, R.string.delete_group_success, R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("isRefreshList", true);
                                                // Tells the fragment underneath, through the
                                                // fragment result API, to reload its list, then
                                                // leaves this screen.
                                                getParentFragmentManager().setFragmentResult("refreshListRequestKey", bundle);
                                                AppNavigator.getInstance().navigateUp();
                                            }
                                        });
                            } else {
                                if (getActivity() == null || isDetached()) {
                                    return;
                                }
                                AppNavigator.getInstance().hideProgress();

                                // A 403 response means the permission was withdrawn on the server.
                                // After the dialog the user is sent back when GROUPS_VIEW is gone;
                                // otherwise the screen is rebuilt for the current permissions.
                                if (CommunicationHandler.getErrorCode(msg) == 403) {
                                    AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (!SettingsCache.getInstance().getBoolean("GROUPS_VIEW", false)) {
                                                        if (AdminViewUtils.hasAdminFeatures() && !AppNavigator.getInstance().hasBackStackEntry(AdminHomeFragment.class.getName())) {
                                                            AppNavigator.getInstance().popBackStack();
                                                        } else {
                                                            AppNavigator.getInstance().popBackStack();
                                                        }
                                                    } else {
                                                        updateButtonVisibility();
                                                        initViews();
                                                    }

                                                }
                                            });
                                } else {
                                    // The group-not-found message is handled like a successful
                                    // delete: the list is asked to refresh and the screen is
                                    // closed.
                                    if (msg.obj instanceof CommunicationException &&
                                            "validation.group.names.not.found".equals(((CommunicationException) msg.obj).message)) {
                                        AppNavigator.getInstance().showDialog(R.string.error, R.string.edit_group_not_found_err, R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putBoolean("isRefreshList", true);
                                                        getParentFragmentManager().setFragmentResult("refreshListRequestKey", bundle);
                                                        AppNavigator.getInstance().navigateUp();
                                                    }
                                                });
                                    } else {
                                        AppNavigator.getInstance().showDialog(R.string.delete_group_header, R.string.delete_group_error, R.string.ok,
                                                null);
                                    }
                                }
                            }
                        }
                    }));
                }
            });

            // build() is the only call made on the builder. The result is kept so onClass and
            // onDestroyView can dismiss it.
            deleteDialog = builder.build();
        } else if (v.getId() == R.id.group_edit_btn) {
            // The four explicit visibility calls after updateButtonVisibility show save and cancel
            // and hide edit and delete, whatever isEditing() returned at that moment.
            viewModel.refreshAndStartEditing();
            updateButtonVisibility();
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            editCancelButton.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.group_edit_cancel_btn) {
            // Cancel asks for confirmation only when collectGroupChanges finds unsaved
            // differences. Either way the view model is reset and the save and cancel buttons are
            // hidden.
            HashMap<String, Object> changes = collectGroupChanges(false);
            if (changes != null && !changes.isEmpty()) {
                AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewModel.reset();
                                dialog.dismiss();
                                updateButtonVisibility();
                                saveButton.setVisibility(View.GONE);
                                editCancelButton.setVisibility(View.GONE);
                            }
                        }, R.string.cancel, null);
            } else {
                viewModel.reset();
                updateButtonVisibility();
                saveButton.setVisibility(View.GONE);
                editCancelButton.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.group_edit_save_btn) {
            saveGroup();
        } else if (v.getId() == R.id.edit_group_admin_edit) {
            List<UserInfo> administrators;
            // The source of the administrator list matches initViews: the staged selection with
            // USERS_VIEW, otherwise the group's own list.
            if (SettingsCache.getInstance().getBoolean("USERS_VIEW", false))
                administrators = (List<UserInfo>) viewModel.getFormMap().get("administrators");
            else
                administrators = group.getUserList();

            if (adminAdapter == null) {
                adminAdapter = new UsersBottomSheetDataProvider(UserInfo.UserScope.USER, null, administrators);
            } else {
                adminAdapter.setIncludedUsers(administrators);
                // Rewinding the offset makes the reused provider start again from its first page
                // for the new picker.
                adminAdapter.setOffset(0);
            }

            if (SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
                // With USERS_VIEW, a multi-select picker writes its result back to the form map
                // through the listener below.
                selectionDialog = BottomSheetPicker.newBuilder(v.getContext())
                        .setItemClass(UserInfo.class)
                        .setTitle(R.string.edit_group_admin_label)
                        .setDoneText(R.string.done)
                        .setSelectedItems(administrators)
                        .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                        .setListMode(BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX)
                        .setDataProvider(adminAdapter)
                        .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                            @Override
                            public void onSelected(List itemList) {
                                //There must be atleast 1 administrator
                                if (itemList == null || itemList.isEmpty()) {
                                    AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.edit_group_mandatory_error_admin);
                                    return;
                                }
                                administratorsChanged = true;
                                List<UserInfo> selectedAdmins = (List<UserInfo>) itemList;
                                // The selection is sorted by lower-cased full name, as in
                                // initViews, so the joined text and the staged list share one
                                // order.
                                Collections.sort(selectedAdmins, new Comparator<UserInfo>() {
                                    @Override
                                    public int compare(UserInfo userInfo, UserInfo t1) {
                                        return userInfo.getFullName().toLowerCase(Locale.US).compareTo(t1.getFullName().toLowerCase(Locale.US));
                                    }
                                });
                                viewModel.getFormMap().put("administrators", selectedAdmins);
                                adminEditView.setText(selectedAdmins.stream().map(new UserNameMapper()).collect(Collectors.joining(",")));
                            }
                        }).build();
            } else {
                // Without USERS_VIEW the picker only shows the current administrators, in
                // inverted-checkbox mode. It has no selection listener, so nothing is staged.
                selectionDialog = BottomSheetPicker.newBuilder(v.getContext())
                        .setItemClass(UserInfo.class)
                        .setTitle(R.string.edit_group_admin_label)
                        .setDataProvider(adminAdapter)
                        .setDoneText(R.string.done)
                        .setListMode(BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED_CHECKBOX)
                        .setInitialSelected(administrators)
                        .setSelectedItems(administrators)
                        .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                        .build();
            }


        } else if (v.getId() == R.id.edit_group_parent) {
            FleetGroupParentListCommTask.Parent selectedParent = null;
            // A Parent built from the staged id and name lets the picker preselect the current
            // choice. A blank id leaves nothing preselected.
            if (!Utils.isBlankString((String) viewModel.getFormMap().get("parentGroupId"))) {
                selectedParent = new FleetGroupParentListCommTask.Parent();
                selectedParent.setGroupId((String) viewModel.getFormMap().get("parentGroupId"));
                selectedParent.setParentName((String) viewModel.getFormMap().get("parentGroupName"));
            }
            if (parentAdapter == null) {
                // The provider is created once with this group's id and then reused. Only its
                // selected parent is updated on each tap.
                parentAdapter = new ParentGroupDataProvider(group.getGroupId(), selectedParent);
            }
            parentAdapter.setSelectedParent(selectedParent);

            selectionDialog = BottomSheetPicker.newBuilder(v.getContext())
                    .setItemClass(FleetGroupParentListCommTask.Parent.class)
                    .setTitle(R.string.edit_group_parent_label)
                    .setPreselected(selectedParent)
                    .setDataProvider(parentAdapter)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {

                        @Override
                        public void onSelected(List list) {
                            if (list == null || list.isEmpty()) {
                                return;
                            }
                            // Only the first picked item is used. Its id is staged for
                            // collectGroupChanges and its name for the read-only label.
                            FleetGroupParentListCommTask.Parent parent = (FleetGroupParentListCommTask.Parent) list.get(0);

                            parentView.setText(parent.getParentName());
                            viewModel.getFormMap().put("parentGroupId", parent.getGroupId());
                            viewModel.getFormMap().put("parentGroupName", parent.getParentName());
                        }
                    }).build();
        } else if (v.getId() == R.id.edit_group_config) {
            // Seeds the configuration provider with the staged choice and, when different, the
            // group's original configuration. With original A and staged B the list is [B, A];
            // with A staged it is [A]; with nothing staged it holds only the original.
            List<FleetDeviceConfigLiteCommTask.Config> defaultConfig = new ArrayList<>();

            FleetDeviceConfigLiteCommTask.Config selectedConfig = null;
            if (!Utils.isBlankString((String) viewModel.getFormMap().get("configId"))) {
                selectedConfig = new FleetDeviceConfigLiteCommTask.Config();
                selectedConfig.setConfigId((String) viewModel.getFormMap().get("configId"));
                selectedConfig.setConfigName((String) viewModel.getFormMap().get("configName"));
                defaultConfig.add(selectedConfig);
            }

            FleetDeviceConfigLiteCommTask.Config originalConfig = null;
            if (!Utils.isBlankString(viewModel.getGroup().getConfigId())) {
                originalConfig = new FleetDeviceConfigLiteCommTask.Config();
                originalConfig.setConfigId(viewModel.getGroup().getConfigId());
                originalConfig.setConfigName(viewModel.getGroup().getConfigName());

                // Relies on Config.equals to avoid listing the staged and original configurations
                // twice. A null selectedConfig never equals the original, so the original is
                // added.
                if (!originalConfig.equals(selectedConfig)) {
                    defaultConfig.add(originalConfig);
                }
            }

            if (configAdapter == null) {
                configAdapter = new DeviceConfigDataProvider(defaultConfig);
            } else {
                configAdapter.setSourceConfigs(defaultConfig);
            }

            selectionDialog = BottomSheetPicker.newBuilder(v.getContext())
                    .setItemClass(FleetDeviceConfigLiteCommTask.Config.class)
                    .setTitle(R.string.edit_group_config_label)
                    .setPreselected(selectedConfig)
                    .setDataProvider(configAdapter)
                    .setSelectionListener(new BottomSheetPicker.SelectionListener() {

                        @Override
                        public void onSelected(List list) {
                            if (list == null || list.isEmpty()) {
                                return;
                            }
                            FleetDeviceConfigLiteCommTask.Config config = (FleetDeviceConfigLiteCommTask.Config) list.get(0);

                            configView.setText(config.getConfigName());
                            viewModel.getFormMap().put("configId", config.getConfigId());
                            viewModel.getFormMap().put("configName", config.getConfigName());
                        }
                    }).build();
        } else if (v.getId() == R.id.edit_group_bg_color) {
            String bgColor = (String) viewModel.getFormMap().get("bgColor");
            showColorPicker(getString(R.string.edit_group_select_bg_color_label), bgColor, new ColorListener() {
                @Override
                public void onColorSelected(int selectedColor, String hexColorCode) {
                    // A color chosen after the screen has left edit mode is ignored, so a dialog
                    // left open cannot change the staged values.
                    if (!viewModel.isEditing()) {
                        return;
                    }
                    viewModel.getFormMap().put("bgColor", hexColorCode);
                    ImageViewCompat.setImageTintList(bgColorView, ColorStateList.valueOf(Color.parseColor(hexColorCode)));
                    updateResetButtonVisibility();
                }
            });
        } else if (v.getId() == R.id.edit_group_text_color) {
            String textColor = (String) viewModel.getFormMap().get("textColor");
            showColorPicker(getString(R.string.edit_group_select_text_color_label), textColor, new ColorListener() {
                @Override
                public void onColorSelected(int selectedColor, String hexColorCode) {
                    if (!viewModel.isEditing()) {
                        return;
                    }
                    viewModel.getFormMap().put("textColor", hexColorCode);
                    ImageViewCompat.setImageTintList(textColorView, ColorStateList.valueOf(Color.parseColor(hexColorCode)));
                    updateResetButtonVisibility();
                }
            });
        } else if (v.getId() == R.id.edit_group_reset_btn) {
            // Restores the black background and white text, then lets updateResetButtonVisibility
            // hide the reset button, since the pair is back to that default.
            viewModel.getFormMap().put("bgColor", "#000000");
            ImageViewCompat.setImageTintList(bgColorView, ColorStateList.valueOf(Color.parseColor("#000000")));
            viewModel.getFormMap().put("textColor", "#FFFFFF");
            ImageViewCompat.setImageTintList(textColorView, ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
            updateResetButtonVisibility();
        }
    }

    /**
     * Offers three ways to choose a color, all feeding the same onSelect callback: a material
     * palette, a full color picker, or a typed hex code. currentColor must begin with "#", which
     * substring(1) removes, so "#1A2B3C" shows as "1A2B3C" in the input.
     */
    private void showColorPicker(String title, String currentColor, final ColorListener onSelect) {
        final View dialogView = getLayoutInflater().inflate(R.layout.color_picker_chooser, null);
        TextView colorTitle = dialogView.findViewById(R.id.color_picker_title);
        final ImageView colorView = dialogView.findViewById(R.id.color_picker_hexcode_image);
        final EditText colorEditText = dialogView.findViewById(R.id.color_picker_hexcode_input);
        colorEditText.setText(currentColor.substring(1));

        ImageViewCompat.setImageTintList(colorView, ColorStateList.valueOf(Color.parseColor(currentColor)));

        dialogView.findViewById(R.id.color_picker_palette_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is closed before the library dialog opens. The library dialog then
                // reports its result straight to onSelect.
                colorPickerDialog.dismiss();

                new MaterialColorPickerDialog.Builder(v.getContext())
                        .setTitle(R.string.color_palette_pick_color_label)
                        .setColorShape(ColorShape.SQAURE)
                        .setColorSwatch(ColorSwatch._300)
                        .setDefaultColor(R.color.white)
                        .setColorListener(onSelect)
                        .show();
            }
        });

        dialogView.findViewById(R.id.color_picker_scheme_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPickerDialog.dismiss();

                new ColorPickerDialog.Builder(v.getContext())
                        .setTitle(R.string.color_palette_pick_color_label)
                        .setColorShape(ColorShape.SQAURE)
                        .setDefaultColor(R.color.white)
                        .setColorListener(onSelect)
                        .show();
            }
        });

        // The save button accepts exactly six hex digits. A valid code is sent to onSelect as "#"
        // plus the digits, with -1 as the color int because the listeners here read only the hex
        // string.
        dialogView.findViewById(R.id.color_picker_hexcode_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hexCode = colorEditText.getText().toString();

                // Allow only 6 digit hex, no alpha
                if (hexCode.matches("[0-9A-Fa-f]{6}")) {
                    onSelect.onColorSelected(-1, "#" + hexCode);
                    colorPickerDialog.dismiss();

                } else {
                    AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.color_palette_invalid_color_code);
                }
            }
        });

        colorEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The preview accepts six digits or eight with alpha and shows black for anything
            // else. So "FF000080" previews, but pressing save with it shows the invalid-code
            // error.
            @Override
            public void afterTextChanged(Editable s) {
                String hexCode = "#" + s.toString().trim();

                // Allow only #hexcode or #hexcode+alpha
                if (hexCode.matches("#[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) {
                    ImageViewCompat.setImageTintList(colorView, ColorStateList.valueOf(Color.parseColor(hexCode)));
                } else {
                    ImageViewCompat.setImageTintList(colorView, ColorStateList.valueOf(Color.parseColor("#000000")));
                }
            }
        });

        // The field is assigned before show(), and the click handlers above dismiss through this
        // field when they run.
        colorPickerDialog = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
        colorTitle.setText(title);
        colorPickerDialog.setContentView(dialogView);
        colorPickerDialog.show();
    }


    private void submitGroupUpdate(HashMap<String, Object> changes) {
        // The progress message stays up until a result arrives. Each branch below hides it only
        // once the fragment still has an activity.
        AppNavigator.getInstance().showProgressMessage("Saving group details. Please wait.");
        CommunicationService.getInstance()
                .enqueue(new FleetGroupUpdateCommTask(group.getGroupId(), changes, new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            if (getActivity() == null || isDetached()) {
                                return;
                            }

                            AppNavigator.getInstance().hideProgress();
                            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                            View content = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                            ((AppCompatImageView) content.findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ic_tick_large);
                            ((TextView) content.findViewById(R.id.ars_err_dialog_title)).setText(R.string.edit_group_update_success_msg);
                            builder.setView(content);
                            builder.setCancelable(false);
                            builder.setButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The staged edits are cleared only after the user confirms
                                    // the success dialog. Then the list below is asked to refresh
                                    // and the screen is closed.
                                    viewModel.clearEdits();

                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("isRefreshList", true);
                                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", bundle);
                                    AppNavigator.getInstance().navigateUp();

                                }
                            });

                            successDialog = builder.build();
                        } else {
                            if (getActivity() == null || isDetached()) {
                                return;
                            }

                            // 403 means the permission was removed. The handling after the dialog
                            // matches the delete flow: the user is sent back without GROUPS_VIEW,
                            // otherwise the screen is rebuilt.
                            if (CommunicationHandler.getErrorCode(msg) == 403) {
                                AppNavigator.getInstance().hideProgress();
                                AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (!SettingsCache.getInstance().getBoolean("GROUPS_VIEW", false)) {
                                                    if (AdminViewUtils.hasAdminFeatures() && !AppNavigator.getInstance()
                                                            .hasBackStackEntry(AdminHomeFragment.class.getName())) {
                                                        AppNavigator.getInstance().popBackStack();
                                                    } else {
                                                        AppNavigator.getInstance().popBackStack();
                                                    }
                                                } else {
                                                    updateButtonVisibility();
                                                    initViews();
                                                }

                                            }
                                        });
                            } else if (msg.obj instanceof CommunicationException &&
                                    "AZG001".equals(((CommunicationException) msg.obj).errorCode) &&
                                    "Invalid groupId for customer".equals(((CommunicationException) msg.obj).message)) {
                                AppNavigator.getInstance().hideProgress();
                                AppNavigator.getInstance().showDialog(R.string.error, R.string.edit_group_not_found_err, R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                viewModel.reset();

                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("isRefreshList", true);
                                                getParentFragmentManager().setFragmentResult("refreshListRequestKey", bundle);
                                                AppNavigator.getInstance().navigateUp();
                                            }
                                        });
                            } else {
                                AppNavigator.getInstance().hideProgress();
                                // A message split on dots into more than three parts is treated as
                                // a key, not readable text. "validation.group.name.too.long" has
                                // five parts and gets the generic text, while "Name taken." has
                                // one part and is shown as it is.
                                String error = CommunicationHandler.getErrorMessage(msg);
                                // Dotted message keys are replaced by the generic error text
                                if (Utils.isBlankString(error) || error.split("\\.").length > 3) {
                                    error = BaseApplication.getAppContext().getString(R.string.edit_group_update_error_msg);
                                }
                                AppNavigator.getInstance().showErrorMessage(BaseApplication.getInstance().getString(R.string.error), error);
                            }
                        }
                    }
                }));
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_groups_title);
    }

    @Override
    public void onReturnedToForeground() {
        // Asks to discard every time the app returns to the foreground, whether or not anything
        // was changed. OK resets the view model and leaves; cancel keeps the screen.
        AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.reset();
                        dialog.dismiss();
                        AppNavigator.getInstance().navigateUp();
                    }
                }, R.string.cancel, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Button visibility is applied before initViews because updateButtonVisibility may reset
        // the view model when editing is not permitted. The listener is added last, once the views
        // reflect the current permissions.
        updateButtonVisibility();
        initViews();
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dialogs tied to this view are dismissed when it goes away. Only selectionDialog is also
        // cleared, so a new view starts with no picker recorded.
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (selectionDialog != null && selectionDialog.isShowing()) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }
    }
}
