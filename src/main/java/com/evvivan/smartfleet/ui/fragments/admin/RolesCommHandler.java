/*
 * Receives the reply to the role request started by RolesBottomSheetDataProvider.load and writes
 * the result straight into that provider's fields. A what value of 0 reports an error, and 1
 * stores the downloaded list, filters and sorts it, then notifies the provider's pendingCallback.
 * loading is cleared only after that callback returns, so a load call made from inside the
 * callback returns early. Any other what value is ignored and leaves loading set.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;
import com.evvivan.smartfleet.utility.UserRole;
import com.evvivan.smartfleet.utility.UserType;

import app.fetch.SelectorSource;

import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class RolesCommHandler extends CommunicationHandler
{
    final RolesBottomSheetDataProvider provider;
    final SelectorSource.Callback callback;

    RolesCommHandler(RolesBottomSheetDataProvider provider, SelectorSource.Callback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: /* error */
                provider.pendingCallback.onError();
                provider.loading = false;
                break;
            case 1: /* success */
                provider.roles = provider.roleTask.getRoleList();

                // role is loaded, filter it if needed and proceed
                if (provider.userType != UserType.WORKER) {
                    // For every user type other than WORKER, installer default roles are removed
                    // from the stored list in place.
                    provider.roles.removeIf(new InstallerRoleFilter());
                }
                // Sort the list by role name
                Collections.sort(provider.roles, new Comparator() {
                    public int compareByName(FleetUserRoleLiteCommTask.Role arg0, FleetUserRoleLiteCommTask.Role arg1) {
                        return arg0.getName().toUpperCase(Locale.US).compareTo(arg1.getName().toUpperCase(Locale.US));
                    }

                    @Override
                    public int compare(Object arg0, Object arg1) {
                        return compareByName((FleetUserRoleLiteCommTask.Role) arg0, (FleetUserRoleLiteCommTask.Role) arg1);
                    }
                });
                provider.pendingCallback.onLoaded();
                provider.loading = false;
                break;
        }
    }

    public static boolean isInstaller(FleetUserRoleLiteCommTask.Role role) {
        // Both conditions must hold, so a non-default role built from the installer template is
        // kept by the filter.
        return role.getDefaultRole() && role.getRoleTemplateId() == UserRole.INSTALLER_ROLE.getId();
    }
}
