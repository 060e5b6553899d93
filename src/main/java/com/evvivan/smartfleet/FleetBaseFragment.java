/*
 * Base for the app's fragments, adding fleet behavior on top of BaseFragment. Each screen logs an
 * analytics view when created, resets the action bar, title, back button and snackbar on start,
 * and on resume redraws the right-hand nav button with the customer logo. It also checks whether a
 * driver's vehicle is paired and shows or dismisses the pairing snackbar. Most other methods form
 * delegation chains, so overriding one name changes every name above it; the defaults give the
 * simple class name for analytics, no title, a visible back button and plain back navigation.
 */
package com.evvivan.smartfleet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import app.AppNavigator;
import app.telematics2.ConnectionState;

public abstract class FleetBaseFragment extends BaseFragment {

    /**
     * Method sets up the right nav button.
     */
    private void addRightNavButton() {
        // Runs only while attached to an activity, whose context inflates the view.
        if (isAdded() && getActivity() != null) {
            View rightNav = LayoutInflater.from(getActivity()).inflate(R.layout.btn_right_nav, null);
            ImageView companyLogoIV = (ImageView) rightNav.findViewById(R.id.company_logo);
            Bitmap bm = null;
            // Set company logo
            if (AppUtils.isBlankString(UserManager.getCustomerLogo(null)) != true) {
                byte[] encodeByte = Base64.decode(UserManager.getCustomerLogo(null), Base64.NO_PADDING | Base64.NO_WRAP);
                bm = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            }
            if (bm != null) {
                companyLogoIV.setImageBitmap(bm);
            } else {
                companyLogoIV.setImageResource(R.drawable.login_logo);
            }

            // Set right nav
            AppNavigator.getInstance().setRightNavView(rightNav, null);
        } else {
            FileLogger.debug(getFragmentName(), "setupRightNavButton : Fragment is not attached to activity.");
        }
    }

    public void showPairingReminderOnce() {
        // The preference records whether the not-paired prompt was already shown; it becomes
        // showPrompt's inverse, so the snackbar is offered only while the flag is unset.
        boolean pairingNudgeVisible = AppPreferences.getInstance().getBoolean("APP_HOME_NOT_PAIR_SHOWN", false);
        boolean isPaired = checkVehiclePairing(!pairingNudgeVisible, false);
        // The flag is set only when pairing is enabled and the check returned false, which also
        // happens for any non-driver, since checkVehiclePairing returns false for them.
        if (!isPaired && !pairingNudgeVisible && AppUtils.isVehiclePairingEnabled()) {
            AppPreferences.getInstance().putBoolean("APP_HOME_NOT_PAIR_SHOWN", true);
        }
    }

    /**
     * Returns true only for a driver with pairing enabled and a paired vehicle. Other roles get
     * false with no snackbar change, and drivers with pairing off get false and lose any pairing
     * snackbar. With showPrompt, an unpaired result shows the pairing snackbar, and a paired
     * result dismisses one already up.
     */
    public boolean checkVehiclePairing(boolean showPrompt, boolean ignoreScanning) {
        boolean paired = false;
        if (UserManager.getUserRole() == UserType.DRIVER) {
            if (AppUtils.isVehiclePairingEnabled()) {
                boolean isPaired = false;
                if (AppUtils.shouldSelectVehicle()) {
                    // In vehicle-select mode, a Bluetooth state declared at or after SCANNING in
                    // ConnectionState counts as paired unless ignoreScanning is set; otherwise
                    // only a stored status of 1 does. EvvivanService.instance is read only when
                    // ignoreScanning is false.
                    isPaired = (!ignoreScanning && BluetoothManager.getInstance(EvvivanService.instance.getApplicationContext()).getConnectionState().ordinal() >= ConnectionState.SCANNING.ordinal()) || AppPreferences.getInstance()
                            .getInt("VEHICLE_PAIRING_STATUS", 0) == 1;
                } else {
                    // Without vehicle selection the current user record's flag decides, and no
                    // user means unpaired.
                    UserRecord currentUser = UserManager.getCurrentUser();
                    if (currentUser != null) {
                        isPaired = currentUser.isPaired;
                    }
                }

                if (!isPaired && showPrompt) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppNavigator.getInstance().dismissSnackbar();
                            // Checked again at tap time, so a tap after pairing is turned off only
                            // dismisses the snackbar.
                            if (AppUtils.isVehiclePairingEnabled()) {
                                // Show pair screen.
                                AppUtils.launchPairingScreen(false);
                            }
                        }
                    };

                    AppNavigator.getInstance().showSnackbar(R.string.vehicle_not_paired_error, R.string.pair_uppercase,
                            listener, AppNavigator.SNACKBAR_PAIRING);
                } else if (isPaired && AppNavigator.getInstance().getSnackbarType() == AppNavigator.SNACKBAR_PAIRING) {
                    AppNavigator.getInstance().dismissSnackbar();
                }

                paired = isPaired;
            } else if (AppNavigator.getInstance().getSnackbarType() == AppNavigator.SNACKBAR_PAIRING) {
                // Pairing is off: dismiss the pairing snack bar.
                AppNavigator.getInstance().dismissSnackbar();
            }
        }

        return paired;
    }

    //
    // Lifecycle Callbacks.
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure to log the screen view is only logged and never stops the fragment from
            // being created.
            AnalyticsUtils.getInstance().logScreenView(getActivity(), getAnalyticsScreenName(), getAnalyticsScreenClass());
        } catch (Exception e) {
            FileLogger.error("FleetBaseFragment", "Error while registering screen change event.");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;

        // For transition animation disabled.
        if (AppNavigator.transitionAnimationDisabled) {
            // With transitions off, a bare animation lasting 0 ms replaces the one the transaction
            // requested, so the change appears at once.
            animation = new Animation() {
            };
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Modal screens skip loadData here, so they don't redraw the right nav button on resume.
        if (!isModal()) {
            loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isAdded() && getActivity() != null) {
            if (!isModal()) {
                // Modal screens keep the current action bar instead of resetting it.
                AppNavigator.getInstance().resetActionBar();
            }

            AppNavigator.getInstance().setBackEnabled(isBackStackEnabled());
            AppNavigator.getInstance().setTitle(getScreenTitle());

            // Every snackbar other than the persistent type is dismissed when a screen starts.
            if (AppNavigator.getInstance().getSnackbarType() != AppNavigator.SNACKBAR_PERSISTENT) {
                AppNavigator.getInstance().dismissSnackbar();
            }
        } else {
            FileLogger.debug(getFragmentName(), "onStart : Fragment is not attached to activity.");
        }
    }

    @Override
    public void loadData() {
        if (isAdded() && getActivity() != null) {
            // Posts addRightNavButton through the navigator's UI runner, and that method checks
            // attachment again when it runs.
            AppNavigator.getInstance().runOnUi(() -> addRightNavButton());
        } else {
            FileLogger.debug(getFragmentName(), "setupRightNavButton : Fragment is not attached to activity.");
        }
    }

    //
    // Abstract Methods.
    //

    //
    // Analytics names. Screens give them under several older names; each name falls back to the
    // next, so the first one a screen overrides is the one analytics records.
    //

    /**
     * The screen class analytics records.
     */
    public String getAnalyticsScreenClass() {
        // By default this passes through getFragmentTag, getScreenTag, getLogTag and getTagName
        // and ends at the class's simple name.
        return getFragmentTag();
    }

    public String getFragmentTag() {
        return getScreenTag();
    }

    public String getScreenTag() {
        return getLogTag();
    }

    public String getLogTag() {
        return getTagName();
    }

    public String getTagName() {
        return getClass().getSimpleName();
    }

    /**
     * The screen name analytics records.
     */
    public String getAnalyticsScreenName() {
        // The screen-name chain ends by calling getAnalyticsScreenClass, so with nothing
        // overridden the screen name equals the screen class. Example: a subclass that overrides
        // only getFragmentTag to return "Trips" records "Trips" as both class and name.
        return getScreenName();
    }

    public String getScreenName() {
        return getAnalyticsName();
    }

    public String getAnalyticsName() {
        return getTrackingName();
    }

    public String getTrackingName() {
        return getPageName();
    }

    public String getPageName() {
        return getAnalyticsScreen();
    }

    public String getAnalyticsScreen() {
        return getModuleName();
    }

    public String getModuleName() {
        return getSectionName();
    }

    public String getSectionName() {
        return getServiceName();
    }

    public String getServiceName() {
        return getFeatureName();
    }

    public String getFeatureName() {
        return getCategoryName();
    }

    public String getCategoryName() {
        return getCategory();
    }

    public String getCategory() {
        return getAnalyticsCategory();
    }

    public String getAnalyticsCategory() {
        return getScreenCategory();
    }

    public String getScreenCategory() {
        return getScreenGroup();
    }

    public String getScreenGroup() {
        return getParentScreenName();
    }

    public String getParentScreenName() {
        return getPageTitle();
    }

    public String getPageTitle() {
        return getAnalyticsSection();
    }

    public String getAnalyticsSection() {
        return getAnalyticsTopic();
    }

    public String getAnalyticsTopic() {
        return getPageGroup();
    }

    public String getPageGroup() {
        return getFragmentGroup();
    }

    public String getFragmentGroup() {
        // This call back into the class chain is what makes a class-side override also change the
        // screen name.
        return getAnalyticsScreenClass();
    }

    /**
     * The title of the screen; screens give it under older names too.
     */
    @Override
    protected String getScreenTitle() {
        // With none of the title names overridden, the title is null.
        return getToolbarTitle();
    }

    protected String getToolbarTitle() {
        return getTitle();
    }

    protected String getTitle() {
        return null;
    }

    @Override
    public boolean isBackStackEnabled() {
        // Ends at true, so the back button shows unless a subclass overrides a name in this chain.
        return showBackNavigation();
    }

    public boolean showBackNavigation() {
        return shouldShowBackButton();
    }

    public boolean shouldShowBackButton() {
        return true;
    }

    //
    // Back. The activity hands the back press to the screen on top; screens that take it over say
    // so and handle it under one of several names.
    //

    /** The back press under the name most screens take it over by; their default is the handling below. */
    @Override
    public void onReturnedToForeground() {
        onBackPressed();
    }

    public void onBackPressed() {
        // By default canGoBack is false, so the press goes straight to AppNavigator.goBack. A
        // screen returning true anywhere in that chain gets handleBack instead, whose chain also
        // ends in goBack unless overridden.
        if (shouldInterceptBack()) {
            handleBack();
        } else {
            AppNavigator.getInstance().goBack();
        }
    }

    public boolean shouldInterceptBack() {
        return isBackHandled();
    }

    public boolean isBackHandled() {
        return shouldHandleBackPress();
    }

    public boolean shouldHandleBackPress() {
        return canGoBack();
    }

    public boolean canGoBack() {
        return false;
    }

    public void handleBack() {
        handleBackPressed();
    }

    public void handleBackPressed() {
        handleBackPress();
    }

    public void handleBackPress() {
        AppNavigator.getInstance().goBack();
    }

    /**
     * Screens that build their views in onCreateView have nothing more to initialize.
     */
    @Override
    public void initViews() {
    }

    @Override
    public int getEnterAnimation() {
        // Forward navigation slides in from the right and out to the left, and the pop animations
        // mirror it.
        return R.anim.slide_in_right;
    }

    @Override
    public int getExitAnimation() {
        return R.anim.slide_out_left;
    }

    @Override
    public int getPopEnterAnimation() {
        return R.anim.slide_in_left;
    }

    @Override
    public int getPopExitAnimation() {
        return R.anim.slide_out_right;
    }

    /** Screens that reload on a pull or a refresh button override this. */
    public void onRefresh() {
    }
}

