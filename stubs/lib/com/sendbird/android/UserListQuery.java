/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see LocalChatService).
 */
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a list of users: each next() gives the following page (20 users by default).
 */
public abstract class UserListQuery {

    public interface UserListQueryResultHandler {
        void onResult(List<User> users, SendBirdException e);
    }

    int limit = 20;
    private int offset;
    private boolean hasNext = true;

    UserListQuery() {
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /** Every user the query covers, in list order. */
    abstract List<User> users();

    public void next(final UserListQueryResultHandler handler) {
        final boolean connected = SendBird.getCurrentUserId() != null;
        SendBird.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    if (handler != null) {
                        handler.onResult(null, SendBird.connectionRequired());
                    }
                    return;
                }
                List<User> all = users();
                int end = Math.min(all.size(), offset + Math.max(1, limit));
                List<User> page = new ArrayList<>(all.subList(Math.min(offset, end), end));
                offset = end;
                hasNext = end < all.size();
                if (handler != null) {
                    handler.onResult(page, null);
                }
            }
        });
    }
}
