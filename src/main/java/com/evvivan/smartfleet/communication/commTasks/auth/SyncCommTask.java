/*
 * Runs the profile sync against the v3 server. The request body reports the last sync times stored
 * in AppPreferences. onSuccess applies the returned profile, preferences, hours, TrackMe links and
 * job, contact and workflow deletions to AppPreferences, SettingsCache and the database.
 * lastSyncTime is set in getRequestBody and read in onSuccess, so the body must be built before
 * the response is handled. Change flags in the response, or JOB switching on, mark follow-up syncs
 * as needed and submit the job, workflow and contact tasks. It then stores the server time as the
 * new sync mark, reloads the caches and derives dependent settings.
 */
package com.evvivan.smartfleet.communication.commTasks.auth;

import android.content.ContentValues;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.HooManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeAliveCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeExpireCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobContactsCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobWorkflowCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobsCommTask;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.evvivan.smartfleet.dbobjects.UserPreference;
import com.evvivan.smartfleet.dbobjects.Workflow;
import com.evvivan.smartfleet.utility.AveragingPeriod;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class SyncCommTask extends CommunicationTask {

    /**
     * Profile sync time captured in getRequestBody. A value of 0 tells onSuccess this is a first
     * sync, so all stored preferences are replaced.
     */
    private long lastSyncTime;

    public SyncCommTask(CommunicationHandler handler) {
        super(null, handler);
        lastSyncTime = 0;
    }

    @Override
    public NetworkUtils.ServiceType getServiceType() {

        return NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getServerUrl() {
        return CommunicationService.getInstance().getV3ServerUrl();
    }

    @Override
    protected int getTimeout() {

        // 60 * 1000 ms is one minute.
        return 60 * 1000;
    }

    @Override
    public int getRequestMethod() {

        return 2;
    }

    @Override
    public String getPath() {

        return getServiceType().name() + "/profile/info.json";
    }

    @Override
    public boolean isSingleInstance() {
        return true;
    }


    @Override
    public String getRequestBody() {
        // Kept in the field as well as sent, so onSuccess can tell a first sync (0) from an
        // incremental one.
        lastSyncTime = AppPreferences.getInstance().getLong("LAST_PROFILE_SYNC_TIME", 0L);
        JsonObject jobject = new JsonObject();
        jobject.addProperty("lastSyncTime", lastSyncTime);
        // Falls back to the weekly averaging period when none has been saved. Each sync time below
        // defaults to 0 when missing.
        jobject.addProperty("averageDays",
                            AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD",
                                                 AveragingPeriod.WEEKELY.avgPeriod()));
        jobject.addProperty("jobLastSyncTime", AppPreferences.getInstance().getLong("LAST_JOB_SYNC_TIME", 0L));
        jobject.addProperty("workFlowSyncTime", AppPreferences.getInstance().getLong("LAST_WORKFLOW_SYNC_TIME", 0L));
        jobject.addProperty("contactLastSyncTime", AppPreferences.getInstance().getLong("LAST_JOB_CONTACT_SYNC_TIME", 0L));
        return jobject.toString();
    }

    @Override
    public void onSuccess(JsonObject resp) {

        // record server time offset
        long serverTime = resp.get("generatedAtInMillis").getAsLong();
        // Positive when the server clock is ahead of the device. For example, server 10 000 and
        // device 7 000 give +3 000 ms. It is stored only at the end of the method.
        long timeOffset = serverTime - System.currentTimeMillis();

        // Captured before this response is applied, so it can be compared with JOB read again at
        // the follow-up sync checks.
        boolean jobEnabledPref = SettingsCache.getInstance().getBoolean("JOB", false);

        // A missing or JSON-null name clears the stored value rather than keeping the old one.
        if(resp.has("customerName") && !resp.get("customerName").isJsonNull()) {
            UserManager.setCustomerName(resp.get("customerName").getAsString());
        } else {
            UserManager.setCustomerName(null);
        }

        if(resp.has("countryName") && !resp.get("countryName").isJsonNull()) {
            UserManager.setCountryName(resp.get("countryName").getAsString());
        } else {
            UserManager.setCountryName(null);
        }

        // A non-primitive countryId, such as an object or array, also clears the stored id.
        if(resp.has("countryId") && !resp.get("countryId").isJsonNull() && resp.get("countryId").isJsonPrimitive()) {
            UserManager.setCountryId(resp.get("countryId").getAsInt());
        } else {
            UserManager.setCountryId(null);
        }

        // Unlike the fields above, an absent landingTile leaves the saved default landing tile
        // untouched.
        if(resp.has("landingTile") && !resp.get("landingTile").isJsonNull()) {
            AppPreferences.getInstance().putString("SETTINGS_DEFAULT_LANDING_TILE", resp.get("landingTile").getAsString());
        }

        // If we have the PROFILE Object and it is not null
        long wppTime = -1;

        // wppTime stays -1 unless profileInfo carries a WPP value. A positive value later forces a
        // full preference reset.
        if(resp.has("profileInfo") && !resp.get("profileInfo").isJsonNull()) {
            JsonObject pJsonObject = resp.get("profileInfo").getAsJsonObject();
            if(pJsonObject.has("fleetScore") && !pJsonObject.get("fleetScore").isJsonNull()) {
                // The score is rounded to the nearest integer, so 72.5 becomes 73 and 72.4 becomes
                // 72.
                int score = (int) Math.round(pJsonObject.get("fleetScore").getAsDouble());

                AppPreferences.getInstance().putInt("FLEET_SCORE_LATEST", score);
            } else {
                AppPreferences.getInstance().remove("FLEET_SCORE_LATEST");
            }

            // Reward counts default to 0, so both counts are written whenever profileInfo is
            // present.
            int rewardCount = 0;

            if(pJsonObject.has("pendingRewardCount") && !pJsonObject.get("pendingRewardCount").isJsonNull()) {
                rewardCount = pJsonObject.get("pendingRewardCount").getAsInt();
            }

            int processedRewards = 0;
            if(pJsonObject.has("processedRewardCount") && !pJsonObject.get("processedRewardCount").isJsonNull()) {
                processedRewards = pJsonObject.get("processedRewardCount").getAsInt();
            }

            AppPreferences.getInstance().putInt("REWARDS_COUNT_LATEST", rewardCount);
            AppPreferences.getInstance().putInt("REWARDS_COUNT_PROCESSED", processedRewards);

            if (pJsonObject.has("WPP") && !pJsonObject.get("WPP").isJsonNull()) {
                wppTime = pJsonObject.get("WPP").getAsLong();
            }

            if(pJsonObject.has("deviceSerialNum") && !pJsonObject.get("deviceSerialNum").isJsonNull()) {
                AppPreferences.getInstance().putString("MOPHO_SERIAL_NUM",
                                     pJsonObject.get("deviceSerialNum").getAsString());
            } else {
                AppPreferences.getInstance().remove("MOPHO_SERIAL_NUM");
            }
        }

        // pList gathers privileges, preferences, hours and other values so they are saved together
        // in one saveAll, after the reset decision below.
        List<UserPreference> pList = new ArrayList<>();
        // The TypeToken keeps the generic element type, so Gson builds UserPreference objects for
        // each array.
        Type arPrefType = new TypeToken<ArrayList<UserPreference>>() {}.getType();
        List<UserPreference> prefList = null;
        Gson gson = new Gson();
        boolean hooReceived = false;
        // add the privileges to the user preference
        if(resp.has("privileges") && !resp.get("privileges").isJsonNull()) {
            prefList = gson.fromJson(resp.get("privileges").getAsJsonArray(), arPrefType);
            FileLogger.debug("SyncCommTask", "Privileges : " + prefList);
            pList.addAll(prefList);
        }

        // add the preferences to the user preference list
        if(resp.has("preferences") && !resp.get("preferences").isJsonNull()) {
            prefList = gson.fromJson(resp.get("preferences").getAsJsonArray(), arPrefType);
            FileLogger.debug("SyncCommTask", "Preferences : " + prefList);

            pList.addAll(prefList);
        }

        if(resp.has("hoo") && !resp.get("hoo").isJsonNull()) {
            JsonObject hoo = resp.get("hoo").getAsJsonObject();
            // The seven entries hoo.0 to hoo.6 take their values from keys "0" to "6" of the hoo
            // object.
            pList.add(new UserPreference("hoo.0", Utils.getJsonString(hoo, "0")));
            pList.add(new UserPreference("hoo.1", Utils.getJsonString(hoo, "1")));
            pList.add(new UserPreference("hoo.2", Utils.getJsonString(hoo, "2")));
            pList.add(new UserPreference("hoo.3", Utils.getJsonString(hoo, "3")));
            pList.add(new UserPreference("hoo.4", Utils.getJsonString(hoo, "4")));
            pList.add(new UserPreference("hoo.5", Utils.getJsonString(hoo, "5")));
            pList.add(new UserPreference("hoo.6", Utils.getJsonString(hoo, "6")));

            // Used below to drop cached hoo entries when the stored preferences are not wiped.
            hooReceived = true;
        }

        if(resp.has("rewardsBrands") && !resp.get("rewardsBrands").isJsonNull()) {
            // Stored as raw JSON text, and the cached copy is removed from SettingsCache.
            pList.add(new UserPreference("rewardsBrands", resp.get("rewardsBrands").toString()));
            SettingsCache.getInstance().remove("rewardsBrands");
        }

        if(resp.has("subscribedBasePackage") && !resp.get("subscribedBasePackage").isJsonNull()){
            pList.add(new UserPreference("subscribedBasePackage", Utils.getJsonString(resp, "subscribedBasePackage")));
        }

        // A positive WPP wipes all stored preferences and records its time. Otherwise a first sync
        // (lastSyncTime 0) wipes them. Otherwise only cached hoo values are dropped when new hours
        // arrived. Any wipe must come before saveAll, or the new list would be deleted with the
        // old one.
        if(wppTime > 0) {
            FileLogger.debug("SyncCommTask", "Received the WPP flag. Lets delete all pref first and then save.");
            DatabaseManager.getInstance().delete(UserPreference.class, null);
            AppPreferences.getInstance().putLong("SYNC_WPP_TIME", wppTime);
        } else if(lastSyncTime == 0) {
            FileLogger.debug("SyncCommTask", "lastSyncTime is 0. Lets delete all pref first and then save.");
            // No previous sync, so cleanup the user pref first and then save the new list
            DatabaseManager.getInstance().delete(UserPreference.class, null);
        } else if(hooReceived) {
            // remove the old hoo values from the cache
            SettingsCache.getInstance().remove("hoo.0");
            SettingsCache.getInstance().remove("hoo.1");
            SettingsCache.getInstance().remove("hoo.2");
            SettingsCache.getInstance().remove("hoo.3");
            SettingsCache.getInstance().remove("hoo.4");
            SettingsCache.getInstance().remove("hoo.5");
            SettingsCache.getInstance().remove("hoo.6");
        }
        // Runs in every branch, including when pList is empty.
        DatabaseManager.getInstance().saveAll(pList);

        if(resp.has("trackMe") && !resp.get("trackMe").isJsonNull()) {
            JsonObject trackMeObj = resp.get("trackMe").getAsJsonObject();

            if(trackMeObj != null) {
                // url, token, time and ttl are read without presence checks. ttl is multiplied by
                // 1000 and added to time.
                String trackMeURL = trackMeObj.get("url").getAsString();
                String trackMeID = trackMeObj.get("token").getAsString();

                long trackMeTime = trackMeObj.get("time").getAsLong();
                // Expiry moment, for example time 1 000 000 and ttl 600 give 1 000 000 + 600 000 =
                // 1 600 000.
                long trackMeTTL = trackMeTime + (trackMeObj.get("ttl").getAsLong() * 1000);

                // An expired link triggers an expire request to the server and is deleted locally.
                // A live link is updated or created.
                if(trackMeTTL < System.currentTimeMillis()) {
                    // So we need to expire the trackMe token from the server
                    CommunicationService.getInstance().submit(new TrackMeExpireCommTask(trackMeID, null));
                    DatabaseManager.getInstance().delete(TrackMeLink.class, "ID='" + escapeSql(trackMeID) + "'");
                } else {
                    TrackMeLink trackMeLink;
                    // Reuses the stored row with the same token id when one exists, so that object
                    // is modified and saved instead of a new one.
                    ArrayList<TrackMeLink> links = DatabaseManager.getInstance().query(TrackMeLink.class, "ID='" + escapeSql(trackMeID) + "'");

                    if(!links.isEmpty()) {
                        trackMeLink = links.get(0);
                    } else {
                        trackMeLink = new TrackMeLink();
                    }

                    trackMeLink.setUrl(trackMeURL);
                    trackMeLink.setId(trackMeID);
                    trackMeLink.setTime(trackMeTime);
                    trackMeLink.setTtl(trackMeTTL);
                    DatabaseManager.getInstance().save(trackMeLink);
                }
            }
        }

        // With TRACKME on, every stored link is checked against the current time. Expired links
        // are deleted and live ones get a keep-alive request.
        if(SettingsCache.getInstance().getBoolean("TRACKME", false)) {
            // lets look up for the trackme entities and send the keep alive if need be
            ArrayList<TrackMeLink> links = DatabaseManager.getInstance().query(TrackMeLink.class, null);
            for(TrackMeLink trackMeLink : links) {
                if(trackMeLink.getTtl() < System.currentTimeMillis()) {
                    // this trackme has expired and hence deleting the request
                    DatabaseManager.getInstance().delete(trackMeLink);
                } else {
                    // alive this request
                    CommunicationService.getInstance().submit(new TrackMeAliveCommTask(trackMeLink.getId(), null));
                }
            }
        }

        // delete the jobs that has a matching job Id
        if(resp.has("deletedJobs") && !resp.get("deletedJobs").isJsonNull()) {
            JsonArray deletedJobs = resp.get("deletedJobs").getAsJsonArray();
            if(!deletedJobs.isEmpty()) {
                // count sums the rows removed from the Job table and feeds the deleted-jobs alert
                // further down.
                int count = 0;
                for(int i = 0; i < deletedJobs.size(); i++) {
                    String serverJobId = deletedJobs.get(i).getAsString();
                    ArrayList<JobMapping> jobMappingArrayList = DatabaseManager.getInstance()
                            .query(JobMapping.class, "SERVER_JOB_ID='" + escapeSql(serverJobId) + "'");

                    // Without a JobMapping, the server id is used directly as the local job id.
                    // Otherwise only the first mapping's job id is used, and that mapping is
                    // deleted too.
                    if(jobMappingArrayList == null || jobMappingArrayList.isEmpty()) {
                        DatabaseManager.getInstance().delete(JobHistoryRecord.class, "JOB_ID ='" + escapeSql(serverJobId) + "'");
                        count += DatabaseManager.getInstance().delete(Job.class, "ID='" + escapeSql(serverJobId) + "'");
                    } else {
                        DatabaseManager.getInstance().delete(JobHistoryRecord.class, "JOB_ID ='" + jobMappingArrayList.get(0).getJobId() + "'");
                        count += DatabaseManager.getInstance().delete(Job.class, "ID='" + jobMappingArrayList.get(0).getJobId() + "'");

                        DatabaseManager.getInstance().delete(jobMappingArrayList.get(0));
                    }
                }
                // An empty deletedJobs array clears any previous count, while an absent array
                // leaves it as it is.
                AppPreferences.getInstance().putInt("APP_JOB_DELETED_COUNT", count);
            } else {
                
                AppPreferences.getInstance().remove("APP_JOB_DELETED_COUNT");
            }
        }

        if(resp.has("deletedContacts") && !resp.get("deletedContacts").isJsonNull()) {
            JsonArray deletedContacts = resp.get("deletedContacts").getAsJsonArray();

            if(!deletedContacts.isEmpty()) {
                // Builds a clause like ID IN ('a','O''x'), with quotes doubled by escapeSql.
                // Contacts are flagged DELETED=1 rather than removed.
                StringBuilder builder = new StringBuilder("ID").append(" IN (");
                for(int i = 0; i < deletedContacts.size(); i++) {
                    if(i > 0) {
                        builder.append(",");
                    }
                    builder.append("'").append(escapeSql(deletedContacts.get(i).getAsString())).append("'");
                }
                builder.append(")");

                ContentValues values = new ContentValues();
                values.put("DELETED", 1);
                DatabaseManager.getInstance().update(JobContactRecord.class, values, builder.toString(), null);
            }
        }

        if(resp.has("deletedWorkFlow") && !resp.get("deletedWorkFlow").isJsonNull()) {
            JsonArray deletedWorkflows = resp.get("deletedWorkFlow").getAsJsonArray();

            if(!deletedWorkflows.isEmpty()) {
                // Same IN clause as for contacts. Workflows are marked deleted, not removed.
                StringBuilder builder = new StringBuilder("ID").append(" IN (");
                for(int i = 0; i < deletedWorkflows.size(); i++) {
                    if(i > 0) {
                        builder.append(",");
                    }
                    builder.append("'").append(escapeSql(deletedWorkflows.get(i).getAsString())).append("'");
                }
                builder.append(")");

                ContentValues values = new ContentValues();
                values.put("DELETED", 1);
                DatabaseManager.getInstance().update(Workflow.class, values, builder.toString(), null);
            }
        }

        // && binds tighter than ||, so each follow-up sync runs when JOB has just turned on or the
        // matching updated flag is non-zero.
        boolean jobPref = SettingsCache.getInstance().getBoolean("JOB", false);
        if(!jobEnabledPref && jobPref || resp.has("workFlowUpdated") && !resp.get("workFlowUpdated").isJsonNull() &&
                resp.get("workFlowUpdated").getAsInt() != 0) {
            // The needed flag is set even when logged out, but the task is submitted only for a
            // logged-in user.
            AppPreferences.getInstance().putBoolean("APP_WORKFLOW_SYNC_NEEDED", true);

            if(UserManager.isLoggedIn()) {
                CommunicationService.getInstance().submit(new GetJobWorkflowCommTask(null));
            }
        }

        if(!jobEnabledPref && jobPref || resp.has("contactUpdated") && !resp.get("contactUpdated").isJsonNull() &&
                resp.get("contactUpdated").getAsInt() != 0) {
            AppPreferences.getInstance().putBoolean("APP_JOB_CONTACT_SYNC_NEEDED", true);

            // Contacts also need the JOB_CONTACT_VIEW setting before their task is submitted.
            if(UserManager.isLoggedIn() && SettingsCache.getInstance().getBoolean("JOB_CONTACT_VIEW", false)) {
                CommunicationService.getInstance().submit(new GetJobContactsCommTask(null));
            }
        }

        // When no job sync is triggered, a driver with a positive deleted count is alerted once
        // and the count is removed. When a job sync is triggered, the count is kept.
        if(!jobEnabledPref && jobPref || resp.has("jobUpdated") && !resp.get("jobUpdated").isJsonNull() && resp.get("jobUpdated").getAsInt() != 0) {
            AppPreferences.getInstance().putBoolean("APP_JOB_SYNC_NEEDED", true);

            if(UserManager.isLoggedIn()) {
                CommunicationService.getInstance().submit(new GetJobsCommTask(null));
            }
        } else if(UserManager.getUserType() == UserType.DRIVER &&
                AppPreferences.getInstance().getInt("APP_JOB_DELETED_COUNT", 0) > 0) {
            // The message joins the prompt text and the formatted deleted count with an HTML line
            // break.
            String msg = BaseApplication.getInstance().getString(R.string.job_changes_prompt_msg) + "<br/>"
                    + String.format(BaseApplication.getInstance().getString(R.string.job_deleted_msg_text),
                                    AppPreferences.getInstance().getInt("APP_JOB_DELETED_COUNT", 0));
            AppNavigator.getInstance().showAlert(BaseApplication.getInstance().getString(R.string.job_changes_prompt_title), msg);
            AppPreferences.getInstance().remove("APP_JOB_DELETED_COUNT");
        }

        // Server time, not device time, becomes the next lastSyncTime, so the device clock does
        // not shift it.
        AppPreferences.getInstance().putLong("LAST_PROFILE_SYNC_TIME", serverTime);

        // update the last time offset
        timeOffset = (Math.abs(timeOffset) >= 2 * 1000) ? timeOffset : 0;

        // Offsets under 2 seconds either way are stored as 0, so -1 500 becomes 0 while 2 500 is
        // kept. The offset is saved as a string.
        AppPreferences.getInstance().putString("APP_DEVICE_TIME_OFFSET", Long.toString(timeOffset));

        // Reloaded only after saveAll, so the settings read below come after this sync's writes.
        SettingsCache.getInstance().reload();
        HooManager.getInstance().reload();

        int method = SettingsCache.getInstance().getInt("mobile.app.login.type", -1);
        // Only a positive login type replaces the login method, so the default -1 and 0 leave it
        // unchanged.
        if(method > 0) {
            UserManager.setLoginMethod(LoginMethod.fromId(method));
        }

        // All three derived flags are cleared first. When distracted driving is not disabled, at
        // most one is set, with AFM_DRIVE_SAFE taking precedence over PHONE_MONITOR_LOCKING, then
        // DISTRACTED_DRIVING_PRO.
        if (Utils.isDistractedDrivingDisabled()){
            SettingsCache.getInstance().putBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false);
            SettingsCache.getInstance().putBoolean("AFM_DRIVE_SAFE_DERIVED", false);
            SettingsCache.getInstance().putBoolean("PHONE_MONITOR_LOCKING_DERIVED", false);
        } else {
            SettingsCache.getInstance().putBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false);
            SettingsCache.getInstance().putBoolean("AFM_DRIVE_SAFE_DERIVED", false);
            SettingsCache.getInstance().putBoolean("PHONE_MONITOR_LOCKING_DERIVED", false);
            if(SettingsCache.getInstance().getBoolean("AFM_DRIVE_SAFE", false)) {
                SettingsCache.getInstance().putBoolean("AFM_DRIVE_SAFE_DERIVED", true);
            } else if(SettingsCache.getInstance().getBoolean("PHONE_MONITOR_LOCKING", false)){
                SettingsCache.getInstance().putBoolean("PHONE_MONITOR_LOCKING_DERIVED", true);
            } else if(SettingsCache.getInstance().getBoolean("DISTRACTED_DRIVING_PRO", false)){
                SettingsCache.getInstance().putBoolean("DISTRACTED_DRIVING_PRO_DERIVED", true);
            }
        }

        final int scoreCompareType = SettingsCache.getInstance().getInt("score.compare.type", 0);

        // 1 turns group comparison on, 2 turns it off, and any other value leaves the saved choice
        // alone.
        if(scoreCompareType == 1) {
            AppPreferences.getInstance()
                          .setBoolean("SETTINGS_COMPARE_WITH_GROUP", true);
        } else if(scoreCompareType == 2) {
            AppPreferences.getInstance()
                          .setBoolean("SETTINGS_COMPARE_WITH_GROUP", false);
        }
    }

    // escapes single quotes so a value can be used inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien, and null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }
}
