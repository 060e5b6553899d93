/*
 * Runs a two-step form for creating a user: a header with profile picture and first/last name sits
 * above a pager whose page 0 holds basic and phone details and page 1 holds work details. The
 * action button validates the header plus the current page. On page 0 it moves to page 1. On page
 * 1 it uploads a locally captured picture when needed, then enqueues a create task whose handler
 * shows a success dialog, a feature-disabled alert on 403, or an error. The user from the
 * arguments is shared with a view model, which also keeps the name-editing state across view
 * recreation. onReturnedToForeground steps from page 1 to page 0, and on page 0 either leaves at
 * once when nothing was entered or asks before discarding.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.create;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager2.widget.ViewPager2;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import viewmodel.UserFormViewModel;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.DriverCreateBasicCommTask;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.common.PermissionRequester;
import com.evvivan.smartfleet.ui.fragments.admin.users.UserListFragment;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ProfilePicUploader;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.bumptech.glide.Glide;

import app.timezone.GroupIdFunction;
import photo.ImageCapture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CreateUserFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    /**
     * Bundle key under which the caller passes the serialized UserInfo; read in onCreate.
     */
    static final String ARG_USER = "com.evvivan.smartfleet.CreateUserFragment.EXTRA_USER";

    private static final String TAG = "CreateUserFragment";
    /**
     * True from onCreate until the end of the first onCreateView, so progress is hidden and the
     * pager forced to page 0 only on the first view creation, not when the view is rebuilt later.
     */
    private boolean initialSetup = false;
    private View rootView;

    /**
     * Kept so onDestroyView can remove the keyboard-detection listener registered on the root
     * view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewPager2 viewPager;

    /**
     * User being built; taken from the arguments and also handed to the view model, whose
     * getUser() the form methods read and write.
     */
    private UserInfo user;

    private ImageView profilePic;
    private View profilePicContainer;
    private View nameViewContainer;
    private View nameLayout;
    private EditText firstNameEdit;
    private EditText lastNameEdit;

    private ImageView firstIndicatorImage;
    private View firstIndicatorConnector;
    private TextView firstIndicatorText;
    private ImageView secondIndicatorImage;
    private View secondIndicatorConnector;
    private TextView secondIndicatorText;
    private TextView submitButton;

    /**
     * Requests permissions and then captures an image; the capture callback set in onCreate stores
     * the resulting file path on the user.
     */
    private PermissionRequester pictureCapture;
    /**
     * Placeholder drawable shown while Glide loads the profile picture; created and started in
     * onCreateView.
     */
    private CircularProgressDrawable spinner;

    /**
     * Last keyboard state seen by the layout listener, so its view changes run only when the state
     * flips.
     */
    private boolean keyboardVisible = false;
    /**
     * Most recent dialog opened by this screen, dismissed in onDestroyView.
     */
    private AppDialog dialog;
    private UserFormViewModel viewModel;
    private final Handler handler = new Handler();
    /**
     * Cleared before every exit path; isFullScreen reports this value.
     */
    private boolean navigationAllowed = true;

    /**
     * Reads the basic page as child fragment index 0 and, below, the work page as index 1,
     * matching the adapter's page positions.
     */
    private CreateUserBasicFragment getBasicFragment() {
        return (CreateUserBasicFragment) getChildFragmentManager().getFragments().get(0);
    }

    private CreateUserWorkFragment getWorkFragment() {
        return (CreateUserWorkFragment) getChildFragmentManager().getFragments().get(1);
    }

    /**
     * Shows a local image file cropped to a circle, or the default user icon with CENTER_INSIDE
     * scaling when the file is null, missing or unreadable.
     */
    private void loadProfilePicture(File file) {
        if (file != null && file.exists() && file.canRead()) {
            Glide.with(BaseApplication.getAppContext())
                    .load(file)
                    .placeholder(spinner)
                    .circleCrop()
                    .listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.admin_user_ic))
                    .into(profilePic);
        } else {
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePic.setImageResource(R.drawable.admin_user_ic);

        }
    }

    /**
     * Same display rules as loadProfilePicture, but for a URL: a blank URL shows the default icon,
     * anything else is loaded by Glide with the spinner as placeholder.
     */
    private void loadProfilePictureUrl(String url) {
        if (AppUtils.isBlankString(url)) {
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePic.setImageResource(R.drawable.admin_user_ic);
        } else {
            Glide.with(BaseApplication.getAppContext())
                    .load(url)
                    .placeholder(spinner)
                    .circleCrop()
                    .listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.admin_user_ic))
                    .into(profilePic);
        }
    }

    /**
     * Stops with a message when offline. A picture URL that is non-blank and not under the photo
     * store prefix, such as a freshly captured local file path, is uploaded first and the returned
     * URL replaces it before submitUser. A blank or already stored URL goes straight to
     * submitUser.
     */
    private void saveUser() {
        if (!NetworkUtils.isConnected()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.defaultListener);
            return;
        }

        // Progress is shown before the branch so it covers both the upload and the create request;
        // later steps must hide it.
        AppNavigator.getInstance().showProgress(R.string.user_edit_save_progress);

        if (!AppUtils.isBlankString(user.getProfilepicUrl()) && !user.getProfilepicUrl().startsWith("https://userphotostore.s3.")) {
            String picUrl = user.getProfilepicUrl();
            new ProfilePicUploader().uploadProfilePic("AZ", picUrl, new ProfilePicUploader.UploadCallback2() {
                @Override
                public void onFailure(Exception ex) {
                    AppNavigator.getInstance().hideProgress();
                    // On upload failure the user chooses: Yes shows progress again and submits
                    // with the picture URL unchanged, No only closes the dialog and leaves the
                    // form open.
                    AppNavigator.getInstance().showConfirmDialog(R.string.error,
                            R.string.user_edit_pic_upload_error_msg_proceed,
                            R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppNavigator.getInstance().showProgress(R.string.user_edit_save_progress);
                                    submitUser();
                                }
                            }, R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }

                @Override
                public void onSuccess(String profilePicUrl) {
                    if (!AppUtils.isBlankString(user.getProfilepicUrl()) && user.getProfilepicUrl().startsWith("https://userphotostore.s3.")) {
                        // Keeps the path after the host marker string, skipping its 15 characters,
                        // as the key passed for deletion; no callback is given.
                        String oldUrlPart = user.getProfilepicUrl().substring(user.getProfilepicUrl().indexOf(".amazonaws.com/") + 15);
                        new ProfilePicUploader().deleteOldProfilePic(oldUrlPart, null);
                    }

                    // The uploaded URL replaces the local path before the create request is sent.
                    user.setProfilepicUrl(profilePicUrl);
                    submitUser();
                }
            });
        } else {
            submitUser();
        }
    }

    /**
     * Copies the name fields into the user first so the checks see current input. Name errors are
     * inserted at index 0, so when both are blank the list reads last-name error, then first-name
     * error; page checks are appended after them. An empty list advances from page 0 to page 1, or
     * saves on page 1; otherwise an error dialog is built and kept in dialog.
     */
    private void validateAndProceed() {
        updateUserFromInputs();
        List<String> errors = new ArrayList<>();

        if (AppUtils.isBlankString(viewModel.getUser().getFirstName())) {
            errors.add(0, BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_first_name));
        }

        if (AppUtils.isBlankString(viewModel.getUser().getLastName())) {
            errors.add(0, BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_last_name));
        }

        if (viewPager.getCurrentItem() == 0) {
            // On page 0 only the phone check of the basic page runs besides the name checks.
            errors.addAll(getBasicFragment().validatePhoneInput());

            if (errors.isEmpty()) {
                viewPager.setCurrentItem(1);
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errors);
            }
        } else {
            errors.addAll(getWorkFragment().getValidationErrors());

            if (errors.isEmpty()) {
                // For any type other than WORKER, groupIds is rebuilt by mapping each group
                // id/name pair through GroupIdFunction; worker users keep their groupIds as set.
                if (viewModel.getUser().getUserTypeId() != UserType.WORKER.getId()) {
                    viewModel.getUser().setGroupIds(
                            (List) viewModel.getUser().getGroupIdsAndNames().stream().map(new GroupIdFunction()).collect(Collectors.toList())
                    );
                }

                saveUser();
            } else {
                dialog = AdminViewUtils.buildErrorDialog(rootView.getContext(), errors);
            }
        }
    }

    /**
     * Trims both names and rebuilds fullName as first + space + last; e.g. " Ann " and "Lee" give
     * "Ann Lee", and two blanks give a single space.
     */
    private void updateUserFromInputs() {
        viewModel.getUser().setFirstName(firstNameEdit.getText().toString().trim());
        viewModel.getUser().setLastName(lastNameEdit.getText().toString().trim());
        viewModel.getUser().setFullName(viewModel.getUser().getFirstName() + " " + viewModel.getUser().getLastName());
    }

    /**
     * Goes back to a fallback screen in the stack, else leaves the screen. Without view access,
     * the fallback is admin home (and only if admin features exist). With view access but without
     * create access, the user list also counts as a fallback.
     */
    private void showFeatureDisabledError() {
        // Cleared before the alert appears, so isFullScreen reports false from here on.
        navigationAllowed = false;
        AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // When both settings are on, neither branch applies and the OK tap only closes the
                // alert.
                if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false)) {
                    if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().hasScreenInStack(AdminHomeFragment.class.getName())) {
                        AppNavigator.getInstance().navigateBack();
                    }
                } else if (!SettingsCache.getInstance().getBoolean("USERS_CREATE", false)) {
                    if (!AppNavigator.getInstance().hasScreenInStack(UserListFragment.class.getName())
                            && (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().hasScreenInStack(AdminHomeFragment.class.getName()))) {
                        AppNavigator.getInstance().navigateBack();
                    }
                }
            }
        });
    }

    /**
     * Enqueues the create request for the view model's user. Each reply branch first checks that
     * the fragment still has an activity and is not detached before touching the UI, and hides the
     * progress shown by saveUser on every attached path.
     */
    private void submitUser() {
        CommunicationService.getInstance().enqueue(new DriverCreateBasicCommTask(viewModel.getUser(),
                new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // what == 1 is success; any other value is handled as a failure.
                        if (msg.what == 1) {
                            if (getActivity() != null && !isDetached()) {
                                AppNavigator.getInstance().hideProgress();

                                AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
                                // Reuses a prompt layout with a tick image and the success title
                                // as a non-cancelable dialog, so OK is the only way out.
                                View content = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);

                                AppCompatImageView imageView = content.findViewById(R.id.ars_err_dialog_img);
                                imageView.setImageResource(R.drawable.ic_tick_large);

                                TextView titleContent = content.findViewById(R.id.ars_err_dialog_title);
                                titleContent.setText(R.string.create_user_update_success_msg);

                                dialogBuilder.setView(content);
                                dialogBuilder.setCancelable(false);

                                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Posts refreshListRequestKey with isRefreshList=true to
                                        // the parent fragment manager so a listening list screen
                                        // can reload, then goes back only when no user list screen
                                        // is in the stack.
                                        Bundle result = new Bundle();
                                        result.putBoolean("isRefreshList", true);
                                        getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);

                                        if (!AppNavigator.getInstance().hasScreenInStack(UserListFragment.class.getName())) {
                                            AppNavigator.getInstance().navigateBack();
                                        }
                                    }
                                });

                                dialog = dialogBuilder.create();
                            }
                        } else {
                            if (getActivity() == null || isDetached()) {
                                return;
                            }

                            // 403 is treated as the create feature being switched off; the alert
                            // then picks where to go.
                            if (CommunicationHandler.getErrorCode(msg) == 403) {
                                AppNavigator.getInstance().hideProgress();
                                showFeatureDisabledError();
                            } else {
                                AppNavigator.getInstance().hideProgress();
                                final String errorMsg = CommunicationHandler.getErrorMessage(msg);
                                String dispMsg;
                                // Shows the server text only when it is short: a blank message, or
                                // one with more than three dot-separated parts, is replaced by the
                                // generic error. E.g. "Email already in use." splits into 1 part
                                // and is shown; "a.b.c.d" splits into 4 and is not.
                                if (AppUtils.isBlankString(errorMsg) || errorMsg.split("\\.").length > 3) {
                                    dispMsg = BaseApplication.getAppContext().getString(R.string.create_user_update_error_msg);
                                } else {
                                    dispMsg = errorMsg;
                                }
                                AppNavigator.getInstance().showErrorDialog(BaseApplication.getInstance().getString(R.string.error), dispMsg);
                            }
                        }
                    }
                }));
    }

    @Override
    public void initViews() {
        BaseFragment fragment = getBasicFragment();
        if (fragment != null) {
            fragment.initViews();
        }
        fragment = getWorkFragment();
        if (fragment != null) {
            fragment.initViews();
        }
    }

    @Override
    public String getAnalyticsName() {
        return TAG;
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    /**
     * Callback from CommunicationService, registered only between onResume and onPause. The pages
     * are refreshed only while both USERS_VIEW and USERS_CREATE are on; otherwise the
     * feature-disabled alert runs. The argument is not used.
     */
    @Override
    public void onClass(Class errData) {
        if (SettingsCache.getInstance().getBoolean("USERS_VIEW", false) && SettingsCache.getInstance().getBoolean("USERS_CREATE", false)) {
            initViews();
        } else {
            showFeatureDisabledError();
        }
    }

    /**
     * Looks up the pager, disables swiping so pages change only through code, and attaches the
     * two-page adapter. reset is true only on the first view creation and then forces page 0;
     * otherwise no page is forced.
     */
    void setupViewPager(boolean reset) {
        viewPager = rootView.findViewById(R.id.create_user_viewpager);
        // A limit of 2 covers both pages, so neither page is torn down while the other is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The keyboard is closed on every scroll step and on selection, so it never stays
                // open over the other page.
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                AppNavigator.getInstance().dismissKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                AppNavigator.getInstance().dismissKeyboard();
                // Page 0 labels the button Next and clears focus left on the work page; page 1
                // labels it for submission and clears focus on the basic page.
                if (position == 0) {
                    submitButton.setText(R.string.next);
                    getWorkFragment().clearFocusedField();
                } else {
                    submitButton.setText(R.string.user_create_submit_btn);
                    getBasicFragment().clearFocusedField();
                }
                // Step indicators: on page 0 the first step shows a ring with the active text
                // color and the second a disabled ring; on page 1 the first step gets a check mark
                // on a solid ring and both connectors and texts take the active styling.
                if (position == 0) {
                    firstIndicatorImage.setImageDrawable(null);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    firstIndicatorConnector.setBackgroundResource(R.color.text_color_disabled);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));
                    secondIndicatorImage.setImageDrawable(null);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_disabled);
                    secondIndicatorConnector.setBackgroundResource(R.color.text_color_disabled);
                    secondIndicatorText.setTextColor(Color.parseColor("#D8D8D8"));
                } else if (position == 1) {
                    firstIndicatorImage.setImageResource(R.drawable.ic_check);
                    firstIndicatorImage.setBackgroundResource(R.drawable.shape_ring_solid_vehicle);
                    firstIndicatorConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    firstIndicatorText.setTextColor(Color.parseColor("#468800"));
                    secondIndicatorImage.setImageDrawable(null);
                    secondIndicatorImage.setBackgroundResource(R.drawable.shape_ring_vehicle);
                    secondIndicatorConnector.setBackgroundResource(R.color.vehicle_indicator_color);
                    secondIndicatorText.setTextColor(Color.parseColor("#468800"));
                }
            }
        });
        CreateUserPagerAdapter pagerAdapter = new CreateUserPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        if (reset) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onClick(View v) {
        AppNavigator.getInstance().dismissKeyboard();
        if (v.getId() == R.id.create_user_action_btn) {
            validateAndProceed();
        } else if (v.getId() == R.id.create_user_name_edit) {
            // The flag lives in the view model, so onCreateView shows the editable name fields
            // again after the view is rebuilt.
            viewModel.setNameEditing(true);
            nameViewContainer.setVisibility(View.GONE);
            nameLayout.setVisibility(View.VISIBLE);
            firstNameEdit.requestFocus();
            // Puts the cursor after the existing first name before asking for the keyboard.
            firstNameEdit.setSelection(firstNameEdit.getText().length());

            InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(firstNameEdit, InputMethodManager.SHOW_IMPLICIT);
        } else if (v.getId() == R.id.user_profile_pic_container) {
            // Disabled for 500 ms to swallow repeated taps; names are copied into the user first
            // so typed text is kept while the capture runs.
            profilePicContainer.setEnabled(false);
            updateUserFromInputs();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    profilePicContainer.setEnabled(true);
                }
            }, 500);
            pictureCapture.requestPermissions();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialSetup = true;

        if (getArguments() != null) {
            user = (UserInfo) getArguments().getSerializable(ARG_USER);
        }

        // Scoped to this fragment, so the view model and its user outlive view recreation but not
        // the fragment itself.
        viewModel = new ViewModelProvider(this).get(UserFormViewModel.class);
        viewModel.setUser(user);
        // Assets count as enabled if the ASSETS_VIEW setting is on or the subscribed base package
        // maps to EVVIVAN_ASSETS.
        boolean assetFeatureEnabled = SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false) ||
                AppVariant.EVVIVAN_ASSETS == AppVariant.fromValue(SettingsCache.getInstance().getString("subscribedBasePackage", null));
        viewModel.setAssetsEnabled(assetFeatureEnabled);
        boolean displayUsername = SettingsCache.getInstance().getBoolean("display.username", false);
        viewModel.setUsernameVisible(displayUsername);

        pictureCapture = new PermissionRequester(this, new ImageCapture.CaptureListener() {
            @Override
            public void onImageReady(String filePath) {
                // A previous capture stored as a local file is deleted before the new path is
                // taken; a network URL is left alone and a blank value skips the check. The new
                // file path then replaces the URL on the user and is shown at once.
                String existingFilePath = user.getProfilepicUrl();

                if (!AppUtils.isBlankString(existingFilePath)) {
                    File existingFile = new File(existingFilePath);
                    if (!URLUtil.isNetworkUrl(existingFilePath)) {
                        if (existingFile.exists()) {
                            boolean isDeleted = existingFile.delete();
                            FileLogger.debug(TAG, "onPictureCaptured existingFile path " + existingFilePath);
                            FileLogger.debug(TAG, "onPictureCaptured existingFile isDeleted " + isDeleted);
                        }
                    }
                }

                user.setProfilepicUrl(filePath);
                loadProfilePicture(new File(filePath));
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_user, container, false);

        if (initialSetup) {
            AppNavigator.getInstance().hideProgress();
        }

        setupViewPager(initialSetup);

        spinner = new CircularProgressDrawable(getActivity());
        spinner.setStrokeWidth(UiUtils.dpToPx(4));
        spinner.setCenterRadius(UiUtils.dpToPx(20));
        spinner.setBackgroundColor(Color.WHITE);
        spinner.setColorSchemeColors(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light), ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent), ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
        spinner.start();

        profilePicContainer = rootView.findViewById(R.id.user_profile_pic_container);
        profilePic = rootView.findViewById(R.id.user_profile_pic);

        // A non-blank path that is not a network URL is a local capture and loads as a file; blank
        // values and network URLs go through loadProfilePictureUrl.
        if (!AppUtils.isBlankString(user.getProfilepicUrl()) && !URLUtil.isNetworkUrl(user.getProfilepicUrl())) {
            loadProfilePicture(new File(user.getProfilepicUrl()));
        } else {
            loadProfilePictureUrl(user.getProfilepicUrl());
        }

        nameViewContainer = rootView.findViewById(R.id.create_user_name_view_container);
        nameLayout = rootView.findViewById(R.id.create_user_name_layout);

        TextView nameView = rootView.findViewById(R.id.create_user_name_view);
        nameView.setText(user.getFullName());

        // Exactly one of the editable fields and the read-only name is shown, following the
        // view-model flag.
        if (viewModel.isNameEditing()) {
            nameLayout.setVisibility(View.VISIBLE);
            nameViewContainer.setVisibility(View.GONE);
        } else {
            nameLayout.setVisibility(View.GONE);
            nameViewContainer.setVisibility(View.VISIBLE);
        }

        ImageView editImage = rootView.findViewById(R.id.create_user_name_edit);
        editImage.setOnClickListener(this);

        firstNameEdit = rootView.findViewById(R.id.create_user_first_name);
        firstNameEdit.setText(user.getFirstName());

        lastNameEdit = rootView.findViewById(R.id.create_user_last_name);
        lastNameEdit.setText(user.getLastName());

        firstIndicatorImage = rootView.findViewById(R.id.first_indicator_image);
        firstIndicatorConnector = rootView.findViewById(R.id.first_indicator_right_connector);
        firstIndicatorText = rootView.findViewById(R.id.first_indicator_textview);
        secondIndicatorImage = rootView.findViewById(R.id.second_indicator_image);
        secondIndicatorConnector = rootView.findViewById(R.id.second_indicator_left_connector);
        secondIndicatorText = rootView.findViewById(R.id.second_indicator_textview);

        submitButton = rootView.findViewById(R.id.create_user_action_btn);
        submitButton.setOnClickListener(this);

        profilePicContainer.setOnClickListener(this);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Layout passes while the fragment is not resumed or has no activity are
                        // ignored.
                        if (isResumed() && getActivity() != null) {
                            try {
                                Rect r = new Rect();
                                rootView.getWindowVisibleDisplayFrame(r);
                                int screenHeight = rootView.getRootView().getHeight();
                                // Keyboard height is the root height minus the visible frame
                                // height; e.g. a 2000 px root with a 1200 px visible frame gives
                                // 800, above the 300 px threshold, so the keyboard counts as open.
                                int keyboardHeight = screenHeight - (r.bottom - r.top);

                                if (keyboardHeight > 300) {
                                    if (!keyboardVisible) {
                                        // keyboard is opened
                                        keyboardVisible = true;
                                        nameView.setSingleLine();
                                        // Hides the picture and keeps the name on one line while
                                        // the keyboard is up, freeing space for the fields.
                                        profilePicContainer.setVisibility(View.GONE);

                                        // When the keyboard opened for a field other than the
                                        // names, the read-only name is refreshed from the name
                                        // inputs.
                                        if (!firstNameEdit.hasFocus() && !lastNameEdit.hasFocus()) {
                                            updateUserFromInputs();
                                            nameView.setText(viewModel.getUser().getFullName());
                                        }
                                    }
                                } else if (keyboardVisible) {
                                    // Only on the change from open to closed: setSingleLine lays
                                    // the view out again, which would call this listener anew.
                                    keyboardVisible = false;
                                    nameView.setSingleLine(false);
                                    profilePicContainer.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ex) {
                                FileLogger.error(TAG, "Error in onGlobalLayout.", ex);
                            }
                        }
                    }
                });

        // When either name field gains focus, focus held inside either page is cleared so only the
        // header field stays focused.
        firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getBasicFragment().clearFocusedField();
                    getWorkFragment().clearFocusedField();
                }
            }
        });

        lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getBasicFragment().clearFocusedField();
                    getWorkFragment().clearFocusedField();
                }
            }
        });

        initialSetup = false;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the layout listener, which refers to this view's widgets, before the view goes
        // away, then dismisses any dialog this screen still holds.
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so onClass callbacks arrive only while the fragment is resumed.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public boolean isFullScreen() {
        return navigationAllowed;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.create_user_title);
    }

    @Override
    public void onReturnedToForeground() {
        // On page 1 this only steps back to page 0. On page 0 the user is refreshed from the
        // inputs and the phone check runs, with its returned list unused, before the emptiness
        // test.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            updateUserFromInputs();
            getBasicFragment().validatePhoneInput();
            // Empty only when every listed field is blank; a phone of exactly "+1-" also counts as
            // blank.
            boolean isUserDataEmpty = AppUtils.isBlankString(firstNameEdit.getText().toString())
                    && AppUtils.isBlankString(lastNameEdit.getText().toString())
                    && AppUtils.isBlankString(user.getProfilepicUrl())
                    && (AppUtils.isBlankString(user.getPrimaryContactNumber()) || "+1-".equals(user.getPrimaryContactNumber()))
                    && AppUtils.isBlankString(user.getEmployeeId())
                    && AppUtils.isBlankString(user.getRoleId())
                    && AppUtils.isBlankString(user.getTimeZone())
                    && AppUtils.isBlankString(user.getUserName())
                    && AppUtils.isBlankString(user.getEmail())
                    && AppUtils.isBlankString(user.getPassword());

            if (isUserDataEmpty) {
                // Nothing was entered, so the screen leaves without a prompt: back to the user
                // list when it is in the stack, else one screen back.
                navigationAllowed = false;

                if (!AppNavigator.getInstance().hasScreenInStack(UserListFragment.class.getName())) {
                    AppNavigator.getInstance().navigateBack();
                }
            } else {
                // With data entered, OK discards and leaves; Cancel has no listener and leaves the
                // form as it is.
                AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes,
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the already uploaded picture from storage.
                                if (!AppUtils.isBlankString(user.getProfilepicUrl()) && user.getProfilepicUrl().startsWith("https://userphotostore.s3.")) {
                                    // Same key extraction as in the upload path: the part after
                                    // the 15-character host marker.
                                    String oldUrlPart = user.getProfilepicUrl().substring(user.getProfilepicUrl().indexOf(".amazonaws.com/") + 15);
                                    new ProfilePicUploader().deleteOldProfilePic(oldUrlPart, null);
                                }

                                navigationAllowed = false;
                                dialog.dismiss();

                                if (!AppNavigator.getInstance().hasScreenInStack(UserListFragment.class.getName())) {
                                    AppNavigator.getInstance().navigateBack();
                                }
                            }
                        }, R.string.cancel, null);
            }
        }
    }
}
