/*
 * Lets the user pick extra users for a newly created group, sends their ids to the server, and
 * then asks the group list to refresh. The group and an all-users flag come from the fragment
 * arguments. When all users were already chosen, the picking controls are hidden and only the
 * finish button remains. Picks are kept in selectedUsers, which the bottom-sheet picker writes
 * back and updateSelectedUsersText renders. A CommunicationService listener registered in onResume
 * calls onClass, which rereads the users-view setting through initViews and closes a picker built
 * under the old setting.
 */
package com.evvivan.smartfleet.ui.fragments.admin.groups.create;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupAssociateUsersCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.UserIdMapper;
import com.evvivan.smartfleet.dbobjects.UserGroup;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.UsersBottomSheetDataProvider;
import com.evvivan.smartfleet.ui.fragments.admin.groups.GroupListFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.stream.Collectors;

import java.util.List;

import viewmodel.UserNameMapper;

/**
 * Shown after a group is created; lets the user associate users with the new group.
 */
public class CreateGroupSuccessFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    private TextView selectedUsersText;
    private BottomSheetPicker userDialog;
    /**
     * Created on the first picker open and reused afterwards, with its included users and offset
     * reset each time.
     */
    private UsersBottomSheetDataProvider userSelector;
    /**
     * The users picked so far. Null until the first pick, then replaced by the list the picker
     * returns.
     */
    private List selectedUsers;

    private UserGroup group;
    /**
     * Read from the arguments; true hides the picking controls.
     */
    private boolean allUsersSelected;
    /**
     * Last seen USERS_VIEW setting, used to detect when it changes.
     */
    private boolean usersViewEnabled;

    private void refreshUsersPermission() {
        // Closes the user picker only when it is showing UserInfo items and the setting differs
        // from the stored value, because onClick builds the picker differently for each setting.
        // The stored value is then updated either way.
        if (userDialog != null && userDialog.isShowing() && UserInfo.class.equals(userDialog.getItemClass())
                && usersViewEnabled != AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            userDialog.dismiss();
        }
        this.usersViewEnabled = AppSettings.getInstance().getBoolean("USERS_VIEW", false);
    }

    private void notifyGroupListRefresh() {
        Bundle bundle = new Bundle();
        // Posts a fragment result under "refreshListRequestKey" with isRefreshList set to true,
        // for whichever listener the parent fragment manager holds for that key.
        bundle.putBoolean("isRefreshList", true);
        getParentFragmentManager().setFragmentResult("refreshListRequestKey", bundle);
        AppNavigator.getInstance().isFragmentInStack(GroupListFragment.class.getName());
    }

    private void updateSelectedUsersText() {
        if (selectedUsers != null && !selectedUsers.isEmpty()) {
            // Shows at most four names, then a tappable "more" entry with the remaining count. For
            // example, 6 selected users give 4 names and a count of 2.
            String name = ((UserInfo) selectedUsers.get(0)).getFullName();
            SpannableStringBuilder spb = new SpannableStringBuilder(name);
            for (int i = 1; i < selectedUsers.size() && i < 4; i++) {
                spb.append(",").append("\n").append(((UserInfo) selectedUsers.get(i)).getFullName());
            }
            if (selectedUsers.size() > 4) {
                String moreTxt = String.format(BaseApplication.getAppContext().getString(R.string.edit_group_admin_names_more), selectedUsers.size() - 4);
                SpannableString moreSpanStr = new SpannableString(moreTxt);
                int primaryColor = ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent);
                moreSpanStr.setSpan(new ForegroundColorSpan(primaryColor), 0, moreSpanStr.length(), 0);
                moreSpanStr.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        // The fragment may already be detached by the time the span is tapped.
                        if (getContext() == null) {
                            return;
                        }
                        // Opens a read-only list of all selected names, with no search and no
                        // selection listener.
                        userDialog = BottomSheetPicker.newBuilder(getContext())
                                .setListMode(BottomSheetPicker.ListMode.PLAIN_INFO)
                                .setTitle(R.string.admin_users_title)
                                .setItems((List) selectedUsers.stream().map(new UserNameMapper()).collect(Collectors.toList()))
                                .setSearchEnabled(false)
                                .setSelectionListener(null)
                                .show();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Keeps the colour but drops the default link underline.
                        ds.setUnderlineText(false);
                    }
                }, 0, moreSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spb.append(",").append("\n").append(moreSpanStr);
            }
            selectedUsersText.setText(spb, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is needed for the clickable span to receive taps.
            selectedUsersText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            selectedUsersText.setText("");
        }
    }

    private void associateUsers(String userIds) {
        AppNavigator.getInstance().showProgress("Associating Users. Please wait...");
        CommunicationService.getInstance().enqueue(new FleetGroupAssociateUsersCommTask(group.getGroupId(), userIds, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The progress indicator is hidden at the start of every reply, whatever its code.
                AppNavigator.getInstance().hideProgress();
                // Only codes 1 and 0 are handled; any other code just leaves the progress
                // indicator hidden.
                switch (msg.what) {
                    // Code 1 is treated as success, and the group list is asked to refresh after
                    // the dialog is dismissed.
                    case 1:
                        AppNavigator.getInstance().showSuccessDialog(R.string.success, R.string.create_group_associate_users_success_msg, R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                notifyGroupListRefresh();
                            }
                        }, false);
                        break;
                    case 0:
                        String errMsg = CommunicationHandler.getErrorMessage(msg);
                        // long server messages are replaced by the generic error text
                        if (AppUtils.isBlankString(errMsg) || errMsg.split("\\.").length > 3) {
                            errMsg = BaseApplication.getAppContext().getString(R.string.create_group_associate_user_error_msg);
                        }
                        AppNavigator.getInstance().showErrorDialog(BaseApplication.getInstance().getString(R.string.error), errMsg);
                        break;
                }
            }
        }));
    }

    @Override
    public void initViews() {
        refreshUsersPermission();
    }

    @Override
    public String getScreenName() {
        return "CreateGroupSuccessFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    @Override
    public void onClass(Class aClass) {
        initViews();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.group_create_success_select_users_btn) {
            // The provider is built once. On later opens it receives the current picks and its
            // offset goes back to 0, so loading restarts from the beginning.
            if (userSelector == null) {
                userSelector = new UsersBottomSheetDataProvider(UserInfo.UserScope.USER, null, selectedUsers);
            } else {
                userSelector.setIncludedUsers(selectedUsers);
                userSelector.setOffset(0);
            }
            // Users already in the group are excluded from the choices.
            userSelector.setExcludedUsers(group.getUserList());
            // Both branches set this selection listener: it writes back to selectedUsers and
            // refreshes the text.
            BottomSheetPicker.SelectionListener onPicked = new BottomSheetPicker.SelectionListener() {
                @Override
                public void onSelected(List selected) {
                    selectedUsers = selected;
                    updateSelectedUsersText();
                }
            };
            // With the users-view setting on, the picker lists all users with checkboxes.
            // Otherwise it uses the inverted custom-index mode, with the current picks pre-checked
            // and a Done button. refreshUsersPermission closes a showing picker when this setting
            // changes.
            if (AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
                userDialog = BottomSheetPicker.newBuilder(view.getContext())
                        .setItemClass(UserInfo.class)
                        .setTitle(R.string.create_group_success_select_users)
                        .setPositiveText(R.string.ok)
                        .setSelectedItems(selectedUsers)
                        .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                        .setDataProvider(userSelector)
                        .setListMode(BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX)
                        .setSelectionListener(onPicked).show();
            } else {
                userDialog = BottomSheetPicker.newBuilder(view.getContext())
                        .setItemClass(UserInfo.class)
                        .setTitle(R.string.create_group_success_select_users)
                        .setDataProvider(userSelector)
                        .setPositiveText(R.string.done)
                        .setListMode(BottomSheetPicker.ListMode.CUSTOM_INDEXES_INVERTED)
                        .setCheckedItems(selectedUsers)
                        .setSelectedItems(selectedUsers)
                        .setSelectMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                        .setSelectionListener(onPicked).show();
            }
        } else if (view.getId() == R.id.group_create_success_finish_btn) {
            if (selectedUsers != null && !selectedUsers.isEmpty()) {
                // Each selected user is mapped by UserIdMapper and the results are joined with
                // commas, so three users give one string containing two commas.
                String userIds = (String) selectedUsers.stream()
                        .map(new UserIdMapper())
                        .collect(Collectors.joining(","));
                associateUsers(userIds);
            } else {
                // With nothing picked, no request is sent and the list refresh is requested at
                // once.
                notifyGroupListRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Snapshot of the setting, so refreshUsersPermission can detect a later change.
        this.usersViewEnabled = AppSettings.getInstance().getBoolean("USERS_VIEW", false);
        // onCreateView reads the group's name, so the arguments must carry the group.
        if (getArguments() != null) {
            group = (UserGroup) getArguments().getSerializable("com.evvivan.smartfleet.CreateGroupFragment.EXTRA_GROUP");
            allUsersSelected = getArguments().getBoolean("com.evvivan.smartfleet.CreateGroupFragment.IS_ALL_USERS_SELECTED", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_group_success, container, false);
        TextView addUsersText = view.findViewById(R.id.group_create_success_add_users_text_view);
        addUsersText.setText(String.format(getString(R.string.create_group_success_additional_users_msg), group.getName()));
        View selectUsersButton = view.findViewById(R.id.group_create_success_select_users_btn);
        selectedUsersText = view.findViewById(R.id.group_create_success_selected_user_textview);

        // The select button gets its click listener only when the controls are visible.
        if (allUsersSelected) {
            addUsersText.setVisibility(View.GONE);
            selectUsersButton.setVisibility(View.GONE);
            selectedUsersText.setVisibility(View.GONE);
        } else {
            addUsersText.setVisibility(View.VISIBLE);
            selectUsersButton.setVisibility(View.VISIBLE);
            selectedUsersText.setVisibility(View.VISIBLE);
            selectUsersButton.setOnClickListener(this);
        }

        View finishButton = view.findViewById(R.id.group_create_success_finish_btn);
        finishButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing the picker together with the view keeps it from outliving this screen's
        // window.
        if (userDialog != null) {
            userDialog.dismiss();
            userDialog = null;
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
        // Registered while resumed and removed in onPause. initViews then rechecks the setting in
        // case it changed while the screen was paused.
        CommunicationService.getInstance().addListener(this);
        initViews();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_groups_title);
    }

    @Override
    public void onReturnedToForeground() {
        AppNavigator.getInstance().isFragmentInStack(MaintenanceHomeFragment.class.getName());
    }
}
