/*
 * Pages through users of one scope, 50 per request, for a selector. Each load asks for the page
 * that starts at the number of users received so far. Its handler adds the page to the users list,
 * removes excluded users and counts those removals, then sorts by lower-cased full name. needsLoad
 * compares the list size with the server total minus those removals to decide whether more pages
 * remain. getData adds included users and puts the pinned user first, and for the USER scope it
 * returns a copy without worker-type users that were not passed in. Because getData writes into
 * the same list the handler fills, users added there count toward the size needsLoad checks.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserListCommTask;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;

import app.BaseApplication;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class UsersBottomSheetDataProvider implements SelectorSource {

    private final UserInfo.UserScope userType;
    private FleetUserListCommTask userTask;
    private List users;
    /**
     * -1 means no page has been received yet, which needsLoad treats as not loaded.
     */
    private int totalCount = -1;
    private boolean loading = false;
    private Callback pendingCallback;
    private List excludedUsers;
    /**
     * Number of excluded users removed from received pages, so the list can grow at most to
     * totalCount minus this.
     */
    private int removedCount = 0;
    /**
     * Counts users as received, before exclusions, so it tracks the server position: a first page
     * of 50 with one excluded user gives downloadedCount 50, 49 users and removedCount 1, and the
     * next load asks from offset 50.
     */
    private int downloadedCount = 0;
    /**
     * Set from downloadedCount on every load and returned by getViewType.
     */
    private int offset;
    private List includedUsers;
    private UserInfo pinnedUser;

    public UsersBottomSheetDataProvider(UserInfo.UserScope userScope, UserInfo pinnedUser, List selectedUsers) {
        this.userType = userScope;
        this.pinnedUser = pinnedUser;
        this.includedUsers = selectedUsers;
    }

    @Override
    public int getViewType() {
        return offset;
    }

    @Override
    public void load(Callback callback) {
        pendingCallback = callback;
        if (loading) {
            return;
        }
        // Only the DRIVER and USER scopes are gated by a setting; any other scope always proceeds.
        if (UserInfo.UserScope.DRIVER == userType && !AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
            callback.onError();
            return;
        } else if (UserInfo.UserScope.USER == userType && !AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            callback.onError();
            return;
        }

        offset = downloadedCount;

        loading = true;
        // Requests up to 50 users from the current offset for this scope.
        userTask = new FleetUserListCommTask(offset, 50, userType, null, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: /* error */
                        pendingCallback.onError();
                        loading = false;
                        break;
                    case 1: /* success */
                        totalCount = userTask.getTotalCount(); // Total count of users is set
                        // The first page becomes the list itself.
                        if (users == null) {
                            users = userTask.getUserList();
                            downloadedCount = users.size();
                            if (excludedUsers != null && !excludedUsers.isEmpty()) {
                                for (UserInfo vehicleInfo : (List<UserInfo>) excludedUsers) {
                                    // remove drops only the first equal element, and only
                                    // successful removals are counted.
                                    if (users.remove(vehicleInfo)) {
                                        removedCount++;
                                    }
                                }
                            }
                        } else {
                            List downloadedUsers = userTask.getUserList();
                            if (downloadedUsers != null) {
                                // Added before exclusions are removed, so the next offset still
                                // follows the server order.
                                downloadedCount += downloadedUsers.size();
                            }
                            if (downloadedUsers != null && !downloadedUsers.isEmpty()) {
                                if (excludedUsers != null && !excludedUsers.isEmpty()) {
                                    for (UserInfo vehicleInfo : (List<UserInfo>) excludedUsers) {
                                        if (downloadedUsers.remove(vehicleInfo)) {
                                            removedCount++;
                                        }
                                    }
                                }
                            }
                            if (downloadedUsers != null && !downloadedUsers.isEmpty()) {
                                for (UserInfo userInfo : (List<UserInfo>) downloadedUsers) {
                                    // Removing before adding replaces a user already in the list,
                                    // such as one added by getData, with the downloaded copy
                                    // instead of duplicating it.
                                    users.remove(userInfo);
                                    users.add(userInfo);
                                }
                            }
                        }

                        // Sort the list
                        if (users != null && !users.isEmpty()) {
                            Collections.sort(users, new Comparator() {
                                public int compareByName(UserInfo arg0, UserInfo arg1) {
                                    return arg0.getFullName().toLowerCase(Locale.US)
                                            .compareTo(arg1.getFullName().toLowerCase(Locale.US));
                                }

                                @Override
                                public int compare(Object arg0, Object arg1) {
                                    return compareByName((UserInfo) arg0, (UserInfo) arg1);
                                }
                            });
                        }

                        // The callback runs before loading is cleared, so a load call made inside
                        // it returns early.
                        pendingCallback.onLoaded();
                        loading = false;
                        break;
                }
            }
        });
        CommunicationService.getInstance().enqueue(userTask);
    }

    @Override
    public boolean needsLoad() {
        // With totalCount 120, removedCount 2 and 100 users, 100 < 118, so another page is needed.
        if (users == null || totalCount == -1 || users.size() < totalCount - removedCount) {
            return true;
        }
        if (UserInfo.UserScope.DRIVER == userType && !AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
            return true;
        } else if (UserInfo.UserScope.USER == userType && !AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            return true;
        }
        return false;
    }

    @Override
    public String getLoadingMessage() {
        // The initial text is used while nothing is listed and the next-page text afterwards, each
        // chosen by scope.
        if (users == null || users.isEmpty()) {
            if (userType == UserInfo.UserScope.DRIVER) {
                return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_initial);
            }
            return BaseApplication.getAppContext().getString(R.string.edit_group_user_loading_initial);
        } else {
            if (userType == UserInfo.UserScope.DRIVER) {
                return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_next);
            }
            return BaseApplication.getAppContext().getString(R.string.edit_group_user_loading_next);
        }
    }

    @Override
    public String getErrorMessage() {
        if (UserInfo.UserScope.DRIVER == userType && !AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        } else if (UserInfo.UserScope.USER == userType && !AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List getData() {
        // A disabled view drops the list and resets downloadedCount, so the next load starts again
        // at offset 0; totalCount and removedCount are kept.
        if (UserInfo.UserScope.DRIVER == userType && !AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
            users = null;
            downloadedCount = 0;
        } else if (UserInfo.UserScope.USER == userType && !AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            users = null;
            downloadedCount = 0;
        }

        if (includedUsers != null || pinnedUser != null) {
            if (users == null) {
                users = new ArrayList();
            }
            if (includedUsers != null && !includedUsers.isEmpty()) {
                for (UserInfo userInfo : (List<UserInfo>) includedUsers) {
                    if (!users.contains(userInfo)) {
                        users.add(userInfo);
                    }
                }
                Collections.sort(users, new Comparator() {
                    public int compareByName(UserInfo arg0, UserInfo arg1) {
                        return arg0.getFullName().toLowerCase(Locale.US)
                                .compareTo(arg1.getFullName().toLowerCase(Locale.US));
                    }

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareByName((UserInfo) arg0, (UserInfo) arg1);
                    }
                });
            }
            // The pinned user is placed only when the list is non-empty, so with no downloads and
            // no included users it is not shown. It is re-pinned on every call because the
            // handler's sort moves it.
            if (!users.isEmpty() && pinnedUser != null) {
                // Remove the user if it exists already
                users.remove(pinnedUser);
                // Add the user to front to pin it
                users.add(0, pinnedUser);
            }
        }

        // Users of worker type are left out unless they were passed in
        if (userType == UserInfo.UserScope.USER && users != null) {
            // A local count used only for the log; the field of the same name is not changed.
            int downloadedCount = users.size();
            List filteredUsers = new ArrayList();
            for (UserInfo user : (List<UserInfo>) users) {
                // Users with no type id and users that were passed in are kept even if they are
                // workers; the copy leaves the stored list, and the size needsLoad checks,
                // unchanged.
                if (user.getUserTypeId() == null) {
                    filteredUsers.add(user);
                } else if (includedUsers != null && includedUsers.contains(user)) {
                    filteredUsers.add(user);
                } else if (user.getUserTypeId() != UserType.WORKER.getId()) {
                    filteredUsers.add(user);
                }
            }
            FileLogger.debug("UsersBottomSheetDataProvider", "downloadedUsers downloadedCount, filteredCount " + downloadedCount + ", " + filteredUsers.size());
            return filteredUsers;
        }
        return users;
    }

    /**
     * Returns -1 until the first page has been received.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Exclusions apply only to pages received after this call; users already in the list stay.
     */
    public void setExcludedUsers(List excludedUsers) {
        this.excludedUsers = excludedUsers;
    }

    public void setIncludedUsers(List includedUsers) {
        this.includedUsers = includedUsers;
    }

    public void setPinnedUser(UserInfo pinnedUser) {
        this.pinnedUser = pinnedUser;
    }

    /**
     * The value set here is replaced by downloadedCount on the next load, so only getViewType sees
     * it until then.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
