/*
 * Implements the framework's communication config for the fleet app. It decides whether and how
 * often sync runs, adds auth, client and timezone headers to outgoing connections, and routes raw
 * responses to ResponseParser by base URL. It also reacts to server hint headers and maps task
 * tags to task classes. prepareConnection and onSyncStopped share lastWppSyncTime: the value sent
 * as ACK_P is remembered, so the stored preference is cleared only if nothing replaced it in
 * between. Task failures become a forced logout on 401, a no-network message on -101, or an
 * analytics event otherwise.
 */
package com.evvivan.smartfleet.communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationConfig;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.BackendHttpRequest;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ContactUsCommTask;
import com.evvivan.smartfleet.communication.commTasks.GenericSubmitCommTask;
import com.evvivan.smartfleet.communication.commTasks.LandingTileCommTask;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertAcknowledgeCommTask;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertConfigFetchCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.ProfileUpdateCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.CurrentPairingCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.DevicePairCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.MediaViewInfoCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.utilities.AssetInstallationCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobActionExecuteCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobCreateCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.timecard.TimecardCommTask;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Configuration for the Fleet Application. Contains the certificates.
 */
public class FleetCommHandler implements CommunicationConfig {

    /**
     * Fixed list handed to the framework unchanged through getEnvironments.
     */
    private static final String[] CERT_FINGERPRINTS =
            {"7801AF9E5A350739B8A48B70E9B66DFF00639C8C", "7FE0313BA2642207008E9BD8AD27E7D3DA1B9AB2",
                    "4426236FB0F15335A3ADB055B11E88DEFB760C0C"};
    private final String TAG = FleetCommHandler.class.getSimpleName();
    /**
     * Created lazily on the first handleResponse call and reused for every later response.
     */
    private ResponseParser responseParser;
    /**
     * Holds the SYNC_WPP_TIME value last sent as the ACK_P header, or -1 when none is pending.
     * onSyncStopped compares it with the stored preference before clearing it.
     */
    private long lastWppSyncTime = -1;

    /**
     * Returns SyncCommTask as the only sync task when the fleet subscription flag is set, and an
     * empty list otherwise. Unsubscribed users therefore get no periodic sync task.
     */
    @Override
    public List getSyncTasks() {
        List taskClasses = new ArrayList();
        if (AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false)) {
            taskClasses.add(SyncCommTask.class);
        }
        return taskClasses;
    }

    /**
     * Picks a parser by the task's base URL. The auth URL goes to raw parsing, and session-aware
     * backend requests consume the bytes themselves. Everything else must be a JSON object and is
     * routed by host to the v3 or data parser.
     */
    @Override
    public void handleResponse(CommunicationTask commTask, int responseCode,
                               ByteArrayOutputStream baos, String charSet)
            throws CommunicationException {
        if (responseParser == null) {
            responseParser = new ResponseParser();
        }

        // Compared ignoring case against the framework's auth URL. Login traffic is matched first,
        // before the session-aware check can claim it.
        if (commTask.getBaseUrl().equalsIgnoreCase(CommunicationService.getInstance().getAuthUrl())) {
            // Login Request
            String responseString;
            try {
                // If the named charset cannot decode the bytes, the platform default charset is
                // used, so a bad charset value does not lose the auth response.
                responseString = baos.toString(charSet);
            } catch (Exception e) {
                FileLogger.error(TAG, "Error reading auth response from bytes, with charSet : " + charSet, e);
                responseString = baos.toString();
            }
            responseParser.parseRawResponse(commTask, responseCode, responseString);
        } else if (commTask.isSessionAware() && commTask instanceof BackendHttpRequest) {
            ((BackendHttpRequest) commTask).onResponse(responseCode, baos, charSet);
        } else {
            String responseString;
            try {
                // Same charset fallback as the auth branch.
                responseString = baos.toString(charSet);
            } catch (Exception e) {
                FileLogger.error(TAG, "Error reading fleet response from bytes, with charSet : " + charSet, e);
                responseString = baos.toString();
            }

            // An empty body cannot be parsed as JSON, so it is reported with the HTTP code instead
            // of failing inside the parser.
            if (AppUtils.isEmpty(responseString)) {
                throw new CommunicationException(responseCode, "Received Empty Response.");
            }

            // A top-level array or primitive makes getAsJsonObject throw, so every response on
            // this branch must be a JSON object.
            JsonObject response = JsonParser.parseString(responseString).getAsJsonObject();
            // The fleet web service URL and the listed fleet API hosts share the v3 parsing rules.
            // The equipment URL and its host use the data-response rules, which read errorDetails
            // instead of error.
            if (commTask.getBaseUrl().equalsIgnoreCase(CommunicationService.getInstance().getFleetWsUrl())) {
                // Fleet response
                responseParser.parseV3Response(commTask, responseCode, response);
            } else if (commTask.getBaseUrl().contains("api.fleetvendor.example")
                    || commTask.getBaseUrl().contains("apidemo.fleetvendor.example")
                    || commTask.getBaseUrl().contains("apidemo2.fleetvendor.example")) {
                // Fleet response
                responseParser.parseV3Response(commTask, responseCode, response);
            } else if (commTask.getBaseUrl().equalsIgnoreCase(CommunicationService.getInstance().getEquipmentWsUrl()) || commTask.getBaseUrl().contains("sls.fleetvendor.example")) {
                // Equipment response
                responseParser.parseDataResponse(commTask, responseCode, response);
            } else {
                // Unknown task
                FileLogger.info(TAG, "Unknown type of task received to be parsed.");
                // The code -102 marks a response whose base URL matches none of the known
                // services.
                throw new CommunicationException(-102, "Unknown task type.");
            }
        }
    }

    /**
     * Sync is allowed only for a logged-in user whose session is still valid.
     */
    @Override
    public boolean isSyncAllowed() {
        return UserManager.isLoggedIn() && UserManager.isSessionValid();
    }

    @Override
    public String getNoNetworkMessage() {
        return BaseApplication.getInstance().getResources().getString(R.string.no_network_msg);
    }

    /**
     * Checks the same subscription flag as getSyncTasks, so sync is required exactly when that
     * method returns SyncCommTask.
     */
    @Override
    public boolean isSyncRequired() {
        return AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false);
    }

    /**
     * Reads server hint headers from the response header map, whose values are lists. Only the
     * first value of each header is checked, and it must equal the string 1.
     */
    @Override
    public void applyHeaders(Map headers) {
        if (headers != null && !headers.isEmpty()) {
            List fpsHeader = (List) headers.get("FPS");
            if (fpsHeader != null && !fpsHeader.isEmpty() && "1".equals(fpsHeader.get(0))) {
                FileLogger.info(TAG, "Received FPS. Requesting Sync Now.");
                // FPS=1 asks for an immediate sync instead of waiting for the hourly interval.
                CommunicationService.getInstance().requestImmediateSync();
            }

            List grpUpdHeader = (List) headers.get("GRPUPD");
            if (grpUpdHeader != null && !grpUpdHeader.isEmpty() && "1".equals(grpUpdHeader.get(0))) {
                FileLogger.info(TAG, "Received GRPUPD.");
                // GRPUPD=1 removes both stored group counters before TrackeeManager is asked to
                // refresh the groups.
                AppPreferences.getInstance().remove("APP_GROUP_FETCHED_COUNT");
                AppPreferences.getInstance().remove("APP_GROUP_TOTAL_COUNT");
                TrackeeManager.getInstance().refreshGroups();
            }
        }
    }

    @Override
    public String[] getEnvironments() {
        return CERT_FINGERPRINTS;
    }

    /**
     * Background work needs the user's background-sync setting in addition to the conditions
     * checked by isSyncAllowed.
     */
    @Override
    public boolean isBackgroundAllowed() {
        return UserManager.isLoggedIn() && UserManager.isSessionValid()
                && UserManager.isBackgroundSyncEnabled();
    }

    /**
     * Maps a task tag string to the CommunicationTask class the framework should build. An unknown
     * tag is logged and yields null, so callers must handle a null class. A null tag throws
     * NullPointerException from the string switch.
     */
    @Override
    public Class getClassForTag(String tag) {
        switch (tag) {
            case "COMM_TAG_BT_PAIR":
                return DevicePairCommTask.class;

            case "COMM_TAG_ALERT_ACK":
                return AlertAcknowledgeCommTask.class;

            case "COMM_TAG_CURRENT_PAIRING":
                return CurrentPairingCommTask.class;

            case "COMM_TAG_ASSET_INSTALLATION":
                return AssetInstallationCommTask.class;

            case "COMM_TAG_AUTH_PROFILE_UPDATE":
                return ProfileUpdateCommTask.class;

            case "COMM_TAG_CONTACT_US":
                return ContactUsCommTask.class;

            case "COMM_TAG_GENERIC_SUBMIT":
                return GenericSubmitCommTask.class;

            case "COMM_TAG_JOB_ACTION_EXECUTE":
                return JobActionExecuteCommTask.class;

            case "COMM_TAG_JOB_CREATE":
                return JobCreateCommTask.class;

            case "COMM_TAG_TIME_CARD":
                return TimecardCommTask.class;

            case "ALERT_CONFIG_FETCH":
                return AlertConfigFetchCommTask.class;

            case "COMM_TAG_LANDING_TILE_UPDATE":
                return LandingTileCommTask.class;

            case "COMM_TAG_SAFETY_CAM_STAT":
                return MediaViewInfoCommTask.class;

            default:
                FileLogger.info(TAG, "getClassFromTag Found unknown Tag : " + tag);
                return null;
        }
    }

    @Override
    public long getSyncIntervalMillis() {
        // One hour: 60 min × 60 s × 1000 ms = 3,600,000 ms.
        return 3600000L;
    }

    @Override
    public void onSyncStopped() {
        // Clears the stored SYNC_WPP_TIME only if it still equals the value last sent as ACK_P,
        // and keeps any newer value for the next request. For example, sent 1700 with 1700 stored
        // leads to removal, while 1800 stored is kept.
        if (lastWppSyncTime > 0) {
            if (AppPreferences.getInstance().getLong("SYNC_WPP_TIME", -1) == lastWppSyncTime) {
                AppPreferences.getInstance().remove("SYNC_WPP_TIME");
                lastWppSyncTime = -1;
            }
        }

        // Once this flag is cleared, the next prepareConnection sends timezone headers only if the
        // offset or zone id has changed again.
        AppPreferences.getInstance().remove("APP_DEVICE_TIMEZONE_UPDATING");
    }

    /**
     * Sorts a failed task by error type. A 401 forces logout, -101 shows the no-network message,
     * any other CommunicationException is logged as a COMMUNICATION_ERROR event with its codes,
     * and any other exception is logged as an error.
     */
    @Override
    public void onTaskError(CommunicationTask task, Exception e) {
        FileLogger.info(TAG, "Task failed with exception.");
        if (e instanceof CommunicationException) {
            CommunicationException commException = (CommunicationException) e;
            if (commException.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // forced logout, on the main thread: it clears the screens of the app.
                new Handler(Looper.getMainLooper()).post(() -> {
                // The login and logout-in-progress checks run when the posted block executes on
                // the main thread, not when the error arrived.
                if (UserManager.isLoggedIn()) {
                    // Clear login data without user initiation for logout.
                    if (!UserManager.isLogoutInProgress()) {
                        UserManager.logout(BaseApplication.getInstance().getString(R.string.forced_logout_msg), false, false);

                        // The SERVER_AUTH_ERROR event, with the server's message, is logged only
                        // when this block actually started the logout.
                        Bundle bundle = new Bundle();
                        bundle.putInt("ERROR_CODE", HttpURLConnection.HTTP_UNAUTHORIZED);
                        bundle.putString("ERROR_MSG", commException.errorMessage);
                        AnalyticsUtils.getInstance().logEvent("SERVER_AUTH_ERROR", bundle, e);
                    }
                }
                });
            } else if (commException.statusCode == -101) {
                // -101 is the code treated here as no network, and the user sees the same text
                // that getNoNetworkMessage returns.
                AppNavigator.getInstance().showMessage(getNoNetworkMessage(), AppNavigator.MESSAGE_TYPE_ERROR);
            } else {
                // Both the HTTP status and the server's internal code go into the event, so
                // failures can be told apart in analytics.
                Bundle bundle = new Bundle();
                bundle.putInt("ERROR_CODE", commException.statusCode);
                bundle.putString("INTERNAL_ERROR_CODE", commException.internalCode);
                bundle.putString("ERROR_MSG", commException.errorMessage);
                AnalyticsUtils.getInstance().logEvent("COMMUNICATION_ERROR",
                        bundle, e);
            }
        } else {
            // Other exceptions carry no status code, so they are logged as errors with an empty
            // message.
            AnalyticsUtils.getInstance().logError("COMMUNICATION_ERROR", "", e);
        }
    }

    @Override
    public void reportError(String type, String message, Throwable t) {
        AnalyticsUtils.getInstance().logError(type, message, t);
    }

    /**
     * Adds headers to each outgoing connection before it is sent. Authorization is added when an
     * access token exists, and the client, offset and ACK_P headers go to every service except the
     * equipment one. Timezone headers are added when the stored zone differs from the device's
     * zone.
     */
    @Override
    public void prepareConnection(HttpURLConnection connection, CommunicationTask task) {
        if (connection == null) {
            return;
        }

        // Login headers if necessary
        String authValue = UserManager.getAuthorizationValue();
        // The header is set only when an access token exists. authValue is fetched regardless and
        // reused below for the timezone check.
        if (!AppUtils.isEmpty(UserManager.getAccessToken(null))) {
            connection.setRequestProperty("Authorization", authValue);
        }

        // The equipment service receives only the authorization and timezone headers.
        if (!task.getBaseUrl().equalsIgnoreCase(CommunicationService.getInstance().getEquipmentWsUrl())) {
            // Misc Common Headers
            connection.setRequestProperty("Application-Key", "1");
            // Mobile-Offset is the string 0 when no device time offset has been stored.
            connection.setRequestProperty("Mobile-Offset", AppPreferences.getInstance()
                    .getString("APP_DEVICE_TIME_OFFSET", "0"));

            // Overwrites the shared field on every non-equipment request, so onSyncStopped
            // compares with the most recently sent value. A value of -1 means there is nothing to
            // acknowledge.
            lastWppSyncTime = AppPreferences.getInstance().getLong("SYNC_WPP_TIME", -1);
            if (lastWppSyncTime > 0) {
                FileLogger.debug(TAG, "Setting ACK_P as 1.");
                connection.setRequestProperty("ACK_P", lastWppSyncTime + "");
            }
        }

        long prefTZOffset = AppPreferences.getInstance().getLong("APP_DEVICE_TIMEZONE_OFFSET", -1);
        // getOffset returns milliseconds including daylight saving, which are divided down to
        // whole minutes. For example, UTC+5:30 gives 19,800,000 / 60,000 = 330.
        long tzOffset = (TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (60 * 1000);
        String prefTZId = AppPreferences.getInstance().getString("APP_DEVICE_TIMEZONE_ID", null);
        String tzId = TimeZone.getDefault().getID();

        // Timezone headers go out only on authorized requests that are not login requests. They
        // are sent when no offset is stored, when the offset or zone id has changed, or while an
        // earlier update is still marked as in progress.
        if (!AppUtils.isEmpty(authValue) && !(task instanceof LoginCommTask) &&
                (prefTZOffset == -1 || prefTZOffset != tzOffset || prefTZId == null
                        || !prefTZId.equals(tzId) || AppPreferences.getInstance().getBoolean(
                        "APP_DEVICE_TIMEZONE_UPDATING", false))) {
            // If there is a change in timezone, put it into headers.
            connection.setRequestProperty("TZOffset", tzOffset + "");
            connection.setRequestProperty("TZId", tzId);

            // The flag stays true until onSyncStopped clears it. Every request in the same sync
            // therefore keeps sending the timezone headers, even though the stored values now
            // match.
            AppPreferences.getInstance().putBoolean("APP_DEVICE_TIMEZONE_UPDATING", true);
            AppPreferences.getInstance().putLong("APP_DEVICE_TIMEZONE_OFFSET", tzOffset);
            AppPreferences.getInstance().putString("APP_DEVICE_TIMEZONE_ID", tzId);

            FileLogger.debug(TAG, "TZ Changed " + tzId + "   " + tzOffset);
        }
    }
}
