/*
 * Supplies a selector with groups taken only from the list passed in; no request is made. The load
 * method only checks the GROUPS_VIEW setting: it reports an error when the setting is off and
 * success otherwise. getData merges the current source list into a stored list, skipping
 * duplicates, and sorts it by lower-cased name. The stored list is kept across calls, so groups
 * from an earlier source list remain after setSourceGroups replaces it. needsLoad stays true until
 * getData has run once with a non-null source.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppSettings;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GroupsBottomSheetDataProvider implements SelectorSource
{
    /**
     * Stored result list; it stays null until getData sees a non-null source, and nothing here
     * ever clears it.
     */
    private List groups;
    private List sourceGroups;

    public GroupsBottomSheetDataProvider(List selectedGroups) {
        this.sourceGroups = selectedGroups;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {
        // The setting defaults to false when absent, so an unset GROUPS_VIEW reports an error.
        // When it is on, success is reported at once because the data comes only from the source
        // list.
        if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            callback.onError();
            return;
        }
        callback.onLoaded();
    }

    @Override
    public boolean needsLoad() {
        if (groups == null) return true;
        // A disabled setting keeps needsLoad true even with data, so the selector calls load
        // again, which then reports the error.
        return !AppSettings.getInstance().getBoolean("GROUPS_VIEW", false);
    }

    @Override
    public String getLoadingMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        // The feature-disabled text is chosen whenever the setting is off, before any other
        // failure.
        if (!AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    public void setSourceGroups(List sourceGroups) {
        this.sourceGroups = sourceGroups;
    }

    @Override
    public List getData() {

        // With a null source, the stored list is returned unchanged, which is null if no source
        // was ever given.
        if (sourceGroups != null) {
            if (groups == null) {
                groups = new ArrayList();
            }

            if (sourceGroups != null && !sourceGroups.isEmpty()) {
                for (UserInfo.GroupRef group : (List<UserInfo.GroupRef>) sourceGroups) {
                    // contains uses GroupRef equality, so a group already stored is skipped:
                    // stored [A] plus source [A, B] gives [A, B].
                    if (!groups.contains(group)) {
                        groups.add(group);
                    }
                }
                // The list is sorted in place on each call, with names lower-cased in Locale.US,
                // so "alpha" sorts before "Beta".
                Collections.sort(groups, new Comparator() {
                    public int compareByName(UserInfo.GroupRef arg0, UserInfo.GroupRef arg1) {
                        return arg0.getName().toLowerCase(Locale.US).compareTo(arg1.getName().toLowerCase(Locale.US));
                    }

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareByName((UserInfo.GroupRef) arg0, (UserInfo.GroupRef) arg1);
                    }
                });
            }
        }

        FileLogger.debug("UserGroupsBottomSheetDataProvider", "getData downloadedVehicles : " + (groups == null ? "null" : String.valueOf(groups.size())));
        return groups;
    }
}
