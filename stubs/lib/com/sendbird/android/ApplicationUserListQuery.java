/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * All users of the application, optionally only those with the given ids.
 */
public class ApplicationUserListQuery extends UserListQuery {

    private List<String> userIds;

    ApplicationUserListQuery() {
    }

    public void setUserIdsFilter(List<String> userIds) {
        this.userIds = userIds == null ? null : new ArrayList<>(userIds);
    }

    @Override
    List<User> users() {
        return LocalChatService.getInstance().findUsers(userIds);
    }
}
