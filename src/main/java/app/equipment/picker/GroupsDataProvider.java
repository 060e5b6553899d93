/*
 * Supplies vehicle groups to a selector. load enqueues a FetchGroupCommTask on
 * CommunicationService, and the handler reports to the most recent callback once the task answers.
 * getData then reads the groups from the local database when GROUPS_VIEW is on, merges in the
 * caller-supplied groups and sorts them by name. needsLoad compares the preferences
 * APP_GROUP_TOTAL_COUNT and APP_GROUP_FETCHED_COUNT, where -1 means the value is unknown, to
 * decide whether more groups remain. loadInProgress and pendingCallback keep at most one request
 * in flight at a time.
 */
package app.equipment.picker;

import android.os.Message;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;

public class GroupsDataProvider implements SelectorSource {
    /**
     * Groups from the caller, merged into getData's result; may be null.
     */
    private List inputGroups;
    /**
     * Assigned only by getData, so needsLoad sees it as null until getData has run.
     */
    private List downloadedGroups;
    /**
     * True from the enqueue until the handler runs; while it is set, further load calls only
     * replace the callback.
     */
    private boolean loadInProgress = false;
    /**
     * Replaced on every load call; the running request answers whichever callback was stored last.
     */
    private Callback pendingCallback;

    public GroupsDataProvider(List groups) {
        this.inputGroups = groups;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {
        Logger.debug("GroupsBottomSheetDataProvider", "loadNext called.");

        // A repeated call starts nothing; the running request reports to the latest callback.
        pendingCallback = callback;
        if (loadInProgress) {
            Logger.debug("GroupsBottomSheetDataProvider", "loadNext call is already in progress.");
            return;
        }

        // -1 is the default when a count has never been stored, and the checks below read it as
        // "unknown".
        int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
        int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

        //unless every group is fetched and the list doesn't hold a single group, loading needs the group view
        if ((totalCount == -1 || totalCount > fetchedCount
                || (downloadedGroups != null && downloadedGroups.size() == 1))
                && !AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            // Example: total 50, fetched 20, setting off: 50 > 20, so this branch reports an
            // error. With total 50, fetched 50 and a list of three groups, the branch is skipped
            // and the fetch runs even though the setting is off.
            Logger.debug("GroupsBottomSheetDataProvider", "hasMore Group View is disabled." );
            callback.onError();
            return;
        }

        // Set before the enqueue, so a load call that arrives before the handler runs does not
        // start a second task.
        loadInProgress = true;
        FetchGroupCommTask commTask = new FetchGroupCommTask(new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 counts as success; any other value goes to onError.
                if (msg.what == 1) {
                    // Runs before onLoaded, so the callback sees the trackee reset already done.
                    TrackeeManager.getInstance().resetTrackeeForSync();
                    pendingCallback.onLoaded();
                } else {
                    Logger.debug("GroupsBottomSheetDataProvider", "loadNext error in loading the data.");
                    pendingCallback.onError();
                }
                // Cleared after the callback returns, so a load call made from inside onLoaded or
                // onError still sees a request in flight and only replaces pendingCallback.
                loadInProgress = false;
            }
        });

        CommunicationService.getInstance().enqueue(commTask);
    }

    @Override
    public boolean needsLoad() {
        // An empty list also counts as needing a load, whereas the category provider checks only
        // for null.
        if (downloadedGroups == null || downloadedGroups.isEmpty()) {
            Logger.debug("GroupsBottomSheetDataProvider", "hasMore because downloadedGroups are null");
            return true;
        }

        if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            Logger.debug("GroupsBottomSheetDataProvider", "hasMore Group View is disabled." );
            return true;
        }

        int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
        int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

        //more groups remain while the total is unknown or above the fetched count
        if (totalCount == -1 || totalCount > fetchedCount) {
            // Example: total 120 and fetched 100 gives true here; total 100 and fetched 100 falls
            // through to false.
            Logger.debug("GroupsBottomSheetDataProvider", "hasMore because group count conditions are not satisfied "
                    +totalCount +", "+ fetchedCount);
            return true;
        }

        return false;
    }

    @Override
    public String getLoadingMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            // A single-group list with the view off gets its own message; this matches the size ==
            // 1 clause that load treats as an error.
            if (downloadedGroups != null && downloadedGroups.size() == 1) {
                return BaseApplication.getAppContext().getString(R.string.create_equipment_group_view_disabled_msg);
            }

            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }

        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    public void setInputGroups(List inputGroups) {
        this.inputGroups = inputGroups;
    }

    @Override
    public List getData() {
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            // The query already sorts without regard to case; the sort below is needed only after
            // input groups are appended.
            this.downloadedGroups = DatabaseManager.getInstance().query(GroupInfo.class, null, "GROUP_NAME COLLATE NOCASE ASC");
        } else {
            this.downloadedGroups = null;
        }
        // With the setting off and a null input list, the method returns null rather than an empty
        // list.
        if (inputGroups != null) {
            if (this.downloadedGroups == null) {
                this.downloadedGroups = new ArrayList();
            }

            if (inputGroups != null && !inputGroups.isEmpty()) {
                for (GroupInfo group : (List<GroupInfo>) inputGroups) {
                    // contains uses GroupInfo's equals, so a duplicate is dropped only as far as
                    // that equals recognizes it.
                    if (!this.downloadedGroups.contains(group)) {
                        this.downloadedGroups.add(group);
                    }
                }

                Collections.sort(this.downloadedGroups, new Comparator<GroupInfo>() {
                    @Override
                    public int compare(GroupInfo o1, GroupInfo o2) {
                        // Lower-casing with Locale.US keeps the merged order case-insensitive, so
                        // "alpha" and "Alpha" end up next to each other whatever the device locale
                        // is.
                        return o1.groupName.toLowerCase(Locale.US).compareTo(o2.groupName.toLowerCase(Locale.US));
                    }
                });
            }
        }

        Logger.debug("GroupsBottomSheetDataProvider",
                "getData downloadedVehicles : " + (this.downloadedGroups != null ? this.downloadedGroups.size() : "null"));

        return this.downloadedGroups;
    }
}
