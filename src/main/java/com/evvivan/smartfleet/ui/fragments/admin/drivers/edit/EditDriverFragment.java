/*
 * Shows one driver record, passed in the "DRIVER" argument, with three child tab fragments in a
 * ViewPager2, and lets an admin edit the name, profile picture and tab fields, then saves only
 * what changed. The edit button puts the shared EditDriverViewModel into editing mode; the tabs
 * and the name fields write into its edit map; collectChanges compares that map with the saved
 * record and returns a map of changed fields. save validates that map, then uploadPicThenSubmit
 * uploads a new picture first (through PictureUploadCallback) or goes straight to submitUpdate.
 * submitUpdate sends the changes and handles the reply, including resubmitting without additional
 * info and after re-fetching tags. SettingsCache permission flags decide which buttons show and
 * whether the screen may stay open.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import static com.evvivan.smartfleet.utility.Utils.areIntegersEqual;
import static com.evvivan.smartfleet.utility.Utils.areStringsEqual;
import static com.evvivan.smartfleet.utility.Utils.isBlankString;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.viewpager2.widget.ViewPager2;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserDetailCommTask;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserUpdateCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.common.PermissionRequester;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.ProfilePicUploader;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.bumptech.glide.Glide;

import app.dataprovider.PackageListProvider;
import photo.ImageCapture;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Registered with CommunicationService only between onResume and onPause, so onClass, which
 * re-checks permissions and rebuilds the views, runs only while the screen is in the foreground.
 */
public class EditDriverFragment extends FleetBaseFragment implements View.OnClickListener,
        ClassCallback {
    /**
     * Used as a method reference when filtering the record's '#'-separated tag string in
     * collectChanges, so empty pieces from leading or doubled separators are dropped.
     */
    private static boolean isNotBlank(String str) {
        return !Utils.isBlankString(str);
    }

    private ViewPager2 viewPager;
    private ImageView profilePic, profilePicEdit;
    private SlidingTabLayout2 slidingTabs;
    /**
     * Saved driver record that every comparison in collectChanges uses as the baseline;
     * package-private because PictureUploadCallback reads its profile picture URL to find the
     * picture being replaced.
     */
    UserInfo driver;
    private TextView viewName;
    private EditText firstNameEdit, lastNameEdit;
    private View profilePicContainer, editButton, deleteButton, saveButton, cancelButton,
            nameLayout;
    private View rootView;
    /**
     * Remembers whether the layout listener last saw the keyboard open, so the picture container
     * is hidden only once per opening rather than on every layout pass.
     */
    private boolean keyboardShown;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Spinning drawable used as the Glide placeholder by both picture loaders; it is created and
     * started in onCreateView, so the loaders must not run before the view exists.
     */
    private CircularProgressDrawable swipeRefresh;

    /**
     * True from onCreate until the first onResume, so the first display hides the global progress
     * indicator and selects tab 0, while later resumes run onClass(null) to re-check permissions
     * instead.
     */
    private boolean firstCreate = false;
    /**
     * Page that was selected before the current page change; onPageSelected hands this old value
     * to loadTabData before overwriting it, and the starting value of -1 falls through to the
     * default case, so nothing is collected on the first selection.
     */
    private int currentPage = -1;
    /**
     * Set once a tag refetch after a "Tag already exists" reply succeeds; a second such reply then
     * shows the tag mismatch dialog instead of fetching again, which stops an endless resubmit
     * loop.
     */
    private boolean tagsCreated = false;
    /**
     * Kept so onDestroyView and onClass can dismiss them; errorDialog holds both the validation
     * error dialog and the update success dialog.
     */
    private AppDialog deleteDialog, errorDialog;
    private PackageListProvider packageList;
    private BottomSheetPicker packagesDialog;
    private EditDriverViewModel viewModel;
    /**
     * Asks for the needed permissions and then captures an image; the captured file path comes
     * back to the listener set up in onCreate.
     */
    private PermissionRequester pictureHelper;
    /**
     * Set when the user agrees to resubmit without additional info; a resubmit after the tag
     * refetch passes it as ignoreAdditionalInfo, so that resubmit also leaves those fields out.
     */
    private boolean additionalInfoConfirmed;
    /** Key of the picture an uploaded one replaces (PictureUploadCallback); deleted when the update succeeds. */
    String replacedPictureKey;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * created the fragment; used to re-enable the picture container after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the buttons and then asks each tab to rebuild its views; each tab getter returns
     * null until the pager has added enough child fragments, so a missing tab is skipped.
     */
    @Override
    public void initViews() {
        updateButtonVisibility();

        EditDriverBasicFragment basicFragment = getBasicFragment();
        if (basicFragment != null) {
            basicFragment.initViews();
        }

        EditDriverWorkFragment workFragment = getWorkFragment();
        if (workFragment != null) {
            workFragment.initViews();
        }

        EditDriverAdditionalInfoFragment additionalInfo = getAdditionalInfoFragment();
        if (additionalInfo != null) {
            additionalInfo.initViews();
        }
    }

    @Override
    public String getScreenName() {
        return "EditDriverFragment";
    }

    @Override
    public String getSectionName() {
        return "Admin";
    }

    /**
     * Returns true only when the user has both view and edit permission, editing is on, and an
     * unvalidated collection finds at least one change. The collection also writes the current
     * name fields into the edit map and makes each tab collect its values.
     */
    @Override
    public boolean isFullScreen() {
        if (!SettingsCache.getInstance().getBoolean("DRIVERS_VIEW", false)
                || !SettingsCache.getInstance().getBoolean("DRIVERS_EDIT", false)) {
            return false;
        }

        if (!viewModel.isEditing()) {
            return false;
        }

        HashMap map = collectChanges(false, false);

        return (map != null && !map.isEmpty());
    }

    /**
     * The argument is ignored; onResume calls this with null. Without view permission, the user is
     * told the feature is disabled; otherwise the deletion dialogs close if deactivate permission
     * is missing, and the views are rebuilt for the current permissions.
     */
    @Override
    public void onClass(Class callbackClass) {
        if (!SettingsCache.getInstance().getBoolean("DRIVERS_VIEW", false)) {
            AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Leaves for home only when the user has no admin features or the
                            // admin home screen is not on the back stack; otherwise the dialog
                            // just closes and the screen stays.
                            if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().isOnBackStack(AdminHomeFragment.class.getName())) {
                                AppNavigator.getInstance().goHome();
                            }
                        }
                    });
        } else {
            // The packages picker and the delete prompt belong only to deletion, so they are
            // closed when deactivate permission is missing.
            if (!SettingsCache.getInstance().getBoolean("DRIVERS_DEACTIVATE", false)) {
                if (packagesDialog != null) {
                    packagesDialog.dismiss();
                    packagesDialog = null;
                }

                if (deleteDialog != null) {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
            }

            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is dismissed for every click, before the button is identified.
        AppNavigator.getInstance().dismissKeyboard();
        // Builds the delete prompt from a custom layout whose text line opens the driver's package
        // list; OK cancels the prompt and then calls deleteDriver, while the negative button just
        // closes it.
        if (v.getId() == R.id.driver_delete_btn) {
            AppDialog.Builder gpsErrDialog = new AppDialog.Builder(getActivity());
            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.driver_delete_prompt, null);
            TextView showPackagesView = (TextView) customView.findViewById(R.id.driver_delete_show_packages_view);
            Spanned htmlText;
            // The string resource carries HTML markup, so it is parsed into styled text before it
            // is shown.
            htmlText = Html.fromHtml(BaseApplication.getAppContext().getString(R.string.delete_driver_show_packages));
            showPackagesView.setText(htmlText);
            showPackagesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPackages(view.getContext());
                }
            });
            gpsErrDialog.setTitle(R.string.delete_driver_header);
            gpsErrDialog.setView(customView);
            gpsErrDialog.setCancelable(true);
            gpsErrDialog.setNegativeButton(R.string.cancel, null);
            gpsErrDialog.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            deleteDriver();
                        }
                    });
            // The shown dialog is kept so it can be dismissed if deactivate permission is lost or
            // the view is destroyed.
            deleteDialog = gpsErrDialog.show();
        } else if (v.getId() == R.id.driver_edit_btn) {

            // Enters editing mode and swaps the name label for the two edit fields, filled from
            // the saved record rather than from the edit map.
            viewModel.startEditing();

            viewName.setVisibility(View.GONE);

            firstNameEdit.setText(driver.getFirstName());
            lastNameEdit.setText(driver.getLastName());
            nameLayout.setVisibility(View.VISIBLE);

            // The explicit visibility calls after this override its result and force the editing
            // layout: edit and delete hidden, save and cancel shown.
            updateButtonVisibility();
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.driver_edit_cancel_btn) {

            // Collects without validation to see whether anything differs from the saved record;
            // with no changes, editing ends at once, otherwise a confirmation is asked before the
            // edits are thrown away.
            HashMap map = collectChanges(false, false);
            if (map == null || map.isEmpty()) {
                viewModel.stopEditing();
                viewName.setVisibility(View.VISIBLE);
                nameLayout.setVisibility(View.GONE);
                updateButtonVisibility();
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else {
                AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The image view is not bound to the edit map, so a captured
                                // picture stays on screen until the saved URL is loaded again
                                // here.
                                showPictureUrl(driver.getProfilepicUrl());
                                viewModel.cancelAll();
                                viewModel.stopEditing();
                                viewName.setVisibility(View.VISIBLE);
                                nameLayout.setVisibility(View.GONE);
                                dialog.dismiss();
                                updateButtonVisibility();

                                saveButton.setVisibility(View.GONE);
                                cancelButton.setVisibility(View.GONE);
                            }
                        }, R.string.cancel, null);
            }

        } else if (v.getId() == R.id.driver_edit_save_btn) {
            save();
        } else if (v.getId() == R.id.driver_profile_pic_container) {
            // Taps on the picture do nothing outside editing mode.
            if (!viewModel.isEditing()) {
                return;
            }

            // The container is disabled for 500 ms so a quick double tap cannot start two
            // permission and capture requests.
            profilePicContainer.setEnabled(false);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    profilePicContainer.setEnabled(true);
                }
            }, 500);

            pictureHelper.requestPermissions();
        }
    }

    /**
     * Reads the driver, binds the fragment-scoped view model and sets up the image capture
     * listener before any view exists. The view model keeps its edit map when the fragment is
     * recreated, but stopEditing here still returns each new instance to view mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firstCreate = true;

        if (getArguments() != null) {
            // The "DRIVER" argument is a precondition: onCreateView and later code dereference
            // driver without a null check.
            driver = (UserInfo) getArguments().getSerializable("DRIVER");
        }

        viewModel = new ViewModelProvider(this).get(EditDriverViewModel.class);
        viewModel.setDriver(driver);
        viewModel.stopEditing();

        // Shows the edit badge on the picture while editing; when editing ends it also hides the
        // name fields and shows the name label again, whatever triggered the change.
        viewModel.observeEditingState(this, new Observer<Boolean>() {
            private void updateEditingVisibility(Boolean newValue) {
                if (!newValue) {
                    profilePicEdit.setVisibility(View.GONE);
                    viewName.setVisibility(View.VISIBLE);
                    nameLayout.setVisibility(View.GONE);
                } else {
                    profilePicEdit.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChanged(Boolean newValue) {
                updateEditingVisibility(newValue);
            }
        });

        pictureHelper = new PermissionRequester(this, new ImageCapture.CaptureListener() {
            @Override
            public void onImageReady(String path) {
                // A picture that arrives after editing has ended is ignored, so it never reaches
                // the edit map.
                if (!viewModel.isEditing()) {
                    return;
                }

                // put returns the previous path; if that was a local file, not a network URL, it
                // is deleted so that repeated captures leave no files behind. For example,
                // capturing a.jpg and then b.jpg deletes a.jpg, while the saved server URL is
                // never touched.
                String existingPath = (String) viewModel.getEditMap().put("profilePicURLS3", path);
                if (!isBlankString(existingPath)) {
                    File existingFile = new File(existingPath);
                    if (!(URLUtil.isNetworkUrl(existingPath)) && existingFile.exists()) {
                        boolean isDeleted = existingFile.delete();
                        FileLogger.debug("EditDriverFragment", "onPictureCaptured existingFile path " + existingPath);
                        FileLogger.debug("EditDriverFragment", "onPictureCaptured existingFile isDeleted " + isDeleted);
                    }
                }


                viewModel.getEditMap().put("profilePicURLS3", path);
                // Shows the new file at once; collectChanges later compares the map entry with the
                // saved picture URL.
                showPictureFile(new File(path));
            }

            @Override
            public void onError(String err) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view from the view model's state, so a recreated view shows a picture
        // captured earlier in the session.
        rootView = inflater.inflate(R.layout.fragment_edit_driver, container, false);

        // The global progress indicator is hidden only on the first creation, not when the view is
        // rebuilt.
        if (firstCreate) {
            AppNavigator.getInstance().hideProgress();
        }

        // Passing firstCreate means tab 0 is selected only on the first creation, so a rebuilt
        // view keeps the pager's position.
        setupViewPager(firstCreate);
        setupTabColors();

        // The spinner is sized with dp conversions, coloured from the accent palette and started
        // here, before any picture load uses it as a placeholder.
        swipeRefresh = new CircularProgressDrawable(requireActivity());

        swipeRefresh.setStrokeWidth(UiUtils.dpToPx(4));
        swipeRefresh.setCenterRadius(UiUtils.dpToPx(20));
        swipeRefresh.setBackgroundColor(Color.WHITE);
        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light),
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent),
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
        swipeRefresh.start();

        profilePicContainer = rootView.findViewById(R.id.driver_profile_pic_container);
        profilePic = (ImageView) rootView.findViewById(R.id.driver_profile_pic);
        profilePicEdit = (ImageView) rootView.findViewById(R.id.driver_profile_pic_edit);

        // A local captured path in the edit map wins over the saved picture; a blank entry or a
        // network URL falls back to the record's URL.
        String pictureFile = (String) viewModel.getEditMap().get("profilePicURLS3");
        if (!Utils.isBlankString(pictureFile) && !(URLUtil.isNetworkUrl(pictureFile))) {
            showPictureFile(new File(pictureFile));
        } else {
            showPictureUrl(driver.getProfilepicUrl());
        }

        nameLayout = rootView.findViewById(R.id.driver_edit_name_layout);
        firstNameEdit = (EditText) rootView.findViewById(R.id.driver_edit_first_name);
        lastNameEdit = (EditText) rootView.findViewById(R.id.driver_edit_last_name);

        // The name fields start from the saved record; collectChanges copies their trimmed text
        // back into the edit map.
        firstNameEdit.setText(driver.getFirstName());
        lastNameEdit.setText(driver.getLastName());

        viewName = (TextView) rootView.findViewById(R.id.driver_view_name);
        viewName.setText(driver.getFullName());

        deleteButton = rootView.findViewById(R.id.driver_delete_btn);
        editButton = rootView.findViewById(R.id.driver_edit_btn);
        saveButton = rootView.findViewById(R.id.driver_edit_save_btn);
        cancelButton = rootView.findViewById(R.id.driver_edit_cancel_btn);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        profilePicContainer.setOnClickListener(this);

        // Hides the picture container while the soft keyboard is open, to leave room for the form.
        // The listener is stored so onDestroyView can remove it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Layout passes while the fragment is not resumed, or not attached to an
                        // activity, are skipped.
                        if (!isResumed() || getActivity() == null) {
                            return;
                        }

                        try {
                            Rect r = new Rect();
                            rootView.getWindowVisibleDisplayFrame(r);

                            int screenHeight = rootView.getRootView().getHeight();
                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - (r.bottom - r.top);
                            // A keyboard counts as open when the hidden height is over 300 pixels.
                            // For example, a 2000-pixel root with a visible frame of 0 to 1200
                            // gives 800, so the container hides; a frame of 0 to 1900 gives 100,
                            // so it shows.
                            if (keypadHeight > 300) {
                                if (!keyboardShown) {
                                    keyboardShown = true;
                                    profilePicContainer.setVisibility(View.GONE);
                                }
                            } else {
                                keyboardShown = false;
                                profilePicContainer.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            FileLogger.error("CreateDriverEntryFragment", "Error in onGlobalLayout.", e);
                        }
                    }
                });

        return rootView;
    }

    /**
     * The layout listener is removed before the view hierarchy goes, and the held dialogs are
     * dismissed so none outlives the view that opened it.
     */
    @Override
    public void onDestroyView() {
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }

        super.onDestroyView();

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        if (packagesDialog != null) {
            packagesDialog.dismiss();
            packagesDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Stops listening for permission callbacks while in the background. While editing, an
     * unvalidated collection copies the name fields and the tab values into the edit map; the
     * returned map is not used.
     */
    @Override
    public void onPause() {
        super.onPause();

        CommunicationService.getInstance().removeListener(this);

        if (viewModel.isEditing()) {
            collectChanges(false, false);
        }
    }

    /**
     * The first resume only sets up the buttons; every later resume runs onClass(null), so
     * permissions are re-checked each time the screen comes back. Listening starts only after
     * that.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (firstCreate) {
            updateButtonVisibility();

            firstCreate = false;
        } else {
            onClass(null);
        }

        CommunicationService.getInstance().addListener(this);
    }

    /**
     * When the arguments ask for edit mode and edit permission is set, edit mode is entered by
     * clicking the edit button after 100 ms. This happens only if the button is visible and
     * editing is not already on.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && getArguments().getBoolean("DRIVER_EDIT_MODE", false) &&
                SettingsCache.getInstance().getBoolean("DRIVERS_EDIT", false)) {
            if (editButton.getVisibility() == View.VISIBLE && !viewModel.isEditing()) {
                editButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editButton.callOnClick();
                    }
                }, 100);
            }
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.drivers);
    }

    /**
     * Asks before leaving with unsaved edits; OK drops the edits, ends editing and closes the
     * screen, while the negative button leaves everything as it is.
     */
    public void showDiscardChangesDialog() {
        AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_vehicle_discard_changes,
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewModel.cancelAll();
                        viewModel.stopEditing();
                        dialog.dismiss();
                        AppNavigator.getInstance().popScreen();
                    }
                }, R.string.cancel, null);
    }

    /**
     * An offscreen limit of 3 lets the pager create and keep all three tab fragments, which the
     * index-based tab getters and collectChanges need in order to reach every tab.
     */
    void setupViewPager(boolean firstCreate) {

        viewPager = (ViewPager2) rootView.findViewById(R.id.driver_edit_viewpager);
        viewPager.setOffscreenPageLimit(3);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                AppNavigator.getInstance().dismissKeyboard();
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Collects the tab being left, not the new one. For example, moving from tab 0 to
                // tab 1 passes 0, so the basic tab collects its values while editing.
                if (viewModel.isEditing()) {
                    loadTabData(currentPage);
                }
                AppNavigator.getInstance().dismissKeyboard();
                currentPage = position;
            }
        });

        DriverEditPagerAdapter pagerAdapter = new DriverEditPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        slidingTabs = (SlidingTabLayout2) rootView.findViewById(R.id.driver_edit_sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.sliding_tab_normal_view, R.id.tabs_textview);
        // The tab strip takes its titles from the same adapter that supplies the pages.
        slidingTabs.setViewPager(viewPager, pagerAdapter.getTabTitles());

        if (firstCreate) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Colours the tab strip: the indicator is turned off, three tabs are reported, and there are
     * no dividers.
     */
    void setupTabColors() {
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light);
            }

            @Override
            public boolean isIndicatorVisible() {
                return false;
            }

            @Override
            public int getDividerColor(int position) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_disabled);
            }

            @Override
            public int getTabCount() {
                return 3;
            }

            @Override
            public int getDividerCount() {
                return 0;
            }
        });
    }

    /*
     * Load the tab data so that later validations can be performed on the collected data.
     * basic tab, work tab & additional info
     */
    private void loadTabData(int currentPage) {
        // Indexes follow the tab order basic, work, additional info; the lists of missing fields
        // that these calls return are ignored here.
        switch (currentPage) {
            case 0:
                EditDriverBasicFragment basicFragment = getBasicFragment();
                if (basicFragment != null) {
                    basicFragment.validateAndCollect();
                }
                break;
            case 1:
                EditDriverWorkFragment workFragment = getWorkFragment();
                if (workFragment != null) {
                    workFragment.validateForm();
                }
                break;
            case 2:
                EditDriverAdditionalInfoFragment additionalInfoFragment = getAdditionalInfoFragment();
                if (additionalInfoFragment != null) {
                    additionalInfoFragment.collectFormValues();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the map of changed fields for this driver and handles the reply. It is reached from
     * uploadPicThenSubmit, PictureUploadCallback.onSuccess and RetryUploadListener, so the map may
     * already carry an uploaded picture URL in place of a local path.
     */
    final void submitUpdate(HashMap map) {
        CommunicationService.getInstance().enqueue(
                new FleetUserUpdateCommTask(driver.getId(), map, new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A what of 1 is success; every other value goes through the failure
                        // branches, and only while the fragment is still attached.
                        if (msg.what == 1) {
                            // The server holds the uploaded picture now, so the one it replaces goes.
                            if (replacedPictureKey != null && !isBlankString((String) map.get("profilePicURLS3"))) {
                                new ProfilePicUploader().deleteOldProfilePic(replacedPictureKey, null);
                                replacedPictureKey = null;
                            }

                            // The old picture cleanup above runs before this return, so it still
                            // happens when the screen has closed while the request ran.
                            if (getActivity() == null || isDetached()) {
                                return;
                            }

                            // File deletes are committed only after the server accepts the update;
                            // a failed update leaves them pending for another try.
                            viewModel.commitFileDeletes();
                            // The saved uploads are the driver's now: closing the screen (cancelAll) keeps them.
                            viewModel.clearUploaded();

                            // New tag names may have been created on the server, so the cached
                            // driver tags are marked for a fresh sync.
                            if (map.containsKey("userTagsNames") && map.get("userTagsNames") != null) {
                                TagManager.getInstance().resetForSync(EntityType.DRIVER);
                            }

                            AppNavigator.getInstance().hideProgress();
                            // The success dialog can't be cancelled, so only OK closes it; OK
                            // clears the edits, tells the parent to refresh its list through the
                            // "refreshListRequestKey" result, and closes the screen.
                            AppDialog.Builder gpsErrDialog = new AppDialog.Builder(getActivity());
                            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                            ((androidx.appcompat.widget.AppCompatImageView) customView.findViewById(R.id.ars_err_dialog_img))
                                    .setImageResource(R.drawable.ic_tick_large);
                            ((TextView) customView.findViewById(R.id.ars_err_dialog_title))
                                    .setText(R.string.edit_driver_update_success_msg);
                            gpsErrDialog.setView(customView);
                            gpsErrDialog.setCancelable(false);
                            gpsErrDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    viewModel.resetEdits();
                                    viewModel.stopEditing();
                                    Bundle result = new Bundle();
                                    result.putBoolean("isRefreshList", true);
                                    getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                    AppNavigator.getInstance().popScreen();
                                }
                            });
                            errorDialog = gpsErrDialog.show();
                        } else if (getActivity() != null && !isDetached()) {
                            // HTTP 403 means the operation is not allowed for this user, so the
                            // feature-disabled dialog is shown and OK goes home.
                            if (CommunicationHandler.getErrorCode(msg) == HttpURLConnection.HTTP_FORBIDDEN) { // 403
                                AppNavigator.getInstance().hideProgress();
                                AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error,
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppNavigator.getInstance().goHome();
                                            }
                                        });
                            } else if (msg.obj instanceof CommunicationException && "AZU003".equals(((CommunicationException) msg.obj).errorCode) && ((CommunicationException) msg.obj).errorMessage.startsWith("No user associated")) {
                                // This error code, together with a message that starts "No user
                                // associated", means the driver record is gone, so OK ends
                                // editing, asks the parent list to refresh and closes the screen.
                                AppNavigator.getInstance().hideProgress();

                                AppNavigator.getInstance().showDialog(R.string.error, R.string.edit_driver_not_found_err, R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                viewModel.stopEditing();
                                                Bundle result = new Bundle();
                                                result.putBoolean("isRefreshList", true);
                                                getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                                AppNavigator.getInstance().popScreen();
                                            }
                                        });
                            } else if (msg.obj instanceof CommunicationException && "1017".equals(((CommunicationException) msg.obj).errorCode)) {
                                // Under this error code, only the exact message "Additional fields
                                // not allowed" offers a resubmit without additional info; any
                                // other message becomes a plain error.
                                AppNavigator.getInstance().hideProgress();

                                if ("Additional fields not allowed".equals(((CommunicationException) msg.obj).errorMessage)) {
                                    AppNavigator.getInstance().hideProgress();

                                    // Yes marks the choice, collects again with validation while
                                    // leaving additional info out, and either reports that nothing
                                    // is left to save and closes the screen, or submits the rest.
                                    AppNavigator.getInstance().showConfirmDialog(R.string.error, R.string.edit_driver_update_additional_info_error_msg,
                                            R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    //Submit the request again without the additional info fields
                                                    //User has agreed, proceed with the remaining changes.
                                                    additionalInfoConfirmed = true;

                                                    HashMap map = collectChanges(true, true);
                                                    if (map == null || map.isEmpty()) {
                                                        AppNavigator.getInstance().showDialog(R.string.info,
                                                                R.string.edit_driver_update_no_change, R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        viewModel.stopEditing();
                                                                        dialog.dismiss();
                                                                        AppNavigator.getInstance().popScreen();
                                                                    }
                                                                });
                                                        return;
                                                    }

                                                    // The collected map holds the local picture path
                                                    // from the edit map, so a changed picture is
                                                    // uploaded again before the resubmit.
                                                    uploadPicThenSubmit(map);
                                                }
                                            },
                                            R.string.no, null);
                                } else {
                                    AppNavigator.getInstance().hideProgress();

                                    String message = CommunicationHandler.getErrorMessage(msg);
                                    // Server text that is blank, or that splits on periods into
                                    // more than 3 pieces, is replaced with the generic message.
                                    // For example, "A. B. C. D" splits into 4 pieces and is
                                    // replaced, while "Name taken." splits into 1 and is shown.
                                    if (Utils.isBlankString(message) || message.split("\\.").length > 3) {
                                        message = BaseApplication.getAppContext().getString(R.string.edit_driver_update_error_msg);
                                    }

                                    AppNavigator.getInstance().showErrorMessage(BaseApplication.getInstance().getString(R.string.error), message);
                                }
                            } else if (msg.obj instanceof CommunicationException && "AZU004".equals(((CommunicationException) msg.obj).errorCode)
                                    && "Tag already exists".equals(((CommunicationException) msg.obj).errorMessage)) {
                                //If the tag is not created, try creating the same first.
                                if (!tagsCreated) {
                                    // On the first "Tag already exists" reply, the driver tags are
                                    // reset and fetched again; if the fetch succeeds, the changes
                                    // are collected again and resubmitted, still honouring an
                                    // earlier choice to drop additional info.
                                    TagManager.getInstance().resetForSync(EntityType.DRIVER);
                                    TagManager.getInstance().fetchTags(new CommunicationHandler() {
                                        @Override
                                        public void handleMessage(Message tagMsg) {
                                            if (tagMsg.what == 1) { //if the tags have been created
                                                tagsCreated = true;
                                                uploadPicThenSubmit(collectChanges(true, additionalInfoConfirmed));
                                            } else {
                                                AppNavigator.getInstance().hideProgress();
                                                String message = CommunicationHandler.getErrorMessage(tagMsg);
                                                //If it fails again, throw the error message from the previous catch block.
                                                //In any case, prevent repeated API request exceptions due to duplicate tags.
                                                if (Utils.isBlankString(message) || message.split("\\.").length > 3) {
                                                    // The fallback order is the tag fetch message, then
                                                    // the original update message, then the generic
                                                    // text, each passing the same blank and period-count
                                                    // test.
                                                    message = CommunicationHandler.getErrorMessage(msg);
                                                }

                                                if (Utils.isBlankString(message) || message.split("\\.").length > 3) {
                                                    message = BaseApplication.getAppContext().getString(R.string.edit_driver_update_error_msg);
                                                }
                                                AppNavigator.getInstance().showErrorMessage(BaseApplication.getInstance().getString(R.string.error), message);
                                            }
                                        }
                                    });
                                } else { //If the tag type mismatch occurs, display the dialog
                                    // On a repeat "Tag already exists" reply, the tags are listed
                                    // in a mismatch dialog; without a non-empty list of tag names
                                    // in the map, the server message is shown instead, checked
                                    // here only for blankness.
                                    AppNavigator.getInstance().hideProgress();
                                    if (map.get("userTagsNames") == null || !(map.get("userTagsNames") instanceof ArrayList) || ((ArrayList<String>) Objects.requireNonNull(map.get("userTagsNames"))).isEmpty()) {
                                        String message = CommunicationHandler.getErrorMessage(msg);
                                        if (Utils.isBlankString(message)) {
                                            message = BaseApplication.getAppContext().getString(R.string.edit_driver_update_error_msg);
                                        }
                                        AppNavigator.getInstance().showErrorMessage(BaseApplication.getInstance().getString(R.string.error), message);
                                        return;
                                    }
                                    // The entered tag names are wrapped in ul and li markup, which
                                    // UiUtils.htmlToBulletedText turns into a bulleted list.
                                    StringBuilder bulletedText = new StringBuilder();
                                    bulletedText.append("<ul>");
                                    for (String tagEntered : ((ArrayList<String>) map.get("userTagsNames"))) {
                                        bulletedText.append("<li>").append(tagEntered).append("</li>");
                                    }
                                    bulletedText.append("</ul>");
                                    AppDialog.Builder tagErrDialog = new AppDialog.Builder(getActivity());
                                    View customView = LayoutInflater.from(getActivity()).inflate(R.layout.err_dialog_tag_exists, null);
                                    ((TextView) customView.findViewById(R.id.tag_err_header)).setText(R.string.tag_type_mismatch_driver_header);
                                    TextView footer = customView.findViewById(R.id.tag_err_footer);
                                    footer.setText(R.string.tag_type_mismatch_driver_footer);
                                    ((TextView) customView.findViewById(R.id.tag_err_list))
                                            .setText(UiUtils.htmlToBulletedText(bulletedText.toString(), Color.parseColor("#0C0C0C")));
                                    tagErrDialog.setTitle(R.string.error);
                                    tagErrDialog.setCancelable(false);
                                    tagErrDialog.setNeutralButton(R.string.ok, null);
                                    tagErrDialog.setView(customView);
                                    tagErrDialog.show();
                                }
                            } else {
                                // Any other failure shows the server message, or the generic text
                                // when it fails the blank or period-count test.
                                AppNavigator.getInstance().hideProgress();

                                String message = CommunicationHandler.getErrorMessage(msg);
                                if (Utils.isBlankString(message) || message.split("\\.").length > 3) {
                                    message = BaseApplication.getAppContext().getString(R.string.edit_driver_update_error_msg);
                                }

                                AppNavigator.getInstance().showErrorMessage(BaseApplication.getInstance().getString(R.string.error), message);
                            }
                        }
                    }
                })
        );
    }

    /**
     * Shows the progress indicator, which the update reply or the upload callback later hides. A
     * non-blank picture entry in the map is taken as a local path: it is uploaded first, and
     * PictureUploadCallback swaps in the returned URL before submitting. Otherwise the map is
     * submitted at once.
     */
    private void uploadPicThenSubmit(final HashMap map) {
        AppNavigator.getInstance().showProgress(R.string.edit_driver_update_progress_msg);

        if (!Utils.isBlankString((String) map.get("profilePicURLS3"))) {
            final String localFilePath = (String) map.get("profilePicURLS3");
            new ProfilePicUploader()
                    .uploadProfilePic(driver.getId(), localFilePath, new PictureUploadCallback(this, map));
        } else {
            // quick exit.
            submitUpdate(map);
        }
    }

    /**
     * The tab getters assume the child fragments are in tab order (basic, work, additional info);
     * a different order would make the casts throw ClassCastException. The additional info getter
     * needs at least three children.
     */
    private EditDriverAdditionalInfoFragment getAdditionalInfoFragment() {
        if (getChildFragmentManager().getFragments().size() < 3) {
            return null;
        }

        return (EditDriverAdditionalInfoFragment) getChildFragmentManager().getFragments().get(2);
    }

    private EditDriverBasicFragment getBasicFragment() {
        if (getChildFragmentManager().getFragments().isEmpty()) {
            return null;
        }
        return (EditDriverBasicFragment) getChildFragmentManager().getFragments().get(0);
    }

    private EditDriverWorkFragment getWorkFragment() {
        if (getChildFragmentManager().getFragments().isEmpty()) {
            return null;
        }
        return (EditDriverWorkFragment) getChildFragmentManager().getFragments().get(1);
    }

    /**
     * Loads a captured file with the spinner as placeholder and a listener that falls back to the
     * driver icon; a missing or unreadable file shows the icon directly, centred inside.
     */
    private void showPictureFile(File pictureFile) {
        if (pictureFile != null && pictureFile.exists() && pictureFile.canRead()) {
            Glide.with(BaseApplication.getAppContext())
                    .load(pictureFile)
                    .placeholder(swipeRefresh)
                    .dontAnimate()
                    .listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.driver_ic))
                    .into(profilePic);
        } else {
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePic.setImageResource(R.drawable.driver_ic);
        }
    }

    /**
     * A blank URL shows the default driver icon centred inside, without calling Glide.
     */
    private void showPictureUrl(final String url) {
        if (Utils.isBlankString(url)) {
            profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profilePic.setImageResource(R.drawable.driver_ic);
            return;
        }

        Glide.with(BaseApplication.getAppContext())
                .load(url)
                .placeholder(swipeRefresh)
                .dontAnimate()
                .listener(AdminViewUtils.imageLoadListener(profilePic, R.drawable.driver_ic))
                .into(profilePic);
    }

    /**
     * Checks run in this order: validation (null means the errors are already shown), no changes,
     * no network, uploads still running, then failed uploads, which need confirmation. Only when
     * all pass is the picture upload and submit started.
     */
    private void save() {
        HashMap map = collectChanges(true, false);
        if (map == null) {
            return;
        }

        if (map.isEmpty()) {
            AppNavigator.getInstance().showDialog(R.string.info,
                    R.string.edit_driver_update_no_change, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg,
                    AppNavigator.errorIcon);
            return;
        }

        if (viewModel.hasPendingUploads()) {
            AppNavigator.getInstance().showErrorDialog(R.string.edit_driver_error_upload_progress_title,
                    R.string.edit_driver_error_upload_progress_msg);
            return;
        }

        if (viewModel.hasFailedUploads()) {
            AppNavigator.getInstance().showConfirmDialog(R.string.edit_driver_error_upload_failed_title,
                    R.string.edit_driver_error_upload_failed_msg,
                    R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // Yes drops the failed uploads and rebuilds the uploaded document list
                            // from the URLs that remain, comma-joined; for example, "a" and "b"
                            // become "a,b".
                            viewModel.clearFailed();

                            // Just move on with the current list
                            map.put("uploadedDocs", String.join(",", viewModel.getFileUrls()));

                            uploadPicThenSubmit(map);
                        }
                    },
                    R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            return;
        }

        uploadPicThenSubmit(map);

        // The request runs asynchronously, so these retry flags are cleared before its reply
        // arrives and every new save starts with fresh tag and additional info retries.
        tagsCreated = false;
        additionalInfoConfirmed = false;
    }

    /**
     * Collect the form field data and also set them to the mapping edit object.
     * <p>
     * Any navigation to another screen should collect the current tab form data
     * and invoke this method with {@code save} set to false, else the method performs
     * validation and errors are displayed.
     *
     * @param save validate the form and show the errors found.
     * @param ignoreAdditionalInfo leave the additional info fields out of the changes.
     * @return a {@link HashMap} of the changed values, or null when validation fails.
     */
    private HashMap collectChanges(boolean save, boolean ignoreAdditionalInfo) {
        // The trimmed names go into the edit map on every call, so even unvalidated calls from
        // onPause, cancel or isFullScreen record them.
        viewModel.getEditMap().put("firstName", firstNameEdit.getText().toString().trim());
        viewModel.getEditMap().put("lastName", lastNameEdit.getText().toString().trim());

        // missingField keeps the first tab, in order 0 to 2, that reported errors, so the pager
        // can jump there; for example, errors on the work and additional info tabs give 1.
        ArrayList<String> errors = new ArrayList<>();
        Integer missingField = null;

        ArrayList<String> missing;
        EditDriverBasicFragment basicFragment = getBasicFragment();
        if (basicFragment != null && (missing = basicFragment.validateAndCollect()) != null && !missing.isEmpty()) {
            errors.addAll(missing);

            if (missingField == null) {
                missingField = 0;
            }
        }

        EditDriverWorkFragment workFragment = getWorkFragment();
        if (workFragment != null && (missing = workFragment.validateForm()) != null && !missing.isEmpty()) {
            errors.addAll(missing);

            if (missingField == null) {
                missingField = 1;
            }
        }

        EditDriverAdditionalInfoFragment additionalInfo = getAdditionalInfoFragment();
        if (additionalInfo != null && (missing = additionalInfo.collectFormValues()) != null && !missing.isEmpty()) {
            errors.addAll(missing);

            if (missingField == null) {
                missingField = 2;
            }
        }

        // Validation and the error dialog happen only when save is true; blank names add their
        // errors after the tab errors, and name errors alone leave missingField null, so page 0 is
        // shown.
        if (save) {
            if (isBlankString((String) viewModel.getEditMap().get("firstName"))) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_first_name));
            }

            if (isBlankString((String) viewModel.getEditMap().get("lastName"))) {
                errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_mandatory_error_last_name));
            }

            if (!errors.isEmpty()) {
                StringBuilder bulletedText = new StringBuilder();
                bulletedText.append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_msg));

                bulletedText.append("<ul>");
                for (String error : errors) {
                    bulletedText.append("<li>").append(error).append("</li>");
                }
                bulletedText.append("</ul>");

                // The pager switches to the first tab with errors before the dialog opens, so
                // closing the dialog leaves the user on the faulty tab.
                viewPager.setCurrentItem(missingField != null ? missingField : 0);

                AppDialog.Builder gpsErrDialog = new AppDialog.Builder(getActivity());
                View customView = LayoutInflater.from(getActivity()).inflate(R.layout.location_disclaimer_prompt, null);
                ((androidx.appcompat.widget.AppCompatImageView) customView.findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ars_ic_err);
                TextView titleView = ((TextView) customView.findViewById(R.id.ars_err_dialog_title));
                titleView.setGravity(Gravity.LEFT);
                titleView.setText(UiUtils.htmlToBulletedText(bulletedText.toString(), Color.parseColor("#676E75")));

                gpsErrDialog.setView(customView);
                gpsErrDialog.setCancelable(true);
                gpsErrDialog.setPositiveButton(R.string.ok, null);
                errorDialog = gpsErrDialog.show();

                // Null tells save and the additional info resubmit that validation failed and the
                // errors are already shown.
                return null;
            }
        }

        // Holds only the fields whose edited value differs from the saved record, and it is what
        // gets sent to the server. Fields whose edit map key was never set compare as null against
        // the record.
        HashMap<String, Object> newValues = new HashMap<>(); // includes the updated one

        HashMap<String, Object> editMap = viewModel.getEditMap();

        if (!areStringsEqual(driver.getFirstName(), (String) editMap.get("firstName"))) {
            newValues.put("firstName", editMap.get("firstName"));
        }

        if (!areStringsEqual(driver.getLastName(), (String) editMap.get("lastName"))) {
            newValues.put("lastName", editMap.get("lastName"));
        }

        // The picture is compared ignoring case; a newly captured local path always differs from
        // the saved URL, so it is included.
        if (!StringUtils.equalsIgnoreCase(driver.getProfilepicUrl(), (String) editMap.get("profilePicURLS3"))) {
            newValues.put("profilePicURLS3", editMap.get("profilePicURLS3"));
        }

        // Basic Information

        if (!areStringsEqual(driver.getPrimaryContactNumber(), (String) editMap.get("primaryContactNumber"))) {
            newValues.put("primaryContactNumber", editMap.get("primaryContactNumber"));
        }

        if (!areStringsEqual(driver.getEmployeeId(), (String) editMap.get("employeeId"))) {
            newValues.put("employeeId", editMap.get("employeeId"));
        }

        if (!areStringsEqual(driver.getLicenseNumber(), (String) editMap.get("licenseNumber"))) {
            newValues.put("licenseNumber", editMap.get("licenseNumber"));
        }

        // Dates are compared with the record's value by equals and sent as UTC "YYYY-MM-dd"
        // strings built from the stored millisecond value; for example, 0 becomes "1970-01-01". A
        // cleared date is sent as an explicit null.
        if (!Objects.equals(driver.getLicenseIssuedDate(), editMap.get("licenseIssuedDate"))) {
            if (editMap.get("licenseIssuedDate") == null) {
                newValues.put("licenseIssuedDate", null);
            } else {
                newValues.put("licenseIssuedDate",
                        new DateTime((Long) editMap.get("licenseIssuedDate"),
                                DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
            }
        }

        if (!Objects.equals(driver.getLicenseExpiry(), editMap.get("licenseExpiry"))) {
            if (editMap.get("licenseExpiry") == null) {
                newValues.put("licenseExpiry", null);
            } else {
                newValues.put("licenseExpiry",
                        new DateTime((Long) editMap.get("licenseExpiry"),
                                DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
            }
        }

        if (!areStringsEqual(driver.getLicenseIssuedState(), (String) editMap.get("licenseIssuedState"))) {
            newValues.put("licenseIssuedState", editMap.get("licenseIssuedState"));
        }

        if (!Objects.equals(driver.getServiceHour(), editMap.get("serviceHour"))) {
            newValues.put("serviceHour", editMap.get("serviceHour"));
        }

        // work

        if (!areStringsEqual(driver.getRoleId(), (String) editMap.get("roleId"))) {
            newValues.put("roleId", editMap.get("roleId"));
        }

        if (!areStringsEqual(driver.getVehicleId(), (String) editMap.get("vehicleId"))) {
            newValues.put("vehicleId", editMap.get("vehicleId"));
        }

        if (!areStringsEqual(driver.getTimeZone(), (String) editMap.get("timeZone"))) {
            newValues.put("timeZone", editMap.get("timeZone"));
        }

        if (!areStringsEqual(driver.getUserName(), (String) editMap.get("userName"))) {
            newValues.put("userName", editMap.get("userName"));
        }

        // A changed email also becomes the user name when the "display.username" setting is off
        // and the email isn't blank, overriding any user name change made above; a blank email is
        // still sent as the email.
        String email = (String) editMap.get("email");
        if (!areStringsEqual(driver.getEmail(), email)) {

            if (!SettingsCache.getInstance().getBoolean("display.username", false)) { // Not required if display_username is true
                if (!isBlankString(email)) {
                    newValues.put("userName", email);
                }
            }

            newValues.put("email", email);
        }

        // A non-null password entry, even an empty one, means the PIN is never looked at; a
        // non-empty password is sent, and otherwise a non-blank PIN is sent.
        if (editMap.get("password") != null) {
            String password = (String) editMap.get("password");
            if (password != null && !password.isEmpty()) {
                newValues.put("password", password);
            }
        } else if (editMap.get("pin") != null) {
            String pin = (String) editMap.get("pin");
            // check if the PIN is blank
            if (!Utils.isBlankString(pin)) {
                newValues.put("pin", pin);
            }
        }

        // Tag names are copied whenever the key exists, even with a null value.
        if (editMap.containsKey("userTagsNames")) {
            newValues.put("userTagsNames", editMap.get("userTagsNames"));
        }

        // The associated tags are sent as they are when the record has no tags or new tag names
        // exist; otherwise a list is sent only if it differs after sorting. For example, a record
        // of "#a#b" splits to "", "a", "b", is filtered to a and b, and an edited list of b and a
        // then counts as unchanged. A String value is always sent.
        if (editMap.containsKey("userTagsAssociated") && editMap.get("userTagsAssociated") != null) {

            if (Utils.isBlankString(driver.getTags()) || editMap.containsKey("userTagsNames")) {
                newValues.put("userTagsAssociated", editMap.get("userTagsAssociated"));
            } else {

                // We need to compare
                List<String> tagsAssociated = Arrays.stream(driver.getTags().split("#"))
                        .sorted()
                        .filter(EditDriverFragment::isNotBlank)
                        .collect(Collectors.toList());

                if (editMap.get("userTagsAssociated") instanceof String) {
                    newValues.put("userTagsAssociated", editMap.get("userTagsAssociated"));
                } else if (editMap.get("userTagsAssociated") instanceof ArrayList) {
                    if (!tagsAssociated.equals(((ArrayList<String>) editMap.get("userTagsAssociated"))
                            .stream()
                            .sorted()
                            .collect(Collectors.toList()))) {
                        newValues.put("userTagsAssociated", editMap.get("userTagsAssociated"));
                    }
                }
            }
        }

        // The view model's document URLs are comma-joined (null when it has none) and compared
        // with the record; any difference sends the list together with userDocUploadedS3 set to
        // true.
        String newUserDocList = null;
        if (viewModel.getFileUrls() != null) {
            newUserDocList = String.join(",", viewModel.getFileUrls());
        }

        if (!areStringsEqual(driver.getUserDocs(), newUserDocList)) {
            newValues.put("uploadedDocs", newUserDocList);
            newValues.put("userDocUploadedS3", true);
        }

        // Additional Info

        if (!ignoreAdditionalInfo) {
            if (!Objects.equals(driver.getMedicalTestStatus(), editMap.get("medicalTestStatus"))) {
                newValues.put("medicalTestStatus", editMap.get("medicalTestStatus"));
            }

            if (!areStringsEqual(driver.getStatus(), (String) editMap.get("status"))) {
                newValues.put("status", editMap.get("status"));
            }

            if (!areStringsEqual(driver.getBloodGroup(), (String) editMap.get("bloodGroup"))) {
                newValues.put("bloodGroup", editMap.get("bloodGroup"));
            }

            if (!areStringsEqual(driver.getBadgeNumber(), (String) editMap.get("badgeNumber"))) {
                newValues.put("badgeNumber", editMap.get("badgeNumber"));
            }

            if (!areIntegersEqual(driver.getTotalExperience(), (Integer) editMap.get("totalExperience"))) {
                newValues.put("totalExperience", editMap.get("totalExperience"));
            }

            if (!areStringsEqual(driver.getSafetyTrainings(), (String) editMap.get("safetyTrainings"))) {
                newValues.put("safetyTrainings", editMap.get("safetyTrainings"));
            }

            // An age of -1 is sent only when the record already has an age. For example, a record
            // with no age and an edit of -1 sends nothing, while a record age of 30 and an edit of
            // -1 sends -1.
            if (!Objects.equals(driver.getAge(), editMap.get("age"))) {
                Integer age = (Integer) editMap.get("age");

                if (driver.getAge() != null || (age != null && age != -1)) {
                    newValues.put("age", editMap.get("age"));
                }
            }

            if (!Objects.equals(driver.getDateOfBirth(), editMap.get("dateOfBirth"))) {
                if (editMap.get("dateOfBirth") == null) {
                    newValues.put("dateOfBirth", null);
                } else {
                    newValues.put("dateOfBirth",
                            new DateTime((Long) editMap.get("dateOfBirth"), DateTimeZone.UTC)
                                    .toString("YYYY-MM-dd", Locale.US));
                }
            }

            if (!Objects.equals(driver.getJoinedDate(), editMap.get("joinedDate"))) {
                if (editMap.get("joinedDate") == null) {
                    newValues.put("joinedDate", null);
                } else {
                    newValues.put("joinedDate",
                            new DateTime((Long) editMap.get("joinedDate"),
                                    DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
                }
            }

            if (!Objects.equals(driver.getResignedDate(), editMap.get("resignedDate"))) {
                if (editMap.get("resignedDate") == null) {
                    newValues.put("resignedDate", null);
                } else {
                    newValues.put("resignedDate",
                            new DateTime((Long) editMap.get("resignedDate"),
                                    DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
                }
            }

            if (!Objects.equals(driver.getBadgeValidityDate(), editMap.get("badgeValidityDate"))) {
                if (editMap.get("badgeValidityDate") == null) {
                    newValues.put("badgeValidityDate", null);
                } else {
                    newValues.put("badgeValidityDate",
                            new DateTime((Long) editMap.get("badgeValidityDate"),
                                    DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
                }
            }

            if (!Objects.equals(driver.getPoliceVerifiedDate(), editMap.get("policeVerifiedDate"))) {
                if (editMap.get("policeVerifiedDate") == null) {
                    newValues.put("policeVerifiedDate", null);
                } else {
                    newValues.put("policeVerifiedDate",
                            new DateTime((Long) editMap.get("policeVerifiedDate"),
                                    DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
                }
            }

            if (!Objects.equals(driver.getDdcDate(), editMap.get("ddcDate"))) {
                if (editMap.get("ddcDate") == null) {
                    newValues.put("ddcDate", null);
                } else {
                    newValues.put("ddcDate",
                            new DateTime((Long) editMap.get("ddcDate"),
                                    DateTimeZone.UTC).toString("YYYY-MM-dd", Locale.US));
                }
            }
        }

        return newValues;
    }

    /**
     * Maps the two permission flags to the buttons: with neither, every button is hidden and
     * editing stops; with both, edit and delete or save and cancel show depending on the mode;
     * with edit only, delete stays hidden; with deactivate only, editing stops and just delete
     * shows.
     */
    private void updateButtonVisibility() {
        boolean isEditable = viewModel.isEditing();

        if (!SettingsCache.getInstance().getBoolean("DRIVERS_EDIT", false)
                && !SettingsCache.getInstance().getBoolean("DRIVERS_DEACTIVATE", false)) {
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            viewModel.stopEditing();
        } else if (SettingsCache.getInstance().getBoolean("DRIVERS_EDIT", false) &&
                SettingsCache.getInstance().getBoolean("DRIVERS_DEACTIVATE", false)) {
            if (isEditable) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);

                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);

                deleteButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else if (SettingsCache.getInstance().getBoolean("DRIVERS_EDIT", false)) {
            deleteButton.setVisibility(View.GONE);
            if (isEditable) {
                editButton.setVisibility(View.GONE);

                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);

                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            viewModel.stopEditing();
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The package provider is created once and re-queried with this driver's id each time; the
     * built picker is kept so it can be dismissed when deactivate permission is lost or the view
     * is destroyed.
     */
    private void showPackages(Context context) {
        if (packageList == null) {
            packageList = new PackageListProvider();
        }
        packageList.setQuery(driver.getId());
        packagesDialog = BottomSheetPicker.newBuilder(context)
                .setMode(BottomSheetPicker.ListMode.PLAIN_INFO)
                .setTitle(R.string.edit_driver_packages_label)
                .setDataProvider(packageList)
                .setEmptyMessage(BaseApplication.getAppContext().getString(R.string.driver_empty_package_list))
                .setSearchEnabled(false)
                .setCustomView(null)
                .build();
    }

    /**
     * Checks the network first, then shows progress and enqueues the request. On success it asks
     * the parent list to refresh and closes the screen; on failure, 403 leads home and any other
     * error shows a generic delete error.
     */
    private void deleteDriver() {

        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showErrorDialog(R.string.delete_driver_header,
                    R.string.no_network_operation_fail_msg);
            return;
        }

        // 1. popup info
        AppNavigator.getInstance().showProgress(R.string.delete_driver_progress);

        // 2. delete driver profile
        CommunicationService.getInstance().enqueue(new FleetUserDetailCommTask(driver.getId(), UserInfo.UserScope.DRIVER,
                new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // On success the dialog and result are skipped if the fragment has already
                        // left its activity.
                        if (msg.what == 1) { // 1. alert on success
                            if (getActivity() == null || isDetached()) {
                                return;
                            }

                            AppNavigator.getInstance().hideProgress();
                            AppNavigator.getInstance().showDialog(R.string.delete_driver_header,
                                    R.string.delete_driver_success,
                                    R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Bundle result = new Bundle();
                                            result.putBoolean("isRefreshList", true);
                                            getParentFragmentManager().setFragmentResult("refreshListRequestKey", result);
                                            AppNavigator.getInstance().popScreen();
                                        }
                                    });


                        } else if (getActivity() != null && !isDetached()) {
                            AppNavigator.getInstance().hideProgress();
                            if (CommunicationHandler.getErrorCode(msg) == HttpURLConnection.HTTP_FORBIDDEN) { // 403
                                AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error,
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AppNavigator.getInstance().goHome();
                                            }
                                        });
                            } else {
                                AppNavigator.getInstance().showDialog(R.string.delete_driver_header,
                                        R.string.delete_driver_error,
                                        R.string.ok, null);
                            }
                        }
                    }
                }));
    }
}
