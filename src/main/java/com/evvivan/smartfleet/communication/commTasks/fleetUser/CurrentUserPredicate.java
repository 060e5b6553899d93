/*
 * Stream filter that keeps only the user records whose id matches the signed-in user's id,
 * ignoring case.
 */
package com.evvivan.smartfleet.communication.commTasks.fleetUser;

import com.evvivan.smartfleet.dbobjects.UserInfo;

import java.util.function.Predicate;

public final class CurrentUserPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return FleetUserListCommTask.matchesCurrentUser((UserInfo) obj);
    }
}
