/*
 * Provides the entry screen of the create-user flow, collecting first name, last name and an
 * optional profile picture into a UserInfo built in onCreate with the web admin type. The action
 * button validates both names and pushes CreateUserFragment with the user in its arguments. On
 * each resume it focuses the first name, asks for the keyboard, checks the user-view and
 * user-create settings through onClass and registers with CommunicationService until the next
 * pause. A global layout listener detects the soft keyboard and scrolls the focused name field
 * into view. exitAllowed turns false when the screen is being left and is reported through
 * isFullScreen.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.create;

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
import com.evvivan.smartfleet.ui.fragments.admin.users.UserListFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import photo.ImageCapture;

public class CreateUserEntryFragment extends FleetBaseFragment implements ClassCallback
{
    private PermissionRequester imagePicker;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ImageView profileImage;
    private EditText firstNameField;
    private EditText lastNameField;
    private CircularProgressDrawable swipeRefreshLayout;
    private AppDialog errorDialog;
    private ScrollView scrollView;
    /**
     * Tracks whether the keyboard was already seen as shown, so the scroll runs once per
     * appearance, not on every layout pass.
     */
    private boolean keyboardVisible;
    /**
     * Starts true and becomes false when the feature-disabled alert appears or the screen is left;
     * isFullScreen returns it.
     */
    private boolean exitAllowed = true;

    private UserInfo user;

    /**
     * Runs the delayed scroll after the keyboard appears.
     */
    private final Handler handler = new Handler();

    /**
     * Loads through Glide only when the file exists and is readable; otherwise it shows the
     * default user icon centred inside the view.
     */
    private void loadProfilePicture(File picture)
    {
        if (picture != null && (picture.exists() && picture.canRead()))
        {
            Glide.with(BaseApplication.getContext())
                    .load(picture)
                    .placeholder(swipeRefreshLayout)
                    .circleCrop()
                    .listener(AdminViewUtils.imageLoadListener(profileImage, R.drawable.admin_user_ic))
                    .into(profileImage);
        }
        else
        {
            profileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profileImage.setImageResource(R.drawable.admin_user_ic);
        }
    }

    /**
     * Used when the view is built, where the path may be empty; an empty or null path shows the
     * default icon without calling Glide.
     */
    private void loadProfilePictureUrl(String picture)
    {
        if (AppUtils.isEmpty(picture))
        {
            profileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profileImage.setImageResource(R.drawable.admin_user_ic);
        }
        else
        {
            Glide.with(BaseApplication.getContext())
                    .load(picture)
                    .placeholder(swipeRefreshLayout)
                    .circleCrop()
                    .listener(AdminViewUtils.imageLoadListener(profileImage, R.drawable.admin_user_ic))
                    .into(profileImage);
        }
    }

    @Override
    public void initViews()
    {

    }

    @Override
    public String getFragmentName()
    {
        return "CreateUserEntryFragment";
    }

    @Override
    public String getSectionName()
    {
        return "Admin";
    }

    @Override
    public void onClass(Class clazz)
    {
        // Runs on each resume with a null class and on each CommunicationService callback; an
        // alert appears when either setting is off, otherwise nothing changes.
        if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false) || !SettingsCache.getInstance().getBoolean("USERS_CREATE", false))
        {
            exitAllowed = false;
            AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();

                    // The flags are read again on tap, so the destination follows the settings at
                    // that moment; if both are on again, the dialog only closes.
                    if (!SettingsCache.getInstance().getBoolean("USERS_VIEW", false))
                    {
                        if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName()))
                        {
                            AppNavigator.getInstance().goHome();
                        }
                    }
                    else if (!SettingsCache.getInstance().getBoolean("USERS_CREATE", false))
                    {
                        // Tries the user list first, then the admin home when admin features
                        // exist, and goes home only when every pop fails.
                        if (!AppNavigator.getInstance().popBackStackTo(UserListFragment.class.getName()) && (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().popBackStackTo(AdminHomeFragment.class.getName())))
                        {
                            AppNavigator.getInstance().goHome();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The user lives only in this fragment and is rebuilt whenever onCreate runs, so a new
        // fragment starts with empty fields.
        user = new UserInfo();

        user.setUserTypeId(UserType.WEB_ADMIN.getId());

        imagePicker = new PermissionRequester(this, new ImageCapture.CaptureListener()
        {
            @Override
            public void onImageReady(String photoPath)
            {
                // A previous local picture is deleted before the new path replaces it; network
                // URLs are never deleted, and the delete result is only logged.
                String existingProfilePath = user.getProfilePicPath();

                if (!AppUtils.isEmpty(existingProfilePath))
                {
                    File existingFile = new File(existingProfilePath);

                    if (!URLUtil.isNetworkUrl(existingProfilePath) && existingFile.exists())
                    {
                        boolean isDeleted = existingFile.delete();
                        FileLogger.info("CreateUserEntryFragment", "onPictureCaptured existingFile path " + existingProfilePath);
                        FileLogger.info("CreateUserEntryFragment", "onPictureCaptured existingFile isDeleted " + isDeleted);
                    }
                }

                user.setProfilePicPath(photoPath);

                loadProfilePicture(new File(photoPath));
            }

            @Override
            public void onError(String error)
            {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_create_user_entry, container, false);

        scrollView = view.findViewById(R.id.create_user_entry_scroll_view);

        // Despite its name, this is a spinning circular drawable used as the Glide placeholder
        // while a picture loads.
        swipeRefreshLayout = new CircularProgressDrawable(view.getContext());
        swipeRefreshLayout.setStrokeWidth(UiUtils.dpToPx(4));
        swipeRefreshLayout.setCenterRadius(UiUtils.dpToPx(20));
        swipeRefreshLayout.setBackgroundColor(Color.WHITE);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent_light),
                ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent),
                ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent_dark));
        swipeRefreshLayout.start();

        View profilePictureContainer = view.findViewById(R.id.user_profile_pic_container);

        profileImage = view.findViewById(R.id.user_profile_pic);

        // Also fills the fields from the user, which stays empty until the fragment is recreated.
        loadProfilePictureUrl(user.getProfilePicPath());

        firstNameField = view.findViewById(R.id.create_user_first_name);

        firstNameField.setText(user.getFirstName());

        lastNameField = view.findViewById(R.id.create_user_last_name);

        lastNameField.setText(user.getLastName());

        profilePictureContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                imagePicker.requestPermissions();
            }
        });

        view.findViewById(R.id.create_user_action_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Names are trimmed and saved to the user before validation, and the full name is
                // first and last joined by a space.
                user.setFirstName(firstNameField.getText().toString().trim());

                user.setLastName(lastNameField.getText().toString().trim());

                user.setFullName(user.getFirstName() + " " + user.getLastName());

                ArrayList errors = new ArrayList();

                if (AppUtils.isEmpty(user.getFirstName()))
                {
                    errors.add(BaseApplication.getContext().getString(R.string.edit_driver_mandatory_error_first_name));
                }

                if (AppUtils.isEmpty(user.getLastName()))
                {
                    errors.add(BaseApplication.getContext().getString(R.string.edit_driver_mandatory_error_last_name));
                }

                // Any missing name stops the push; the dialog is kept so onDestroyView can dismiss
                // it.
                if (!errors.isEmpty())
                {
                    errorDialog = AdminViewUtils.buildErrorDialog(view.getContext(), errors);
                    return;
                }

                // The next step receives the user through this key, so the two fragments must
                // agree on it.
                Bundle bundle = new Bundle();
                bundle.putSerializable("com.evvivan.smartfleet.CreateUserFragment.EXTRA_USER", user);
                CreateUserFragment fragment = new CreateUserFragment();

                fragment.setArguments(bundle);

                AppNavigator.getInstance().pushFragment(fragment);
            }
        });

        // The listener is kept in a field so onDestroyView can remove it from the same observer.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Layout passes while paused or detached are ignored so the scroll cannot run
                // against a stale screen.
                if (!isResumed() || getActivity() == null)
                {
                    return;
                }

                try
                {
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    int screenHeight = view.getRootView().getHeight();

                    // A large gap between the root view and the visible frame means the soft keyboard is shown
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    // The threshold is in pixels: a root of 2000 and a visible frame of 1200 gives
                    // 800, read as keyboard shown.
                    if (keypadHeight > 300)
                    {
                        if (!keyboardVisible)
                        {
                            keyboardVisible = true;

                            // The 100 ms delay lets the resized layout settle; first name scrolls
                            // 20 pixels, last name scrolls to the bottom.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (firstNameField.hasFocus())
                                    {
                                        scrollView.scrollBy(0, 20);
                                    }
                                    else if (lastNameField.hasFocus())
                                    {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                }
                            }, 100);

                        }
                    }
                    else
                    {
                        keyboardVisible = false;
                    }
                }
                catch (Exception e)
                {
                    FileLogger.error("CreateUserEntryFragment", "Error in onGlobalLayout.", e);
                }

            }
        });

        firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    lastNameField.requestFocus();
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }

                // Returning true consumes every editor action, not only "next", so no default IME
                // handling follows on this field.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Removed before super.onDestroyView while getView still returns the view whose observer
        // holds the listener.
        if (getView() != null && layoutListener != null)
        {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        super.onDestroyView();

        if (errorDialog != null)
        {
            errorDialog.dismiss();

            errorDialog = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pairs with addListener in onResume, so onClass callbacks arrive only while the screen is
        // resumed.
        CommunicationService.getInstance()
                .removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Shows the keyboard with the implicit flag on the focused first name field; the layout
        // listener then handles scrolling.
        firstNameField.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(firstNameField, InputMethodManager.SHOW_IMPLICIT);

        // Checks the settings on every return to the screen, not only when a callback arrives.
        onClass(null);

        CommunicationService.getInstance()
                .addListener(this);
    }

    @Override
    public boolean isFullScreen()
    {
        return exitAllowed;
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getContext().getString(R.string.admin_users_title);
    }

    @Override
    public void onReturnedToForeground()
    {
        // Any typed name or chosen picture asks to discard changes first; with nothing entered the
        // screen goes back at once.
        if (!AppUtils.isEmpty(firstNameField.getText().toString()) ||
                !AppUtils.isEmpty(lastNameField.getText().toString()) ||
                !AppUtils.isEmpty(user.getProfilePicPath()))
        {
            AppNavigator.getInstance().showConfirmation(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Cancel passes a null listener, so only OK clears exitAllowed and leaves the
                    // screen.
                    exitAllowed = false;
                    dialogInterface.dismiss();
                    AppNavigator.getInstance().goBack();
                }
            }, R.string.cancel, null);
        }
        else
        {
            exitAllowed = false;
            AppNavigator.getInstance().goBack();
        }
    }
}
