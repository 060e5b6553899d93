/*
 * Collects a new driver's first name, last name and optional profile photo, checks that both names
 * are non-blank, and then pushes CreateDriverFragment with the filled-in UserInfo and an
 * additional-columns flag. One UserInfo is built in onCreate and shared by the photo callback, the
 * action button and the leave check in onReturnedToForeground. Each resume focuses the first name,
 * shows the keyboard, re-checks the DRIVERS_VIEW and DRIVERS_CREATE settings through onClass and
 * registers with CommunicationService, and onPause unregisters it. A global layout listener, added
 * in onCreateView and removed in onDestroyView, scrolls the focused name field into view when the
 * keyboard opens. exitAllowed feeds isFullScreen and is cleared when permissions are lost or the
 * screen is abandoned.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.create;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.common.PermissionRequester;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.evvivan.smartfleet.utility.UserType;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import photo.ImageCapture;

/**
 * The create driver entry screen.
 */

public class CreateDriverEntryFragment extends FleetBaseFragment implements ClassCallback {

    /**
     * Tag passed to every FileLogger debug and error call in this class.
     */
    private static final String LOG_TAG = "CreateDriverEntryFragment";

    /**
     * Validation error dialog, kept so onDestroyView can dismiss it if it is still showing.
     */
    private AppDialog dialog;

    /**
     * Created with the fragment, so it posts to that thread's looper; only used for the delayed
     * scroll after the keyboard opens.
     */
    private final Handler handler = new Handler();

    /**
     * Returned by isFullScreen; starts true and is set false when a permission is missing or the
     * user leaves through onReturnedToForeground.
     */
    private boolean exitAllowed = true;

    // Whether the soft keyboard is currently considered visible.
    private boolean keyboardVisible;

    /**
     * Kept so onDestroyView can remove exactly this listener instance from the view tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private EditText firstNameField;
    private EditText lastNameField;
    private ImageView profilePic;
    /**
     * Created in onCreate rather than onCreateView, so it outlives a recreated view and
     * onCreateView refills the fields from it.
     */
    private UserInfo driver;
    /**
     * Read once in onCreate from show.additional.driver.columns (default false) and forwarded
     * unchanged to the next screen.
     */
    private boolean showAdditionalColumns;
    private PermissionRequester photoPicker;
    private ScrollView scrollView;
    /**
     * Spinner used as the Glide placeholder while a picture loads; configured and started in
     * onCreateView.
     */
    private CircularProgressDrawable progressDrawable;

    /**
     * Loads a local file into profilePic with a circle crop; a null, missing or unreadable file
     * shows the default driver icon instead, and the AdminViewUtils listener is given that same
     * icon.
     */
    private void showProfilePicture(File file) {
        // Do minimal validation to figure out if it's worth trying.
        if (file != null && file.exists() && file.canRead()) {
            Glide.with(BaseApplication.getAppContext()).load(file)
                                                  .placeholder(progressDrawable).circleCrop()
                                                  .listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.driver_ic))
                                                  .into(profilePic);
        } else {
            // CENTER_INSIDE only scales down, so the default icon never grows beyond its own size.
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePic.setImageResource(R.drawable.driver_ic);
        }
    }

    /**
     * Path-based twin of showProfilePicture; a blank path, such as the value on a new driver,
     * shows the default icon.
     */
    private void showProfilePictureUrl(String path) {
        if (AppUtils.isBlankString(path)) {
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePic.setImageResource(R.drawable.driver_ic);
        } else {
            Glide.with(BaseApplication.getAppContext()).load(path)
                                                  .placeholder(progressDrawable).circleCrop()
                                                  .listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.driver_ic))
                                                  .into(profilePic);
        }
    }

    public void onRefreshRequested() {
    }

    @Override
    public String getFragmentName() {
        return "CreateDriverEntryFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * The argument is ignored; this runs from onResume with null and later as a
     * CommunicationService callback. If either setting is false, exit is blocked and an alert is
     * shown whose OK button leaves the screen.
     */
    @Override
    public void onClass(Class mClass) {
        if (!AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)
                || !AppSettings.getInstance().getBoolean("DRIVERS_CREATE", false)) {
            // Viewing or creating drivers is no longer permitted.
            exitAllowed = false;

            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
                        // popBackStackTo runs only when admin features exist; going home covers
                        // both no admin features and admin home not being on the back stack.
                        if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName())) {
                            AppNavigator.getInstance().goToHome();
                        }
                    } else if (!AppSettings.getInstance().getBoolean("DRIVERS_CREATE", false)
                            && !AppNavigator.getInstance().popBackStackTo(DriverListFragment.class.getName())) {
                        // Reached only when create permission is gone but view permission remains
                        // and the driver list could not be popped to; it falls back the same way
                        // as above.
                        if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName())) {
                            AppNavigator.getInstance().goToHome();
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks the new record as a driver before any view exists, and wires the photo picker so
     * captured images land on this same record.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        driver = new UserInfo();
        driver.setUserTypeId(UserType.DRIVER.getId());
        showAdditionalColumns = AppSettings.getInstance().getBoolean("show.additional.driver.columns", false);
        photoPicker = new PermissionRequester(this, new ImageCapture.CaptureListener() {
            @Override
            public void onImageReady(String filePath) {
                // Replacing a photo deletes the previous local capture, so each new photo replaces
                // the old file; network URLs and files that no longer exist are left in place.
                String existingPath = driver.getProfilepicUrl();
                if (!AppUtils.isBlankString(existingPath)) {
                    File existingFile = new File(existingPath);
                    if (!URLUtil.isNetworkUrl(existingPath) && existingFile.exists()) {
                        // The delete result is only logged; the new path is stored even if
                        // deleting the old file fails.
                        boolean result = existingFile.delete();
                        FileLogger.debug(LOG_TAG, "onPictureCaptured existingFile path " + existingPath);
                        FileLogger.debug(LOG_TAG, "onPictureCaptured existingFile isDeleted " + result);
                    }
                }
                driver.setProfilepicUrl(filePath);
                showProfilePicture(new File(filePath));
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_create_driver_entry, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.create_driver_entry_scroll_view);

        // Spinner with a 4 dp stroke, 20 dp radius and white background, cycling through three
        // accent colours.
        progressDrawable = new CircularProgressDrawable(getActivity());
        progressDrawable.setStrokeWidth(PopupHelper.dpToPx(4));
        progressDrawable.setCenterRadius(PopupHelper.dpToPx(20));
        progressDrawable.setBackgroundColor(Color.WHITE);
        progressDrawable.setColorSchemeColors(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light),
                          ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent),
                            ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
        // Started here so the spinner is already animating whenever Glide shows it as a
        // placeholder.
        progressDrawable.start();

        View pictureContainer = view.findViewById(R.id.driver_profile_pic_container);
        profilePic = (ImageView) view.findViewById(R.id.driver_profile_pic);
        // Picture and names come from driver, so a recreated view shows what was entered before.
        showProfilePictureUrl(driver.getProfilepicUrl());

        firstNameField = (EditText) view.findViewById(R.id.create_driver_first_name);
        firstNameField.setText(driver.getFirstName());

        lastNameField = (EditText) view.findViewById(R.id.create_driver_last_name);
        lastNameField.setText(driver.getLastName());

        pictureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through the capture listener set up in onCreate, which
                // stores the path and shows the picture.
                photoPicker.requestPermissions();
            }
        });

        // Trimmed names are written to driver before checking, so whitespace-only input counts as
        // blank. The full name is first, a space, then last: "Ann" and "Lee" give "Ann Lee".
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                driver.setFirstName(firstNameField.getText().toString().trim());
                driver.setLastName(lastNameField.getText().toString().trim());
                driver.setFullName(driver.getFirstName() + " " + driver.getLastName());

                ArrayList<String> errors = new ArrayList<>();
                if (AppUtils.isBlankString(driver.getFirstName())) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_first_name));
                }
                if (AppUtils.isBlankString(driver.getLastName())) {
                    errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_last_name));
                }

                // Both blank names are reported together in one dialog, and no navigation happens
                // until the errors are cleared.
                if (!errors.isEmpty()) {
                    dialog = AdminViewUtils.buildErrorDialog(anchor.getContext(), errors);
                    return;
                }

                Bundle arguments = new Bundle();
                // The same driver object goes forward, with trimmed names, full name and any photo
                // path already set.
                arguments.putSerializable("com.evvivan.smartfleet.CreateDriverFragment.EXTRA_USER", driver);
                arguments.putBoolean("com.evvivan.smartfleet.CreateDriverFragment.ADDITIONAL_INFO_FLAG", showAdditionalColumns);

                CreateDriverFragment createFragment = new CreateDriverFragment();
                createFragment.setArguments(arguments);
                AppNavigator.getInstance().pushFragment(createFragment);
            }
        };

        view.findViewById(R.id.create_driver_action_btn).setOnClickListener(menuListener);

        // Scroll the focused name field into view once the soft keyboard opens.
        view.getViewTreeObserver()
            .addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Fragment may not be visible, skip any operations then
                    if (!isResumed() || getActivity() == null) {
                        return;
                    }

                    try {
                        // The keyboard height is the root view height minus the visible frame
                        // height: a 1920 px root with a visible frame from 0 to 1100 gives 820,
                        // which counts as open.
                        Rect r = new Rect();
                        view.getWindowVisibleDisplayFrame(r);
                        int screenHeight = view.getRootView()
                                               .getHeight();
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        if (keypadHeight > 300) {
                            // The flag makes the scroll fire once each time the keyboard opens,
                            // not on every layout pass; it resets once the difference is 300 or
                            // less.
                            if (!keyboardVisible) {
                                keyboardVisible = true;

                                // The scroll is posted 100 ms later instead of running inside the
                                // layout callback. The first name is nudged 20 px, and the last
                                // name scrolls to the bottom.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (firstNameField.hasFocus()) {
                                            scrollView.scrollBy(0, 20);
                                        } else if (lastNameField.hasFocus()) {
                                            scrollView.fullScroll(View.FOCUS_DOWN);
                                        }
                                    }
                                }, 100);
                            }
                        } else {
                            keyboardVisible = false;
                        }
                    } catch (Exception e) {
                        // Any exception while measuring or scrolling is logged and swallowed, so
                        // the layout callback never throws.
                        FileLogger.error(LOG_TAG, "Error in onGlobalLayout.", e);
                    }
                }
            });

        // The next action on the soft keyboard should take the user to the last
        // name.
        firstNameField
            .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v,
                                              int actionId, KeyEvent event) {
                    // Next moves focus to the last name and scrolls to the bottom so that field is
                    // visible.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        lastNameField.requestFocus();
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }

                    // Returning true for every action consumes the editor's default handling,
                    // including actions other than next.
                    return true;
                }
            });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before super.onDestroyView, while getView still returns the view
        // it was added to.
        if (getView() != null && layoutListener != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        super.onDestroyView();

        // Dismissing here keeps a validation dialog from outliving the view that opened it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        // Stops permission callbacks while the screen is not in front; it is paired with
        // addListener in onResume.
        super.onPause();
        CommunicationService.getInstance()
                            .removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus goes to the first name each time, and SHOW_IMPLICIT asks for the keyboard without
        // forcing it.
        firstNameField.requestFocus();
        ((InputMethodManager) BaseApplication.getInstance()
                                             .getApplicationContext()
                                             .getSystemService(
                                                     Context.INPUT_METHOD_SERVICE)).showSoftInput(firstNameField,
                                                                                                  InputMethodManager.SHOW_IMPLICIT);
        // Checks permissions right away before registering for later updates, so a change made
        // while paused is still caught.
        onClass(null);
        CommunicationService.getInstance()
                            .addListener(this);
    }

    @Override
    public boolean isFullScreen() {
        return exitAllowed;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext()
                              .getString(R.string.drivers);
    }

    @Override
    public void onReturnedToForeground() {
        // Leaves at once only when both name fields, as typed, are blank and no photo was taken;
        // otherwise it asks to discard, and cancel keeps the screen open.
        if (AppUtils.isBlankString(firstNameField.getText()
                                                 .toString()) && AppUtils.isBlankString(lastNameField.getText()
                                                                                                     .toString()) && AppUtils.isBlankString(
                driver.getProfilepicUrl())) {
            // exitAllowed is cleared before goBack on both paths, so isFullScreen reports false
            // while leaving.
            exitAllowed = false;
            AppNavigator.getInstance().goBack();
        } else {
            AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes,
                    R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitAllowed = false;
                    dialog.dismiss();
                    AppNavigator.getInstance().goBack();
                }
            }, R.string.cancel, null);
        }
    }

}
