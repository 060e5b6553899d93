/*
 * Robolectric tests drive the login screen's less common paths against an in-process FleetServer:
 * the driver PIN tab, the customer-ID check, password reset, fingerprint enrollment and unlock,
 * token refresh and expiry, Google sign-in, SSO intents and managed configuration.
 * ProfileSettingsTest supplies the shared helpers (screen, field, await, settle, enterCustomer)
 * and starts the app with a fresh server before each test. Each test acts through real view clicks
 * and then checks what reached the server, through the request log and the server's store, or what
 * the UI and UserManager now show. Replies come back asynchronously, so tests poll with await
 * before asserting, and the After hook drains outstanding replies so that none land in the next
 * test.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import static com.evvivan.smartfleet.ui.fragments.settings.ProfileSettingsTest.await;
import static com.evvivan.smartfleet.ui.fragments.settings.ProfileSettingsTest.enterCustomer;
import static com.evvivan.smartfleet.ui.fragments.settings.ProfileSettingsTest.field;
import static com.evvivan.smartfleet.ui.fragments.settings.ProfileSettingsTest.screen;
import static com.evvivan.smartfleet.ui.fragments.settings.ProfileSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;

import fleetserver.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** The login screen's other ways in: the driver tab, the password reset, the fingerprint, the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Replaced in every set-up; its request log, its store and its sessions are what the
     * assertions read and edit.
     */
    private FleetServer server;

    @Before
    public void start() throws Exception {
        // Runs before startApp, so it acts before this test's app and server exist.
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server = ProfileSettingsTest.startApp();
    }

    /** What the communication thread posts after a test ends would run in the next test's set-up, before its app exists. */
    @After
    public void runLateReplies() throws InterruptedException {
        // Waits for outstanding requests first; settle then lets the work their answers posted run
        // while this test's app still exists.
        com.evvivan.smartfleet.AppSession.awaitRequestsAnswered();
        settle();
    }

    private boolean sent(String part) {
        // Substring match over every recorded request, so any request containing the part counts,
        // including one that is not the login itself.
        return server.received().stream().anyMatch(r -> r.contains(part));
    }

    private static boolean confirmShown() {
        // The confirmation view is the marker these tests use for a login that succeeded.
        return screen().findViewById(R.id.login_confirm_view).getVisibility() == View.VISIBLE;
    }

    private static void tapLogin() {
        screen().findViewById(R.id.login_main_btn_login).performClick();
    }

    /** A customer whose drivers log in with a PIN: the driver tab, the PIN typed, Login. */
    private void driverTabLogin(String pin) throws InterruptedException {
        // The store is edited before enterCustomer, so any lookup of customer 1001 made from there
        // on already sees loginType 2.
        server.store.find("customers", "customerId", "1001").addProperty("loginType", 2);
        enterCustomer();
        screen().findViewById(R.id.login_main_tab_driver).performClick();
        field(R.id.login_main_pwd).setText(pin);
        tapLogin();
    }

    @Test
    public void driverTabLogsInWithTheCustomersPin() throws Exception {
        driverTabLogin("1234");
        // The login reply is asynchronous, so this polls until the confirmation appears instead of
        // checking at once.
        await(LoginScreensTest::confirmShown);

        // The request log is the failure message, so a failing run shows what was actually sent.
        assertTrue(server.received().toString(), sent("loginType=2"));
        assertEquals("u-102", UserManager.getCurrentUser().userId);
    }

    @Test
    public void driverTabRefusesAShortPin_withoutARequest() throws Exception {
        driverTabLogin("123");
        // No reply is expected here, so the test lets pending work run with settle and then checks
        // that nothing happened, rather than awaiting a condition.
        settle();

        // no login request (a token refresh of the previous test may still come in)
        assertFalse(server.received().toString(), sent("login/oauthtoken"));
        assertFalse(confirmShown());
    }

    @Test
    public void anUnknownCustomerIdIsRefusedInTheAppsWords() throws Exception {
        ((android.widget.EditText) screen().findViewById(R.id.login_custid_view)).setText("9999");
        // 9999 is absent from the server's customers, so the check must fail.
        screen().findViewById(R.id.login_custid_btn_next).performClick();
        // The refusal arrives as a toast once the server answers, so the test waits for any toast
        // text before comparing.
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);

        // Exact text, so a change to the app's wording fails this test.
        assertEquals("This customer ID is not valid.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordMailsTheReset_andReturnsToTheLoginForm() throws Exception {
        enterCustomer();
        // In reset mode the password field is hidden, which the next line confirms before the
        // email is typed.
        screen().findViewById(R.id.login_main_forgot_pwd).performClick();
        assertEquals(View.GONE, screen().findViewById(R.id.login_main_pwd).getVisibility());
        field(R.id.login_main_username).setText("sam@demo.test");
        tapLogin();
        // The password field turning visible again is the sign that the screen went back to the
        // login form.
        await(() -> screen().findViewById(R.id.login_main_pwd).getVisibility() == View.VISIBLE);

        // The first outbox entry must be the reset mail; an empty outbox throws here instead of
        // failing the assertion.
        assertEquals("sam@demo.test", server.store.all("outbox").get(0).get("to").getAsString());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailStaysOnTheResetForm() throws Exception {
        enterCustomer();
        screen().findViewById(R.id.login_main_forgot_pwd).performClick();
        field(R.id.login_main_username).setText("nobody@demo.test");
        tapLogin();
        // The request is awaited first, then settle lets the reply's handling finish, so the
        // checks below see the state after the answer and not before it.
        await(() -> sent("forgot/password"));
        settle();

        assertEquals(View.GONE, screen().findViewById(R.id.login_main_pwd).getVisibility());
        // No mail is stored for an address the server doesn't know.
        assertTrue(server.store.all("outbox").isEmpty());
    }

    @Test
    public void fingerprintEnrolledAtLogin_unlocksTheNextLogin() throws Exception {
        // The shadowed BiometricManager is told authentication is possible, so the app offers
        // fingerprint enrollment after the login.
        android.hardware.biometrics.BiometricManager biometrics =
                RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(biometrics)).setCanAuthenticate(true);
        // The application binds EvvivanService (the login screen routes once it runs); Robolectric creates no bound service.
        org.robolectric.Robolectric.buildService(com.evvivan.smartfleet.EvvivanService.class).create();
        // Remember-me is checked below, so a password is saved for the fingerprint to unlock
        // later.
        enterCustomer();
        field(R.id.login_main_username).setText("driver@demo.test");
        field(R.id.login_main_pwd).setText("Driver#2024");
        ((android.widget.CheckBox) screen().findViewById(R.id.login_main_remember_me)).setChecked(true);
        tapLogin();
        // Polls until the enrollment dialog exists and holds its confirm button, since it appears
        // only after the login reply.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_biometric_enroll_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.login_biometric_enroll_confirm).performClick();
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Clears the finished prompt, so the await further down waits for a new prompt and not for
        // this one.
        ShadowBiometricPrompt.reset();
        // Enrollment is recorded in preferences after the prompt's callback, so it is awaited
        // before being asserted.
        await(() -> AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false));
        assertTrue(AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false));

        // Back out at the confirmation: the login screen offers the fingerprint for the saved password.
        screen().findViewById(R.id.login_confirm_back).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.login_biometric_auth_fingerprint) != null);
        // Login requests so far are counted, so the assertion below proves the fingerprint caused
        // exactly one more; for example 1 before gives 2 after.
        int logins = (int) server.received().stream().filter(r -> r.contains("login/oauthtoken")).count();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_biometric_auth_fingerprint).performClick();
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(LoginScreensTest::confirmShown);

        // The fingerprint unlocks the saved password and sends a normal token login, so the count
        // grows by one.
        assertEquals(logins + 1, server.received().stream().filter(r -> r.contains("login/oauthtoken")).count());
        assertTrue(confirmShown());
    }

    @Test
    public void sessionStartRefreshesATokenThatEndsWithinTenDays() throws Exception {
        // Starts from a logged-in user on the home screen, with tokens the server knows.
        ProfileSettingsTest.loggedInAtHome();
        // A token that ends in nine days: the next session start refreshes it.
        UserManager.setUserTokenExpiryTime(System.currentTimeMillis() + java.util.concurrent.TimeUnit.DAYS.toMillis(9));
        // The session start sees the nine-day expiry and sends the refresh.
        UserManager.startSession(false);
        await(() -> sent("oauthtoken/refresh"));
        // The first refresh request is kept, so the refresh token it sent can be compared with the
        // one stored later.
        String request = server.received().stream().filter(r -> r.contains("oauthtoken/refresh")).findFirst().get();
        // Waits until the stored refresh token no longer matches the one in the request, which
        // happens once the reply has been stored.
        await(() -> !request.contains("refresh_token=" + UserManager.getRefreshToken()));

        // The reply's tokens are stored in place of the ones sent.
        assertFalse(request, request.contains("refresh_token=" + UserManager.getRefreshToken()));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsOutToTheLoginScreen() throws Exception {
        ProfileSettingsTest.loggedInAtHome();
        // The server's sessions end (they expired); the app is opened again.
        server.sessions.clear();
        // The service is created by hand before the activity, as in the fingerprint test, because
        // the app routes only once it runs.
        org.robolectric.Robolectric.buildService(com.evvivan.smartfleet.EvvivanService.class).create();
        org.robolectric.Robolectric.buildActivity(com.evvivan.smartfleet.BaseActivity.class).setup();
        // Logout follows the server's refusal asynchronously, so it is polled for.
        await(() -> !UserManager.isLoggedIn());

        assertFalse(UserManager.isLoggedIn());
        await(() -> ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
        assertTrue(ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
    }

    /** The device's Google sign-in, a plain stand-in: it hands back an ID token for the account named here. */
    @org.robolectric.annotation.Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
    public static class DeviceGoogleSignIn {
        /**
         * Static, and set by the test before sign-in; it is not reset, so it keeps its value after
         * the test ends.
         */
        static String idToken;

        @org.robolectric.annotation.Implementation
        protected void getCredential(android.content.Context context, android.credentials.GetCredentialRequest request,
                android.os.CancellationSignal cancel, java.util.concurrent.Executor executor,
                android.os.OutcomeReceiver<android.credentials.GetCredentialResponse, android.credentials.GetCredentialException> callback) {
            // Builds the credential data that the Google ID library reads back: the account id and
            // the ID token set by the test.
            android.os.Bundle data = new com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.Builder()
                    .setId("driver@demo.test").setIdToken(idToken).build().getData();
            // The result is delivered on the caller's executor, as the real manager does, so the
            // app's callback runs where it expects it.
            executor.execute(() -> callback.onResult(new android.credentials.GetCredentialResponse(new android.credentials.Credential(
                    com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))));
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceGoogleSignIn.class)
    public void googleSignInListsTheEmailsAccounts_andLogsInThePickedOne() throws Exception {
        // The token's expiry is one hour ahead in epoch seconds; at 1,000,000,000 seconds now it
        // would be 1,000,003,600.
        String claims = "{\"email\":\"driver@demo.test\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // The claims are base64url-encoded without padding as the middle of three dot-separated
        // parts.
        DeviceGoogleSignIn.idToken = "e30." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".c2ln";
        // Two accounts of the back end carry this Google account's email.
        for (String id : new String[] {"u-101", "u-102"}) {
            // Both users carry the same token, so the server matches two accounts for one Google
            // sign-in.
            server.store.find("users", "id", id).addProperty("ssoToken", DeviceGoogleSignIn.idToken);
        }
        server.store.find("users", "id", "u-101").addProperty("email", "driver@demo.test");

        screen().findViewById(R.id.login_google).performClick();
        // The account picker appears only when more than one profile comes back.
        await(() -> screen().findViewById(R.id.sso_user_view).getVisibility() == View.VISIBLE);
        android.widget.ListView accounts = screen().findViewById(R.id.sso_user_profile_list);
        // Two profiles, one for each user given the token above.
        assertEquals(2, accounts.getAdapter().getCount());
        int driver = ((com.evvivan.smartfleet.communication.commTasks.auth.SSOLoginCommTask.UserProfile) accounts.getAdapter().getItem(0))
                .userName.equals("driver@demo.test") ? 0 : 1;
        accounts.setItemChecked(driver, true);
        screen().findViewById(R.id.sso_user_confirm_continue).performClick();
        await(LoginScreensTest::confirmShown);

        // loginType 6 marks the login sent for the picked profile, which must be u-102.
        assertTrue(sent("loginType=6"));
        assertEquals("u-102", UserManager.getCurrentUser().userId);
    }

    /** Another app's SSO intent, as the system hands it to the activity that the manifest names for its action. */
    private android.content.Intent sso(String action, String uuid) {
        // The action is prefixed with the app's package, and the uuid names the user for the SSO
        // request.
        android.content.Intent intent = new android.content.Intent("com.evvivan.smartfleet." + action).putExtra("uuid", uuid);
        // Resolved through the package manager as the system would; if no activity declares the
        // action, resolveActivity returns null and this line throws.
        android.content.pm.ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        // The intent is made explicit, naming the resolved package and class, so buildActivity
        // starts that activity.
        return intent.setClassName(target.packageName, target.name);
    }

    @Test
    public void ssoLoginIntentLogsTheUserInToHome_andTheLogoutIntentLogsOut() throws Exception {
        // This device had the user through the EULA and the first-run rows before.
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        // Both times are already set, so the SSO login goes straight to home and skips the EULA
        // and first-run screens.
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        org.robolectric.android.controller.ActivityController<com.evvivan.smartfleet.BaseActivity> app = org.robolectric.Robolectric
                .buildActivity(com.evvivan.smartfleet.BaseActivity.class, sso("ACTION_SSO_LOGIN", "sso-uuid-driver-102")).setup();
        await(() -> ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment.class));

        assertTrue(ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment.class));
        assertTrue(UserManager.hasValidSession());
        assertEquals("u-102", UserManager.getCurrentUser().userId);

        // The logout intent goes to the running activity through newIntent rather than to a new
        // one.
        app.newIntent(sso("ACTION_SSO_LOGOUT", "sso-uuid-driver-102"));
        // Both conditions are polled together, because the screen change and the session end may
        // not land at the same moment.
        await(() -> ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class) && !UserManager.hasValidSession());
        assertFalse(UserManager.hasValidSession());
        assertTrue(ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
    }

    @Test
    public void ssoLoginIntentWithAnUnknownUuid_showsTheErrorAndLogsNobodyIn() throws Exception {
        // The uuid matches no user on the server, so the SSO login must fail.
        org.robolectric.Robolectric.buildActivity(com.evvivan.smartfleet.BaseActivity.class, sso("ACTION_SSO_LOGIN", "no-such-uuid")).setup();
        // Waits for a dialog that holds the server's exact error text, not just for any dialog.
        await(() -> ProfileSettingsTest.dialogShown() && com.evvivan.smartfleet.AppSession.findText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Can't find a user for given UUID.") != null);

        assertTrue(ProfileSettingsTest.dialogShown());
        assertTrue(com.evvivan.smartfleet.AppSession.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Can't find a user for given UUID.") != null);
        // The failed intent leaves no session and the login screen on top.
        assertFalse(UserManager.hasValidSession());
        assertTrue(ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.auth.LoginFragment.class));
    }

    @Test
    public void managedConfigurationGivesTheCustomerId_andSkipsTheEula() throws Exception {
        android.os.Bundle config = new android.os.Bundle();
        // The account ID carries spaces, and the request check below expects the bare 1001.
        config.putString("com.evvivan.mdm.config.accountId", " 1001 ");
        config.putBoolean("com.evvivan.mdm.config.skip_eula", true);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.content.RestrictionsManager.class))
                .setApplicationRestrictions(config);
        // Read as the application's start reads it (FleetApplication.onCreate), then the app is opened.
        new receivers.MdmConfigReader();
        // The activity starts only after the restrictions were read, so the login screen already
        // has the customer.
        org.robolectric.Robolectric.buildActivity(com.evvivan.smartfleet.BaseActivity.class).setup();
        // The customer page passes by itself: the login form shows.
        await(() -> screen().findViewById(R.id.login_mode_view).getVisibility() == View.VISIBLE);
        field(R.id.login_main_username).setText("driver@demo.test");
        field(R.id.login_main_pwd).setText("Driver#2024");
        tapLogin();
        // Completes the login steps that follow the tap, as ProfileSettingsTest does for a new
        // account.
        ProfileSettingsTest.confirmAccount();

        assertTrue(sent("customerId=1001"));
        // The top fragment is the failure message, so a wrong screen is named in the report.
        assertTrue(String.valueOf(app.AppNavigator.getInstance().getTopFragment()),
                ProfileSettingsTest.onTop(com.evvivan.smartfleet.ui.fragments.auth.UserOnBoardingFragment.class));
    }
}
