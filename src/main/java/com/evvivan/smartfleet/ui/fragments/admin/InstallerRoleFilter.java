/*
 * Predicate that is true only for roles RolesCommHandler.isInstaller accepts, meaning installer
 * default roles; each element is cast to Role.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserRoleLiteCommTask;

import java.util.function.Predicate;

public final class InstallerRoleFilter implements Predicate
{
    @Override
    public final boolean test(Object role) {
        return RolesCommHandler.isInstaller((FleetUserRoleLiteCommTask.Role) role);
    }
}
