package com.evvivan.smartfleet.communication.commTasks.groups;

import com.evvivan.smartfleet.dbobjects.UserInfo;

import java.util.function.Function;

/**
 * A user's id, for the comma-separated user lists the group requests send.
 */
public class UserIdMapper implements Function<UserInfo, String> {
    @Override
    public String apply(UserInfo user) {
        return user.getId();
    }
}
