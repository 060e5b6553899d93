/*
 * Provides the roles shown in a selector, combining a downloaded role list with the roles passed
 * in. load enqueues a FleetUserRoleLiteCommTask, and RolesCommHandler writes the package-private
 * fields roles, loading and pendingCallback when the reply arrives. getData then merges the input
 * roles into the downloaded list and sorts it. When the ROLES_VIEW setting is off, load reports an
 * error and getData discards any download, returning only the input roles with duplicates removed.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RolesBottomSheetDataProvider implements SelectorSource
{
    public final UserType userType;
    /**
     * Set by load and cleared by RolesCommHandler after it has notified pendingCallback.
     */
    boolean loading;
    Callback pendingCallback;
    List roles;
    /**
     * Kept so RolesCommHandler can read the downloaded list from the finished task.
     */
    FleetUserRoleLiteCommTask roleTask;
    private List inputRoles;

    public RolesBottomSheetDataProvider(UserType userType, List selectedRoles) {
        this.userType = userType;
        this.inputRoles = selectedRoles;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {
        // A call made while a request is running starts nothing; the request reports to the latest
        // callback. RolesCommHandler clears the flag when the request ends.
        pendingCallback = callback;
        if (loading) return;
        // This check comes before loading is set, so a disabled feature leaves no request marked
        // as running.
        if (!AppSettings.getInstance().getBoolean("ROLES_VIEW", false)) {
            callback.onError();
            return;
        }
        loading = true;
        // The handler is also given this callback, but it reports to provider.pendingCallback
        // instead.
        roleTask = new FleetUserRoleLiteCommTask(new RolesCommHandler(this, callback));
        CommunicationService.getInstance().enqueue(roleTask);
    }

    @Override
    public boolean needsLoad() {
        // An empty downloaded list counts as not loaded, so load is requested again.
        if (roles == null || roles.isEmpty()) return true;
        return !AppSettings.getInstance().getBoolean("ROLES_VIEW", false);
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_driver_loading_roles);
    }

    @Override
    public String getErrorMessage() {
        if (!AppSettings.getInstance().getBoolean("ROLES_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    @Override
    public List getData() {
        if (!AppSettings.getInstance().getBoolean("ROLES_VIEW", false)) {
            // Dropping the download here sends this and later calls down the input-only path until
            // a new load succeeds.
            roles = null;
        }
        // When both lists are null, neither branch runs and null is returned.
        if (roles == null && inputRoles != null) {
            // Nothing downloaded yet: return the input roles without duplicates
            ArrayList data = new ArrayList();
            for (FleetUserRoleLiteCommTask.Role role : (List<FleetUserRoleLiteCommTask.Role>) inputRoles) {
                if (!data.contains(role)) {
                    data.add(role);
                }
            }
            return data;
        }
        // Input roles are added into the downloaded list itself, so they stay in it after
        // setInputRoles replaces the input.
        if (inputRoles != null) {
            if (!inputRoles.isEmpty()) {
                for (FleetUserRoleLiteCommTask.Role role : (List<FleetUserRoleLiteCommTask.Role>) inputRoles) {
                    if (!roles.contains(role)) {
                        roles.add(role);
                    }
                }
            }
            // Sorting happens only when inputRoles is non-null; otherwise the list keeps the order
            // RolesCommHandler left. Names are compared upper-cased in Locale.US.
            Collections.sort(roles, new Comparator() {
                public int compareByName(FleetUserRoleLiteCommTask.Role arg0, FleetUserRoleLiteCommTask.Role arg1) {
                    return arg0.getName().toUpperCase(Locale.US).compareTo(arg1.getName().toUpperCase(Locale.US));
                }

                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareByName((FleetUserRoleLiteCommTask.Role) arg0, (FleetUserRoleLiteCommTask.Role) arg1);
                }
            });
        }
        return roles;
    }

    /**
     * Takes effect on the next getData call; roles merged earlier are not removed.
     */
    public void setInputRoles(List inputRoles) {
        this.inputRoles = inputRoles;
    }
}
