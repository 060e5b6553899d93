/*
 * A selector data source for groups read from the local database, not fetched from the network.
 * load only reports whether GROUPS_VIEW allows the list. Each getData call queries the table
 * again, ordered by name without regard to case. It then merges in the preset groups and re-sorts,
 * so presets appear even when the feature is off.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.utility.AppSettings;

import app.BaseApplication;
import database.DatabaseManager;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GroupListDataProvider implements SelectorSource {
    private List<GroupInfo> downloadedGroups;
    private List<GroupInfo> presetGroups;

    public GroupListDataProvider(List<GroupInfo> presetGroups) {
        this.presetGroups = presetGroups;
    }

    @Override
    public void load(Callback callback) {
        FileLogger.debug("GroupsBottomSheetDataProvider", "loadNext called.");
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            callback.onLoaded();
        } else {
            callback.onError();
        }
    }

    @Override
    public boolean needsLoad() {
        // Stays true until getData has produced a non-null list. It stays true after that as well
        // while GROUPS_VIEW is off.
        if (downloadedGroups == null) {
            FileLogger.debug("GroupsBottomSheetDataProvider", "hasMore because " +
                    "downloadedVehicles are null");
            return true;
        }
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            // groups view setting is on and downloaded groups are not null.
            return false;
        }
        // groups view setting is off and downloaded groups are not null.
        FileLogger.debug("GroupsBottomSheetDataProvider", "hasMore Vehicle View is disabled" +
                ".");
        return true;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public String getLoadingMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return !AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)
                ? BaseApplication.getAppContext().getString(R.string.feature_disabled_error)
                : BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    public void setPresetGroups(List<GroupInfo> presets) {
        this.presetGroups = presets;
    }

    @Override
    public List<GroupInfo> getData() {
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            // A fresh query replaces the previous list on every call. Changes to earlier results
            // are not carried over.
            downloadedGroups = DatabaseManager.getInstance().query(GroupInfo
                    .class, null, "GROUP_NAME COLLATE NOCASE ASC");
        } else {
            downloadedGroups = null;
        }
        // A non-null preset list always gives a non-null result, even when the feature is off and
        // the presets are empty.
        if (presetGroups != null) {
            if (downloadedGroups == null) {
                downloadedGroups = new ArrayList<>();
            }
            if (presetGroups != null && !presetGroups.isEmpty()) {
                for (GroupInfo groupInfo : presetGroups) {
                    if (!downloadedGroups.contains(groupInfo)) {
                        downloadedGroups.add(groupInfo);
                    }
                }
                // Presets are appended at the end, so the list is sorted again. For example, a
                // query result of [Alpha, delta] with presets [Charlie, Alpha] becomes [Alpha,
                // Charlie, delta], assuming the two Alpha entries are equal.
                Collections.sort(downloadedGroups, new Comparator<GroupInfo>() {
                    @Override public int compare(
                            GroupInfo g1, GroupInfo g2) {
                        return g1.groupName.toLowerCase(Locale.US)
                                .compareTo(g2.groupName.toLowerCase(Locale.US));
                    }
                });
            }
        }
        FileLogger.debug("GroupsBottomSheetDataProvider", "getData downloadedVehicles : " + (downloadedGroups ==
                null ? "null" : downloadedGroups.size()));
        // Null only when the feature is off and no presets were set.
        return downloadedGroups;
    }
}
