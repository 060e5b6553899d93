package com.evvivan.smartfleet.ui.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.auth.UserOnBoardingFragment;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import app.AppNavigator;
import fleetserver.FleetServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login, onboarding, profile and settings as a driver reaches them: BaseActivity, the login screen
 * against the back-end stand-in, the EULA, the first-run rows, then the Profile and Settings tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private FleetServer server;

    /**
     * The device's HTTP stack: Android hands http URLs to its own OkHttp-based handler (which also sends PATCH, as the
     * profile and password updates do); the JVM's default handler refuses PATCH.
     */
    private static void useThePlatformsHttpHandler() {
        try {
            java.net.URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // Set by an earlier test of this JVM.
        }
    }

    @Before
    public void start() throws Exception {
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server = startApp();
    }

    /** What the communication thread posts after a test ends would run in the next test's set-up, before its app exists. */
    @After
    public void runLateReplies() throws InterruptedException {
        com.evvivan.smartfleet.AppSession.awaitRequestsAnswered();
        settle();
    }

    /** The server stand-in from its seed, and the app started as the launcher does, with the device's grants. */
    static FleetServer startApp() throws Exception {
        useThePlatformsHttpHandler();
        FleetServer server = FleetServer.shared();
        server.reset();
        startAfterThePrompts();
        return server;
    }

    /** The app started as the launcher does, from no settings, holding the grants the first-run rows ask for. */
    public static void startAfterThePrompts() {
        // The settings cache outlives a test's database: start each test from no settings, as a logout leaves them.
        com.evvivan.smartfleet.utility.AppSettings.getInstance().clear();
        // The permissions the first-run rows ask for are held, as after the system prompts.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The user has let the app run unrestricted by battery optimisation (the first-run doze row).
        android.os.PowerManager power = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.os.PowerManager.class);
        Shadows.shadowOf(power).setIgnoringBatteryOptimizations(org.robolectric.RuntimeEnvironment.getApplication().getPackageName(), true);
        Robolectric.buildActivity(BaseActivity.class).setup();
        AppPreferences.getInstance().setBoolean("SHOW_LOCATION_PERMISSION_PROMPT", false);
    }

    /** Runs the app until the condition holds, 20 s at most; the clock moves on as on a device, so delayed steps run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for about a second, for checks that nothing happens. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static View screen() {
        return AppNavigator.getInstance().getTopFragment().getView();
    }

    static boolean onTop(Class type) {
        return AppNavigator.getInstance().getTopFragment() != null && AppNavigator.getInstance().getTopFragment().getClass() == type;
    }

    /** Customer id, then user name and password, on the login screen; then OK on the account confirmation. */
    static void logIn(String user, String password) throws InterruptedException {
        enterCustomer();
        field(R.id.login_main_username).setText(user);
        field(R.id.login_main_pwd).setText(password);
        screen().findViewById(R.id.login_main_btn_login).performClick();
        confirmAccount();
    }

    /** The customer id on the first login page; the login form then shows. */
    static void enterCustomer() throws InterruptedException {
        ((EditText) screen().findViewById(R.id.login_custid_view)).setText("1001");
        screen().findViewById(R.id.login_custid_btn_next).performClick();
        await(() -> screen().findViewById(R.id.login_mode_view).getVisibility() == View.VISIBLE);
    }

    static EditText field(int inputLayout) {
        return ((com.google.android.material.textfield.TextInputLayout) screen().findViewById(inputLayout)).getEditText();
    }

    /** After the login request: OK on the account confirmation. */
    static void confirmAccount() throws InterruptedException {
        await(() -> !onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class)
                || screen().findViewById(R.id.login_confirm_view).getVisibility() == View.VISIBLE);
        if (onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class)) {
            screen().findViewById(R.id.login_confirm_ok).performClick();
        }
        await(() -> !onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
    }

    /** A driver past the EULA and the first-run rows, on the home tiles. */
    static void loggedInAtHome() throws Exception {
        View rows = throughTheFirstRunRows();
        rows.findViewById(R.id.user_onboarding_btn_done).performClick();
        await(() -> !onTop(UserOnBoardingFragment.class));
        // The equipment walkthrough opens once over the home screen (the driver sees equipment): skipped as a user does.
        await(() -> onTop(com.evvivan.smartfleet.ui.fragments.equipment.EquipmentWalkthroughFragment.class));
        screen().findViewById(R.id.eq_intro_btn_skip).performClick();
        await(() -> onTop(com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment.class));
        // All the app's requests are answered before the test goes on, and none reaches the next test's
        // reset (its 401 there logs that test out).
        com.evvivan.smartfleet.AppSession.awaitRequestsAnswered();
    }

    /** A driver's first login: the EULA accepted and the first-run rows run up to their Done; returns the rows' view. */
    public static View throughTheFirstRunRows() throws Exception {
        logIn("driver@demo.test", "Driver#2024");
        screen().findViewById(R.id.eula_btn_accept).performClick();
        await(() -> onTop(UserOnBoardingFragment.class));
        UserOnBoardingFragment onboarding = (UserOnBoardingFragment) AppNavigator.getInstance().getTopFragment();
        View rows = onboarding.getView();
        BooleanSupplier waitsForTheUser = () -> rows.findViewById(R.id.user_onboarding_btns).getVisibility() == View.VISIBLE
                || rows.findViewById(R.id.user_onboarding_final).getVisibility() == View.VISIBLE || dialogShown();
        await(waitsForTheUser);
        // The user grants what a row's prompt asks; a row that fails (the network check) is skipped when it may be,
        // else tried again: only while its Retry/Skip bar shows (a skip of a running row moves the rows on twice).
        for (int tries = 0; tries < 20 && rows.findViewById(R.id.user_onboarding_final).getVisibility() != View.VISIBLE; tries++) {
            View skip = rows.findViewById(R.id.user_onboarding_btn_skip);
            if (dialogShown()) {
                tapPositive();
            } else if (rows.findViewById(R.id.user_onboarding_btns).getVisibility() == View.VISIBLE) {
                (skip.getVisibility() == View.VISIBLE ? skip : rows.findViewById(R.id.user_onboarding_btn_retry)).performClick();
            }
            await(waitsForTheUser);
        }
        assertEquals(View.VISIBLE, rows.findViewById(R.id.user_onboarding_final).getVisibility());
        // Each row lies under the one before (side by side, all but the first lay off the screen).
        android.view.ViewGroup holder = rows.findViewById(R.id.user_onboarding_data_holder);
        for (int i = 1; i < holder.getChildCount(); i++) {
            assertTrue("row " + i, holder.getChildAt(i).getTop() > holder.getChildAt(i - 1).getTop());
        }
        return rows;
    }

    /** The home tile that opens the given screen. */
    static void openTile(Class target) throws InterruptedException {
        AppNavigator.getInstance().goHome();
        await(() -> screen() != null && screen().findViewById(R.id.home_grid) != null);
        GridView grid = screen().findViewById(R.id.home_grid);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((NavItem) adapter.getItem(i)).getTargetClass() == target) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        await(() -> onTop(target));
    }

    /** The home tile, then the button on it that opens the screen. */
    static void open(Class tile, int button, Class target) throws InterruptedException {
        openTile(tile);
        screen().findViewById(button).performClick();
        await(() -> onTop(target));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    static void tapPositive() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firstLoginRunsTheSetupRowsAgainstTheServer_andDoneOpensHome() throws Exception {
        loggedInAtHome();

        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.contains("profile/info.json")));
        assertTrue(com.evvivan.smartfleet.auth.UserManager.isFirstSetupDone());
        assertTrue(String.valueOf(AppNavigator.getInstance().getTopFragment()), UserManager.isLoggedIn());
    }

    @Test
    public void rejectingTheEulaLogsOutToTheLoginScreen() throws Exception {
        logIn("driver@demo.test", "Driver#2024");
        screen().findViewById(R.id.eula_btn_reject).performClick();
        // The login screen under the EULA shows at once; the logout task ends the session in the background.
        await(() -> onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class) && !UserManager.isLoggedIn());

        assertTrue(onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
        assertFalse(UserManager.isLoggedIn());
        assertFalse(UserManager.isEulaAccepted());

        // Logged in again, the EULA shows as at the first login, with no back arrow to the login form.
        com.evvivan.smartfleet.AppSession.awaitRequestsAnswered();
        logIn("driver@demo.test", "Driver#2024");
        assertTrue(onTop(com.evvivan.smartfleet.ui.fragments.auth.EULAFragment.class));
        assertFalse(AppNavigator.getInstance().getCurrentActivity().findViewById(R.id.header_back).isShown());
    }

    @Test
    public void logoutFromProfileEndsTheSession() throws Exception {
        loggedInAtHome();
        openTile(ProfileFragment.class);
        screen().findViewById(R.id.profile_btn_logout).performClick();
        tapPositive();
        await(() -> onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));

        assertTrue(onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
        assertFalse(UserManager.isLoggedIn());

        // Logged in again, home shows its header with its title, as after the first login.
        com.evvivan.smartfleet.AppSession.awaitRequestsAnswered();
        logIn("driver@demo.test", "Driver#2024");
        await(() -> onTop(com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment.class));
        View header = AppNavigator.getInstance().getCurrentActivity().findViewById(R.id.base_header);
        assertTrue(header.isShown());
        assertEquals("Home", ((TextView) header.findViewById(R.id.header_title)).getText().toString());
        com.evvivan.smartfleet.AppSession.awaitRequestsAnswered();
    }

    /** A stored phone number with its country code and no dash (11 digits) is shown masked on the profile. */
    @Test
    public void profileShowsAnElevenDigitPhoneNumber() throws Exception {
        server.store.find("users", "id", "u-102").addProperty("primaryContactNumber", "13135550101");
        loggedInAtHome();
        openTile(ProfileFragment.class);
        TextView phone = screen().findViewById(R.id.profile_user_ph);
        await(() -> phone.getText().toString().startsWith("(131) 355-5010"));
        assertTrue(phone.getText().toString(), phone.getText().toString().startsWith("(131) 355-5010"));
    }

    @Test
    public void contactUsSendsTheCommentToTheServer() throws Exception {
        loggedInAtHome();
        AppPreferences.getInstance().putBoolean("APP_IS_FLEET_SUBSCRIBED", true);
        open(ProfileFragment.class, R.id.profile_misc_contact_us, ContactUsFragment.class);

        ((TextView) screen().findViewById(R.id.contact_us_comments)).setText("Seat belt alert is late");
        screen().findViewById(R.id.contact_us_submit).performClick();
        await(() -> server.received().stream().anyMatch(r -> r.contains("feedback.json")));

        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.contains("feedback.json") && r.contains("Seat+belt+alert+is+late")));
    }

    @Test
    public void landingTileChoiceIsStoredAndSent() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        android.widget.Spinner spinner = screen().findViewById(R.id.settings_landing_screen_spinner);
        int last = spinner.getAdapter().getCount() - 1;
        String tag = ((com.evvivan.smartfleet.TileManager.HomeTile) spinner.getAdapter().getItem(last)).getTileTag();

        spinner.setSelection(last);
        await(() -> tag.equals(AppPreferences.getInstance().getString("SETTINGS_DEFAULT_LANDING_TILE", null)));

        assertEquals(tag, AppPreferences.getInstance().getString("SETTINGS_DEFAULT_LANDING_TILE", null));
        await(() -> tag.equals(server.store.find("users", "id", "u-102").get("landingTile").getAsString()));
        assertEquals(tag, server.store.find("users", "id", "u-102").get("landingTile").getAsString());
    }

    @Test
    public void the24HourSwitchShowsTheTimeInHoursAndMinutes() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        ((android.widget.CompoundButton) screen().findViewById(R.id.settings_time_format_switch)).setChecked(true);

        String shown = ((TextView) screen().findViewById(R.id.settings_time_format_desc)).getText().toString();
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d"));
    }

    @Test
    @Config(shadows = com.evvivan.smartfleet.ui.fragments.admin.AdminTest.DeviceMediaScanner.class)
    public void newPictureIsCroppedUploadedAndSentToTheServer() throws Exception {
        loggedInAtHome();
        openTile(ProfileFragment.class);
        // The device: camera allowed, storage mounted, and its GL's largest texture (no GL in the test JVM).
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.lang.reflect.Field maxTexture = com.canhub.cropper.BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        maxTexture.setAccessible(true);
        maxTexture.setInt(null, 4096);
        screen().findViewById(R.id.profile_edit_pic_button).performClick();

        android.app.Activity activity = AppNavigator.getInstance().getCurrentActivity();
        java.io.File picked = new java.io.File(activity.getCacheDir(), "picked.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        await(() -> onTop(CropFragment.class)
                && ((com.canhub.cropper.CropImageView) screen().findViewById(R.id.profile_crop_image_view)).getCroppedImage() != null);
        screen().findViewById(R.id.crop_btn_ok).performClick();
        await(() -> server.store.find("users", "id", "u-102").has("profilepicUrl"));

        String url = server.store.find("users", "id", "u-102").get("profilepicUrl").getAsString();
        assertTrue(server.received().toString(), url.contains("/u-102_"));
        assertEquals(url, UserManager.getCurrentUser().profilePicUrl);
    }

    @Test
    public void versionHistoryOpensFromSettings() throws Exception {
        loggedInAtHome();
        open(SettingsFragment.class, R.id.version_history, VersionHistoryFragment.class);

        assertTrue(onTop(VersionHistoryFragment.class));
    }

    @Test
    public void changePasswordReachesTheServer_andTheNewOneLogsIn() throws Exception {
        changePassword("Driver#2024", "Driver#2025", "Driver#2025");
        await(() -> "Driver#2025".equals(server.store.find("users", "id", "u-102").get("password").getAsString()));

        assertEquals("Driver#2025", server.store.find("users", "id", "u-102").get("password").getAsString());
    }

    @Test
    public void changePasswordBreakingTheCustomersPolicyIsRefusedByTheServer() throws Exception {
        // Eight characters at least, one a digit: the customer's password.validation.policy.
        changePassword("Driver#2024", "Driver#x", "Driver#x");
        await(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("a digit"));

        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("a digit"));
        assertEquals("Driver#2024", server.store.find("users", "id", "u-102").get("password").getAsString());
    }

    @Test
    public void changePasswordWithAWrongCurrentPasswordIsRefusedByTheServer() throws Exception {
        changePassword("Driver#2023", "Driver#2025", "Driver#2025");
        await(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("current password is wrong")
                || !"Driver#2024".equals(server.store.find("users", "id", "u-102").get("password").getAsString()));

        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).contains("current password is wrong"));
        assertEquals("Driver#2024", server.store.find("users", "id", "u-102").get("password").getAsString());
    }

    @Test
    public void changePasswordRefusesAMismatch_withoutARequest() throws Exception {
        changePassword("Driver#2024", "Driver#2025", "Driver#2026");
        settle();

        assertFalse(server.received().toString(), server.received().stream().anyMatch(r -> r.contains("/user/u-102")));
        assertEquals("Driver#2024", server.store.find("users", "id", "u-102").get("password").getAsString());
    }

    /** Logged in at home, the profile's change-password form filled with the three passwords and sent. */
    private void changePassword(String current, String fresh, String confirm) throws Exception {
        loggedInAtHome();
        open(ProfileFragment.class, R.id.profile_change_pwd, ChangePasswordFragment.class);
        ((TextView) screen().findViewById(R.id.profile_current_pwd_field)).setText(current);
        ((TextView) screen().findViewById(R.id.profile_new_pwd_field)).setText(fresh);
        ((TextView) screen().findViewById(R.id.profile_new_pwd_confirm_field)).setText(confirm);
        screen().findViewById(R.id.profile_change_pwd_btn).performClick();
    }

    @Test
    public void quickSearchPlacesPickedInSettingsShowInItsFindItSection() throws Exception {
        loggedInAtHome();
        // The driver's fleet has Find It Forward (its quick-search places are set in Settings).
        com.evvivan.smartfleet.utility.AppSettings.getInstance().setBoolean("UTILITIES_FIND_IT_FORWARD", true);
        openTile(SettingsFragment.class);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.settings_fif).getVisibility());
        screen().findViewById(R.id.settings_fif_quick_items).performClick();
        GridView places = com.evvivan.smartfleet.ui.fragments.work.WorkScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < 3; i++) {
            places.performItemClick(null, i, i);
        }
        tapPositive();
        await(() -> com.evvivan.smartfleet.utility.AppUtils.getPlaceCategories().size() == 3);

        assertEquals(java.util.Arrays.asList(0, 1, 2), com.evvivan.smartfleet.utility.AppUtils.getPlaceCategories());
        int[] slots = {R.id.settings_fif_quick_items_1, R.id.settings_fif_quick_items_2, R.id.settings_fif_quick_items_3,
                R.id.settings_fif_quick_items_4};
        for (int i = 0; i < 3; i++) {
            View slot = screen().findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            assertTrue(((android.widget.ImageView) slot.findViewById(R.id.fif_poi_ic)).getDrawable() != null);
        }
        assertEquals(View.GONE, screen().findViewById(slots[3]).getVisibility());
    }

    @Test
    public void checkForUpdateStoresTheServersVersion() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        AppPreferences.getInstance().putInt("APP_UPDATED_VERSION_CODE", 0);

        screen().findViewById(R.id.update_check_btn).performClick();
        await(() -> AppPreferences.getInstance().getInt("APP_UPDATED_VERSION_CODE", 0) > 0);

        assertTrue(server.received().stream().anyMatch(r -> r.contains("make_it_faster/afm/app/version")));
        assertTrue(AppPreferences.getInstance().getInt("APP_UPDATED_VERSION_CODE", 0) > 0);
    }

    @Test
    public void developerOptionsNeedFiveTapsAndThePin() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        View details = screen().findViewById(R.id.settings_app_details);

        // Another dialog of the app (no network, update) may be up already: the PIN prompt is a new one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) {
            details.performClick();
        }
        assertTrue(before == ShadowDialog.getLatestDialog());
        details.performClick();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != before && prompt.isShowing());

        EditText pin = editText(prompt.getWindow().getDecorView());
        pin.setText("0000");
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(onTop(DevOptionsFragment.class));

        pin.setText("DEV_PIN");
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> onTop(DevOptionsFragment.class));
        assertTrue(onTop(DevOptionsFragment.class));
    }

    @Test
    public void mapThemeChosenInMapSettingsIsStored() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        ((android.widget.CompoundButton) screen().findViewById(R.id.settings_map_theme_switch)).setChecked(false);
        screen().findViewById(R.id.settings_map_theme_choose).performClick();
        await(() -> onTop(MapSettingsFragment.class));

        screen().findViewById(R.id.map_theme_dark).performClick();

        assertEquals(4, AppPreferences.getInstance().getInt("SETTINGS_MAP_THEME", 1));
        assertFalse(((android.widget.CompoundButton) screen().findViewById(R.id.map_theme_standard)).isChecked());
    }

    @Test
    public void dateSeparatorRewritesTheStoredDateFormat() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        ((android.widget.Spinner) screen().findViewById(R.id.settings_date_separator_spinner)).setSelection(1);
        await(() -> "/".equals(AppPreferences.getInstance().getString("APP_SETTINGS_DATE_SEPARATOR", null)));

        assertEquals("dd/MMM/yyyy", AppPreferences.getInstance().getString("SETTINGS_DATE_FORMAT", null));
    }

    @Test
    public void newScorePeriodRefetchesTheScoresOnLeavingSettings() throws Exception {
        loggedInAtHome();
        openTile(SettingsFragment.class);
        long syncs = server.received().stream().filter(r -> r.contains("profile/info.json")).count();
        ((android.widget.Spinner) screen().findViewById(R.id.settings_averaging_period_spinner))
                .setSelection(com.evvivan.smartfleet.utility.AveragingPeriod.MONTHLY.ordinal());
        await(() -> AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD", 0) == 30);
        AppNavigator.getInstance().goHome();
        await(() -> server.received().stream().filter(r -> r.contains("profile/info.json")).count() > syncs);

        assertTrue(server.received().stream().filter(r -> r.contains("profile/info.json")).count() > syncs);
    }

    @Test
    public void legalPagesOpenFromTheProfile() throws Exception {
        loggedInAtHome();
        open(ProfileFragment.class, R.id.profile_misc_eua, com.evvivan.smartfleet.ui.fragments.auth.EULAFragment.class);
        // Read only: the accepted-on note instead of accept and reject.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.eula_already_accepted_layout).getVisibility());
        screen().findViewById(R.id.eula_already_accepted_btn).performClick();
        await(() -> onTop(ProfileFragment.class));

        screen().findViewById(R.id.profile_misc_privacy_policy).performClick();
        android.content.Intent opened = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (opened != null && !android.content.Intent.ACTION_VIEW.equals(opened.getAction())) {
            opened = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue(opened != null && opened.getDataString().endsWith("/privacy-policy"));
    }

    @Test
    public void aMissingPermissionShowsTheHomeButton_andItsRowAsksForIt() throws Exception {
        loggedInAtHome();
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        openTile(SettingsFragment.class);
        AppNavigator.getInstance().goHome();
        await(() -> screen().findViewById(R.id.home_btn_permission) != null && screen().findViewById(R.id.home_btn_permission).getVisibility() == View.VISIBLE);
        screen().findViewById(R.id.home_btn_permission).performClick();
        await(() -> onTop(com.evvivan.smartfleet.ui.fragments.auth.PermissionsFragment.class));
        android.widget.ListView rows = screen().findViewById(R.id.permission_list_view);
        await(() -> rows.getChildCount() > 0);

        rows.performItemClick(rows.getChildAt(0), 0, 0);

        String[] asked = Shadows.shadowOf(AppNavigator.getInstance().getActivity()).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
}
