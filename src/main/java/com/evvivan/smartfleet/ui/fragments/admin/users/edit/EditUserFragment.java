/*
 * Shows one fleet user's picture, name and a two-tab pager, and lets an admin switch to edit mode,
 * save or delete the user. Edits live in UserEditViewModel's edited-field map. collectChanges
 * copies the name inputs into that map, has both tabs validate, and diffs the map against the
 * loaded UserInfo to build the update payload. saveChanges uploads a new picture through
 * ProfilePicUploadCallback, which then calls submitUser. Results come back as AppNavigator dialogs
 * and a fragment result that asks the list screen to refresh. Button visibility follows the
 * USERS_EDIT and USERS_DEACTIVATE settings and is recomputed on resume, on mode changes and on
 * each onClass call.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager2.widget.ViewPager2;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import app.timezone.GroupIdFunction;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserDetailCommTask;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserUpdateCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.common.PermissionRequester;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.ProfilePicUploader;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.bumptech.glide.Glide;

import database.DatabaseManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import photo.ImageCapture;

/**
 * Receives clicks from its own header buttons, and receives onClass calls from
 * CommunicationService between onResume and onPause.
 */
public class EditUserFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {
    /**
     * Read from the USER argument in onCreate. It is the baseline that every edited value is
     * compared against, and ProfilePicUploadCallback reads its picture URL.
     */
    UserInfo user;
    private ViewPager2 viewPager;
    private View rootView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View nameLayout;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private TextView nameText;
    private View editButton;
    private View deleteButton;
    private View saveButton;
    private View cancelButton;
    private View profilePicContainer;
    private ImageView profilePicView;
    private ImageView profilePicEditButton;
    /**
     * Holds the editing flag and the edited-field map, keyed by the names sent to the server, such
     * as firstName or profilePicURLS3. It is scoped to this fragment, so it outlives view
     * re-creation.
     */
    private UserEditViewModel viewModel;
    /**
     * A spinning progress drawable built in onCreateView and used as the Glide placeholder while a
     * profile picture loads.
     */
    private CircularProgressDrawable swipeRefreshLayout;
    /**
     * Bound to the looper of the thread that creates the fragment. It re-enables the picture
     * container after the 500 ms click guard.
     */
    private final Handler handler = new Handler();
    private AppDialog deleteDialog;
    private PermissionRequester imagePicker;
    /**
     * Set by the layout listener when the visible window is more than 300 px shorter than the root
     * view.
     */
    private boolean keyboardVisible;
    /**
     * True from onCreate until the end of the first onCreateView. It makes the progress hiding and
     * the reset to tab 0 happen only on first creation.
     */
    private boolean initializing;
    private AppDialog errorDialog;
    /**
     * The tab selected before the current page change. It is -1 until the first selection, and
     * refreshTab ignores that value.
     */
    private int currentTabIndex = -1;
    /**
     * Set by AdminGroupLinkSpan. It is dismissed when the view is destroyed or when onClass finds
     * the deactivate permission gone.
     */
    BottomSheetPicker groupsDialog;
    /** Key of the picture an uploaded one replaces (ProfilePicUploadCallback); deleted when the save succeeds. */
    String replacedPictureKey;

    /**
     * Casts the first child fragment to the basic tab, so the pager must already have added its
     * pages in tab order. An empty list throws and a different order fails the cast.
     */
    private EditUserBasicFragment getBasicFragment() {
        return (EditUserBasicFragment) getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Casts the second child fragment to the work tab, with the same ordering precondition as
     * getBasicFragment.
     */
    private EditUserWorkFragment getWorkFragment() {
        return (EditUserWorkFragment) getChildFragmentManager().getFragments().get(1);
    }

    /**
     * Loads a local file into the header, cropped to a circle. A null, missing or unreadable file
     * falls back to the generic user icon, centred inside the view.
     */
    private void loadProfilePicFile(File file) {
        if (file != null && file.exists() && file.canRead()) {
            Glide.with(BaseApplication.getAppContext())
                    .load(file)
                    .placeholder(swipeRefreshLayout)
                    .circleCrop()
                    .listener(AdminViewUtils.imageLoadListener(profilePicView, R.drawable.admin_user_ic))
                    .into(profilePicView);
        } else {
            profilePicView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePicView.setImageResource(R.drawable.admin_user_ic);
        }
    }

    /**
     * Does the same as loadProfilePicFile for a server URL. A blank URL shows the generic icon.
     */
    private void loadProfilePicUrl(String url) {
        if (Utils.isBlankString(url)) {
            profilePicView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePicView.setImageResource(R.drawable.admin_user_ic);
        } else {
            Glide.with(BaseApplication.getAppContext())
                    .load(url)
                    .placeholder(swipeRefreshLayout)
                    .circleCrop()
                    .listener(AdminViewUtils.imageLoadListener(profilePicView, R.drawable.admin_user_ic))
                    .into(profilePicView);
        }
    }

    /**
     * Runs on the save button. The progress shown here is hidden later by submitUser's handler or
     * ProfilePicUploadCallback, not by this method.
     */
    private void saveChanges() {
        HashMap changes = collectChanges(true);
        // A null result means validation failed and collectChanges has already shown the error
        // dialog.
        if (changes == null) return;
        if (changes.isEmpty()) {
            AppNavigator.getInstance().showAlert(R.string.info, R.string.edit_user_update_no_change, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
        } else {
            // The network is checked only when there is something to send, so an empty diff still
            // gets the no-change alert offline.
            if (!NetworkUtils.isConnected()) {
                AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.TOAST_SHORT);
                return;
            }
            AppNavigator.getInstance().showProgress(R.string.user_edit_save_progress);
            // Upload the new picture first, then submit the changes
            if (!Utils.isBlankString((String) changes.get("profilePicURLS3"))) {
                String profilePicUrl = (String) changes.get("profilePicURLS3");
                // The value is the path stored by onImageReady. ProfilePicUploadCallback either
                // swaps in the uploaded location and calls submitUser, or drops the picture on
                // failure.
                new ProfilePicUploader().uploadProfilePic(user.getId(), profilePicUrl, new ProfilePicUploadCallback(this, changes));
            } else {
                submitUser(changes);
            }
        }
    }

    /**
     * Collect changes from all fragments in this tabbed view, validate interactions if requested
     *
     * @param validate true to show error prompts if there are any
     * @return HashMap of changes, or null if validation failed
     */
    private HashMap collectChanges(boolean validate) {
        // The trimmed names go into the shared map first, so both the blank checks and the diff
        // see what was typed. The picture click handler calls this method only for this side
        // effect.
        viewModel.getEditedFields().put("firstName", firstNameInput.getText().toString().trim());
        viewModel.getEditedFields().put("lastName", lastNameInput.getText().toString().trim());

        ArrayList errors = new ArrayList();
        // The first tab with errors, so the pager can jump there. The basic tab wins when both
        // tabs fail.
        Integer errorTabIdx = null;

        EditUserBasicFragment basicFragment = getBasicFragment();
        if (basicFragment != null) {
            // Each tab validates its own fields and returns its messages, or null or empty when
            // valid.
            ArrayList basicInfoErrors = basicFragment.validateInput();
            if (basicInfoErrors != null && !basicInfoErrors.isEmpty()) {
                errors.addAll(basicInfoErrors);
                errorTabIdx = 0;
            }
        }

        EditUserWorkFragment userWorkFragment = getWorkFragment();
        if (basicFragment != null) {
            ArrayList additionalErrors = userWorkFragment.collectValidationErrors();
            if (additionalErrors != null && !additionalErrors.isEmpty()) {
                errors.addAll(additionalErrors);
                if (errorTabIdx == null) {
                    errorTabIdx = 1;
                }
            }
        }

        // Across-the-board important validations
        if (validate) {
            // These name checks and the error dialog run only when validate is true. The cancel,
            // picture and full-screen callers therefore still get a diff when the input is
            // invalid, and the tab errors above are ignored for them.
            String firstName = (String) viewModel.getEditedFields().get("firstName");
            if (Utils.isBlankString(firstName)) {
                errors.add(BaseApplication.getAppContext().getString(R.string.job_contact_empty_fn_msg));
            }

            String lastName = (String) viewModel.getEditedFields().get("lastName");
            if (Utils.isBlankString(lastName)) {
                errors.add(BaseApplication.getAppContext().getString(R.string.job_contact_empty_ln_msg));
            }

            if (!errors.isEmpty()) {
                // When only the names fail, errorTabIdx is null and the pager goes to tab 0.
                viewPager.setCurrentItem(errorTabIdx != null ? errorTabIdx : 0);
                // Kept in a field so onDestroyView can dismiss it.
                errorDialog = AdminViewUtils.buildErrorDialog(AppNavigator.getInstance().getCurrentActivity(), errors);
                return null;
            }
        }

        // From here a key goes into the result only when its value differs from the loaded user,
        // so the map holds just the changed fields. For example, an unchanged first name and an
        // edited last name give only lastName.
        HashMap editedFields = viewModel.getEditedFields();
        HashMap map = new HashMap();
        if (!Utils.areStringsEqual(user.getProfilepicUrl(), (String) editedFields.get("profilePicURLS3"))) {
            map.put("profilePicURLS3", editedFields.get("profilePicURLS3"));
        }
        if (!Utils.areStringsEqual(user.getFirstName(), (String) editedFields.get("firstName"))) {
            map.put("firstName", editedFields.get("firstName"));
        }
        if (!Utils.areStringsEqual(user.getLastName(), (String) editedFields.get("lastName"))) {
            map.put("lastName", editedFields.get("lastName"));
        }
        if (!Utils.areStringsEqual(user.getEmployeeId(), (String) editedFields.get("employeeId"))) {
            map.put("employeeId", editedFields.get("employeeId"));
        }
        if (!Utils.areStringsEqual(user.getUserName(), (String) editedFields.get("userName"))) {
            map.put("userName", editedFields.get("userName"));
        }
        // When usernames are not displayed, the login name follows the email. A new non-blank
        // email is also sent as userName, overriding any userName edit above, while a cleared
        // email sends only email.
        String edited_val = (String) editedFields.get("email");
        if (!Utils.areStringsEqual(user.getEmail(), edited_val)) {
            if (!SettingsCache.getInstance().getBoolean("display.username", false) && !Utils.isBlankString(edited_val)) {
                map.put("userName", edited_val);
            }
            map.put("email", edited_val);
        }
        if (!Utils.areStringsEqual(user.getPrimaryContactNumber(), (String) editedFields.get("primaryContactNumber"))) {
            map.put("primaryContactNumber", editedFields.get("primaryContactNumber"));
        }

        if (!Utils.areStringsEqual(user.getRoleId(), (String) editedFields.get("roleId"))) {
            map.put("roleId", editedFields.get("roleId"));
        }

        if (!Utils.areStringsEqual(user.getTimeZone(), (String) editedFields.get("timeZone"))) {
            map.put("timeZone", editedFields.get("timeZone"));
        }

        // The password is not compared with anything: any non-blank entry is sent.
        String newPassword = (String) editedFields.get("password");
        if (!Utils.isBlankString(newPassword)) {
            map.put("password", editedFields.get("password"));
        }

        //since for worker eligibleGroups don't exists
        if (user.getUserTypeId() != UserType.WORKER.getId()) {
            // Compares the stored group list (old) with the edited one (new). Both empty sends
            // nothing. Only new filled sends its ids. Only old filled sends a null groupIds. Both
            // filled sends the new ids only when Utils.collectionsEqual finds the id lists differ.
            List<GroupInfo> groups = (List<GroupInfo>) editedFields.get("groupIds");
            if ((user.getGroupIdsAndNames() == null || user.getGroupIdsAndNames().isEmpty()) && (groups == null || groups.isEmpty())) {
                //nothing to do
                FileLogger.warn("", "");
            } else if ((user.getGroupIdsAndNames() == null || user.getGroupIdsAndNames().isEmpty()) && (groups != null && !groups.isEmpty())) {
                // Both lists go through GroupIdFunction, so they are compared and sent in the same
                // form.
                map.put("groupIds", groups.stream().map(new GroupIdFunction()).collect(Collectors.toList()));
            } else if ((user.getGroupIdsAndNames() != null && !user.getGroupIdsAndNames().isEmpty()) && (groups == null || groups.isEmpty())) {
                // The key holds an explicit null rather than being absent, so the map is not
                // empty, the change counts, and the server receives a null group list.
                map.put("groupIds", null);
            } else if (!Utils.collectionsEqual((List) user.getGroupIdsAndNames().stream().map(new GroupIdFunction()).collect(Collectors.toList()), groups.stream().map(new GroupIdFunction()).collect(Collectors.toList()), true)) {
                // Both lists had values, compare the ids
                map.put("groupIds", groups.stream().map(new GroupIdFunction()).collect(Collectors.toList()));
            }
        }
        return map;
    }

    /**
     * Validate current tab input depending on which tab we've left
     *
     * @param tabIdx tab that was recently viewed
     */
    private void refreshTab(int tabIdx) {
        // Runs the left tab's validation for whatever the tab does while validating; the returned
        // messages are dropped. Any index other than 0 or 1, including the initial -1, does
        // nothing.
        switch (tabIdx) {
            case 0:
                getBasicFragment().validateInput();
                break;
            case 1:
                getWorkFragment().collectValidationErrors();
                break;
            default:
                // unexpected
        }
    }

    /**
     * There are four permission cases. With neither permission, all buttons hide and edit mode
     * ends. With both, save and cancel show while editing, otherwise edit and delete show. With
     * edit only, delete never shows. With deactivate only, edit mode ends and only delete can
     * show. Delete stays hidden for the signed-in user.
     */
    private void updateButtonVisibility() {
        boolean editing = viewModel.isEditing();
        if (!SettingsCache.getInstance().getBoolean("USERS_EDIT", false) && !SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false)) {
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // Ending edit mode here reaches the observer set in onCreate, which hides the picture
            // edit icon and brings back the name text.
            viewModel.cancelEdit();
        } else if (SettingsCache.getInstance().getBoolean("USERS_EDIT", false) && SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false)) {
            if (editing) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                deleteButton.setVisibility((!user.getId().equals(UserManager.getCurrentUser().userId) ? View.VISIBLE : View.GONE));
                editButton.setVisibility(View.VISIBLE);
            }
        } else if (SettingsCache.getInstance().getBoolean("USERS_EDIT", false)) {
            deleteButton.setVisibility(View.GONE);
            if (editing) {
                editButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            viewModel.cancelEdit();
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(user.getId().equals(UserManager.getCurrentUser().userId) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Package-private so ProfilePicUploadCallback and RetryUploadListener can submit after an
     * upload attempt. The handler runs after the request completes and checks that the fragment is
     * still attached before touching any views.
     */
    final void submitUser(HashMap changes) {

        CommunicationService.getInstance().enqueue(new FleetUserUpdateCommTask(user.getId(), changes, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                // A what value of 1 is the success branch; every other value is handled as a
                // failure.
                if (msg.what == 1) {
                    // The server holds the uploaded picture now, so the one it replaces goes.
                    if (replacedPictureKey != null && !Utils.isBlankString((String) changes.get("profilePicURLS3"))) {
                        // This runs before the attachment check, so the old picture is removed
                        // even after the user has left the screen. Clearing the key stops a later
                        // save from deleting it again.
                        new ProfilePicUploader().deleteOldProfilePic(replacedPictureKey, null);
                        replacedPictureKey = null;
                    }

                    // From here on, a detached fragment shows nothing further.
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    AppNavigator.getInstance().hideProgress();
                    AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
                    // Reuses an image-and-title layout, swapping in a tick and the success text.
                    final View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                    ((AppCompatImageView) dialogContent
                            .findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ic_tick_large);
                    ((TextView) dialogContent.findViewById(R.id.ars_err_dialog_title)).setText(R.string.edit_user_update_success_msg);

                    dialogBuilder.setView(dialogContent);
                    // The dialog cannot be cancelled, so its OK handler always runs: it ends edit
                    // mode, sends refreshListRequestKey so the list reloads, and navigates back.
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            dialog.dismiss();
                            viewModel.cancelEdit();
                            Bundle result = new Bundle();
                            result.putBoolean("isRefreshList", true);
                            getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                            AppNavigator.getInstance().goBack();
                        }
                    });
                    errorDialog = dialogBuilder.show();
                } else if (getActivity() == null || isDetached()) {
                    // Ignore failure if not present
                    return;
                } else if (CommunicationHandler.getStatusCode(msg) == HttpURLConnection.HTTP_FORBIDDEN) {
                    AppNavigator.getInstance().hideProgress();
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
                                // Falls back to the home screen when the admin module is off or
                                // popping back to the admin home does not succeed.
                                if (!AdminViewUtils.isAdminModuleEnabled() || !AppNavigator.getInstance().popBackTo(AdminHomeFragment.class.getName())) {
                                    AppNavigator.getInstance().goHome();
                                }
                            } else {
                                initViews();
                            }
                        }
                    });
                } else if (msg.obj instanceof CommunicationException && "1019".equals(((CommunicationException) msg.obj).errorCode)) {
                    AppNavigator.getInstance().hideProgress();
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.edit_user_not_found_err, R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            viewModel.cancelEdit();
                            AppNavigator.getInstance().goBack();
                        }
                    });
                } else {
                    AppNavigator.getInstance().hideProgress();
                    String errorMessage = CommunicationHandler.getErrorMessage(msg);

                    // A blank message is replaced by the generic upload error text. So is one that
                    // splits on periods into more than three pieces; for example, "A. B. C. D"
                    // gives four.
                    if (Utils.isBlankString(errorMessage) || errorMessage.split("\\.").length > 3) {
                        errorMessage = BaseApplication.getAppContext().getString(R.string.user_edit_details_upload_error_msg);
                    }
                    AppNavigator.getInstance().showTextAlert(BaseApplication.getInstance().getString(R.string.error), errorMessage);
                }
            }
        }));
    }

    /**
     * Reapplies button visibility and has each tab rebuild its views. It runs again after a 403
     * response while viewing is still allowed, and on each onClass call that keeps view
     * permission.
     */
    @Override
    public void initViews() {
        updateButtonVisibility();

        BaseFragment basicEdit = getBasicFragment();
        if (basicEdit != null) {
            basicEdit.initViews();
        }

        BaseFragment workEdit = getWorkFragment();
        if (workEdit != null) {
            workEdit.initViews();
        }
    }

    @Override
    public String getScreenName() {
        return "EditUserFragment";
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    /**
     * Called by CommunicationService only while this fragment is registered, from onResume to
     * onPause. The class argument is unused; every call rechecks the admin permissions.
     */
    @Override
    public void onClass(final Class clazz) {
        // Without view permission, all open dialogs are closed and the user is routed out after
        // the alert.
        if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
            AppNavigator.getInstance().dismissDialogs();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();

                    if (!AdminViewUtils.isAdminModuleEnabled() || !AppNavigator.getInstance().popBackTo(AdminHomeFragment.class.getName())) {
                        AppNavigator.getInstance().goHome();
                    }
                }
            });
        } else {
            // Without deactivate permission, the groups sheet and the delete dialog are closed
            // before the buttons are recomputed.
            if (!SettingsCache.getInstance().getBoolean("USERS_DEACTIVATE", false)) {
                if(groupsDialog != null){
                    groupsDialog.dismiss();
                    groupsDialog = null;
                }
                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
            }
            initViews();
        }
    }

    void setupViewPager(boolean initializing) {
        viewPager = (ViewPager2) rootView.findViewById(R.id.user_edit_viewpager);
        // An offscreen limit of 2 keeps both tab fragments created, which the index-based
        // getBasicFragment and getWorkFragment depend on.
        viewPager.setOffscreenPageLimit(2);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // The keyboard is hidden as soon as a swipe starts, not only once the page
                // settles.
                AppNavigator.getInstance().hideKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // In edit mode the tab being left is validated; currentTabIndex still holds that
                // tab at this point.
                if (viewModel.isEditing()) {
                    refreshTab(currentTabIndex);
                }
                AppNavigator.getInstance().hideKeyboard();
                currentTabIndex = position;
            }
        });
        EditUserPagerAdapter pagerAdapter = new EditUserPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        SlidingTabLayout2 tabLayout = (SlidingTabLayout2) rootView.findViewById(R.id.user_edit_sliding_tabs);
        tabLayout.setCustomTabView(R.layout.sliding_tab_normal_view, R.id.tabs_textview);
        tabLayout.setViewPager(viewPager, pagerAdapter.getTabTitles());
        AdminViewUtils.styleTabs(tabLayout);
        // Only on first creation is the pager forced back to the first tab.
        if (initializing) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Every header button first dismisses the keyboard, then the handler picks a branch by
        // view id.
        AppNavigator.getInstance().hideKeyboard();
        if (v.getId() == R.id.user_delete_btn) {
            DatabaseManager manager = DatabaseManager.getInstance();
            final String userId = user.getId();
            // Finds locally stored groups whose ADMIN_LIST text contains the user id. Single
            // quotes in the id are doubled so the SQL string literal stays intact.
            List<GroupInfo> list = manager.query(GroupInfo.class, "ADMIN_LIST LIKE '%" + String.valueOf(userId).replace("'", "''") + "%'");
            // A user who administers groups gets no delete option: the dialog only lists those
            // groups, and its OK merely cancels it.
            if (!list.isEmpty()) {
                // Sorted by lower-cased name using US locale rules, so the order is the same on
                // every device locale.
                Collections.sort(list, new Comparator<GroupInfo>() {
                    @Override
                    public int compare(GroupInfo a, GroupInfo b) {
                        return a.groupName.toLowerCase(Locale.US).compareTo(b.groupName.toLowerCase(Locale.US));
                    }
                });
                AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
                final View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.user_delete_prompt, null);
                TextView userDeleteTitle = (TextView) dialogContent.findViewById(R.id.user_delete_title);
                TextView userDeleteGroups = (TextView) dialogContent.findViewById(R.id.user_delete_show_admin_groups);
                userDeleteTitle.setText(Html.fromHtml(String.format(getString(R.string.admin_delete_user_group_admin_header_msg), user.getFullName())));
                SpannableStringBuilder message = new SpannableStringBuilder();
                StringBuilder deleteUserAdminGroups = new StringBuilder();
                deleteUserAdminGroups.append("<ul>");
                // At most four groups are bulleted. For example, six groups show four bullets plus
                // a plus_n_more link filled with 2, whose AdminGroupLinkSpan opens all six.
                int entriesToShow = 4;
                for (int i = 0; i < list.size() && i < entriesToShow; ++i) {
                    deleteUserAdminGroups.append("<li>").append(list.get(i).groupName).append("</li>");
                }
                deleteUserAdminGroups.append("</ul>");
                message.append(UiUtils.htmlToBulletedText(deleteUserAdminGroups.toString(), Color.parseColor("#676E75")));
                if (list.size() > entriesToShow) {
                    String toAppend = String.format(BaseApplication.getAppContext().getString(R.string.plus_n_more), (list.size() - entriesToShow));
                    SpannableString ss = new SpannableString(toAppend);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
                    ss.setSpan(fcs, 0, ss.length(), 0);
                    ClickableSpan showNMoreSpan = new AdminGroupLinkSpan(this, list);
                    // The clickable span covers the whole appended text. It only receives taps
                    // because LinkMovementMethod is set on the TextView below.
                    ss.setSpan(showNMoreSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.append(",").append("\n").append("\n").append(ss);
                }
                userDeleteGroups.setText(message, TextView.BufferType.SPANNABLE);
                userDeleteGroups.setMovementMethod(LinkMovementMethod.getInstance());
                dialogBuilder.setTitle(R.string.admin_delete_user_header);
                dialogBuilder.setView(dialogContent);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        arg0.cancel();
                    }
                });
                deleteDialog = dialogBuilder.show();
            } else {
                // With no administered groups, the user confirms first, and the network is checked
                // only once OK is pressed.
                AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.admin_delete_user_header);
                dialogBuilder.setMessage(R.string.admin_delete_user_msg);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        if (NetworkUtils.isConnected()) {
                            AppNavigator.getInstance().showProgress(R.string.admin_delete_user_progress);
                            // Queues FleetUserDetailCommTask with USER scope; the handler reports
                            // its success as a completed deletion.
                            CommunicationService.getInstance().enqueue(new FleetUserDetailCommTask(user.getId(), UserInfo.UserScope.USER, new CommunicationHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 1) {
                                        // When the fragment is already gone, a success shows
                                        // nothing further.
                                        if (getActivity() == null || isDetached()) {
                                            return;
                                        }
                                        AppNavigator.getInstance().hideProgress();
                                        AppNavigator.getInstance().showAlert(R.string.admin_delete_user_header, R.string.admin_delete_user_success, R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Bundle result = new Bundle();
                                                result.putBoolean("isRefreshList", true);
                                                getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                                AppNavigator.getInstance().goBack();
                                            }
                                        });
                                    } else if (getActivity() != null && !isDetached()) {
                                        AppNavigator.getInstance().hideProgress();
                                        if (CommunicationHandler.getStatusCode(msg) == HttpURLConnection.HTTP_FORBIDDEN) {
                                            AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
                                                        if (!AdminViewUtils.isAdminModuleEnabled() || !AppNavigator.getInstance().popBackTo(AdminHomeFragment.class.getName())) {
                                                            AppNavigator.getInstance().goHome();
                                                        }
                                                    } else {
                                                        initViews();
                                                    }
                                                }
                                            });
                                        } else if (msg.obj instanceof CommunicationException && "404".equals(((CommunicationException) msg.obj).errorCode)) {
                                            AppNavigator.getInstance().showAlert(R.string.error, R.string.edit_user_not_found_err, R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Bundle result = new Bundle();
                                                    result.putBoolean("isRefreshList", true);
                                                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                                    AppNavigator.getInstance().goBack();
                                                }
                                            });
                                        }else if(msg.obj instanceof CommunicationException && "AZU005".equals(((CommunicationException) msg.obj).errorCode)){
                                            // Error code AZU005 shows
                                            // admin_delete_user_error_as_admin with the user's
                                            // name. After OK, the two group count preferences are
                                            // removed before the list refresh and the back
                                            // navigation.
                                            AppNavigator.getInstance().showTextDialog(BaseApplication.getAppContext().getString(R.string.admin_delete_user_header),String.format(getString(R.string.admin_delete_user_error_as_admin),user.getFullName()),BaseApplication.getAppContext().getString(R.string.ok),new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    arg0.dismiss();
                                                    AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");
                                                    AppPreferences.getInstance().remove("APP_GROUP_TOTAL_COUNT");
                                                    Bundle result = new Bundle();
                                                    result.putBoolean("isRefreshList", true);
                                                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                                    AppNavigator.getInstance().goBack();
                                                }
                                            },false);
                                        } else {
                                            AppNavigator.getInstance().showAlert(R.string.admin_delete_user_header, R.string.admin_delete_user_error, R.string.ok, null);
                                        }
                                    }
                                }
                            }));
                        } else {
                            // When offline at confirmation time, nothing is queued and only a
                            // message is shown.
                            AppNavigator.getInstance().showMessage(R.string.admin_delete_user_header, R.string.no_network_operation_fail_msg);
                        }
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, null);
                deleteDialog = dialogBuilder.show();
            }
        } else if (v.getId() == R.id.user_edit_btn) {
            // Edit mode seeds the name inputs from the stored user rather than from earlier edits,
            // and swaps the name text for the inputs.
            viewModel.startEdit();
            nameText.setVisibility(View.GONE);
            firstNameInput.setText(user.getFirstName());
            lastNameInput.setText(user.getLastName());
            nameLayout.setVisibility(View.VISIBLE);

            updateButtonVisibility();
        } else if (v.getId() == R.id.user_edit_cancel_btn) {
            // Only prompt about pending changes if there's actual changes (value was different from original value)
            HashMap pendingChanges = collectChanges(false);
            // Validation is off here, so invalid values still count as pending changes worth
            // confirming.
            if (pendingChanges != null && !pendingChanges.isEmpty()) {
                AppNavigator.getInstance().showConfirm(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Discarding restores the stored picture, because the header may be
                        // showing a newly picked local file.
                        loadProfilePicUrl(user.getProfilepicUrl());
                        viewModel.cancelEdit();
                        nameText.setVisibility(View.VISIBLE);
                        nameLayout.setVisibility(View.GONE);
                        arg0.dismiss();
                        updateButtonVisibility();
                    }
                }, R.string.cancel, null);
            } else {
                viewModel.cancelEdit();
                nameText.setVisibility(View.VISIBLE);
                nameLayout.setVisibility(View.GONE);
                updateButtonVisibility();
            }
        } else if (v.getId() == R.id.user_edit_save_btn) {
            saveChanges();
        } else if (v.getId() == R.id.user_profile_pic_container || v.getId() == R.id.user_profile_pic_edit) {
            //additional handling for editables
            if (viewModel.isEditing()) {
                // Picture taps work only in edit mode. The container is disabled for 500 ms so a
                // quick double tap cannot start the picker twice.
                profilePicContainer.setEnabled(false);
                // Store the typed names in the view model before opening the picker
                collectChanges(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        profilePicContainer.setEnabled(true);
                    }
                }, 500);
                // The CaptureListener given to the requester in onCreate receives the picked image
                // through onImageReady.
                imagePicker.requestPermissions();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializing = true;
        if (getArguments() != null) {
            // The arguments must carry a UserInfo under USER, because later code dereferences user
            // directly.
            user = (UserInfo) getArguments().getSerializable("USER");
        }

        viewModel = new ViewModelProvider(this).get(UserEditViewModel.class);
        viewModel.setUser(user);
        // Assets count as enabled through the ASSETS_VIEW setting or through an assets
        // base-package subscription.
        viewModel.setAssetsEnabled(SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false) || AppVariant.EVVIVAN_ASSETS == AppVariant.fromValue(SettingsCache.getInstance().getString("subscribedBasePackage", null)));
        viewModel.setShowUserName(SettingsCache.getInstance().getBoolean("display.username", false));
        // Each new fragment instance starts in view mode, even if the view model kept an earlier
        // editing state.
        viewModel.cancelEdit();
        // Observed with the fragment's lifecycle, so it fires only once started, which is after
        // onCreateView has bound the views it touches.
        viewModel.observeEditing(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean editing) {
                if (!editing) {
                    profilePicEditButton.setVisibility(View.GONE);
                    nameText.setVisibility(View.VISIBLE);
                    nameLayout.setVisibility(View.GONE);
                } else {
                    profilePicEditButton.setVisibility(View.VISIBLE);
                }
            }
        });

        imagePicker = new PermissionRequester(this, new ImageCapture.CaptureListener() {
            @Override
            public void onImageReady(String pictureFileName) {
                // put returns the previous value, so the earlier pick can be found. For example,
                // picking a.jpg and then b.jpg deletes a.jpg, while a previous network URL is left
                // alone.
                String existingImagePath = (String) viewModel.getEditedFields().put("profilePicURLS3", pictureFileName);
                if (!Utils.isBlankString(existingImagePath)) {
                    File existingFile = new File(existingImagePath);
                    // Delete the previously captured local file
                    if (!URLUtil.isNetworkUrl(existingImagePath) && existingFile.exists()) {
                        boolean isDeleted = existingFile.delete();
                        FileLogger.debug("EditUserFragment", "onPictureCaptured existingFile path " + existingImagePath);
                        FileLogger.debug("EditUserFragment", "onPictureCaptured existingFile isDeleted " + isDeleted);
                    }
                }

                viewModel.getEditedFields().put("profilePicURLS3", pictureFileName);
                loadProfilePicFile(new File(pictureFileName));
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_users, container, false);

        if (initializing) {
            // Only on first creation is any progress still showing hidden.
            AppNavigator.getInstance().hideProgress();
        }
        setupViewPager(initializing);

        // A placeholder spinner with a 4 dp stroke and a 20 dp radius, started now so it animates
        // while Glide loads.
        swipeRefreshLayout = new CircularProgressDrawable(rootView.getContext());
        swipeRefreshLayout.setStrokeWidth(UiUtils.dpToPx(4));
        swipeRefreshLayout.setCenterRadius(UiUtils.dpToPx(20));
        swipeRefreshLayout.setBackgroundColor(Color.WHITE);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light),
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent),
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark)
        );
        swipeRefreshLayout.start();

        profilePicContainer = rootView.findViewById(R.id.user_profile_pic_container);
        profilePicView = rootView.findViewById(R.id.user_profile_pic);
        profilePicEditButton = rootView.findViewById(R.id.user_profile_pic_edit);

        // A local path here means a picture was picked before the view was re-created, so that
        // file is shown instead of the stored URL.
        String profilePicUrl = (String) viewModel.getEditedFields().get("profilePicURLS3");
        if (Utils.isBlankString(profilePicUrl) || URLUtil.isNetworkUrl(profilePicUrl)) {
            loadProfilePicUrl(user.getProfilepicUrl());
        } else {
            loadProfilePicFile(new File(profilePicUrl));
        }

        nameLayout = rootView.findViewById(R.id.user_edit_name_layout);
        firstNameInput = rootView.findViewById(R.id.user_first_name);
        // The inputs are filled from the edited map, so typed names survive view re-creation.
        firstNameInput.setText((String) viewModel.getEditedFields().get("firstName"));
        lastNameInput = rootView.findViewById(R.id.user_last_name);
        lastNameInput.setText((String) viewModel.getEditedFields().get("lastName"));
        nameText = rootView.findViewById(R.id.user_view_name);
        nameText.setText(user.getFullName());

        deleteButton = rootView.findViewById(R.id.user_delete_btn);
        editButton = rootView.findViewById(R.id.user_edit_btn);
        saveButton = rootView.findViewById(R.id.user_edit_save_btn);
        cancelButton = rootView.findViewById(R.id.user_edit_cancel_btn);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        profilePicContainer.setOnClickListener(this);
        profilePicEditButton.setOnClickListener(this);

        // The listener is kept in a field so onDestroyView can remove it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isResumed() || getActivity() == null) {
                    return;
                }
                try {
                    // view dimensions
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int viewHeight = rootView.getRootView().getHeight();
                    // viewSpace is how much of the root sits outside the visible frame. For
                    // example, a 2000 px root with a 1200 px visible frame gives 800, which hides
                    // the picture container.
                    int viewSpace = viewHeight - (r.bottom - r.top);
                    if (viewSpace > 300) {
                        // if more than 300 pixels, its probably a keyboard...
                        if (!keyboardVisible) {
                            keyboardVisible = true;
                            profilePicContainer.setVisibility(View.GONE);
                        }
                    } else {
                        keyboardVisible = false;
                        profilePicContainer.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    FileLogger.error("EditUserFragment", "Error in onGlobalLayout.", e);
                }
            }
        });

        // Later view re-creations, such as returning from the back stack, skip the first-time
        // steps above because onCreate does not run again.
        initializing = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (rootView != null && layoutListener != null) {
            // Removed before the view goes, since the listener reads views of this layout.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();
        // The error, groups and delete dialogs are all closed so none outlives the view that
        // opened it.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if(groupsDialog != null){
            groupsDialog.dismiss();
            groupsDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops onClass calls while paused; onResume registers again.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Buttons are recomputed on every resume, since the permission settings may have changed
        // meanwhile.
        updateButtonVisibility();
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // USER_EDIT_MODE asks the screen to open in edit mode. It is honoured only with edit
        // permission, a visible edit button, and edit mode not already active.
        if (getArguments() != null && getArguments().getBoolean("USER_EDIT_MODE", false) && SettingsCache.getInstance().getBoolean("USERS_EDIT", false) && editButton.getVisibility() == View.VISIBLE && !viewModel.isEditing()) {
            // Open directly in edit mode when requested
            editButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clicking the button after a 100 ms delay runs the normal edit-start path of
                    // onClick.
                    editButton.callOnClick();
                }
            }, 100);
        }
    }

    @Override
    public boolean isFullScreen() {
        // Returns true only while editing with at least one pending change and with both view and
        // edit permission. The diff runs without validation, so no error dialog appears.
        if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false) || !SettingsCache.getInstance().getBoolean("USERS_EDIT", false)) {
            return false;
        }

        if (!viewModel.isEditing()) {
            return false;
        }
        HashMap changes = collectChanges(false);
        return changes != null && !changes.isEmpty();
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.admin_users_title);
    }

    @Override
    public void onReturnedToForeground() {
        // OK ends edit mode and navigates back; Cancel keeps the screen as it is.
        AppNavigator.getInstance().showConfirm(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                viewModel.cancelEdit();
                dialog.dismiss();
                AppNavigator.getInstance().goBack();
            }
        }, R.string.cancel, null);
    }
}
