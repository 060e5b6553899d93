/*
 * Keeps the signed-in user's session in app preferences and in a cached user record, and runs the
 * steps around login and logout. saveLoginResponse takes the server's token response and reads the
 * user's details from the middle segment of the id token. It then stores the tokens and the user
 * name and caches the record, and startSession starts the services, sync tasks and token refresh
 * that depend on that stored state. Two kinds of static state are shared: the cached UserRecord,
 * guarded by one lock, and the preference keys that the getters and setters read and write.
 * clearSessionData wipes preferences, settings and the database but carries a fixed set of
 * onboarding and device-management values across the wipe, and many later methods forward to the
 * earlier ones under other names.
 */
package com.evvivan.smartfleet.auth;

import app.AppNavigator;
import app.BaseApplication;
import app.firebase.FireStoreConnectionManager;

import android.util.Base64;

import com.android.volley.VolleyError;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.SendBirdContactsProvider;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.LogUploadService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.communication.commTasks.MobileUsageCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.RefreshTokenCommTask;
import com.evvivan.smartfleet.communication.commTasks.devices.FetchSupportedDeviceVendorsCommTask;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserLiteCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.communication.volleyTasks.AppUpdateFetcher;
import com.evvivan.smartfleet.communication.volleyTasks.ImpactEventsRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.fcm.FCMListenerServiceImpl;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.SafetyCamVideoUtils;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.evvivan.smartfleet.utility.handlers.PendoInitTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import database.DatabaseManager;

public class UserManager {
    /**
     * Monitor for every read and write of currentUser, held in loadCurrentUser and setCurrentUser
     * so a database reload and a save cannot interleave.
     */
    private static final Object lock = new Object();

    /**
     * In-memory copy of the signed-in user's record, filled lazily by loadCurrentUser and replaced
     * by setCurrentUser; once set, plain getCurrentUser calls return it without touching the
     * database.
     */
    private static UserRecord currentUser;

    /**
     * With the key removed, getCustomerLogoUpdateTime falls back to whatever default its caller
     * passes.
     */
    public static void clearCustomerLogoUpdateTime() {
        AppPreferences.getInstance().remove("APP_CUSTOMER_LOGO_UPDATE_TIME");
    }

    /**
     * Wipes the database, preferences and settings, then writes back a saved set of values;
     * fullReset only decides whether the server environment and login mode come back, while the
     * device-management values, onboarding flags and last SMS time are restored in both cases.
     */
    public static void clearSessionData(boolean fullReset) {
        // Moving these to temporary to restore later
        String envFromBTA = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", null);

        boolean isOnboardingPermReq =
                AppPreferences.getInstance().getBoolean("APP_ONBOARDING_PERMISSION_REQUESTED", false);
        boolean isOnboardingBgLocPermReq =
                AppPreferences.getInstance().getBoolean("APP_ONBOARDING_BG_LOC_PERMISSION_REQUESTED", false);
        boolean isOnboardingStoragePermReq =
                AppPreferences.getInstance().getBoolean("APP_ONBOARDING_STORAGE_PERMISSION_REQUESTED", false);
        boolean isOnboardingBtPermReq =
                AppPreferences.getInstance().getBoolean("APP_ONBOARDING_BT_PERMISSION_REQUESTED", false);

        // A missing mode reads as UNKNOWN, so when fullReset is false, UNKNOWN is what gets
        // written back.
        LoginMethod loginMode = UserManager.getLoginMode(LoginMethod.UNKNOWN);
        String mdmAccount = UserManager.getMdmCustomerId(null);
        boolean mdmSkipEula = UserManager.isMdmSkipEula();

        long lastSmsSentTime = AppPreferences.getInstance().getLong("LAST_SMS_SENT_TIME", 0L);

        // This check reads AppSettings, so it has to run before AppSettings is cleared below.
        if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
            SendBirdContactsProvider.getInstance().reset();
        }

        // The push token passed to the messaging logout lives in preferences and would be gone
        // after the clear, so this step must come first.
        if (AppPreferences.getInstance().getBoolean("SB_SET_PUSH_REGISTERED", false)) {
            SendbirdManager.getInstance().logout(AppPreferences.getInstance().getString("FCM_PUSH_TOKEN", null));
        }

        // Database, preferences and settings are emptied in that order, followed by cached video
        // files and Bluetooth data.
        DatabaseManager.getInstance().clearAll();
        AppPreferences.getInstance().clear();
        AppSettings.getInstance().clear();

        SafetyCamVideoUtils.clearCacheFiles();
        BluetoothManager.getInstance(BaseApplication.getAppContext()).clearData();

        // Restore server environment and login mode unless a full reset was requested
        if (!fullReset) {
            AppPreferences.getInstance().setString("APP_SERVER_ENVIRONMENT", envFromBTA);

            UserManager.setLoginMode(loginMode);
        }

        // setMdmCustomerId removes the key for a blank or null value, so an account that had no
        // device-management ID still has none afterwards.
        UserManager.setMdmCustomerId(mdmAccount);
        UserManager.setMdmSkipEula(mdmSkipEula);

        // Each onboarding flag gets back the exact value read before the wipe, so a flag that was
        // false stays false rather than being left unset.
        AppPreferences.getInstance().setBoolean("APP_ONBOARDING_PERMISSION_REQUESTED", isOnboardingPermReq);

        AppPreferences.getInstance()
                .setBoolean("APP_ONBOARDING_BG_LOC_PERMISSION_REQUESTED", isOnboardingBgLocPermReq);

        AppPreferences.getInstance()
                .setBoolean("APP_ONBOARDING_STORAGE_PERMISSION_REQUESTED", isOnboardingStoragePermReq);

        AppPreferences.getInstance().setBoolean("APP_ONBOARDING_BT_PERMISSION_REQUESTED",
                isOnboardingBtPermReq);

        AppPreferences.getInstance().setLong("LAST_SMS_SENT_TIME", lastSmsSentTime);
    }

    /**
     * The alternate-key check wins over the environment. Otherwise a missing environment defaults
     * to PROD, and only LOAD_TEST, MARS or VENUS select the pre-production key; for example "MARS"
     * gives pre-production, while "PROD" or any other name gives production.
     */
    public static String getApiKey() {
        if (AppUtils.useAlternateApiKey()) {
            return "YOUR_ALTERNATE_API_KEY";
        }

        final String serverEnvironment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
        if (!"LOAD_TEST".equals(serverEnvironment) &&
                !"MARS".equals(serverEnvironment) &&
                !"VENUS".equals(serverEnvironment)) {
            return "YOUR_PRODUCTION_API_KEY";
        }

        return "YOUR_PREPROD_API_KEY";
    }

    /**
     * Joins token type and token with one space; type "Bearer" and token "abc" give "Bearer abc",
     * and if only the token is stored the trim drops the leading space.
     */
    public static String getAuthorizationHeader() {
        return (AppPreferences.getInstance()
                .getString("userTokenType", "") + " " + AppPreferences.getInstance()
                .getString("userToken", "")).trim();
    }

    public static String getCustomerLogo(String defaultValue) {
        return AppPreferences.getInstance().getString("APP_CUSTOMER_LOGO", defaultValue);
    }

    /**
     * Uses the cached record when present and queries the database only the first time.
     */
    public static UserRecord getCurrentUser() {
        return loadCurrentUser(false);
    }

    public static String getCustomerNode() {
        return AppPreferences.getInstance().getString("APP_CUSTOMER_NODE", null);
    }

    public static int getCountryId(int defaultValue) {
        return AppPreferences.getInstance().getInt("APP_COUNTRY_ID", defaultValue);
    }

    public static long getCustomerLogoUpdateTime(long defaultValue) {
        return AppPreferences.getInstance().getLong("APP_CUSTOMER_LOGO_UPDATE_TIME", defaultValue);
    }

    public static long getEulaAcceptTime(long defaultValue) {
        return AppPreferences.getInstance().getLong("EULA_ACCEPT_TIME", defaultValue);
    }

    public static long getFirstSetupTime(long defaultValue) {
        return AppPreferences.getInstance().getLong("APP_FIRST_SETUP_TIME", defaultValue);
    }

    public static String getLoginCustomerId(String defaultValue) {
        return AppPreferences.getInstance().getString("APP_LOGIN_CUSTOMER_ID", defaultValue);
    }

    public static String getLoginCustomerName(String defaultValue) {
        return AppPreferences.getInstance().getString("APP_LOGIN_CUSTOMER_NAME", defaultValue);
    }

    /**
     * The mode is kept as its integer id and mapped back through LoginMethod.fromId; the default's
     * id is used when nothing is stored.
     */
    public static LoginMethod getLoginMode(LoginMethod defaultMethod) {
        return LoginMethod.fromId(AppPreferences.getInstance().getInt("APP_LOGIN_MODE", defaultMethod.getId()));
    }

    public static String getMdmCustomerId(String defaultValue) {
        return AppPreferences.getInstance().getString("MDM_CUSTOMER_ID", defaultValue);
    }

    public static boolean isMdmSkipEula() {
        return AppPreferences.getInstance().getBoolean("MDM_SKIP_EULA", false);
    }

    public static String getProfilePicUrl(String defaultValue) {
        return AppPreferences.getInstance().getString("PROFILE_PIC_URL", defaultValue);
    }

    public static String getRefreshToken() {
        return AppPreferences.getInstance().getString("refreshToken", null);
    }

    /**
     * Null when there is no current user; otherwise the stored numeric user type mapped through
     * UserType.fromId.
     */
    public static UserType getUserRole() {
        return getCurrentUser() != null ? UserType.fromId(getCurrentUser().userType) : null;
    }

    public static String getUserName(String defaultValue) {
        return AppPreferences.getInstance().getString("userName", defaultValue);
    }

    public static String getUserPassword() {
        return AppPreferences.getInstance().getString("userPassword", null);
    }

    public static String getUserToken(String defaultValue) {
        return AppPreferences.getInstance().getString("userToken", defaultValue);
    }

    public static String getUserTokenType(String defaultValue) {
        return AppPreferences.getInstance().getString("userTokenType", defaultValue);
    }

    /**
     * -1 is the "not stored" marker, so a missing key comes back as null rather than a number.
     */
    public static Long getUserTokenExpiryTime() {
        long time = AppPreferences.getInstance().getLong("userTokenExpiryTime", -1);
        return time == -1 ? null : time;
    }

    /**
     * Any positive accept time counts; a time that was never set reads as 0 and gives false.
     */
    public static boolean hasEulaAccepted() {
        return getEulaAcceptTime(0) > 0;
    }

    /**
     * Needs three things: a non-blank token, a non-blank user name, and the user-info-downloaded
     * flag. saveLoginResponse sets the first two but not the flag, so this stays false until
     * setUserInfoDownloaded(true) is called.
     */
    public static boolean hasValidSession() {
        return !AppUtils.isBlankString(AppPreferences.getInstance().getString("userToken", null))
                && !AppUtils
                .isBlankString(AppPreferences.getInstance().getString("userName", null))
                && AppPreferences.getInstance().getBoolean("IS_USER_INFO_DOWNLOADED", false);
    }

    /**
     * Reads the logout helper's loggingOut flag, which saveLoginResponse resets to false at the
     * end of a login.
     */
    public static boolean isAuthInProgress() {
        return LogoutHelper.loggingOut;
    }

    public static boolean isFirstSetupDone() {
        return getFirstSetupTime(0) > 0;
    }

    public static boolean isUserConfirmed() {
        return AppPreferences.getInstance().getBoolean("APP_IS_USER_CONFIRMED", false);
    }

    /**
     * Under the lock, queries only when nothing is cached or reload is true. The user is looked up
     * by stored user name, with single quotes doubled for the SQL literal, so O'Neil becomes
     * 'O''Neil'. A blank name or no matching row leaves the cache as it was, so a reload can still
     * return the previous record or null.
     */
    public static UserRecord loadCurrentUser(boolean reload) {
        synchronized (lock) {
            if (currentUser == null || reload) {
                String userName = getUserName(null);

                if (!AppUtils.isBlankString(userName)) {
                    ArrayList<UserRecord> userList =
                            DatabaseManager.getInstance().query(UserRecord.class,
                                    "USER_NAME='" + userName.replace("'", "''") + "'");

                    if (userList != null && !userList.isEmpty()) {
                        // When several rows match, only the first one is used.
                        currentUser = userList.get(0);
                    }
                }
            }
            return currentUser;
        }
    }

    /**
     * Every logout started from the app goes through here with isRemoteLogout false; only direct
     * callers of performLogout can pass true.
     */
    public static void logout(String logoutMsgTitle, String logoutMsgContent, boolean
            useSystemCheckPreProdWorkaround, boolean displayMessage, int logoutNotificationId) {
        performLogout(logoutMsgTitle, logoutMsgContent, useSystemCheckPreProdWorkaround, displayMessage,
                logoutNotificationId, false);
    }

    /**
     * Sends no title and -1 as the notification id, with the message as the content.
     */
    public static void logoutWithMessage(final String logoutMessage, boolean
            useSystemCheckPreProdWorkaround, boolean displayMessage) {
        logout(null, logoutMessage, useSystemCheckPreProdWorkaround, displayMessage, -1);
    }


    public static void logoutDefault(boolean useSystemCheckPreProdWorkaround, boolean displayMessage) {
        logout(null, null, useSystemCheckPreProdWorkaround, displayMessage, -1);
    }

    public static void performLogout(String logoutMsgTitle, String logoutMsgContent, boolean
            useSystemCheckPreProdWorkaround, boolean displayMessage, int logoutNotificationId,
                                     boolean isRemoteLogout) {
        LogoutHelper.logout(logoutMsgTitle, logoutMsgContent, useSystemCheckPreProdWorkaround, displayMessage,
                logoutNotificationId, isRemoteLogout);
    }

    /**
     * Expects response.data to hold access_token, refresh_token, expires_in, token_type and
     * idToken. A blank token, token type or id token, or an id token with fewer than three
     * dot-separated parts, raises CommunicationException -102. Gson returns null for an absent
     * key, so a missing required key fails with a runtime exception instead.
     */
    public static void saveLoginResponse(JsonObject response) throws CommunicationException {
        JsonObject data = response.get("data").getAsJsonObject();
        String token = data.get("access_token").getAsString();
        String refreshToken = data.get("refresh_token").getAsString();
        // expires_in is in seconds and is turned into an absolute millisecond time; for example
        // 3600 gives now plus 3,600,000 ms.
        long expiresAt = System.currentTimeMillis() + data.get("expires_in").getAsLong() * 1000;
        if (AppUtils.isBlankString(token)) {
            throw new CommunicationException(-102, "Unknown Error. Please try again...");
        }

        String tokenType = data.get("token_type").getAsString();
        if (AppUtils.isBlankString(tokenType)) {
            throw new CommunicationException(-102, "Unknown Error. Please try again...");
        }

        String idToken = data.get("idToken").getAsString();
        if (AppUtils.isBlankString(idToken)) {
            throw new CommunicationException(-102, "Unknown Error. Please try again...");
        }

        String[] idParts = idToken.split("\\.");
        if (idParts.length < 3) {
            throw new CommunicationException(-102, "Unknown Error. Please try again...");
        }

        // The middle segment uses the URL-safe alphabet, so '_' and '-' are mapped back to '/' and
        // '+' before standard Base64 decoding.
        byte[] decoded =
                Base64.decode(idParts[1].replaceAll("_", "/").replaceAll("-", "+"), Base64.DEFAULT);

        // Decoded bytes are read with the platform default charset, and the user's claims are
        // expected under the "context" object.
        JsonObject idJson = JsonParser.parseString(new String(decoded)).getAsJsonObject();
        JsonObject context = idJson.get("context").getAsJsonObject();

        UserRecord newCustomer = new UserRecord();
        if (context.has("profilepicUrl")) {
            newCustomer.profilePicUrl = context.get("profilepicUrl").getAsString();
        }
        // The user id is lowercased, so the comparison below ignores server casing as long as the
        // cached record was also saved through this method.
        newCustomer.userId = context.get("userId").getAsString().toLowerCase();
        newCustomer.firstName = context.get("firstName").getAsString();
        newCustomer.lastName = context.get("lastName").getAsString();
        newCustomer.userName = context.get("userName").getAsString();
        newCustomer.email = context.get("email").getAsString();
        if (context.has("customerId")) {
            newCustomer.customerId = context.get("customerId").getAsString();
            UserManager.setLoginCustomerId(newCustomer.customerId);
        }
        if (context.has("userTypeId")) {
            newCustomer.userType = context.get("userTypeId").getAsInt();
        }

        // A personal number is preferred; the work number is used only when no personal number is
        // present.
        if (context.has("personalContactNumber")) {
            newCustomer.primaryContactNumber = context.get("personalContactNumber").getAsString();
        } else if (context.has("workContactNumber")) {
            newCustomer.primaryContactNumber = context.get("workContactNumber").getAsString();
        }

        // If different user is logged in, clear cache if needed
        if (UserManager.getCurrentUser() != null && !newCustomer.userId.equals(UserManager.getCurrentUser().userId)) {
            UserManager.clearSessionData(false);
            CommunicationService.getInstance().reloadSendQueue();
            UserManager.setLoginCustomerId(newCustomer.customerId);
        } else {
            AppPreferences.getInstance().setBoolean("APP_IS_FLEET_SUBSCRIBED", false);
        }

        // productNames is required. Any entry equal to "FLEET" sets the flag, and duplicates just
        // set it again.
        JsonArray productNames = context.get("productNames").getAsJsonArray();
        for (int i = 0; i < productNames.size(); i++) {
            if (productNames.get(i).getAsString().equals("FLEET")) {
                AppPreferences.getInstance().setBoolean("APP_IS_FLEET_SUBSCRIBED", true);
            }

        }


        // The tokens are written only after the possible wipe above; writing them before it would
        // erase them.
        UserManager.setUserTokenType(tokenType);
        UserManager.setUserToken(token);
        UserManager.setUserTokenExpiryTime(expiresAt);
        UserManager.setRefreshToken(refreshToken);
        UserManager.setUserName(newCustomer.userName);

        if (!AppUtils.isBlankString(newCustomer.customerId)) {
            UserManager.setLoginCustomerId(newCustomer.customerId);
        }

        // If vehicle selection is on set it as false
        if (!AppUtils.shouldSelectVehicle()) {
            AppPreferences.getInstance().setInt("VEHICLE_PAIRING_STATUS", newCustomer.isPaired ? 1 : 0);
        } else {
            AppPreferences.getInstance().setInt("VEHICLE_PAIRING_STATUS", 0);
        }

        // The node name is stored uppercased; startSession logs the user out when no node is
        // stored.
        if (data.has("node_name")) {
            AppPreferences.getInstance()
                    .setString("APP_CUSTOMER_NODE", data.get("node_name").getAsString().toUpperCase());
        }

        // Caches and saves the record before clearing the logout flag, so isAuthInProgress turns
        // false only once the session is fully stored.
        UserManager.setCurrentUser(newCustomer);
        UserManager.setProfilePicUrl(newCustomer.profilePicUrl);
        LogoutHelper.loggingOut = false;
    }

    /**
     * Like the other string setters here, a blank value removes the key. The update time is
     * stamped in both cases, so clearing the logo also counts as an update.
     */
    public static void setCustomerLogo(String customerLogo) {
        if (AppUtils.isBlankString(customerLogo)) {
            AppPreferences.getInstance().remove("APP_CUSTOMER_LOGO");
        } else {
            AppPreferences.getInstance().setString("APP_CUSTOMER_LOGO", customerLogo);
        }
        AppPreferences.getInstance().setLong("APP_CUSTOMER_LOGO_UPDATE_TIME", System.currentTimeMillis());
    }

    public static void setCountryId(Integer countryId) {
        if (countryId == null) {
            AppPreferences.getInstance().remove("APP_COUNTRY_ID");
        } else {
            AppPreferences.getInstance().setInt("APP_COUNTRY_ID", countryId);
        }
    }

    public static void setCountryName(String countryName) {
        if (AppUtils.isBlankString(countryName)) {
            AppPreferences.getInstance().remove("APP_COUNTRY_NAME");
        } else {
            AppPreferences.getInstance().setString("APP_COUNTRY_NAME", countryName);
        }
    }

    /**
     * A null user is ignored and the cache keeps its old value. The record is marked dirty for the
     * save and unmarked afterwards, and the caller's own object becomes the cache, so later
     * changes to it show up in getCurrentUser.
     */
    public static void setCurrentUser(UserRecord user) {
        synchronized (lock) {
            if (user != null) {
                currentUser = user;
                currentUser.dirty = true;
                DatabaseManager.getInstance().save(currentUser);
                currentUser.dirty = false;
            }
        }
    }

    public static void setEulaAcceptTime(long eulaAcceptTime) {
        AppPreferences.getInstance().setLong("EULA_ACCEPT_TIME", eulaAcceptTime);
    }

    public static void setFirstSetupTime(long setupTime) {
        AppPreferences.getInstance().setLong("APP_FIRST_SETUP_TIME", setupTime);
    }

    /**
     * Blank ids remove the key, so getLoginCustomerId returns the caller's default afterwards.
     */
    public static void setLoginCustomerId(String customerId) {
        if (AppUtils.isBlankString(customerId)) {
            AppPreferences.getInstance().remove("APP_LOGIN_CUSTOMER_ID");
        } else {
            AppPreferences.getInstance().setString("APP_LOGIN_CUSTOMER_ID", customerId);
        }
    }

    public static void setLoginCustomerName(String customerName) {
        if (AppUtils.isBlankString(customerName)) {
            AppPreferences.getInstance().remove("APP_LOGIN_CUSTOMER_NAME");
        } else {
            AppPreferences.getInstance().setString("APP_LOGIN_CUSTOMER_NAME", customerName);
        }
    }

    public static void setLoginSecretFieldType(String secretFieldType) {
        if (AppUtils.isBlankString(secretFieldType)) {
            AppPreferences.getInstance().remove("LOGIN_SECRET_FIELD_TYPE");
        } else {
            AppPreferences.getInstance().setString("LOGIN_SECRET_FIELD_TYPE", secretFieldType);
        }
    }

    /**
     * Stores the method's integer id; the method passed in must not be null, since its id is read.
     */
    public static void setLoginMode(LoginMethod loginMethod) {
        AppPreferences.getInstance().setInt("APP_LOGIN_MODE", loginMethod.getId());
    }

    public static void setMdmCustomerId(String mdmCustomerId) {
        if (AppUtils.isBlankString(mdmCustomerId)) {
            AppPreferences.getInstance().remove("MDM_CUSTOMER_ID");
        } else {
            AppPreferences.getInstance().setString("MDM_CUSTOMER_ID", mdmCustomerId);
        }
    }

    public static void setMdmSkipEula(boolean mdmSkipEula) {
        AppPreferences.getInstance().setBoolean("MDM_SKIP_EULA", mdmSkipEula);
    }

    public static void setProfilePicUrl(String profilePicUrl) {
        if (AppUtils.isBlankString(profilePicUrl)) {
            AppPreferences.getInstance().remove("PROFILE_PIC_URL");
        } else {
            AppPreferences.getInstance().setString("PROFILE_PIC_URL", profilePicUrl);
        }
    }

    public static void setRefreshToken(String userToken) {
        if (AppUtils.isBlankString(userToken)) {
            AppPreferences.getInstance().remove("refreshToken");
        } else {
            AppPreferences.getInstance().setString("refreshToken", userToken);
        }
    }

    public static void setUserConfirmed(boolean userConfirmed) {
        AppPreferences.getInstance().setBoolean("APP_IS_USER_CONFIRMED", userConfirmed);
    }

    public static void setUserInfoDownloaded(boolean userInfoDownloaded) {
        AppPreferences.getInstance().setBoolean("IS_USER_INFO_DOWNLOADED", userInfoDownloaded);
    }

    public static void setUserName(String userName) {
        if (AppUtils.isBlankString(userName)) {
            AppPreferences.getInstance().remove("userName");
        } else {
            AppPreferences.getInstance().setString("userName", userName);
        }
    }

    public static void setUserPassword(String password) {
        if (AppUtils.isBlankString(password)) {
            AppPreferences.getInstance().remove("userPassword");
        } else {
            AppPreferences.getInstance().setString("userPassword", password);
        }
    }

    public static void setUserToken(String userToken) {
        if (AppUtils.isBlankString(userToken)) {
            AppPreferences.getInstance().remove("userToken");
        } else {
            AppPreferences.getInstance().setString("userToken", userToken);
        }
    }

    public static void setUserTokenType(String userTokenType) {
        if (AppUtils.isBlankString(userTokenType)) {
            AppPreferences.getInstance().remove("userTokenType");
        } else {
            AppPreferences.getInstance().setString("userTokenType", userTokenType);
        }
    }

    /**
     * Null removes the key, so getUserTokenExpiryTime reports null and isSessionValid treats the
     * token as not expiring.
     */
    public static void setUserTokenExpiryTime(Long time) {
        if (time == null) {
            AppPreferences.getInstance().remove("userTokenExpiryTime");
        } else {
            AppPreferences.getInstance().setLong("userTokenExpiryTime", time);
        }
    }

    /**
     * Starts the signed-in session after login or app start. A missing customer node or a failed
     * remote config download logs the user out with the session-invalid message and skips every
     * later step. Later steps use getCurrentUser().userId, so a user record must exist by then.
     */
    public static void startSession(boolean isLogin) {
        if (null != EvvivanService.instance) {
            EvvivanService.instance.startPersistable();
        }

        AnalyticsUtils.getInstance().flush();

        FCMListenerServiceImpl.refreshPushToken();

        if (AppUtils.isBlankString(UserManager.getCustomerNode())) {
            FileLogger.error("UserManager", "Customer node is null. Ask user to login again.");
            UserManager.logoutWithMessage(BaseApplication.getAppContext()
                            .getString(R.string.node_error_session_invalidate), false,
                    false);
            return;
        }

        try {
            FireStoreConnectionManager.getInstance().downloadConfigIfNeeded();
        } catch (final Exception e) {
            FileLogger.error("UserManager", "Error in downloading firestore config.", e);
            UserManager.logoutWithMessage(BaseApplication.getAppContext()
                            .getString(R.string.node_error_session_invalidate), false,
                    false);
            return;
        }

        // The user refresh is queued on every session start, but an immediate sync is requested
        // only on login.
        CommunicationService.getInstance().enqueue(new FleetUserLiteCommTask(null));

        if (isLogin) {
            CommunicationService.getInstance().requestImmediateSync();
        }

        // Only drivers get device vendor lookup, vehicle reconnection, the distracted-driving
        // add-on setup and the mobile usage upload.
        if (UserManager.getUserRole() == UserType.DRIVER) {
            CommunicationService.getInstance().enqueue(new FetchSupportedDeviceVendorsCommTask(DeviceType2.DATA_LOGGER, null));
            AppPreferences.getInstance().setBoolean("APP_HOME_NOT_PAIR_SHOWN", false);
            BluetoothReceiver.getInstance().findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
            if (AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false)) {
                AddOnCommunicator.sendDdSetup();
            }

            MobileUsageCommTask.checkSendDataToServer(1, true);
        }

        PairingHandler.onLogin(UserManager.getCurrentUser().userId);

        // If in vehicle pairing mode, restore the trackee of the paired vehicle.
        if (AppUtils.isVehiclePairingEnabled() && !AppUtils.shouldSelectVehicle() && UserManager.getCurrentUser()
                .isPaired) {
            DatabaseManager dbManager = DatabaseManager.getInstance();
            String pairedVehicle = UserManager.getCurrentUser().getPairedVehicleId();
            // A null vehicle id becomes the text "null" through String.valueOf, and single quotes
            // are doubled as in loadCurrentUser.
            ArrayList<VehicleRecord> vehicles = dbManager.query(
                    VehicleRecord.class, "TRACKEE_ID='" + String.valueOf(pairedVehicle).replace("'", "''") + "'");
            if (vehicles != null && !vehicles.isEmpty()) {
                VehicleRecord vehicle = vehicles.get(0);
                PairingHandler.setTrackee(UserManager.getCurrentUser().userId, vehicle.serialNumber);
            }
        }

        // A stored active request id means a request was still open, so its status updates are
        // resumed.
        if (!AppUtils.isBlankString(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_ID", null))) {
            AllStateVolleyRequests
                    .startServiceUpdates(AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_ID", null));
        }

        AppUtils.logMophoState(true);

        new AppUpdateFetcher().checkForUpdates();

        // A failure here is only logged, so the remaining steps still run.
        try {
            LogUploadService.sendAppStatus();
        } catch (Exception e) {
            FileLogger.error("UserManager", "Error while sending app status.");
        }

        AddOnCommunicator.sendSyncData();

        SessionInfo.startSession();

        // Depends on the fleet flag that saveLoginResponse set from the token's product names.
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false)) {
            new PendoInitTask().execute();
        
        }

        // Impact events are fetched only when the feature setting is on, the user is a driver and
        // the sync for this user is due.
        if (AppSettings.getInstance().getBoolean("impact.feedback.enabled", false)
                && getUserRole() == UserType.DRIVER) {
            if (
                    AppUtils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.IMPACT_EVENTS, null, null)
            ) {

                // The names are swapped in meaning: startTime is now and endTime is seven days
                // earlier. They are passed as (endTime, startTime), so with now = T the window
                // runs from T − 604,800,000 ms to T.
                long startTime = System.currentTimeMillis();
                long endTime = new DateTime(startTime).minusDays(7).getMillis();
                new ImpactEventsRequest().getImpactEvents(endTime, startTime, new VolleyCallback() {
                    @Override
                    public void onResponse(final Object response) {
                        // Views are rebuilt only when the home screen is the current, resumed
                        // fragment; otherwise the response is not applied to any screen.
                        final BaseFragment baseFragment = AppNavigator.getInstance().getCurrentFragment();
                        if (baseFragment != null && baseFragment.isResumed() && baseFragment instanceof HomeFragment) {
                            baseFragment.initViews();
                        }
                    }

                    @Override
                    public void onError(final VolleyError error) {
                    }
                });
            }
        }

        // toDays rounds toward zero, so 9.9 days left counts as 9 and queues a refresh, while 10.5
        // days counts as 10 and does not. An already expired token gives a negative count and also
        // queues a refresh.
        Long expiresAt = UserManager.getUserTokenExpiryTime();
        if (expiresAt != null) {
            long daysLeft = TimeUnit.MILLISECONDS.toDays(expiresAt - System.currentTimeMillis());
            // Check token validity
            if (daysLeft < 10) {
                RefreshTokenCommTask refreshTokenCommTask =
                        new RefreshTokenCommTask(UserManager.getUserName(null), UserManager.getUserToken(null),
                                UserManager.getRefreshToken());
                CommunicationService.getInstance().enqueue(refreshTokenCommTask);
            }
        }
    }

    // The callers name several of the acts above in other ways; these lead to them.

    public static UserRecord getInstance() {
        // Returns the user record, not a UserManager.
        return getCurrentUser();
    }

    public static UserRecord getCurrentUser(boolean reload) {
        return loadCurrentUser(reload);
    }

    /**
     * Despite the name, this returns the stored user name, not the record.
     */
    public static String getCurrentUser(String defaultValue) {
        return getUserName(defaultValue);
    }

    public static void saveUser(UserRecord user) {
        setCurrentUser(user);
    }

    public static void saveCurrentUser(UserRecord user) {
        setCurrentUser(user);
    }

    /**
     * The caller's default is returned when no user is cached or its id is blank.
     */
    public static String getUserId(String defaultValue) {
        UserRecord user = getCurrentUser();
        return user == null || AppUtils.isBlankString(user.userId) ? defaultValue : user.userId;
    }

    public static UserType getUserType() {
        return getUserRole();
    }

    public static LoginMethod getLoginMethod(LoginMethod defaultMethod) {
        return getLoginMode(defaultMethod);
    }

    public static void setLoginMethod(LoginMethod loginMethod) {
        setLoginMode(loginMethod);
    }

    public static void setLoginType(LoginMethod loginMethod) {
        setLoginMode(loginMethod);
    }

    public static String getCustomerId(String defaultValue) {
        return getLoginCustomerId(defaultValue);
    }

    public static void setCustomerName(String customerName) {
        setLoginCustomerName(customerName);
    }

    public static void setCustomLogo(String customerLogo) {
        setCustomerLogo(customerLogo);
    }

    public static void resetUserData(boolean fullReset) {
        clearSessionData(fullReset);
    }

    /**
     * A user is logged in while a token and a user name are stored.
     */
    public static boolean isLoggedIn() {
        // Unlike hasValidSession, this does not require the user-info-downloaded flag.
        return !AppUtils.isBlankString(getUserToken(null)) && !AppUtils.isBlankString(getUserName(null));
    }

    /**
     * The session is complete and its token has not expired.
     */
    public static boolean isSessionValid() {
        Long expiresAt = getUserTokenExpiryTime();
        // When no expiry is stored the token counts as not expired.
        return hasValidSession() && (expiresAt == null || expiresAt > System.currentTimeMillis());
    }

    public static boolean isDeviceRegistered() {
        return hasValidSession();
    }

    public static boolean isAccountVerified() {
        return isUserConfirmed();
    }

    public static boolean isSetupComplete() {
        return isFirstSetupDone();
    }

    public static boolean isEulaAccepted() {
        return hasEulaAccepted();
    }

    public static boolean isBackgroundSyncEnabled() {
        // Defaults to true when unset, which includes right after clearSessionData wipes
        // preferences.
        return AppPreferences.getInstance().getBoolean("APP_BACKGROUND_SYNC_ENABLED", true);
    }

    public static boolean isLogoutInProgress() {
        return isAuthInProgress();
    }

    /**
     * This overload has no title and always uses notification id -1.
     */
    public static void logout(String logoutMessage, boolean useSystemCheckPreProdWorkaround, boolean displayMessage) {
        logoutWithMessage(logoutMessage, useSystemCheckPreProdWorkaround, displayMessage);
    }

    public static String getAccessToken(String defaultValue) {
        return getUserToken(defaultValue);
    }

    public static String getAuthorizationValue() {
        // Gives the same "type token" string as getAuthorizationHeader.
        return getAuthorizationHeader();
    }

    public static String getAuthToken() {
        return getAuthorizationHeader();
    }

    public static String getUserAuthToken() {
        return getAuthorizationHeader();
    }

    public static String getOrgToken(String defaultValue) {
        // Returns the same stored access token as getUserToken.
        return getUserToken(defaultValue);
    }
}
